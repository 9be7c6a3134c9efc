/*
 * Drives the audio playback services the way the app does: each test binds a service, gives it a
 * playlist, sends start intents and moves the main looper, then checks the service, the shadowed
 * media player and the broadcasts it sent. setUp makes every track last 1000 ms, makes one address
 * fail with an IOException, tracks the newest player, and registers a receiver that collects every
 * state, now-playing-text and error broadcast in order. The helpers read those broadcasts back as
 * parallel lists of states and titles. Time moves only when a helper idles or advances the main
 * looper.
 */
package com.melridex.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix shared by every extra key the service reads or writes; the helpers append names such
	 * as TRACK_INDEX or STATE to it.
	 */
	static final String EXTRA = "com.melridex.terbaru.extra.";
	/**
	 * setUp makes this address throw an IOException when it is set as a data source, so any item
	 * pointing here fails to play.
	 */
	static final String BAD_URL = "http://127.0.0.1:9/broken.mp3";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every caught broadcast, oldest first; tests clear it so later checks see only what follows a
	 * step.
	 */
	final List<Intent> received = new ArrayList<>();
	/**
	 * Replaced by the create listener each time the service builds a new player, so it always
	 * refers to the newest one.
	 */
	ShadowMediaPlayer mediaPlayer;
	/**
	 * Grows with each send so every start command gets a fresh start id.
	 */
	int startId;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
		// Every source reports a 1000 ms duration and no preparation delay, so runFor(1000) plays
		// exactly one track to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("no such file"));
		IntentFilter filter = new IntentFilter("com.melridex.terbaru.broadcast.STATE_CHANGED");
		filter.addAction("com.melridex.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.melridex.terbaru.broadcast.ERROR");
		// An intent matches only if all of its categories appear in the filter, so this lets
		// broadcasts carrying the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	static Playlist playlist(AudioItem... items) {
		return new Playlist("Audio237279/test", Arrays.asList(items));
	}

	static AudioItem asset(String title, String file) {
		return new AudioItem(title, "", file, AudioItem.Source.ASSET);
	}

	static Playlist bellAndChime() {
		return playlist(asset("Bell", "bell.wav"), asset("Chime", "chime.wav"));
	}

	/** Binds as the screens do and hands over the playlist. */
	@SuppressWarnings("unchecked")
	<T extends AudioService> ServiceController<T> bind(Class<T> type, Playlist list) {
		ServiceController<T> controller = Robolectric.buildService(type).create();
		// onBind is called directly, with no ServiceConnection, and the binder's serviceReference
		// leads back to the service, so the playlist is in place before any start command arrives.
		T service = ((ServiceBinder<T>) controller.get().onBind(new Intent(app, type))).serviceReference.get();
		service.setPlaylist(list);
		return controller;
	}

	void send(ServiceController<? extends AudioService> controller, Intent intent) {
		// The intent is aimed at the controller's own class, so one helper serves both
		// AudioService and SoundboardService. Idling the main looper afterwards runs whatever the
		// command posted, so asserts see the finished state.
		controller.withIntent(intent.setClass(app, controller.get().getClass())).startCommand(0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void send(ServiceController<? extends AudioService> controller, String action) {
		send(controller, new Intent(action));
	}

	void playIndex(ServiceController<? extends AudioService> controller, int index) {
		// The play action is asked of the service itself, so each subclass can use its own action
		// name.
		send(controller, new Intent(controller.get().getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index));
	}

	static void runFor(long millis) {
		// Advances the fake clock and runs whatever falls due; this is how a 1000 ms track is made
		// to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Reads one extra from each broadcast whose action ends with the given name, in arrival order.
	 * CURRENT_ITEM holds a parcelable AudioItem, so its title is taken instead of a string.
	 */
	List<String> extras(String broadcast, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : received) {
			if (intent.getAction().endsWith(broadcast)) {
				values.add(extra.equals("CURRENT_ITEM")
						? intent.<AudioItem>getParcelableExtra(EXTRA + extra, AudioItem.class).title
						: intent.getStringExtra(EXTRA + extra));
			}
		}
		return values;
	}

	List<String> states() {
		return extras("STATE_CHANGED", "STATE");
	}

	List<String> titles() {
		return extras("STATE_CHANGED", "CURRENT_ITEM");
	}

	/** The titles of the Playing broadcasts. */
	List<String> played() {
		// States and titles come from the same STATE_CHANGED broadcasts, so index i pairs across
		// both lists. For example, states [Preparing, Playing] with titles [Chime, Chime] give
		// [Chime].
		List<String> titles = titles();
		List<String> played = new ArrayList<>();
		for (int i = 0; i < titles.size(); i++) {
			if (states().get(i).equals("Playing")) {
				played.add(titles.get(i));
			}
		}
		return played;
	}

	static boolean foregroundRemoved(Service service) {
		// Both checks are needed: leaving the foreground alone could still leave the notification
		// showing.
		return shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved();
	}

	@Test
	public void playIntentPlaysTheTrackAndBroadcastsPreparingThenPlaying() {
		ServiceController<AudioService> controller = bind(AudioService.class, bellAndChime());
		AudioService service = controller.get();
		playIndex(controller, 1);

		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(Arrays.asList("Chime", "Chime"), titles());
		assertTrue(received.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
		// The now-playing text gains " (playing)" only once playback starts, and the foreground
		// notification shows that same text.
		assertEquals(Arrays.asList("Chime", "Chime (playing)"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertTrue(mediaPlayer.isReallyPlaying());
		assertTrue(service.isPlaying());
		assertEquals("Chime", service.getTitle());
		assertEquals(1000, service.getDuration());
		assertEquals("Chime (playing)",
				shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
		service.seekTo(400);
		// runFor(0) runs pending tasks without moving the clock, so playback time does not shift
		// the position read after the seek.
		runFor(0);
		assertEquals(400, service.getPosition());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylistAndStopAtItsEnds() {
		ServiceController<AudioService> controller = bind(AudioService.class, bellAndChime());
		AudioService service = controller.get();
		playIndex(controller, 0);
		send(controller, service.getNextAction());
		assertEquals("Chime", service.getTitle());
		send(controller, service.getNextAction());
		send(controller, service.getPreviousAction());
		assertEquals("Bell", service.getTitle());
		send(controller, service.getPreviousAction());
		assertEquals("Bell", service.getTitle());
		// Next on the last track and previous on the first broadcast nothing, which is why only
		// three Preparing/Playing pairs appear.
		assertEquals(Arrays.asList("Bell", "Bell", "Chime", "Chime", "Bell", "Bell"), titles());
		assertTrue(service.isPlaying());
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		ServiceController<AudioService> controller = bind(AudioService.class, bellAndChime());
		AudioService service = controller.get();
		playIndex(controller, 0);
		// In the default mode the first 1000 ms ends Bell and moves on to Chime. The second ends
		// the last track, so the service stops, drops its track and leaves the foreground.
		runFor(1000);
		assertEquals("Chime", service.getTitle());
		runFor(1000);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertTrue(foregroundRemoved(service));

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		playIndex(controller, 0);
		// Cleared after the play so only broadcasts caused by the track ending are checked;
		// ONE_TRACK replays Bell.
		received.clear();
		runFor(1000);
		assertEquals(Arrays.asList("Bell", "Bell"), titles());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playIndex(controller, 1);
		received.clear();
		runFor(1000);
		// ALL_TRACKS wraps from the last track back to the first, with a fresh Preparing/Playing
		// pair.
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(Arrays.asList("Bell", "Bell"), titles());
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenStops() {
		// The remote item still plays, because only BAD_URL is set to fail.
		Playlist list = playlist(asset("Bell", "bell.wav"), asset("Chime", "chime.wav"),
				new AudioItem("News", "", "http://127.0.0.1:9/news.wav", AudioItem.Source.REMOTE));
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		ServiceController<AudioService> controller = bind(AudioService.class, list);
		AudioService service = controller.get();
		playIndex(controller, 2);
		// Three track lengths: shuffle starts with the chosen index and plays each other item
		// exactly once before it stops.
		runFor(1000);
		runFor(1000);
		runFor(1000);
		assertTrue(service.isStopped());
		assertEquals("News", played().get(0));
		assertEquals(3, played().size());
		assertEquals(new HashSet<>(Arrays.asList("Bell", "Chime", "News")), new HashSet<>(played()));
	}

	@Test
	public void pauseKeepsTheTrackAndStopDropsItWithTheNotification() {
		ServiceController<AudioService> controller = bind(AudioService.class, bellAndChime());
		AudioService service = controller.get();
		playIndex(controller, 0);
		send(controller, service.getPauseAction());
		assertTrue(service.isPaused());
		assertFalse(mediaPlayer.isReallyPlaying());
		// A paused track's notification text loses " (playing)", and a play intent without an
		// index resumes the same track.
		assertEquals("Bell", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
		send(controller, new Intent(service.getPlayAction()));
		assertTrue(service.isPlaying());
		assertTrue(mediaPlayer.isReallyPlaying());

		send(controller, service.getStopAction());
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals("Stopped", states().get(states().size() - 1));
		assertTrue(foregroundRemoved(service));
		// Stop also ends the service itself, not only its foreground state.
		assertTrue(shadowOf(service).isStoppedBySelf());

		// A new playlist after stop lets the same service play again; a STREAM item is then used
		// to show that pause stops it.
		service.setPlaylist(playlist(new AudioItem("Radio", "", "http://127.0.0.1:9/stream", AudioItem.Source.STREAM)));
		playIndex(controller, 0);
		assertTrue(service.isPlaying());
		send(controller, service.getPauseAction());
		assertTrue("a live stream stops instead", service.isStopped());
	}

	@Test
	public void audioFocusIsNeededToPlayAndOnlyATransientLossResumesOnItsReturn() {
		ServiceController<AudioService> controller = bind(AudioService.class, bellAndChime());
		AudioService service = controller.get();
		ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		playIndex(controller, 0);
		// With focus refused, the play request does nothing at all, not even a Preparing
		// broadcast.
		assertTrue(service.isStopped());
		assertTrue(received.isEmpty());

		audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		playIndex(controller, 0);
		// This is the listener the service registered with its granted request; calling it
		// directly stands in for the system's focus changes.
		AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		assertTrue(mediaPlayer.isReallyPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// After a permanent loss, regaining focus leaves playback paused.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	@Test
	public void unplayableSourceStopsAndBroadcastsAnError() {
		ServiceController<AudioService> controller = bind(AudioService.class, playlist(asset("Bell", "bell.wav"),
				new AudioItem("Broken", "", BAD_URL, AudioItem.Source.REMOTE)));
		AudioService service = controller.get();
		playIndex(controller, 1);
		assertTrue(service.isStopped());
		assertEquals("Stopped", states().get(states().size() - 1));
		// Setting the failing source stops the service; the Stopped broadcast comes before the
		// error, and the error names the item.
		assertTrue("the error follows the stop", received.get(received.size() - 1).getAction().endsWith("ERROR"));
		assertEquals(Arrays.asList("Unable to play Broken"), extras("ERROR", "ERROR_MESSAGE"));

		playIndex(controller, 0);
		// An error reported by the player after it started also stops the service with an error
		// naming the current item; the idle runs what the listener posted.
		mediaPlayer.invokeErrorListener(1, -1004);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isStopped());
		assertEquals(Arrays.asList("Unable to play Broken", "Unable to play Bell"), extras("ERROR", "ERROR_MESSAGE"));
	}

	@Test
	public void soundboardPlayWhilePlayingStartsTheSoundAgain() {
		ServiceController<SoundboardService> controller = bind(SoundboardService.class, bellAndChime());
		SoundboardService service = controller.get();
		playIndex(controller, 0);
		runFor(600);
		assertEquals(600, service.getPosition());
		// Playing the index that is already playing restarts it from 0 without a second
		// Preparing/Playing pair.
		playIndex(controller, 0);
		assertEquals(0, service.getPosition());
		assertTrue(mediaPlayer.isReallyPlaying());
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		// The soundboard tags its broadcasts with PLAYER_TYPE 1 and asks for transient focus that
		// lets other audio duck.
		assertEquals(1, received.get(0).getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf((AudioManager)
				app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);
	}

	@Test
	public void soundboardUrlPauseIfPlayingAndPlayIfPausedActions() {
		ServiceController<SoundboardService> controller = bind(SoundboardService.class, bellAndChime());
		SoundboardService service = controller.get();
		String action = "com.melridex.terbaru.soundboard.action.";
		send(controller, action + "PLAY_IF_PAUSED");
		// PLAY_IF_PAUSED with nothing loaded leaves the service stopped.
		assertTrue(service.isStopped());
		// The URL action takes a file name as its data, and the title shows it resolved to the
		// playlist item with that file; SEEK_POSITION then sets where playback begins.
		send(controller, new Intent(action + "URL", Uri.parse("chime.wav")).putExtra(EXTRA + "SEEK_POSITION", 300));
		assertEquals("Chime", service.getTitle());
		assertEquals(300, service.getPosition());
		send(controller, action + "PAUSE_IF_PLAYING");
		assertTrue(service.isPaused());
		send(controller, action + "PLAY_IF_PAUSED");
		assertTrue(service.isPlaying());
		send(controller, new Intent(action + "PLAY_IF_PAUSED").putExtra(EXTRA + "TRACK_INDEX", 0));
		// PLAY_IF_PAUSED while already playing ignores TRACK_INDEX and stays on Chime.
		assertEquals("Chime", service.getTitle());

		send(controller, new Intent(action + "URL", Uri.parse("http://127.0.0.1:9/horn.wav")));
		assertTrue("a soundboard plays no web address", service.isStopped());
		assertFalse(service.hasTrack());
	}
}
