/*
 * Settings screen that places PodcastPreferencesFragment in its layout, turns the toolbar into an
 * action bar whose up button closes the screen, and notifies AdManager when stopped. The static
 * getDefaultPlayMode reads the saved play mode from the default shared preferences.
 */
package com.melridex.terbaru;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Handles the Preference Activity
 */
public class PodcastPreferences extends AppCompatActivity {

  public static PlayerMode getDefaultPlayMode(Context context) {
    PlayerMode mode = PlayerMode.STREAM;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (preferences != null) {
      // valueOf needs the stored text to be an exact PlayerMode constant name; with nothing stored
      // the STREAM default applies.
      mode = PlayerMode
          .valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()));
    }
    return mode;
  }

  protected Toolbar toolbar;    // toolbar
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    //Adding Preference Fragment

    setContentView(R.layout.podcast_preferences_layout);
    // replace rather than add, so when the activity is recreated the restored fragment is swapped
    // out instead of a second one being stacked on it.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
    

    // set up the toolbar
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);

      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);

      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The up arrow just finishes this screen instead of navigating to a parent activity; the item
    // is still passed to super.
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Reports this activity leaving the foreground to AdManager, after the framework's own stop
    // handling.
    AdManager.onActivityStopped(this);
  }

}
