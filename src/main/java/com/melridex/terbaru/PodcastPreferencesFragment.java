package com.melridex.terbaru;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  /**
   * Installs the inflated screen only if it differs from the current one. The previous screen gets
   * l() first.
   */
  @Override
  public final void a() {
    PreferenceScreen screen;
    android.support.v7.preference.d preferenceManager = this.a_4;
    if (preferenceManager != null) {
      screen = this.a_4.a(d_3, b());
      android.support.v7.preference.d manager = this.a_4;
      boolean result = false;
      if (screen != manager.c) {
        if (manager.c != null) {
          manager.c.l();
        }
        manager.c = screen;
        result = true;
      }
      if (result && screen != null) {
        b = true;
        // Posts message 1 only when none is pending, so repeated calls queue at most one.
        if (c_3 && !e.hasMessages(1)) {
          e.obtainMessage(1).sendToTarget();
        }
      }
      // onResume reads this field, so it must be set here, after the screen is installed.
      playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
    } else {
      // A null manager means this ran before super.onCreate.
      throw new RuntimeException("This should be called after super.onCreate.");

    }
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences preferences = android.support.v7.preference.d.a(getActivity());
    if (preferences != null) {
      // The listener is only registered between onResume and onPause, so changes made while hidden
      // don't update summaries.
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    final SharedPreferences.OnSharedPreferenceChangeListener prfListener = this;

    // Refreshes the play-mode summary each time the screen returns.
    CharSequence summary = playModePreference.f();
    playModePreference.a((CharSequence) summary.toString());

    SharedPreferences prefs = android.support.v7.preference.d
        .a(getActivity());
    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(prfListener);
    }

  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference pref = a(key);
    // a(key) can return null for keys not on this screen; instanceof rejects null, and non-list
    // preferences are ignored.
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      // Set summary to be the user-description for the selected value
      pref.a(listPref.f());
    }
  }
}
