package com.melridex.terbaru;

/**
 * The default play mode picked in PodcastPreferences. The preference DEFAULT_PLAY_MODE stores the
 * constant's name.
 */
public enum PlayerMode {
  /** Play a track from its address while it loads. */
  STREAM,
  /** Download a track before it plays. */
  DOWNLOAD
}
