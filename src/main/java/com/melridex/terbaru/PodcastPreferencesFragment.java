package com.melridex.terbaru;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  /**
   * Installs the screen from res/xml/podcast_preferences.xml (the part under rootKey when one is
   * given).
   */
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
    // onResume reads this field, so it must be set here, after the screen is installed.
    playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null) {
      // The listener is only registered between onResume and onPause, so changes made while hidden
      // don't update summaries.
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the play-mode summary each time the screen returns.
    CharSequence summary = playModePreference.getEntry();
    playModePreference.setSummary(summary.toString());

    SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(getActivity());
    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }

  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference pref = findPreference(key);
    // findPreference(key) can return null for keys not on this screen; instanceof rejects null,
    // and non-list preferences are ignored.
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      // Set summary to be the user-description for the selected value
      pref.setSummary(listPref.getEntry());
    }
  }
}
