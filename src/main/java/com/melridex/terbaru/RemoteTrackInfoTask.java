/*
 * Opens the URL with MediaMetadataRetriever, builds TrackMetadata from it, and releases the
 * retriever on every path before the result goes to the callback.
 */
package com.melridex.terbaru;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web, executed with the file's URL. It reports to its
 * TrackInfoCallback on the main thread, with null when the file could not be read, and reports
 * nothing when it was cancelled.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
  private final TrackInfoCallback callback;

  public RemoteTrackInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  TrackMetadata load(String url) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // An empty header map means the request carries no extra HTTP headers.
      retriever.setDataSource(url, new HashMap<String, String>());
      // TrackMetadata must read everything it needs here, because the finally block releases the
      // retriever before the result is used.
      return new TrackMetadata(retriever);
    } catch (RuntimeException e) {
      // An address that cannot be opened, or that holds no readable media, has no tags.
      return null;
    } finally {
      try {
        // Released in finally so the native retriever is freed after success and failure alike.
        retriever.release();
      } catch (IOException e) {
        // The retriever is dropped either way.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    callback.onTrackInfo(metadata);
  }
}
