/*
 * Fixed snapshot of a live stream's server status: listener counts, the on-air flag, the bitrate
 * and the song title, all set once in the package-private constructor. empty() returns one shared
 * instance for "no status", so callers test it with ==.
 */
package com.melridex.terbaru;

/**
 * A live stream's status as its Shoutcast server reports it in 7.html. MetadataTask reads it.
 */
public class DownloadResult {
  /**
   * Built once with the class and returned by every empty() call, which is what makes the identity
   * comparison hold.
   */
  private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

  public final int currentListeners;
  /** 1 while the source is on the air, 0 when it is not. */
  public final int online;
  public final int peakListeners;
  public final int maxListeners;
  /** The unique listeners the server counts. */
  public final int totalListeners;
  /** In kbit/s. */
  public final int bitrate;
  private final String text;

  DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners,
                 int totalListeners, int bitrate, String text) {
    this.currentListeners = currentListeners;
    this.online = online;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.totalListeners = totalListeners;
    this.bitrate = bitrate;
    this.text = text;
  }

  /**
   * The one shared result that stands for "no status"; callers compare it by identity.
   */
  public static DownloadResult empty() {
    return EMPTY;
  }

  /**
   * The title of the song on the air, "" when the server names none.
   */
  public String getText() {
    return text;
  }
}
