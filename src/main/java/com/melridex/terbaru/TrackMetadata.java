/*
 * Captures artist, album and year from a MediaMetadataRetriever once, at construction. The caller
 * must already have set its data source, and the constructor never releases it.
 */
package com.melridex.terbaru;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file does not have is "".
 */
public class TrackMetadata {
  public final String artist;
  public final String album;
  public final String year;

  /**
   * Reads the tags from a retriever whose data source is set.
   */
  TrackMetadata(MediaMetadataRetriever retriever) {
    artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
  }

  private static String tag(MediaMetadataRetriever retriever, int key) {
    String value = retriever.extractMetadata(key);
    // Because of the trim, a tag made only of spaces also reads as "".
    return value != null ? value.trim() : "";
  }
}
