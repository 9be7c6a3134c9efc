/*
 * Checks the podcast preferences screen: its action bar title, its up button, and the
 * DEFAULT_PLAY_MODE list preference. That preference's summary shows the chosen entry, and
 * PodcastPreferences.getDefaultPlayMode reads the stored value back as a PlayerMode. The second
 * test stores a value before building the activity, so the summary starts from it.
 */
package com.melridex.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void screenShowsTitleAndUpClosesIt() {
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(activity.getString(R.string.options_menu_preferences), bar.getTitle());
		// The home button only acts as up when DISPLAY_HOME_AS_UP is set.
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// android.R.id.home is the menu id the action bar's up button sends.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playModeSummaryShowsChoiceAndFollowsPick() {
		// commit writes synchronously, so the value is stored before the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Download", mode.getSummary());
		// valueOf throws IllegalArgumentException for any entry value that names no PlayerMode
		// constant, which fails the test.
		for (CharSequence value : mode.getEntryValues()) {
			PlayerMode.valueOf(value.toString());
		}

		mode.performClick();
		// The picker is added by a fragment transaction that only runs when the main looper is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		// The tag under which the preference fragment adds its dialog.
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
		((AlertDialog) picker.getDialog()).getListView().performItemClick(null, 0, 0);
		// Runs the pick at position 0 and the dismissal it posts.
		shadowOf(Looper.getMainLooper()).idle();
		// Position 0 is the Stream entry, and choosing it must update both the summary and the
		// stored mode.
		assertEquals("Stream", mode.getSummary());
		assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
	}
}
