/*
 * Extracts a TrackMetadata from an asset in the background. load runs off the main thread with the
 * descriptor, and it always releases the retriever and closes the descriptor. onPostExecute then
 * hands the result to the callback fixed at construction.
 */
package com.melridex.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a file in the app's assets, executed with the file's descriptor (from
 * AssetManager.openFd), which it closes. It reports to its TrackInfoCallback on the main thread,
 * with null when the file could not be read, and reports nothing when it was cancelled.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
  private final TrackInfoCallback callback;

  public AssetTrackInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  TrackMetadata load(AssetFileDescriptor file) {
    // A null descriptor yields null before any retriever is created.
    if (file == null) {
      return null;
    }
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // An asset is a slice of the APK, so the retriever gets the slice's offset and length.
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      // TrackMetadata reads its fields from the retriever here, before the finally block releases
      // it.
      return new TrackMetadata(retriever);
    } catch (RuntimeException e) {
      // Data that is not a readable media file has no tags.
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // The retriever is dropped either way.
      }
      try {
        // Closed in every case, so the caller must not reuse the descriptor once the task has been
        // executed with it.
        file.close();
      } catch (IOException e) {
        // Nothing is left to do with a descriptor that fails to close.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    callback.onTrackInfo(metadata);
  }
}
