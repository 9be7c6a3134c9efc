/*
 * Plays one playlist track at a time and keeps the rest of the app informed through package-only
 * broadcasts. Requests come in as start actions or as direct calls from bound screens, and all of
 * them end in startTrack and load. load takes the audio focus, picks an asset, cached or web
 * source and hands it to PlayerControl. The player's callbacks then lead to showPlaying, the next
 * track or fail. playbackState, loadState, currentItem and the notification text are shared by
 * every path, and a change goes out through setPlaybackState, setNotificationText and
 * refreshNotification in that order. The bound cache service supplies cached paths and resume
 * positions and receives play statuses back.
 */
package com.melridex.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;

import java.io.File;

/**
 * Plays a playlist with one MediaPlayer (through PlayerControl). Screens bind to it for its state
 * and start it with the actions its get...Action methods name; it answers with broadcasts
 * (category DEFAULT) and keeps a foreground notification while it has a track. Asset tracks are
 * read from the playlist's folder in assets, remote files from their cached copy when the cache
 * service has one, and everything else from the web.
 * SoundboardService builds on it and overrides the package-private and protected hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The names travel in the STATE extra and are read back with valueOf.
	 */
	public enum PlaybackState {
		/**
		 * load sets Preparing, showPlaying sets Playing, only pause sets Paused, and stop sets
		 * Stopped, which is also the starting value.
		 */
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	/**
	 * ACTION_START has no getter; onStartCommand only runs autoPlayStart for it, so it stays
	 * silent while autoplay is off or something plays.
	 */
	private static final String ACTION_START = "com.melridex.terbaru.audio.action.START";
	private static final String ACTION_PLAY = "com.melridex.terbaru.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.melridex.terbaru.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.melridex.terbaru.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.melridex.terbaru.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.melridex.terbaru.audio.action.NEXT";
	private static final String ACTION_SKIP = "com.melridex.terbaru.audio.action.SKIP";
	private static final String ACTION_REWIND = "com.melridex.terbaru.audio.action.REWIND";

	/**
	 * Every broadcast goes through broadcast(), which adds CATEGORY_DEFAULT, so a receiver's
	 * filter must list that category to match.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.melridex.terbaru.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.melridex.terbaru.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.melridex.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.melridex.terbaru.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.melridex.terbaru.broadcast.ERROR";

	/**
	 * play reads TRACK_INDEX, where -1 means none was given; TRACK_CHANGED sends it with -1 when
	 * the item is not in the playlist.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.melridex.terbaru.extra.TRACK_INDEX";
	private static final String EXTRA_STATE = "com.melridex.terbaru.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.melridex.terbaru.extra.PLAYER_TYPE";
	private static final String EXTRA_CURRENT_ITEM = "com.melridex.terbaru.extra.CURRENT_ITEM";
	private static final String EXTRA_SEEK_POSITION = "com.melridex.terbaru.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.melridex.terbaru.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.melridex.terbaru.extra.ERROR_MESSAGE";

	/**
	 * The channel is created in onCreate with low importance, so the foreground notification
	 * appears without a sound.
	 */
	private static final String CHANNEL_ID = "com.melridex.terbaru.playback";

	/**
	 * The track a play request without a TRACK_INDEX extra starts at when no track is loaded, and
	 * the one autoplay starts at.
	 */
	public int currentIndex;

	/**
	 * Changed through setPlaybackState, which keeps the playlist's copy and the STATE_CHANGED
	 * broadcast in step with it.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Loaded while this service holds the focus markLoaded asked for; stop and a permanent focus
	 * loss set it back, so the next load or resume asks again.
	 */
	LoadState loadState = LoadState.NotLoaded;
	/**
	 * Both are created in onCreate and are package-private so a subclass's hooks can reach them.
	 */
	PlayerControl player;
	FocusController controller;

	/**
	 * Null until setPlaylist; every use checks for null, and without a playlist no index-based
	 * request plays anything.
	 */
	private Playlist playlist;
	/**
	 * The loaded track; load sets it and only stop clears it, so null means no track.
	 */
	private AudioItem currentItem;
	private boolean autoPlay;
	/**
	 * True only after a pause the focus loss asked for; a focus gain resumes only then, and
	 * resume, load and stop clear it.
	 */
	private boolean resumeOnFocus;
	/**
	 * Set by onCompletion before it loads the next track or stops, so setCacheStatusAt stores 0
	 * for the finished track rather than its end position; load clears it.
	 */
	private boolean playedToEnd;
	private String notificationText = "";
	/**
	 * Null until the binding connects and after it drops; until then every cache lookup misses and
	 * tracks play from assets or the web.
	 */
	private AudioCacheService cacheService;
	/**
	 * Whether bindService succeeded, so onDestroy unbinds only a binding that exists.
	 */
	private boolean cacheBound;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Asks the system for the audio focus, and pauses or resumes when another app takes it or
	 * gives it back.
	 */
	final class FocusController implements AudioManager.OnAudioFocusChangeListener {
		/**
		 * A null manager makes request always return false and abandon do nothing, so no track can
		 * load.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		/**
		 * Asks for focus of the given AudioManager.AUDIOFOCUS_GAIN* kind; true when it is granted.
		 */
		@SuppressWarnings("deprecation")
		boolean request(int gain) {
			// Only AUDIOFOCUS_REQUEST_GRANTED counts; a failed request returns false.
			return audioManager != null
					&& audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, gain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@SuppressWarnings("deprecation")
		void abandon() {
			if (audioManager != null) {
				audioManager.abandonAudioFocus(this);
			}
		}

		@Override
		public void onAudioFocusChange(int change) {
			if (change == AudioManager.AUDIOFOCUS_LOSS) {
				// Another app has the audio for good: pause as the user would, and ask again on
				// the next play.
				loadState = LoadState.NotLoaded;
				pause(true);
			} else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				// pause(false) sets resumeOnFocus, so the AUDIOFOCUS_GAIN branch below resumes the
				// track once the other app is done.
				pause(false);
			} else if (change == AudioManager.AUDIOFOCUS_GAIN && resumeOnFocus) {
				// resume clears resumeOnFocus first, so a second gain does nothing.
				resume();
			}
			// A request to duck is left to the system, which lowers the volume itself from API 26.
		}
	}

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the cache service in serviceReference; any other binder leaves
			// cacheService null.
			if (service instanceof ServiceBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder<?>) service).serviceReference.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheService = null;
		}
	};

	/**
	 * Download & Play: a track of this playlist whose download has just finished, or that was
	 * already in the cache, plays from its cached copy when the request asked for autoplay.
	 */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (playlist != null && intent.getBooleanExtra("com.melridex.terbaru.extra.AUTOPLAY", false)) {
				// A URL the playlist does not hold is ignored. A matching one replaces whatever
				// plays, and startTrack's offset 0 lets load resume from the cached position.
				int index = playlist.indexOf(intent.getStringExtra("com.melridex.terbaru.extra.FROM_URI"));
				if (index != -1) {
					startTrack(index, 0);
				}
			}
		}
	};

	/**
	 * Starts at currentIndex when autoplay is on and nothing plays. setPlaylist posts it, so a
	 * caller's currentIndex and setAutoPlay right after setPlaylist still count.
	 */
	private final Runnable autoPlayStart = new Runnable() {
		@Override
		public void run() {
			if (autoPlay && playbackState == PlaybackState.Stopped) {
				startTrack(currentIndex, 0);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The service itself is passed for the player's callbacks, which arrive in onPrepared,
		// onCompletion and onError.
		player = new PlayerControl(this, this, this, this);
		controller = new FocusController();
		// From API 26 a notification needs its channel to exist before startForeground posts to
		// CHANNEL_ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			}
		}
		// BIND_AUTO_CREATE starts the cache service if needed; onServiceConnected runs later, so
		// loads right after onCreate see no cache.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter("com.melridex.terbaru.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.melridex.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// From API 33 a runtime receiver states whether other apps may reach it; older versions
		// take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(downloadReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Removed first so a posted autoplay cannot start a track in a service being destroyed.
		handler.removeCallbacks(autoPlayStart);
		unregisterReceiver(downloadReceiver);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// The focus and the notification are given up before the player is released.
		controller.abandon();
		ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
		player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder per bind; AudioService's own cache connection reads the same
		// serviceReference field from the cache's binder.
		return new ServiceBinder<AudioService>(this);
	}

	/**
	 * NEXT and SKIP both move to the next track. A null intent or an unknown action does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// START only checks autoplay, and with autoplay off it does nothing.
			if (ACTION_START.equals(action)) {
				autoPlayStart.run();
			} else if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause(true);
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				previousTrack();
			} else if (ACTION_NEXT.equals(action) || ACTION_SKIP.equals(action)) {
				skip();
			} else if (ACTION_REWIND.equals(action)) {
				rewind();
			}
		}
		// If the system kills the service, it is not recreated until another intent starts it.
		return Service.START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getSkipAction() {
		return ACTION_SKIP;
	}

	public String getRewindAction() {
		return ACTION_REWIND;
	}

	/**
	 * The player type sent in the PLAYER_TYPE extra (0 for this player); it also sets the
	 * notification id, so each kind of player keeps its own notification.
	 */
	int getKind() {
		return 0;
	}

	/**
	 * Takes the audio focus once, for music (AUDIOFOCUS_GAIN). A refused request leaves loadState
	 * unchanged, and then nothing plays.
	 */
	void markLoaded() {
		// The controller check covers a call before onCreate. A granted request flips loadState
		// once; later calls do nothing until stop or a focus loss resets it.
		if (loadState != LoadState.Loaded && controller != null && controller.request(AudioManager.AUDIOFOCUS_GAIN)) {
			loadState = LoadState.Loaded;
		}
	}

	/**
	 * When on, setPlaylist (and a START action) begins playing at currentIndex if nothing plays.
	 * Off by default, so binding and handing over a playlist never start sound by themselves.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the list the screen shows. A track already loaded keeps playing; the next play
	 * request picks from the new list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Removing the pending start first means repeated setPlaylist calls post at most one
		// autoplay start.
		handler.removeCallbacks(autoPlayStart);
		if (autoPlay) {
			handler.post(autoPlayStart);
		}
	}

	/**
	 * The loaded track, or AudioItem.empty() when there is none.
	 */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	/**
	 * The loaded track's title (its address when it has none), or the no-track text.
	 */
	public String getTitle() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		// A null or empty title falls back to the address.
		if (currentItem.title != null && currentItem.title.length() > 0) {
			return currentItem.title;
		}
		return currentItem.url;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/** The position in milliseconds, or -1 when nothing is prepared. */
	public int getPosition() {
		return player.getPosition();
	}

	/** The length in milliseconds, or -1 when it is unknown (nothing prepared, or a live stream). */
	public int getDuration() {
		return player.getDuration();
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * True until a sound is loaded and holds the audio: before the first track, while one
	 * prepares, after a stop, and after another app took the audio for good.
	 */
	public boolean isLoading() {
		return playbackState == PlaybackState.Preparing || loadState != LoadState.Loaded;
	}

	/** Whether the loaded track is a live stream. */
	public boolean isStreaming() {
		return isStream(currentItem);
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, or with a mode unset, the defaults are OFF and SEQUENTIAL.
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Without a playlist the mode is dropped, and a later playlist brings its own.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * Seeks the loaded track and reports the new position; a live stream cannot seek.
	 */
	public void seekTo(int position) {
		// The POSITION_CHANGED broadcast goes out only after a seek was made, so rewind on a live
		// stream is silent.
		if (player.supports(PlayerControl.PlayerCommands.SEEK_TO)) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		}
	}

	/**
	 * Plays the TRACK_INDEX extra of the playlist. When it names the loaded track, or names none
	 * while a track is loaded, that track resumes if paused and otherwise carries on.
	 */
	void play(Intent intent) {
		int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
		// Worked case: with track 2 loaded and paused, an extra of -1 or 2 (same track) resumes
		// it. An extra of 5 starts track 5, and with nothing loaded and no extra it starts at
		// currentIndex.
		boolean loadedTrack = currentItem != null && player.isActive()
				&& (index == -1 || (playlist != null && AudioItem.isSameTrack(playlist.getItem(index), currentItem)));
		if (loadedTrack) {
			if (playbackState == PlaybackState.Paused) {
				resume();
			}
			return;
		}
		startTrack(index == -1 ? currentIndex : index, 0);
	}

	/**
	 * Plays the address in the intent's data from its SEEK_POSITION extra (milliseconds): as that
	 * playlist track when the playlist has it, otherwise as a remote file of its own.
	 */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url == null || url.length() == 0) {
			return;
		}
		int offset = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
		// A URL in the playlist also moves the playlist's current index, so onCompletion can
		// continue from it.
		int index = playlist != null ? playlist.indexOf(url) : -1;
		if (index != -1) {
			startTrack(index, offset);
		} else {
			// An address outside the playlist becomes a REMOTE item of its own; at its end
			// onCompletion finds it is not the playlist's current track and stops.
			load(new AudioItem(url, "", url, AudioItem.Source.REMOTE), offset);
		}
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			play(intent);
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			pause(true);
		}
	}

	/**
	 * Pauses a playing track. byUser is false for a pause the audio focus asked for, which ends
	 * by itself when the focus comes back. A live stream cannot wait, so it stops instead.
	 */
	void pause(boolean byUser) {
		if (playbackState != PlaybackState.Playing) {
			return;
		}
		// A source the player cannot pause is stopped, which also drops the track and the
		// foreground.
		if (!player.supports(PlayerControl.PlayerCommands.PAUSE)) {
			stop();
			return;
		}
		player.pause();
		// Set after player.pause and before the state broadcast, so a focus pause and a user pause
		// differ only here.
		resumeOnFocus = !byUser;
		setPlaybackState(PlaybackState.Paused);
		setNotificationText(getTitle());
		refreshNotification();
		// Called last, while the player is still prepared, so the cache stores the paused
		// position.
		onPlayPause();
	}

	/** The next track in the playlist's play order; at its end (repeat off) nothing changes. */
	void skip() {
		// advance returns false at the list's end with repeat off, and then the loaded track keeps
		// playing.
		if (playlist != null && playlist.advance(Playlist.AdvanceSource.MANUAL)) {
			startTrack(playlist.getCurrentIndex(), 0);
		}
	}

	/** Back to the start of the loaded track. */
	void rewind() {
		seekTo(0);
	}

	/**
	 * Drops the track, gives up the audio focus and the foreground, and lets the service end once
	 * no screen is bound.
	 */
	void stop() {
		// onPlayStop runs before player.reset because the position it stores is -1 once the player
		// is reset.
		if (currentItem != null) {
			onPlayStop();
		}
		player.reset();
		currentItem = null;
		resumeOnFocus = false;
		controller.abandon();
		// NotLoaded makes the next load ask for the focus again, since abandon just gave it up.
		loadState = LoadState.NotLoaded;
		setPlaybackState(PlaybackState.Stopped);
		setNotificationText("");
		refreshNotification();
		// After stopSelf the service ends only once no client is bound, so bound screens keep
		// their instance.
		stopSelf();
	}

	/**
	 * Sets the state, keeps the playlist's copy of it, and broadcasts STATE_CHANGED.
	 */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, getKind());
		// getCurrentItem never returns null, so the extra always holds an item, the empty one
		// after a stop.
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		broadcast(intent);
	}

	/**
	 * Sets the now-playing text and broadcasts it; the notification shows it on the next
	 * refreshNotification.
	 */
	void setNotificationText(String text) {
		// Null becomes "", so the broadcast extra is never null.
		notificationText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, notificationText);
		broadcast(intent);
	}

	/**
	 * Shows the now-playing text in the foreground notification, or removes it once stopped.
	 */
	void refreshNotification() {
		if (playbackState == PlaybackState.Stopped) {
			// Stopped removes the notification instead of updating it, so a stopped service is no
			// longer in the foreground.
			ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(true)
				.setOnlyAlertOnce(true);
		// A tap opens the app's launcher screen.
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launchIntent != null) {
			// FLAG_IMMUTABLE exists from API 23; earlier versions get no flags.
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, flags));
		}
		Notification notification = builder.build();
		// Called on every refresh: the same id replaces the shown notification instead of adding
		// one. Kind 0 gives id 1, and startForeground takes no id 0.
		startForeground(getKind() + 1, notification);
	}

	/**
	 * Hands a web address (a live stream, or a remote file with no cached copy) to the player.
	 * A service that plays only sounds on the device overrides it, and prepare, with empty bodies.
	 */
	protected void applyUrl(String url) {
		try {
			// Any exception goes to fail, which stops and broadcasts ERROR; prepare then finds no
			// matching source.
			player.open(url, isStream(currentItem));
		} catch (Exception e) {
			fail();
		}
	}

	/**
	 * Starts preparing the address applyUrl handed over, to play from offset milliseconds. A
	 * failed hand-over leaves another source in the player, and then nothing is prepared.
	 */
	protected void prepare(String url, long offset) {
		if (url != null && url.equals(player.getSource())) {
			// The offset arrives as a long and is narrowed to int for the player.
			player.prepare((int) offset);
		}
	}

	// The cache service shows a track's play state in its row: these keep it in step.
	protected void onPlayStart() {
		// Only the status changes here; positions are stored on pause, stop and skip.
		setCacheStatus(isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
	}

	protected void onPlayPause() {
		setCacheStatusAt(CacheItem.CacheStatus.PAUSED);
	}

	protected void onPlayStop() {
		setCacheStatusAt(CacheItem.CacheStatus.STOPPED);
	}

	/** Runs for the track being left when another one is loaded. */
	protected void onPlaySkip() {
		// load calls it before currentItem changes, so the stored position belongs to the track
		// being left.
		setCacheStatusAt(CacheItem.CacheStatus.STOPPED);
	}

	/**
	 * The player has prepared the track and started it (PlayerControl starts it first).
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		showPlaying();
	}

	/**
	 * The next track by the repeat and shuffle rules; at the end of the list with repeat off, or
	 * after an address that is not the playlist's current track, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Set before advancing because startTrack reaches onPlaySkip, and stop reaches onPlayStop.
		// Both store the position, which must be 0 for a finished track.
		playedToEnd = true;
		// isSameTrack stops an address playUrl loaded outside the playlist from advancing the
		// playlist.
		if (playlist != null && AudioItem.isSameTrack(playlist.getCurrentItem(), currentItem)
				&& playlist.advance(Playlist.AdvanceSource.AUTOMATIC)) {
			startTrack(playlist.getCurrentIndex(), 0);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void resume() {
		resumeOnFocus = false;
		// resumeOnFocus is cleared before the checks, so a stale focus resume cannot fire later.
		if (playbackState != PlaybackState.Paused || !player.isActive()) {
			return;
		}
		// After a permanent focus loss loadState is NotLoaded, so this asks again. A refused
		// request leaves the track paused.
		markLoaded();
		if (loadState == LoadState.Loaded) {
			player.start();
			showPlaying();
		}
	}

	private void showPlaying() {
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		refreshNotification();
		onPlayStart();
	}

	private void previousTrack() {
		// previous returns false when there is nothing to go back to, and then nothing changes.
		if (playlist != null && playlist.previous()) {
			startTrack(playlist.getCurrentIndex(), 0);
		}
	}

	private void startTrack(int index, int offset) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null) {
			// The playlist's index is set before load so onCompletion finds this item as its
			// current track.
			playlist.setCurrentIndex(index);
			load(item, offset);
		}
	}

	/**
	 * Loads item into the player to play from offset milliseconds: an asset through its file
	 * descriptor, a downloaded file from the cache, a web address through applyUrl and prepare.
	 * Without the audio focus nothing changes.
	 */
	private void load(AudioItem item, int offset) {
		// Without the focus the old track, if any, carries on untouched.
		markLoaded();
		if (loadState != LoadState.Loaded) {
			return;
		}
		// The old track's position is stored before currentItem is replaced.
		if (currentItem != null) {
			onPlaySkip();
		}
		// Only offset 0 is replaced. With a cached position of 42000 a track starts at 42 s, while
		// an explicit offset from playUrl wins and live streams always start live.
		if (offset == 0 && !isStream(item) && cacheHolds(item)) {
			// A track the cache holds starts where it was last left.
			offset = cacheService.getItem(item.url).position;
		}
		currentItem = item;
		playedToEnd = false;
		resumeOnFocus = false;
		// The player is reset before the new source opens. The state broadcast follows
		// currentItem's change, so it carries the new item.
		player.reset();
		setPlaybackState(PlaybackState.Preparing);
		Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
		trackIntent.putExtra(EXTRA_CURRENT_ITEM, item);
		// indexOf gives -1 for an item playUrl built outside the playlist.
		trackIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.indexOf(item) : -1);
		broadcast(trackIntent);
		setNotificationText(getTitle());
		refreshNotification();

		String cachedPath = getCachedPath(item);
		try {
			// The order is asset first, then the cached copy, then the web.
			if (item.isAssetTrack()) {
				// An asset that cannot be opened as a file descriptor throws here, and fail
				// reports it.
				player.open(getAssets().openFd(getAssetPath(item.url)), item.url);
				player.prepare(offset);
			} else if (cachedPath != null) {
				player.open(cachedPath, false);
				player.prepare(offset);
			} else {
				applyUrl(item.url);
				prepare(item.url, offset);
			}
		} catch (Exception e) {
			fail();
			return;
		}
		// Nothing prepares when a subclass does not play web addresses: the track ends at once.
		if (currentItem == item && !player.isActive()) {
			stop();
		}
	}

	/**
	 * Stops and reports that the track cannot be played. The error goes out after the stop, so
	 * screens that blank their title on Stopped still show it.
	 */
	private void fail() {
		// The message is built before stop, which clears currentItem and would turn the title into
		// the no-track text.
		String message = "Unable to play " + getTitle();
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	/** The asset path of a track: the playlist's folder, then the file name. */
	private String getAssetPath(String fileName) {
		String folder = playlist != null ? playlist.folder : null;
		// Folder "sounds" and file "a.mp3" give "sounds/a.mp3"; a null or empty folder gives
		// "a.mp3".
		return folder == null || folder.length() == 0 ? fileName : folder + "/" + fileName;
	}

	/** The downloaded copy of a remote file, or null when the cache has none on disk. */
	private String getCachedPath(AudioItem item) {
		if (cacheService != null && item.isDownloadable() && cacheService.isCached(item.url)) {
			String path = cacheService.getPath(item.url);
			// isCached can be true for a file that has since gone, so the file is checked on disk
			// before playing from it.
			if (path != null && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void setCacheStatus(CacheItem.CacheStatus status) {
		if (cacheHolds(currentItem)) {
			cacheService.setStatus(currentItem.url, status);
		}
	}

	/**
	 * Stores where the track the cache holds was left (0 once it played to its end) with its
	 * status; a live stream, or a track not yet prepared, keeps its stored position.
	 */
	private void setCacheStatusAt(CacheItem.CacheStatus status) {
		// Worked cases: a track played to its end stores 0, and a pause at 12345 ms stores 12345.
		// A player that was not prepared gives -1, and then only the status is set.
		int position = playedToEnd ? 0 : getPosition();
		if (isStreaming() || position == -1) {
			setCacheStatus(status);
		} else if (cacheHolds(currentItem)) {
			cacheService.setStatusAt(currentItem.url, position, status);
		}
	}

	/** Whether the bound cache service has an entry for the item. */
	private boolean cacheHolds(AudioItem item) {
		// hasItem decides whether positions and statuses are stored; playing from disk also needs
		// isCached and an existing file.
		return cacheService != null && item != null && cacheService.hasItem(item.url);
	}

	private static boolean isStream(AudioItem item) {
		// An item with no source counts as no stream.
		return item != null && item.source != null && item.source.isStream();
	}

	/** Only this app's receivers get the broadcasts. */
	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The package limits delivery to this app's receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
