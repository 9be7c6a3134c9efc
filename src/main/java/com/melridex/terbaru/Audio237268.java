package com.melridex.terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so one instance routes every control and row action.
 */
public class Audio237268 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreateListener {
	private static boolean ready = true;
	/**
	 * Shared by all instances; isParentReachable passes it this activity and the string
	 * "material".
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	// Saved state
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
	 * "StatusText", restored in onCreate and compared with the no_track string when playback
	 * stops.
	 */
	private String statusText;
	// State
	private AudioService audioService;
	/**
	 * Non-null exactly while registered: onStart registers only when it is null and onStop
	 * unregisters and clears it, so a second onStart never registers twice. ringtoneReceiver and
	 * playlistManagerReceiver follow the same rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the result of bindService in onStart and again on connection; onStop unbinds only
	 * when it is true, and a disconnect clears it without unbinding.
	 */
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects; while it is null, cache actions fall back to starting
	 * AudioCacheService with an intent, and the context menu counts nothing as cached or
	 * downloading.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The running cache status refresh, started by each cache connection and cancelled in onStop.
	 */
	private RefreshCacheStatusTask statusTask;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills its
	 * sections and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Kept so updateTrackInfoFields can run onPrepareDialog on the existing dialog.
	 */
	private Dialog trackInfoDialog;
	/**
	 * Vertical scroll offset of the track info text, saved only while the dialog shows and
	 * reapplied by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the sections of dialog 2; a null or empty one hides its heading,
	 * divider and text, except the title, which then shows the track_has_no_title string. All six
	 * are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Row whose info is being looked up: set before showDialog(3), read by onPrepareDialog(3),
	 * saved as a parcelable so a recreated screen still knows about it, and cleared once a result
	 * is shown or the lookup is cancelled.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running lookup task; cancelling the progress dialog and onDestroy both cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A url for which stream lookups are skipped: isNewHtml is false for it, so dialog 3 shows
	 * empty info for that stream at once. It is saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track type and file arrays exist; it selects the manager-driven load in
	 * onCreate and enables the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList or player connection may start track 0, and then clears it.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The options menu's refresh item, or null before the menu exists or when needRefreshAction
	 * removed it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a showRefreshAction call made while refreshItem was null; onCreateOptionsMenu
	 * replays it once the item exists.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; true for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled; a restored true
	 * value can make onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It may be replaced by the service's own instance when both are the
	 * same playlist, or by a list the manager loaded or expanded.
	 */
	private Playlist playlist;
	private CacheStore cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * A null titleView tells updateSeekBar to fetch the title from the service again; playTrackAt
	 * and onStop clear it for that reason.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int defaultTitleId = -1;
	/**
	 * 1 for ringtone, 2 for notification sound and 3 for alarm, as in the context menu groups, or
	 * -1 for none. Kept with pendingItemIndex across the write-settings screen and the permission
	 * request, and reset when either is refused or cancelled.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row the pending request applies to, or -1.
	 */
	private int pendingItemIndex = -1;
	// Settings
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * Created lazily by showToast and reused, which only changes its text before showing it again.
	 */
	private Toast toast = null;
	/**
	 * Colours for active and inactive controls; applyToolbarTheme replaces both from the toolbar
	 * theme or swatch before the indicators use them.
	 */
	private int normalTint = -0x20000001;
	private int inactiveTint = -0x20000001;
	// Control
	private boolean serviceBound = false;
	/**
	 * Set once bindService has been called, so onStart and playTrackAt do not bind a second time
	 * while the connection is still on its way.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * These switches gate the ringtone, notification, alarm and row share entries of the context
	 * menu and their actions, and the share item of the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility for the next blink tick; each tick applies it and flips it, so the time
	 * alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Posts to the main thread's queue, since the activity is built on it; the dialog changes
	 * after a lookup go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	// Listeners
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose reference leads to the
			// AudioService.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused makes the current time blink at once, as a Paused
			// broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service has the same non-empty playlist, so the activity adopts
				// the service's instance and gives it to the adapter; the service has a different
				// non-empty one, which it keeps; or it has none, so it receives this activity's
				// list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Keep the service playlist
						playlist = servicePlaylist;
						audioService.currentIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Covers the case where refreshList ran before the service existed and so could
				// not start the first track.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Indicators are drawn from the stored modes, whatever the service reports.
			updateModeIndicators();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its reference and serviceBindRequested
			// stays true, so onStop still unbinds.
			serviceBound = false;
		}
	};
	@SuppressWarnings("FieldCanBeLocal")
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestCache("Audio237268_cache.dat");
			// The rows' cache states are brought up to date now that the cache can be read.
			statusTask = new RefreshCacheStatusTask();
			statusTask.owner = Audio237268.this;
			statusTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The cache service reference itself is kept; only the flag and cacheHelper are
			// cleared.
			cacheBound = false;
			cacheHelper = null;
		}
	};
	// Blinks the current time while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// The blinker may tick before the time view is found; such ticks do nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the position once and reschedules itself every 1000 ms only while the service reports
	 * playing, so pausing or stopping ends the loop after one more tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// -1 means the service has no position; the time then reads 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	/**
	 * For example, title "A", artist "B" and year "C" give "A (B, C)". A remote item then gets " "
	 * and its url appended. With no title the url is used, and with neither the text is "".
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			// Without a title the url stands alone, with no metadata and no second url; a
			// titleless remote item, for example, gives just its url.
			if ((text == null) || (text.length() == 0)) {
				if ((item.url != null) && (item.url.length() > 0)) {
					text = item.url;
				}
				else {
					text = "";
				}
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Only present fields are listed, in artist, album, year order; title "T" with
				// album "Al" and year "Y" but no artist gives "T (Al, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					String meta = text + " (";
					if (hasArtist) {
						meta += artist;
						if (hasAlbum) {
							meta += ", " + album;
						}
						if (hasYear) {
							meta += ", " + year;
						}
					}
					else if (hasAlbum) {
						meta += album;
						if (hasYear) {
							meta += ", " + year;
						}
					}
					else if (hasYear) {
						meta += year;
					}
					meta += ")";
					text = meta;
				}
				// A remote item's url follows the title text, separated by one space.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			}
		}
		// Empty stays empty so callers can substitute the default title themselves; any other text
		// fills the listening_to template.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}
	/**
	 * Second step of setting a sound: stores the request so the permission result or the rationale
	 * dialog can finish it, then asks for external storage write access, or acts at once when it
	 * is already held. For example, requestStorageForSet(2, 5) with the permission held sets row 5
	 * as the notification sound and clears the pending values.
	 */
	private void requestStorageForSet(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, the request is made only after the user taps OK
			// in the explanation dialog; its other button and a cancel drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The stored code is passed on, so onRequestPermissionsResult
									// receives 1, 2 or 3 and picks the sound type from it.
									ActivityCompat.requestPermissions(Audio237268.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				);
			}
			else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission has already been granted
			switch (requestCode) {
				// The request code chooses the sound type: 1 ringtone, 2 notification, 3 alarm;
				// any other code does nothing.
				case 1:
					setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager to load the playlist json file, passing the maximum age in
	 * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.melridex.terbaru.Audio237268.PlaylistManager.action.LOAD", null, this, Audio237268_PlaylistManager.class);
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.FILENAME", "Audio237268_playlist.json");
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Fills the dialog 2 fields for a stream. info is compared by identity with
	 * DownloadResult.empty(), so only that shared instance counts as no data. For example, title
	 * "Radio" with text "Song" gives "Radio", two line separators, then "Song". Artist, album and
	 * year are cleared so those sections hide.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult info) {
		if (info != null && info != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getText().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getText();
			}
			else {
				trackInfoTitle = item.title;
			}
			// Five lines: online or offline, current and total listeners, peak listeners, maximum
			// listeners and bitrate, each from its string template.
			trackInfoShoutcast = new StringBuilder()
				.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, info.bitrate))
				.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * The dialog work is posted to handler, so it runs on the main thread whatever thread calls
	 * this. The pending task and item are cleared first; the posted step then removes progress
	 * dialog 3, fills the fields, resets the scroll and refills dialog 2 before showing it.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult info) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing rather than dismissing dialog 3 discards it, so the next
					// showDialog(3) creates a new one.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					updateTrackInfoFields(Audio237268.this);
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}
	// The four helpers below are called by the track-info callbacks Audio237268_StreamStatusCallback,
	// Audio237268_TrackTagsCallback and Audio237268_UntaggedTrackInfo.
	static void showTrackInfo(Audio237268 owner, AudioItem track, DownloadResult result) {
		owner.showTrackInfo(track, result);
	}
	/**
	 * Forgets the finished lookup, as showTrackInfo does first.
	 */
	static void clearPendingTrackInfo(Audio237268 owner) {
		owner.trackInfoTask = null;
		owner.gettingTrackItem = null;
	}
	/**
	 * New track info starts at the top of the dialog, as in showTrackInfo. The callers then set
	 * every text field.
	 */
	static void resetTrackInfo(Audio237268 owner) {
		owner.trackInfoScrollY = 0;
	}
	/**
	 * Refills the track-info dialog (2), once made, from the trackInfo fields through
	 * onPrepareDialog, before it is shown again. A device's showDialog prepares the dialog anew
	 * each time, but Robolectric's prepares it only when it makes it, so a reused dialog would
	 * keep showing the previous track.
	 */
	static void updateTrackInfoFields(Audio237268 owner) {
		if (owner.trackInfoDialog != null) {
			owner.onPrepareDialog(2, owner.trackInfoDialog);
		}
	}
	/**
	 * Applies the mode to the activity's playlist and to the service's, persists it and redraws
	 * the indicator; a non-empty showMessage is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// A service list with the same content as this activity's is left in its order;
				// any other service list is shuffled on its own.
				if ((playlist == null) || !servicePlaylist.isSameContent(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Stored under PLAYLIST_MODE, where loadShuffleMode reads it; commit writes before
		// returning, so the next read already sees the new mode.
		SharedPreferences prefs = getSharedPreferences("com.melridex.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((showMessage != null) && (showMessage.length() > 0)) {
			showToast(showMessage);
		}
	}
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				// The off states of shuffle and repeat use inactiveTint, and the on states use
				// normalTint.
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only retints, keeping the drawable already set.
				case SHUFFLE:
					button.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK is the only mode with the repeat-one drawable.
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Pushes the mode to the service and the activity's playlist, stores it under REPEAT_MODE for
	 * loadRepeatMode and redraws the indicator.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.melridex.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((showMessage != null) && (showMessage.length() > 0)) {
			showToast(showMessage);
		}
	}
	/**
	 * Both buttons share one listener, which tells them apart by whichButton; a back press or
	 * outside tap goes to cancelListener.
	 */
	private void showPermissionDialog(final String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio237268.this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show()
		;
	}
	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only when the service holds this playlist, so a service playing another
		// list leaves the play button shown here.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * False without a cache service or key; otherwise true only when the file at the service's
	 * path for the key exists.
	 */
	private boolean isCacheFilePresent(String key) {
		return ((cacheService != null) && (key != null) && (key.length() > 0) && new File(cacheService.getPath(key)).exists());
	}
	/**
	 * With lastBadHtml null, every non-null url counts as new.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) && (!html.equals(lastBadHtml)));
	}
	/**
	 * First step when the app cannot write system settings: after OK it opens the system screen
	 * for this package with request code 50, which onActivityResult answers; the other button and
	 * a cancel drop the pending request.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.melridex.terbaru"));
							Audio237268.this.startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}
	// Hands the loaded playlist to the service, keeping the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service holds a list equal to the activity's, only the playback state
				// is copied; the index repair below is for a reloaded list replacing the one the
				// service has.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different playlist in the service is left alone and nothing is handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only when it still points at the item the
					// service is playing. If not, the item is looked up in the new list, first as
					// an item and then by url. The result is applied only if it is a valid index
					// there.
					if ((currentIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(item.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// For example, if the service's index no longer points at its current item and
					// that item sits at 5 in the reloaded list, the lookups give 5 and the new
					// list's current index becomes 5; -1 leaves the new list's index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Only when the service had a list does the new one take over its playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service receives the new list also when it had none.
			audioService.setPlaylist(newPlaylist);
			audioService.currentIndex = 0;
		}
	}
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * A text colour of -1 means none, so the normal tint is the contrast of the toolbar theme colour.
	 * inactiveTint is normalTint at the toolbar theme's disabled alpha when the theme resolves;
	 * otherwise the two are equal.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				normalTint = ThemeUtils.contrastColor(ThemeUtils.themeFromId(this, toolbarThemeId));
			}
		}
		else {
			normalTint = textColor;
		}
		inactiveTint = normalTint;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveTint = ThemeUtils.tint(ThemeUtils.themeFromId(this, toolbarThemeId), normalTint);
		}
		// Controls get normalTint; shuffle and repeat start at inactiveTint, and
		// updateModeIndicators then applies the tint of the active mode.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(normalTint);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(normalTint);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(normalTint);
		}
		// An active shuffle or repeat mode keeps its own tint.
		updateModeIndicators();
	}
	/**
	 * Needs mounted external storage and a valid, non-stream row; a ringtone also needs a
	 * phone-capable device, while notification and alarm sounds do not. The work is done by
	 * SetRingtoneService from the item, the playlist folder and the RingtoneManager type, and
	 * every refusal is a long toast.
	 */
	private void setRingtoneFor(int index, int type) {
		String extFileStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extFileStatus)) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index))? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (isPhoneNetwork() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.melridex.terbaru.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.melridex.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.melridex.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	/**
	 * Moves the playlist to index, hands it to the service and starts its play action for that
	 * track. The item is read from the adapter, so nothing is played before an adapter exists, for
	 * a row it has no item for, or while audioService is null. When the service is not bound yet,
	 * the same intent binds it.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		final AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.currentIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.melridex.terbaru.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar fetch the new
				// track's title from the service.
				titleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * Gives "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException; the
	 * callers shown pass only those three.
	 */
	private String getSetTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	/**
	 * statusText is updated even when the title view is absent, so the saved state keeps the
	 * latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	@Override
	protected boolean isParentReachable() {
		return (parentChecker.isReachable(this, "material"));
	}
	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio237268_activity_title));
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Audio");
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);
	}
	/**
	 * Rebuilds the playlist from the resource arrays through the manager. A fresh playlist with
	 * the stored modes is put in the manager's static slot before the EXPAND action starts, the
	 * manager is told to save after expanding, and PLAYLIST_EXPANDED or an ERROR_EXPANDING error
	 * later ends the refresh action shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melridex.terbaru.Audio237268.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio237268_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio237268/playlist_719547_612854_237268";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio237268_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237268_track_files);
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237268_track_titles);
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237268_track_descriptions);
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237268_track_types);
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.FILENAME", "Audio237268_playlist.json");
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row savePosition stored.
	 */
	private void refreshList() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237268));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			@SuppressWarnings("deprecation")
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Row stored by savePosition, 0 when none was stored.
				int savedListIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedListIndex);
				}
			}
			// A pending start plays track 0 only when the service is stopped or paused on another
			// list; playback in progress, or a pause on this list, is left alone.
			if (pendingRefresh && (playlist != null) && (audioService != null)) {
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}
	/**
	 * Reads REPEAT_MODE, defaulting to OFF when nothing is stored; valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. The fallbacks to the
	 * playlist and service apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.melridex.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Same scheme as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.melridex.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Stores the first fully visible row for refreshList, using 0 when none is fully visible, plus
	 * the playlist's playback state and current index; does nothing before the layout manager
	 * exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			@SuppressWarnings("deprecation")
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * True when the service holds the same playlist, whether or not it is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Below Android M no such permission exists, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)? android.provider.Settings.System.canWrite(this) : true);
	}
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Only a phone-capable device can take a ringtone; a missing telephony service counts as
	 * phone-capable, while PHONE_TYPE_NONE does not.
	 */
	private boolean isPhoneNetwork() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * Expands the refresh item's action view, or remembers the request in progressPending until
	 * onCreateOptionsMenu has an item.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	/**
	 * Also drops any remembered request, so a later menu creation does not expand it.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	/**
	 * Looks the bar up again on each call, since onStop clears it. With the service holding this
	 * playlist the bar is enabled, sized to the duration, set to the position and, while playing,
	 * driven by progressUpdater; otherwise it is disabled. Each call installs a new change
	 * listener.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The duration is the maximum, so progress and seek positions share the
					// service's position units.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getTitle());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTime(TimeFormatter.format(dur));
					}
					else {
						setTotalTime("0:00");
					}
					// Starts the once-a-second progress loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user seek, and only while the service still holds this
				// playlist; progress set by code is ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * The playlist is passed through the manager's static slot, which must be filled before the
	 * SAVE action starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.melridex.terbaru.Audio237268.PlaylistManager.action.SAVE", null, this, Audio237268_PlaylistManager.class);
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.FILENAME", "Audio237268_playlist.json");
		Audio237268_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}
	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrackAt(index);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * Group ids chosen here are the cases of onContextItemSelected and item ids are the row index.
	 * The track info entry and the header title need a non-null item; the sound and share entries
	 * also depend on the feature switches and, for the ringtone, on a phone-capable device.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && isPhoneNetwork()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
				// The cache entries, each offered where its case in onContextItemSelected acts on
				// this row. Without a bound cache service nothing counts as cached or downloading.
				if (item != null) {
					boolean cached = (cacheService != null) && cacheService.isCached(item.url);
					CacheItem.CacheStatus cacheStatus = (cacheService != null) ? cacheService.getStatus(item.url) : CacheItem.CacheStatus.NONE;
					if (item.isDownloadable() && !item.source.isStream() && !cached && (cacheStatus != CacheItem.CacheStatus.QUEUED) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)) {
						menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, index, 0, R.string.audio_context_menu_download);
					}
					// cancelDownload acts only on a running download, not on a queued one.
					if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					if (cached) {
						menu.add(14, index, 0, R.string.audio_context_menu_play_downloaded);
					}
					else {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					// Pause, stop and reset appear only when the service holds this playlist and
					// the row is playable.
					if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
					}
					if (cached) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete_cache);
					}
				}
			}
		}
	}
	/**
	 * Result 50 comes from the write-settings screen opened by requestWriteSettings. For example,
	 * choosing the ringtone entry on row 4 without the setting goes group 1,
	 * requestWriteSettings(1, 4), the settings screen, result 50, then requestStorageForSet(1, 4)
	 * and setRingtoneFor(4, TYPE_RINGTONE) once storage access is held. If the setting is still
	 * refused, the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					requestStorageForSet(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Routes the control buttons. Play hands this playlist to the service and starts its current
	 * track, or index 0 with no playlist; pause and stop only forward their actions to the
	 * service. Previous and next go to the service while it holds this playlist, and otherwise
	 * only move the local index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewID = v.getId();
			if (viewID == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.melridex.terbaru.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melridex.terbaru.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewID == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewID == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewID == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewID == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceSource.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewID == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewID == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// Each menu entry's item id is the playlist index, as added in onCreateContextMenu, and
		// the group id chooses the action. An id of -1 falls through to super.
		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			switch (item.getGroupId()) {
				case 1: // Ringtone
					if (ringtoneEnabled) {
						// Sound actions need system write-settings access first and storage access
						// second; each step continues into the next.
						if (canWriteSettings()) {
							requestStorageForSet(1, index);
						}
						else {
							requestWriteSettings(1, index);
						}
					}
					break;
				case 2: // Notification
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageForSet(2, index);
						}
						else {
							requestWriteSettings(2, index);
						}
					}
					break;
				case 3: // Alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageForSet(3, index);
						}
						else {
							requestWriteSettings(3, index);
						}
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem playItem = playlist.getItem(index);
							if (playItem != null) {
								// The row's description, or the default title when it yields no
								// text.
								String shareText = describeTrack(playItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, TitleHelper.getDefaultTitle(this, defaultTitleId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6: // Track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							trackItem.source.isStream();
							// The lookup starts in onPrepareDialog(3), which reads
							// gettingTrackItem, so it must be set before showDialog.
							gettingTrackItem = trackItem;
							showDialog(3);
						}
					}
					break;
				case 11: // Cache then play
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null && playItem.isDownloadable() && !playItem.source.isStream()) {
							if (cacheService != null) {
								// The third argument is true here and false for cache only, as the
								// AUTOPLAY extra is in the intent path; without a bound cache
								// service the download goes to AudioCacheService as a started
								// service.
								cacheService.download(playItem.url, false, true);
							}
							else {
								Intent intent = new Intent("com.melridex.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melridex.terbaru.extra.FROM_URI", playItem.url);
								intent.putExtra("com.melridex.terbaru.extra.AUTOPLAY", true);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // Cache only
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null && playItem.isDownloadable() && !playItem.source.isStream()) {
							if (cacheService != null) {
								cacheService.download(playItem.url, false, false);
							}
							else {
								Intent intent = new Intent("com.melridex.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melridex.terbaru.extra.FROM_URI", playItem.url);
								intent.putExtra("com.melridex.terbaru.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // Cancel download
					if ((playlist != null) && (cacheService != null)) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null) {
							cacheService.cancelDownload(playItem.url);
						}
					}
					break;
				case 14: // Playing
					// Both play entries start the row through playTrackAt.
					playTrackAt(index);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // Queued
					playTrackAt(index);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Paused
					if ((audioService != null) && (playlist != null)) {
						boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingSamePlaylist && playlist.isPlayable(index)) {
							audioService.currentIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17: // Stopped
					if ((audioService != null) && (playlist != null)) {
						boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingSamePlaylist && playlist.isPlayable(index)) {
							audioService.currentIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18: // Reset
					if ((audioService != null) && (playlist != null)) {
						boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean changed = false;
						// With the service on this playlist, playback itself seeks to 0 as well;
						// otherwise only the position kept by the cache is reset, and only with a
						// bound cache service. The list is redrawn when either happened.
						if (playingSamePlaylist && playlist.isPlayable(index)) {
							audioService.currentIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.getUrl(index), 0);
							}
							changed = true;
						} else if (cacheService != null){
							cacheService.setPosition(playlist.getUrl(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Remove from cache
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(index);
						if (playItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(playItem.url);
							}
							else {
								Intent intent = new Intent("com.melridex.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melridex.terbaru.extra.FROM_URI", playItem.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown menu group id
					handled = false;
					break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return (handled);
	}
	/**
	 * Order matters here: the controls stub is inflated before any button is looked up, the
	 * recycler and its layout manager exist before refreshList can run, and saved state is read
	 * before the playlist path, since restored track info changes the load age.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setToolbarTitle(R.string.Audio237268_activity_title);
		// A stub that fails to inflate is hidden, and the button lookups below then find nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// playTrackAt and other code use recycler without a null check, so the layout must supply
		// it.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// -1 marks the default title id as not yet resolved.
		if (defaultTitleId == -1) {
			defaultTitleId = TitleHelper.getDefaultTitleId(this);
		}
		boolean restoringTrackInfo;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			// A saved item means a lookup was in progress; restoringTrackInfo then marks the
			// screen as restored with track info pending or showing.
			gettingTrackItem = savedState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (gettingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		pendingRefresh = false;
		// Unless the manager is already loading or expanding, an expandable playlist loads
		// asynchronously behind the refresh action, and a fixed one is built from the resource
		// arrays at once.
		if (!Audio237268_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable when the track type and file arrays are available.
			playlistExpandable = Playlist.hasResources(this, R.array.Audio237268_track_types, R.array.Audio237268_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, a fresh start passes 1000 × 60 × 60 × 24 = 86,400,000 ms, one day,
				// while a screen restored with track info pending or showing passes 0.
				long maxAge = (((!showingTrackInfo) && (!restoringTrackInfo)) ? (1000L * 60L * 60L * 24L) : 0L);
				startPlaylistLoad(maxAge);
			}
			else {
				// Uses the stored shuffle and repeat modes and this class name; refreshList then
				// shows it.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio237268/playlist_719547_612854_237268";
				builder = builder.withResources(this, R.array.Audio237268_track_files, R.array.Audio237268_track_titles, R.array.Audio237268_track_descriptions, R.array.Audio237268_track_types);
				builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, a fresh start works out the flags itself and a restored
			// screen keeps its saved flags; the playlist then arrives through
			// PlaylistManagerReceiver.
			if (savedState == null) {
				playlistExpandable = Playlist.hasResources(this, R.array.Audio237268_track_types, R.array.Audio237268_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh action while an expansion is running.
			if (Audio237268_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Tints come from the theme until onToolbarSwatchReady supplies colours.
		applyToolbarTheme(-1);
	}
	/**
	 * Dialog 2 shows track info and keeps its content view for onPrepareDialog; dialog 3 is the
	 * indeterminate progress shown while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogID) {
		Dialog dialog;
		switch (dialogID) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				trackInfoDialog = dialog;
				break;
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the lookup and removes the dialog
						// so its next showing is created anew.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(dialogID);
				break;
		}
		return (dialog);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced into the action bar when enabled and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Refresh stays only when needRefreshAction is set, and a refresh request made before the
		// menu existed is replayed here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Cancels any lookup and drops the service and pending item references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices take effect only with a playlist.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// This entry only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share: {
				String shareText = "";
				// Prefers the service's track title unless it is the no_track text, appending the
				// url of a remote item; without a service track the playlist's current row is
				// described instead, and the default title is the last fallback.
				if ((audioService != null) && audioService.hasTrack()) {
					String songTitle = audioService.getTitle();
					if ((songTitle != null) && (songTitle.length() > 0) && !(songTitle.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, songTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				}
				else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, TitleHelper.getDefaultTitle(this, defaultTitleId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			// The scroll position is saved first so the rebuilt list reopens at the same row.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * Stores the scroll position and playlist state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}
	/**
	 * Refreshes dialog content on each showing. For dialog 2 each section is shown only when its
	 * text is non-empty. For dialog 3 this starts the lookup for gettingTrackItem: stream
	 * metadata, tags from a bundled asset, or tags from a remote file.
	 */
	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog) {
		super.onPrepareDialog(dialogID, dialog);
		if (dialogID == 2) {
			if (trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the view is laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogID == 3) {
			final AudioItem trackItem = gettingTrackItem;
			if (trackItem != null) {
				// Live items fetch metadata, unless the url equals lastBadHtml; then empty info is
				// shown straight away.
				if (trackItem.source.isStream()) {
					if (isNewHtml(trackItem.url)) {
						gettingTrackItem = trackItem;
						MetadataTask metadataTask = new MetadataTask(new Audio237268_StreamStatusCallback(this, trackItem));
						trackInfoTask = metadataTask;
						metadataTask.execute(trackItem.url);
					}
					else {
						showTrackInfo(trackItem, DownloadResult.empty());
					}
				}
				else {
					gettingTrackItem = trackItem;
					// Asset tracks are read through a file descriptor opened from the app's
					// assets, under the playlist folder when there is one.
					if (trackItem.isAssetTrack()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio237268_TrackTagsCallback(this, trackItem));
						trackInfoTask = assetTask;
						try {
							String filePath = trackItem.url;
							// Null until a recreated screen's playlist arrives again.
							String assetFolder = (playlist != null) ? playlist.folder : null;
							// For example, folder "audio" and url "a.mp3" give "audio/a.mp3". A
							// null or empty folder uses the url alone.
							String assetPath = ((assetFolder != null) && (!"".equals(assetFolder))) ? assetFolder + "/" + filePath : filePath;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						}
						catch (IOException e) {
							// An asset that cannot be opened shows the track without tags instead
							// of leaving the progress dialog up.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio237268_UntaggedTrackInfo(this, trackItem));
							}
						}
					}
					else {
						// Any other non-stream item is read from its url.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio237268_TrackTagsCallback(this, trackItem));
						trackInfoTask = remoteTask;
						remoteTask.execute(trackItem.url);
					}
				}
			}
			else if (handler != null) {
				// With no item to look up, the progress dialog's removal is posted, so it runs
				// after this prepare call returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before each
	 * showing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem subItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int id;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Codes 1 to 3 come from requestStorageForSet; a grant carries out the request for
	 * pendingItemIndex, a denial does nothing, and the pending pair is cleared in every case,
	 * other codes included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is reloaded when the screen returns: an EXPANDED status
		// expands again from the resources, and a SAVED status reloads the json file with a
		// one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistManagerStatus status = Audio237268_PlaylistManager.getStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistManagerStatus.SAVED) {
				long maxAge = (1000L * 60L * 60L * 24L); // 24 hours
				startPlaylistLoad(maxAge);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// Saving the item lets onCreate see that a lookup was running.
		if (gettingTrackItem != null) {
			savedState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while dialog 2 is showing; otherwise it is left out and
		// onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View contentView = trackInfoView.findViewById(R.id.scrollview);
			if (contentView != null) {
				trackInfoScrollY = contentView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}
	/**
	 * Binds the player with its START action, binds the cache service, registers each of the three
	 * receivers that is not yet registered, and updates the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.melridex.terbaru.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melridex.terbaru.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound as well; its connection starts the cache status refresh.
		if (!cacheBound) {
			// bindService's result becomes the flag, so a failed bind leaves it false and onStop
			// skips the unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.melridex.terbaru.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.melridex.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.melridex.terbaru.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.melridex.terbaru.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.melridex.terbaru.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.melridex.terbaru.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.melridex.terbaru.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter("com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}
		// Brings the bar up to date for a service that is still bound from before.
		updateSeekBar();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written out on stop unless the manager is saving or expanding
		// it.
		if (playlistExpandable && !Audio237268_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling stops the cache status loop between rows and keeps its result from redrawing
		// the list.
		if (statusTask != null) {
			statusTask.cancel(true);
			statusTask = null;
		}
		// Both bind flags are reset so onStart binds again; a bind still waiting for its
		// connection, or one whose service disconnected, is released too.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so the views are looked up again after the next start.
		titleView = null;
		seekBar = null;
		// The refresh action is collapsed and any remembered request dropped.
		hideRefreshAction();
	}
	/**
	 * A swatch of -1 leaves the controls background unchanged; the text colour goes to
	 * applyToolbarTheme, where -1 selects the theme's contrast colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout buttons = (LinearLayout)findViewById(R.id.music_controls);
			if (buttons != null) {
				buttons.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while registered between
	 * onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.melridex.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melridex.terbaru.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Turns manager broadcasts into screen updates. A loaded or expanded playlist replaces the
	 * activity's, keeps the stored modes rather than those in the file, is synced to the service
	 * and redrawn; NOT_LOADED falls back to expanding from the resources; an ERROR carrying status
	 * ERROR_EXPANDING ends the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it tells whether the service had no
				// list or the previous one.
				boolean playingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Read from the manager's static slot.
				Playlist loadedPlaylist = Audio237268_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Maintain any user-defined settings instead of playlist file settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// A loaded list is saved back at once; an expanded one is not, since
					// expandPlaylist asked the manager to save after expanding.
					savePlaylist();
					// A service that had this list or none gets the new instance too.
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					}
					updateSeekBar();
					// Makes the time blink when the service is paused on this list.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			}
			else if ("com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Loading failed, so the list is built again from the resource arrays.
				expandPlaylist();
			}
			else if ("com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio237268_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Maintain any user-defined settings instead of playlist file settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.melridex.terbaru.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistManagerStatus constant.
					PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Applies player broadcasts to the controls, but only while the service holds this playlist;
	 * broadcasts about another list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.melridex.terbaru.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.melridex.terbaru.extra.STATE");
					intent.getIntExtra("com.melridex.terbaru.extra.PLAYER_TYPE", 0);
					// The state arrives as a constant name, and valueOf needs an exact match.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing shows the pause button, stops blinking and resets the time
						// before the track starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// Stopped resets the bar and clears the title unless it already shows the
						// no_track text.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Playing restarts progress tracking through updateSeekBar.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Paused shows the play button and blinks the time.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Row states are redrawn after every state change.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.melridex.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.melridex.terbaru.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.melridex.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.melridex.terbaru.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; a text arriving while the service is stopped
					// and another title is shown blanks the title instead.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
					setTrackTitle(title);
				} else if (!"com.melridex.terbaru.broadcast.TRACK_CHANGED".equals(action)
						&& "com.melridex.terbaru.broadcast.ERROR".equals(action)) {
					// An error message replaces the title.
					String errorMessage = intent.getStringExtra("com.melridex.terbaru.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	/**
	 * Brings the cache's per-row states up to date on a background thread and redraws the list
	 * afterwards when anything changed. It reads owner's fields directly, so owner must be set
	 * before execute; cancelling stops the loop between rows.
	 */
	final class RefreshCacheStatusTask extends AsyncTask {
		Audio237268 owner;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((owner.playlist != null) && (owner.cacheService != null)) {
				// Both network checks are read once per run, not per row.
				boolean cacheUsable = NetworkUtil.canUseCache();
				boolean canDownload = NetworkUtil.canAutoDownload();
				if (owner.audioService != null) {
					boolean playingCurrentList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// Outside this list, rows are compared with AudioItem.empty() instead of the
					// service's item.
					AudioItem audioItem = playingCurrentList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							boolean currentMatches = item.matches(audioItem);
							// For a row the cache knows: a stale complete flag is cleared, a
							// queued download starts when allowed, and a PLAYING or STREAMING mark
							// becomes STOPPED unless the row is the service's current item on this
							// list.
							if (owner.cacheService.hasItem(key)) {
								CacheItem cacheItem = owner.cacheService.getItem(key);
								// A complete flag is cleared when the cache is not usable or the
								// file is gone. For example, with cacheUsable false every complete
								// item is marked incomplete.
								if (cacheItem.complete && !(cacheUsable && owner.isCacheFilePresent(key))) {
									owner.cacheService.setComplete(key, false);
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if (canDownload && (status == CacheItem.CacheStatus.QUEUED)) {
									if (item.isDownloadable() && !item.source.isStream()) {
										owner.cacheService.download(item.url, false, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
									if (!playingCurrentList || !currentMatches) {
										owner.cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current row then gets STREAMING, PLAYING or PAUSED from the
							// service's state; a stopped service leaves it. Each write counts as a
							// change, so a playing or paused current row always leads to a redraw.
							if (playingCurrentList && currentMatches) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
										changed = true;
									} else {
										owner.cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player only the complete flags are checked.
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							if (owner.cacheService.hasItem(key) && owner.cacheService.getItem(key).complete && !(cacheUsable && owner.isCacheFilePresent(key))) {
								owner.cacheService.setComplete(key, false);
								changed = true;
							}
						}
					}
				}
			}
			return (new Boolean(changed));
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean)result;
			// A cancelled run never touches the list.
			if (!isCancelled() && (changed)) {
				if (owner.recycler != null) {
					RecyclerView.Adapter adapter = owner.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
