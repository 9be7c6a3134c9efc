package com.melridex.terbaru;

/**
 * When InterstitialHelperBase runs the action waiting behind an interstitial ad, as returned by
 * its getState().
 */
public final class ActionTiming {
  /** Before the ad is shown. */
  public static final int BEFORE_SHOW = 0;
  /** Right after the ad is shown, without waiting for it to close. */
  public static final int AFTER_SHOW = 1;
  /** When the ad is closed. */
  public static final int ON_CLOSE = 2;
  /** When the ad is closed or fails to show. */
  public static final int ON_CLOSE_OR_FAILURE = 3;
}
