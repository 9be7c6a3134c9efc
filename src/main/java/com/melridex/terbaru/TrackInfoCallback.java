package com.melridex.terbaru;

/**
 * Receives the tags that AssetTrackInfoTask or RemoteTrackInfoTask read from a file, on the main
 * thread. It is not called when the task was cancelled.
 */
public interface TrackInfoCallback {
  /**
   * @param metadata the file's artist, album and year, or null when the file could not be read
   */
  void onTrackInfo(TrackMetadata metadata);
}
