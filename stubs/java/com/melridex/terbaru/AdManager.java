/*
 * Stand-in for the ad service. The app's real AdManager bridged to an ad network, which is not
 * part of this build; this one shows no ads: it hides the banner space and ignores the ad events.
 */
package com.melridex.terbaru;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

  /**
   * Would load a banner into the container; with no ads the container is hidden, so it takes no
   * space. The container may be null when the layout has none.
   */
  public static void loadBanner(Activity activity, LinearLayout container) {
    if (container != null) {
      container.setVisibility(View.GONE);
    }
  }

  /** Told when a screen stops; there is no ad to pause. */
  public static void onActivityStopped(Activity activity) {
  }

  /** Told when an interstitial's turn is over; no interstitial is ever shown. */
  public static void onInterstitialFinished() {
  }

  /** Told when a screen comes back; there is no banner to reload. */
  public static void refresh() {
  }
}
