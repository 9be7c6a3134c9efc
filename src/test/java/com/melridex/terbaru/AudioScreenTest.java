/*
 * Drives Audio237279 and Audio237268 as a user would: tapping rows and buttons, choosing from row
 * and options menus, and answering dialogs. Each test then checks views, toasts, preferences,
 * broadcasts and the state of AudioService and AudioCacheService, or runs SetRingtoneService
 * directly. setUp gives every media source a 30-second duration and mounts external storage.
 * Services, IntentServices and tasks run elsewhere, so every interaction ends in run, and await
 * repeats run until a condition holds. LocalServer serves tracks, on port 8765 where a screen's
 * own urls point there.
 */
package com.melridex.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLauncher.PhoneContext.class)
public class AudioScreenTest {
	/**
	 * These match the actions SetRingtoneService broadcasts.
	 */
	private static final String RINGTONE_SET = "com.melridex.terbaru.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR = "com.melridex.terbaru.SetRingtoneService.ERROR";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The activity under test. start sets it, and it is replaced after a recreate or a direct
	 * build; every view helper reads it.
	 */
	private Activity screen;

	@Before
	public void setUp() {
		PhoneLauncher.reset();
		// Every source reports 30000 ms with no preparation delay, which is why the total reads
		// "0:30".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		// Ringtone requests need mounted storage; one test unmounts it to check the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private ActivityController<? extends Activity> start(Class<? extends Activity> type) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		run();
		return controller;
	}

	/** The expandable screen with the list a visit before saved (the episodes its feed gave then). */
	private void startFeedScreen(AudioItem... tracks) throws Exception {
		// The saved playlist is written before the screen starts, so the screen loads these tracks
		// instead of waiting for its feed.
		new Playlist.PlaylistStorage(new Playlist("Audio237268/playlist_719547_612854_237268", Arrays.asList(tracks)))
			.save(app, "Audio237268_playlist.json");
		start(Audio237268.class);
		await(() -> list().getChildCount() == tracks.length && sent("com.melridex.terbaru.AudioCache.broadcast.LOADED"));
	}

