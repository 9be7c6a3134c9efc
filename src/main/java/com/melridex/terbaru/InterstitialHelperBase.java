/*
 * Base for interstitial-ad helpers that ties a caller's pending action to the ad's lifecycle. show
 * stores the action, and getState, compared against ActionTiming constants, picks when it runs:
 * before showing, after showing or when canShow returns false, on close, or on close or failure.
 * Subclasses supply the loading, readiness and showing logic and report outcomes through
 * onAdClosed and onAdFailed, which also tell AdManager the interstitial has finished. Separately,
 * static fields and one shared static receiver track playback state broadcasts.
 */
package com.melridex.terbaru;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

  static boolean awaitingItem;
  static AudioItem currentItem;
  static boolean paused;
  static Context appContext;
  boolean enabled = true;
  private static AudioServiceReceiver receiver;
  private Runnable pendingAction;

  static void registerReceiver(Context context) {
    // Only one receiver is registered across all helpers; repeat calls do nothing until
    // unregisterReceiver clears the field.
    if (receiver == null) {
      IntentFilter filter = new IntentFilter("com.melridex.terbaru.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      receiver = new AudioServiceReceiver();
      context.registerReceiver(receiver, filter);
    }
  }

  static void unregisterReceiver(Context context) {
    if (receiver == null) return;
    try {
      context.unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ")
          .append(e.getMessage());
      e.printStackTrace();
    }
    // The field is cleared even when unregistering threw, so a later registerReceiver call
    // registers a fresh receiver.
    receiver = null;
  }

  /**
   * Runs the stored action at most once: clearing it afterwards makes any later call, such as from
   * onAdClosed after show already ran it, do nothing.
   */
  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  protected abstract boolean isReady(Activity activity);

  protected abstract int getState();

  public final boolean show(final Activity activity, Runnable pendingAction) {
    this.pendingAction = pendingAction;

    // The pending action runs before the ad is shown.
    if (getState() == ActionTiming.BEFORE_SHOW) {
      runPendingAction();
      AdManager.onInterstitialFinished();
    }

    final boolean show = canShow(activity);

    // If the ad wasn't shown, run pending action immediately
    if (!show || getState() == ActionTiming.AFTER_SHOW) {
      runPendingAction();
      AdManager.onInterstitialFinished();
    }
    return show;
  }

  protected abstract boolean canShow(Activity activity);

  protected abstract boolean isLoaded();

  protected abstract void load();

  protected void onDismissed() {
  }

  protected final void onAdClosed() {
    // Only the two on-close timings run the action here; with the other timings it has already run
    // from show, so only the finished notice is sent.
    if (getState() == ActionTiming.ON_CLOSE || getState() == ActionTiming.ON_CLOSE_OR_FAILURE) {
      runPendingAction();
    }
    AdManager.onInterstitialFinished();
  }

  protected final void onAdFailed() {
    // A failed ad runs the action only for ON_CLOSE_OR_FAILURE; with ON_CLOSE the action stays
    // stored.
    if (getState() == ActionTiming.ON_CLOSE_OR_FAILURE) {
      runPendingAction();
    }
    AdManager.onInterstitialFinished();
  }

  public static class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Ignores a null intent and any action other than the state-change broadcast the receiver
      // was registered for.
      if (intent == null || !"com.melridex.terbaru.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        return;
      }
      String stateName = intent.getStringExtra("com.melridex.terbaru.extra.STATE");
      // valueOf needs the extra to hold an exact PlaybackState constant name; a missing or unknown
      // name throws.
      switch (AudioService.PlaybackState.valueOf(stateName)) {
        case Paused:
          // Only a Paused broadcast arriving while paused is set copies the current item from the
          // intent and clears the flag; all other states are ignored.
          if (paused) {
            currentItem = intent.getParcelableExtra("com.melridex.terbaru.extra.CURRENT_ITEM");
            paused = false;
          }
          break;
        default:
          break;
      }
    }
  }
}