	private void run() {
		// Three rounds let chains settle: a delivered service may post to the looper, and idling
		// may start further services.
		for (int i = 0; i < 3; i++) {
			PhoneLauncher.deliverStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the phone until done holds: tasks, downloads and IntentServices work on threads of their own. */
	private void await(BooleanSupplier done) throws InterruptedException {
		// The wait gives up after 500 rounds with 10 ms pauses, about 5 s plus run time, and then
		// fails the assertion.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			run();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private boolean sent(String action) {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction()));
	}

	private <T extends Service> T service(Class<T> type) {
		return type.cast(PhoneLauncher.serviceFor(new Intent(app, type)).get());
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		run();
	}

	private void tapRow(int position) {
		list().findViewHolderForAdapterPosition(position).itemView.performClick();
		run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private void pressOk() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
	}

	/** Long-presses the row: the context menu the phone shows. */
	private ListView rowMenu(int position) {
		// The row is scrolled into view first; a row that is off screen has no view holder to
		// long-press.
		list().scrollToPosition(position);
		run();
		list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private static List<String> titles(ListView entries) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++) {
			titles.add(entries.getAdapter().getItem(i).toString());
		}
		return titles;
	}

	private void choose(int position, int titleId) {
		ListView entries = rowMenu(position);
		// Entries are found by text, so the test works whatever the menu order and fails if the
		// entry is missing.
		int index = titles(entries).indexOf(screen.getString(titleId));
		assertTrue(index >= 0);
		entries.performItemClick(null, index, 0);
		run();
	}

	private void chooseOption(int id) {
		// The looper is idled first, so the toolbar menu is up to date before an item is
		// triggered.
		shadowOf(Looper.getMainLooper()).idle();
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		run();
	}

	private Menu optionsMenu() {
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void assertShared(String text) {
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		start(Audio237279.class);
		AudioService player = service(AudioService.class);
		tapRow(0);
		assertTrue(player.isPlaying());
		assertEquals("Chime (playing)", text(R.id.track_title));
		assertEquals("0:30", text(R.id.time_total));
		// 2100 ms of looper time truncates to "0:02".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(R.id.time_current));
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Progress 15000 with fromUser true seeks to 15000 ms, shown as "0:15".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 15000, true);
		run();
		assertEquals(15000, player.getPosition());
		assertEquals("0:15", text(R.id.time_current));
		assertEquals(View.GONE, visibility(R.id.play));

		tap(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// After 500 ms paused, the current time is hidden, so it shows blinking.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));

		tap(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		tap(R.id.next);
		assertEquals("Bell (playing)", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Chime (playing)", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatButtonsToggleWithToastsAndPersist() {
		start(Audio237279.class);
		AudioService player = service(AudioService.class);
		SharedPreferences modes = screen.getSharedPreferences("com.melridex.terbaru.AudioActivity", Context.MODE_PRIVATE);
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		// Each tap moves one step from the start state: ONE_TRACK, ALL_TRACKS, then OFF. The
		// preference stores the enum name.
		Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < cycle.length; i++) {
			tap(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(cycle[i].name(), modes.getString("REPEAT_MODE", null));
			assertEquals(cycle[i], player.getRepeatMode());
		}
	}

	@Test
	public void optionsMenuSharesStopsAndChecksTheChosenModes() {
		start(Audio237279.class);
		tapRow(1);
		chooseOption(R.id.share);
		assertShared("Listening to Bell");
		tapRow(2);
		chooseOption(R.id.share);
		// Only the remote track puts its url in the share text; Bell's text has none.
		assertShared("Listening to News bulletin http://localhost:8765/audio/news.wav");
		chooseOption(R.id.stop);
		assertTrue(service(AudioService.class).isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		chooseOption(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		chooseOption(R.id.repeat_mode_all);
		chooseOption(R.id.shuffle_mode_on);
		// The menu is rebuilt before reading, so the checks come from the stored modes and not
		// from the taps.
		screen.invalidateOptionsMenu();
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service(AudioService.class).getRepeatMode());
	}

	@Test
	public void trackInfoShowsProgressThenTheTrackAndSurvivesRecreation() throws Exception {
		ActivityController<? extends Activity> controller = start(Audio237279.class);
		choose(1, R.string.audio_context_menu_track_info);
		// The progress dialog must be replaced by the info dialog, and must have been shown on the
		// way.
		await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof ProgressDialog));
		assertEquals("Bell", dialogText(R.id.title_text));
		assertEquals("A low bell", dialogText(R.id.description_text));

		controller.recreate();
		screen = controller.get();
		// A phone shows the managed dialog again from the saved state; Robolectric's showDialog keeps no such state.
		screen.showDialog(2);
		assertEquals("Bell", dialogText(R.id.title_text));
		assertEquals("A low bell", dialogText(R.id.description_text));
	}

	@Test
	public void assetTrackInfoRestoredBeforeTheListArrivesEndsItsProgress() {
		Bundle saved = new Bundle();
		// The saved state holds an asset item under "GettingTrackInfo", as if the screen had been
		// recreated while a lookup was running.
		saved.putParcelable("GettingTrackInfo", new AudioItem("Welcome", "A short welcome tone", "welcome.wav", AudioItem.Source.ASSET));
		screen = Robolectric.buildActivity(Audio237268.class).setup(saved).get();
		// A phone shows the managed progress dialog again from the saved state.
		screen.showDialog(3);
		run();
		assertEquals("Welcome", dialogText(R.id.title_text));

		// The 279 manager still reports a load, so that screen too waits for its list.
		app.getSharedPreferences("com.melridex.terbaru.Audio237279.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		screen = Robolectric.buildActivity(Audio237279.class).setup(saved).get();
		screen.showDialog(3);
		run();
		// With the list never arriving, the lookup ends in a toast instead of the info dialog.
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowMenuSharesTheTrack() {
		start(Audio237279.class);
		choose(2, R.string.audio_context_menu_share);
		assertShared("Listening to News bulletin http://localhost:8765/audio/news.wav");
	}

	@Test
	public void notificationSoundPassesThePermissionsAndBecomesTheDefault() throws Exception {
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// WRITE_SETTINGS is denied at first, so the first OK leads to the system settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		start(Audio237279.class);
		choose(0, R.string.audio_context_menu_notification_sound);
		pressOk();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The rationale flag makes the screen explain storage access in a second dialog, hence the
		// second pressOk.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		pressOk();
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

		await(() -> sent(RINGTONE_SET));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
		// The default is a MediaStore audio row (the id is stripped before comparing), not a file
		// uri, so markRow gave a row.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(sound));
		ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		// DISPLAY_NAME is set only on the Q-and-later branch of store, so this test runs at Q or
		// above.
		assertEquals("chime.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
	}

	@Test
	public void liveStreamAndMissingStorageAreRefused() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start(Audio237279.class);
		choose(3, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(0, R.string.audio_context_menu_ringtone);
		assertEquals("Cannot set the ringtone: no external storage is available", ShadowToast.getTextOfLatestToast());
		// Both refusals happen on the screen before any service runs, so neither broadcast is sent
		// and no default is set.
		assertFalse(sent(RINGTONE_SET) || sent(RINGTONE_ERROR));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	private String setAlarm(String url) throws Exception {
		// Clearing broadcasts keeps the result of an earlier call from answering this one.
		shadowOf(app).clearBroadcastIntents();
		// The service is started directly, without a screen. The REMOTE item makes it download the
		// url over HTTP.
		Intent set = new Intent(app, SetRingtoneService.class)
			.putExtra("com.melridex.terbaru.SetRingtoneService.AUDIO_ITEM", new AudioItem("Tone", "", url, AudioItem.Source.REMOTE))
			.putExtra("com.melridex.terbaru.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
		await(() -> sent(RINGTONE_SET) || sent(RINGTONE_ERROR));
		return sent(RINGTONE_SET) ? RINGTONE_SET : RINGTONE_ERROR;
	}

	@Test
	public void ringtoneServiceSetsARemoteTrackAndReportsOneItCannotFetch() throws Exception {
		try (LocalServer server = new LocalServer().route("/tone.wav", 200, "audio/wav", "RIFF").route("/gone.wav", 404, "text/plain", "")) {
			assertEquals(RINGTONE_SET, setAlarm(server.url("/tone.wav")));
			Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
			// The row's name is the last segment of the url.
			assertEquals("tone.wav", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues()
				.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			assertEquals(RINGTONE_ERROR, setAlarm(server.url("/gone.wav")));
			// The 404 makes store throw before the default is written, so the earlier alarm stays.
			assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		}
	}

	@Test
	public void refreshDuringPlaybackKeepsThePlayingTrack() throws Exception {
		// The feed has three items whose enclosure urls are relative to the station.
		String feed = "<rss><channel>";
		for (String name : new String[] {"morning", "evening", "news"}) {
			feed += "<item><title>" + name + "</title><enclosure url=\"/audio/" + name + ".wav\" type=\"audio/wav\"/></item>";
		}
		try (LocalServer station = new LocalServer(8765).route("/podcast.xml", 200, "application/rss+xml", feed + "</channel></rss>")) {
			start(Audio237268.class);
			// Four rows: next from index 2 must reach Welcome after the three episodes.
			await(() -> list().getChildCount() == 4);
			AudioService player = service(AudioService.class);
			tapRow(2);
			// The playlist is compared by reference, since the refresh installs a new Playlist
			// object.
			Playlist before = player.getPlaylist();
			chooseOption(R.id.refresh);
			await(() -> player.getPlaylist() != before);
			// The current index stays on the track that was playing.
			assertEquals(2, player.getPlaylist().getCurrentIndex());
			tap(R.id.next);
			assertEquals("Welcome (playing)", text(R.id.track_title));
		}
	}

	@Test
	public void playerResumesACachedTrackWhereItWasLeftUntilReset() throws Exception {
		String url = "http://localhost:8765/audio/news.wav";
		try (LocalServer station = new LocalServer(8765).route("/audio/news.wav", 200, "audio/wav", new byte[] {82, 73, 70, 70})) {
			start(Audio237279.class);
			await(() -> sent("com.melridex.terbaru.AudioCache.broadcast.LOADED"));
			AudioCacheService cache = service(AudioCacheService.class);
			AudioService player = service(AudioService.class);
			choose(2, R.string.audio_context_menu_download);
			await(() -> cache.isCached(url));
			tapRow(2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
			tap(R.id.pause);
			int left = player.getPosition();
			// 3000 ms of looper time while playing puts the position at 3000 ms or more.
			assertTrue(left >= 3000);
			tapRow(0);
			// Switching to another row stores the position left behind in the track's cache entry.
			assertEquals(left, cache.getItem(url).position);
			tapRow(2);
			// The player runs on while the screen takes the tap.
			assertTrue(player.getPosition() >= left && player.getPosition() - left < 100);
			tapRow(0);
			choose(2, R.string.audio_context_menu_reset_position);
			tapRow(2);
			// After the reset, playback starts again near 0.
			assertTrue(player.getPosition() < 100);
		}
	}

	@Test
	public void expandableScreenRefusesControlsUntilItsListArrives() {
		start(Audio237268.class);
		tap(R.id.next);
		// No server runs here, so the list never arrives while the control is tapped.
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadFromTheRowMenuStoresTheTrackInTheCache() throws Exception {
		try (LocalServer server = new LocalServer().route("/episode.wav", 200, "audio/wav", new byte[] {82, 73, 70, 70})) {
			String url = server.url("/episode.wav");
			startFeedScreen(new AudioItem("Episode", "", url, AudioItem.Source.REMOTE));
			AudioCacheService cache = service(AudioCacheService.class);
			choose(0, R.string.audio_context_menu_download);
			await(() -> cache.isCached(url));
			// The cached file holds exactly the 4 bytes served.
			assertEquals(4, new File(cache.getPath(url)).length());
			List<String> entries = titles(rowMenu(0));
			// Once downloaded, the row menu offers the cached file instead of a download.
			assertTrue(entries.containsAll(Arrays.asList("Play downloaded file", "Delete downloaded file")));
			assertFalse(entries.contains("Download"));
		}
	}

	@Test
	public void expandableScreenPausesFromAnyRowAndShowsInfoOfAMissingAsset() throws Exception {
		startFeedScreen(new AudioItem("Episode", "", "http://localhost:8765/audio/morning.wav", AudioItem.Source.REMOTE),
			new AudioItem("Welcome", "An old tone", "gone.wav", AudioItem.Source.ASSET));
		AudioService player = service(AudioService.class);
		tapRow(0);
		assertTrue(player.isPlaying());
		choose(1, R.string.audio_context_menu_pause);
		assertTrue(player.isPaused());

		choose(1, R.string.audio_context_menu_track_info);
		assertEquals("Welcome", dialogText(R.id.title_text));
		assertEquals("An old tone", dialogText(R.id.description_text));
		// No toast appears, so the missing asset did not turn into an info failure.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
