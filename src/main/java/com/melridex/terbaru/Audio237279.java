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

public class Audio237279 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreateListener {

	/**
	 * Codes 1 to 3 are used both as runtime permission request codes and as the keys that
	 * setRingtoneWithPermission and onRequestPermissionsResult turn into RingtoneManager types.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult tells it apart from
	 * codes 1 to 3 by this value.
	 */
	private static final int PERMISSION_REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

	/**
	 * Stays -1 until onCreate asks TitleHelper for it; the share actions use it to build their
	 * fallback text from the activity title.
	 */
	int defaultTitleId = -1;
	/**
	 * Set only from a toolbar swatch whose background is not -1, and painted behind the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in onSaveInstanceState and shown again in onCreate.
	 */
	private String statusText;

	private static boolean sFirstLaunch = true;

	/**
	 * Static, so every instance of this screen shares one helper when isParentReachable asks about
	 * its parent.
	 */
	private static AndromoActivity.ActivityHelper sParentHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 in permissionRequestCode and pendingItemIndex means no sound change is waiting for a
	 * permission.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Holds the playlist row waiting for the ringtone change; both fields are cleared together
	 * whenever the request ends.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Replaced in onStart by PodcastPreferences' default play mode.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * One Toast object is kept so each shuffle or repeat message from showToast replaces the text
	 * of the last one.
	 */
	private Toast toast = null;

	/**
	 * Starting tint only; applyColorTheme replaces it from the toolbar theme or from a swatch
	 * foreground color, and it tints the transport buttons, time texts and active mode icons.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for shuffle and repeat when they are off; applyColorTheme derives it from the accent
	 * color.
	 */
	private int inactiveColor = -536870913;

	/**
	 * True from onServiceConnected until the service disconnects or onStop unbinds.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while the first
	 * connection is still on its way.
	 */
	private boolean serviceBindingStarted = false;
	/**
	 * These flags decide which context and options menu entries are built and whether a chosen
	 * entry acts; all start true here.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * A new task is made for each cache service connection; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Flipped on every blink tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Made when the activity is constructed, so the runnables posted to it by the track-info code
	 * run on the thread that built the activity.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Scroll offset of the track-info dialog, saved while the dialog shows and restored once its
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the text dialog 2 displays; showTrackInfo or the track-info
	 * callbacks fill them, and they survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The audio item we're getting track info for, or null if not getting info.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The lookup now running for pendingTrackItem; it is cancelled in onDestroy or when the
	 * progress dialog is cancelled.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A stream whose URL equals this value gets no metadata request and shows an empty result; the
	 * value round-trips through the saved instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays call for the playlist manager; it picks the load path in
	 * onCreate and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or playlist view refresh starts the first track, then
	 * clears it.
	 */
	private boolean refreshPending;
    /**
     * Set when the activity returns a non-configuration instance and cleared again in each
     * onPause.
     */
    private boolean retainedInstance;
	/**
	 * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and
	 * onCreate reloads the playlist at once when it was set.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows; it may be swapped for the service's own instance when both
	 * describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStore cacheServiceHandle;
	private AudioService audioService;
	/**
	 * Null until cacheConnection connects; the context menu treats a null service as nothing
	 * cached.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Looked up again by updateSeekBar and dropped in onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Dropped in onStop and in playTrackAt so that the next updateSeekBar reads the title from the
	 * service.
	 */
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Inflated each time onCreateDialog builds dialog 2, and searched by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Kept so updateTrackInfoFields can refill the dialog once it has been created.
	 */
	private Dialog trackInfoDialog;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Found only when the refresh action is kept; expanding its action view is how refresh
	 * progress is shown.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
	 * can show it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for playlists that use the manager.
	 */
	private boolean needRefreshAction;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// On connect the activity takes the service reference, refreshes the seek bar, blinks the
		// time when paused and agrees with the service on which playlist is current.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the running service; the cast expects the bound
			// service to be an AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A paused track is shown by blinking the current time.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playingList = audioService.getPlaylist();
				// An idle service with no tracks is given this screen's list, positioned at its
				// start and told not to play on its own.
				if (playingList == null || playingList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// When the service already holds this playlist, the screen adopts the
					// service's instance so both share one current index and playback state, and
					// the adapter is rebound to it.
					if (playlist.isSamePlaylist(playingList)) {
						playlist = playingList;
						audioService.currentIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playingList);
						}
					}
				}
				// A refresh that waited for the service now starts the first track.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Mode icons follow the stored preferences, which may differ from what the service
			// reported.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is dropped; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast expects the binder to come from AudioCacheService.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Names the file the cache records are read from.
			cacheService.requestCache("Audio237279_cache.dat");
			// The rows' cache states are brought up to date now that the cache can be read.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio237279.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheService itself is left as it was; only the flag and the handle are cleared.
			cacheBound = false;
			cacheServiceHandle = null;
		}
	};

	/**
	 * Each tick shows the current-time text if blinkOn is set and hides it otherwise, then flips
	 * the flag; starting from false the first tick hides the time.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reads the player position once a second and writes it to the seek bar and time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					// A position of -1 means the player has none, and the text then reads 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					// The runnable reposts itself only while playing, so pausing ends the loop;
					// updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the controls and list, restores saved state, then either asks the playlist manager
	 * for the list or builds it at once from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio237279_activity_title);

		// The controls layout is inflated into its stub, and NO_ID lets the inflated view keep the
		// id given in its layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The buttons may already have been looked up by updatePlayPauseVisibility, so a lookup
		// happens only when the field is still null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list keeps a fixed size and uses a vertical linear layout manager.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleId == -1) {
			defaultTitleId = TitleHelper.getDefaultTitleId(this);
		}

		// These keys must match the ones written in onSaveInstanceState, including the exact
		// spelling of the html key.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The title line shows the saved status text again before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A recreated screen never inherits a pending refresh.
		refreshPending = false;

		// While the manager is already loading, no second request is sent; a fresh start only
		// works out whether the list is expandable, and an expansion in progress shows the refresh
		// spinner.
		if (Audio237279_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasResources(this, R.array.Audio237279_track_types,
						R.array.Audio237279_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio237279_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
	    }
	    else {
			playlistExpandable = Playlist.hasResources(this, R.array.Audio237279_track_types,
					R.array.Audio237279_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload at once while track info is pending, otherwise accept a playlist up to a day old.
				startPlaylistLoad(showingTrackInfo || pendingTrackItem != null
						? 0 : Audio237279_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			}
			else {
				// A plain resource playlist is built here with the stored shuffle and repeat modes
				// and shown at once; the same key is used when expandPlaylist builds its list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio237279/playlist_719547_612854_237279";
				builder = builder.withResources(this, R.array.Audio237279_track_files, R.array.Audio237279_track_titles,
						R.array.Audio237279_track_descriptions, R.array.Audio237279_track_types);
				builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
	    }

		// Hardware volume keys act on the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContainerLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // -1 asks applyColorTheme to take the accent color from the toolbar theme.
        applyColorTheme(-1);
	}

	/**
	 * A background of -1 leaves the controls' color unchanged, while the foreground color, -1
	 * included, always goes to applyColorTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(fgColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return sParentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION, is ignored; any other position starts
	 * that track.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			Audio237279.getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Group ids 1 to 4, 6 and 11 to 19 must match the cases in onContextItemSelected. The position
	 * is passed as the item id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Nothing is added unless a playlist exists and the position is a valid index into it.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Track info is offered only when the row has an item, and its title becomes
					// the menu header.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled) {
					// Ringtones are only offered if the device has telephony.
					if (hasVoiceTelephony()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				// The cache entries, each offered where its case in onContextItemSelected acts on
				// this row. Without a bound cache service nothing counts as cached or downloading.
				if (item != null) {
					// A download entry is shown only for a downloadable, non-stream track that is
					// neither cached, queued nor downloading.
					boolean cached = (cacheService != null) && cacheService.isCached(item.url);
					CacheItem.CacheStatus cacheStatus = (cacheService != null) ? cacheService.getStatus(item.url) : CacheItem.CacheStatus.NONE;
					if (item.isDownloadable() && !item.source.isStream() && !cached && (cacheStatus != CacheItem.CacheStatus.QUEUED) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)) {
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
					// cancelDownload acts only on a running download, not on a queued one.
					if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					// A cached track gets the downloaded play entry and a normal track the plain
					// one; both cases in onContextItemSelected call playTrackAt.
					if (cached) {
						menu.add(14, position, 0, R.string.audio_context_menu_play_downloaded);
					}
					else {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					// Pause, stop and reset are offered only for the row that is current in the
					// playlist the service holds.
					if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentAt(position)) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
					}
					else if ((cacheService != null) && (cacheService.getItem(item.url).position > 0)) {
						menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
					}
					if (cached) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete_cache);
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row position comes back as the item id, as set in onCreateContextMenu.
		int position = item.getItemId();
		boolean handled;
		// An id of -1 did not come from this list's context menu and goes straight to the base
		// class.
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:        // Set ringtone.
	                // Each sound type first needs permission to write system settings; with it
	                // granted, the request moves on to the storage permission step.
	                if (ringtoneMenuEnabled) {
	                    // Reminder: new permissions will only request on Marshmallow and later.
	                    if (!canWriteSettings()) {
	                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
	                        break;
	                    }
	                    setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
	                }
					break;
				case 2:        // Set notification sound.
	                if (notificationMenuEnabled) {
	                    // Reminder: new permissions will only request on Marshmallow and later.
	                    if (!canWriteSettings()) {
	                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
	                        break;
	                    }
	                    setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
	                }
					break;
				case 3:        // Set alarm sound.
	                if (alarmMenuEnabled) {
	                    // Reminder: new permissions will only request on Marshmallow and later.
	                    if (!canWriteSettings()) {
	                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
	                        break;
	                    }
	                    setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
	                }
					break;
	            case 4:        // Share.
	                if (shareMenuEnabled) {
	                    Intent intent = null;
	                    if (playlist != null) {
	                        AudioItem audioItem = playlist.getItem(position);
	                        if (audioItem != null) {
	                            // An empty share text, as from an item with neither title nor URL,
	                            // falls back to the listening text built around the activity
	                            // title.
	                            String sharerText = buildNowPlayingText(audioItem);
	                            if (sharerText.length() == 0) {
	                                String activityTitle = TitleHelper.getDefaultTitle(this, defaultTitleId);
	                                sharerText = getString(R.string.listening_to, activityTitle);
	                            }
	                            intent = new Intent(Intent.ACTION_SEND);
	                            intent.setType("text/plain");
	                            intent.putExtra(Intent.EXTRA_TEXT, sharerText);
	                        } else {
	                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
	                                    Toast.LENGTH_LONG).show();
	                        }
	                    } else {
	                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                    }
	                    if (intent != null) {
	                        startActivity(intent);
	                    }
	                }
	            break;
				case 6:
					// Track info stores the row's item and shows progress dialog 3;
					// onPrepareDialog for that dialog starts the lookup.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.source.isStream();
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:        // Download & Play (non-streamed).
				    if (playlist != null) {
					    AudioItem audioItem = playlist.getItem(position);
					    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
						    if (cacheService != null) {
							    // The two download cases differ only in the last argument here,
							    // matching the AUTOPLAY extra of the intent used when the cache
							    // service is not bound.
							    cacheService.download(audioItem.url, false, true);
						    }
						    else {
							    // With no bound cache service, the same request goes to
							    // AudioCacheService as a started-service intent.
							    Intent downloadAndPlayIntent = new Intent("com.melridex.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							    downloadAndPlayIntent.putExtra("com.melridex.terbaru.extra.FROM_URI", audioItem.url);
							    downloadAndPlayIntent.putExtra("com.melridex.terbaru.extra.AUTOPLAY", true);
							    startService(downloadAndPlayIntent);
						    }
						    Audio237279.getEventName();
						    getActivityTitleForAnalytics();
					    }
				    }
				    break;
				case 12:        // Download (non-streamed, no autoplay).
				    if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(position);
	                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isStream()) {
	                        if (cacheService != null) {
	                            cacheService.download(audioItem.url, false, false);
	                            // The break ends the switch so the fallback intent below is not
	                            // sent as well.
	                            break;
	                        }
	                        Intent downloadIntent = new Intent("com.melridex.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                        downloadIntent.putExtra("com.melridex.terbaru.extra.FROM_URI", audioItem.url);
	                        downloadIntent.putExtra("com.melridex.terbaru.extra.AUTOPLAY", false);
	                        startService(downloadIntent);
	                    }
	                }
				    break;
				case 13:        // Cancel download.
				    // Cancelling needs the bound service, since no intent action for it is used
				    // here.
				    if (playlist != null && cacheService != null) {
	                    AudioItem audioItem = playlist.getItem(position);
	                    if (audioItem != null) {
	                        cacheService.cancelDownload(audioItem.url);
	                    }
	                }
				    break;
				case 14:        // Play (downloaded file)
				    playTrackAt(position);
				    Audio237279.getEventName();
				    getActivityTitleForAnalytics();
				    break;
				case 15:        // Play (non-downloaded file)
	                playTrackAt(position);
				    Audio237279.getEventName();
				    getActivityTitleForAnalytics();
				    break;
				case 16:        // Pause
				    if (audioService != null && playlist != null) {
					    // The current row is checked again, since playback may have moved on
					    // between opening the menu and choosing the entry.
					    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentAt(position);
					    if (playingList) {
							audioService.currentIndex = 0;
							audioService.setAutoPlay(false);
						    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						    startService(pauseIntent);
						}
					}
				    break;
				case 17:        // Stop
				    if (audioService != null && playlist != null) {
					    boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentAt(position);
					    if (playingList) {
							audioService.currentIndex = 0;
							audioService.setAutoPlay(false);
						    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						    startService(stopIntent);
					    }
					}
				    break;
				case 18:        // Reset playback position.
					if (audioService != null && playlist != null) {
						boolean playingList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentAt(position);
						boolean changed = false;
						// For the playing row the player seeks to zero and the saved cache
						// position is cleared as well; for any other row only the cache position
						// can be reset, and only when the cache service is bound.
						if (playingList) {
							audioService.currentIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist.getUrl(position), 0);
							}
							changed = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setPosition(playlist.getUrl(position), 0);
								changed = true;
							}
						}
						// Rows are redrawn only when a position was actually reset.
						if (changed) {
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
							if (recyclerAdapter != null) {
								recyclerAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:        // Delete local cache.
				    if (playlist != null) {
					    AudioItem audioItem = playlist.getItem(position);
					    if (audioItem != null) {
						    if (cacheService != null) {
							    cacheService.deleteCache(audioItem.url);
						    }
						    else {
							    Intent deleteIntent = new Intent("com.melridex.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							    deleteIntent.putExtra("com.melridex.terbaru.extra.FROM_URI", audioItem.url);
							    startService(deleteIntent);
						    }
					    }
	                }
				    break;
				default:
				    // Unknown groups return the base class's answer directly instead of counting
				    // as handled.
				    return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The running lookup is cancelled and the references to it, its item and the service are
		// dropped.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * A GSM or CDMA phone type gives true; PHONE_TYPE_NONE, as on a device with no voice radio,
	 * gives false.
	 */
	private boolean hasVoiceTelephony() {
		boolean hasVoice;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			// If we can't check (don't get a manager), assume we have phone (including voice).
			hasVoice = true;
		}
		else {
			int phoneType = telephonyManager.getPhoneType();
			hasVoice = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasVoice;
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * accent color, and ALL_TRACKS the plain icon in the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int color = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
				repeatIndicator.setColorFilter(color);
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The mode goes to the service, the playlist, the icon and the preferences, where
	 * getRepeatMode reads it first, so later reads return the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.melridex.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the new mode is stored before any later read.
				editor.commit();
			}
		}

		// A null or empty message, as passed by the options menu entries, shows no toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the drawable already set; the other modes reset the
	 * drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}

		}
	}

	/**
	 * Sets the mode on the screen's list and shuffles it when turning shuffle on, then does the
	 * same for the service's list, stores the mode and updates the icon.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when isSameContent says it differs from the
			// screen's list, which was already shuffled above; with no screen list it is always
			// shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !servicePlaylist.isSameContent(playlist);
				}
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.melridex.terbaru.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * A foreground color of -1 takes the accent from the toolbar theme's primary color, and any
	 * other value is used as given.
	 */
	private void applyColorTheme(int foregroundColor) {
		if (foregroundColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.themeFromId(this, toolbarThemeId));
			}
		}
		else {
			accentColor = foregroundColor;
		}
		// The inactive tint starts as the accent itself and becomes the theme's tint of it only
		// when a toolbar theme attribute resolves.
		inactiveColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.tint(ThemeUtils.themeFromId(this, toolbarThemeId), accentColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		// An active shuffle or repeat mode keeps its own tint.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Handles every control button by its view id; a null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int buttonId = view.getId();
			if (buttonId == R.id.play) {
				// Play hands the service this playlist and asks it to play the list's current
				// index, so a current index of 3 sends TRACK_INDEX 3; without a playlist it sends
				// 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrackIndex = 0;
					if (playlist != null) {
						currentTrackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.melridex.terbaru.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("com.melridex.terbaru.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					Audio237279.getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (buttonId == R.id.prev) {
				// When the service holds this list it changes track itself; otherwise only the
				// list's current index moves and the rows are redrawn, with no playback.
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (buttonId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceSource.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (buttonId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
				// state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (buttonId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Codes 1 to 3 map back to RingtoneManager types. An empty result array counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permissionGranted = false;
		switch (requestCode) {
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			// One permission is requested, so only the first result is read; an empty array, as
			// when the request is interrupted, counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionGranted = true;
			}
			if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE && permissionGranted) {
				setRingtoneFromMenu(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			else if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION && permissionGranted) {
				setRingtoneFromMenu(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			else if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM && permissionGranted) {
				setRingtoneFromMenu(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the outcome, for other request codes too.
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Before Android 6.0 the system settings permission is granted at install, so only later
	 * versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean writable = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writable = Settings.System.canWrite(this);
		}
		return writable;
	}

	/**
	 * Coming back from the write-settings screen, the permission is checked again rather than
	 * trusting resultCode; with it granted the waiting change goes on to the storage step,
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		switch (requestCode) {
		case PERMISSION_REQUEST_MODIFY_SYSTEM_SETTINGS:
			boolean writable = canWriteSettings();
			if (writable) {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, returnIntent);
	}

	/**
	 * Records the waiting change, then asks whether to open the system write-settings screen for
	 * this package.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener, so which tells OK from Cancel;
                        // anything but OK, and cancelling the dialog, forgets the waiting change.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.melridex.terbaru");
                                writeSettingsIntent.setData(uri);
                                startActivityForResult(writeSettingsIntent, PERMISSION_REQUEST_MODIFY_SYSTEM_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
	}

    /**
     * Records the waiting change, then either asks for external storage permission, with a
     * rationale dialog first when the system says one should be shown, or applies the change at
     * once when the permission is already granted.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingItemIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field when OK is pressed,
                                    // and the answer arrives in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio237279.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
            // With permission already held the stored code picks the ringtone type; the pending
            // fields are cleared just after.
            switch (permissionRequestCode) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtoneFromMenu(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtoneFromMenu(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtoneFromMenu(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
                permissionRequestCode = -1;
                pendingItemIndex = -1;
		}
    }

	/**
	 * OK and Cancel call the same click listener, and dismissing the dialog calls the cancel
	 * listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClick);
		builder.setNegativeButton(android.R.string.cancel, onClick);
		builder.setOnCancelListener(onCancel);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * A null or empty message is ignored.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Checks in turn that external storage is mounted, that a playlist exists, that the position
	 * is valid, that the track is not a stream and that a ringtone needs voice telephony; any
	 * failed check shows a toast with the reason.
	 */
	private void setRingtoneFromMenu(int position, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.source.isStream()) {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(Audio237279.this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasVoiceTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio237279.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// SetRingtoneService gets the item, the playlist folder and the type;
						// SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
						// broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.melridex.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.melridex.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.melridex.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Audio237279.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio237279.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(Audio237279.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

	/**
	 * Clears the pending lookup on the calling thread, then builds the dialog text and shows
	 * dialog 2 in a runnable posted to uiHandler.
	 */
	private void showTrackInfo(AudioItem pendingItem, DownloadResult result) {
		pendingTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			final AudioItem audioItem = pendingItem;
			final DownloadResult finalResult = result;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed first so dialog 2 replaces it.
					removeDialog(3);

					// A null result, or one identical to DownloadResult.empty(), gives only the
					// title and no listener section.
					if (finalResult == null || finalResult == DownloadResult.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else {
						String newline = System.getProperty("line.separator");

						// With title "Song" and result text "Now playing X", the title field
						// becomes "Song", two line breaks, then "Now playing X".
						if (finalResult.getText().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + finalResult.getText();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						// The listener section holds five lines: online status, current and total
						// listeners, peak listeners, the listener limit and the bitrate.
						trackInfoShoutcast = getString(finalResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, finalResult.currentListeners, finalResult.totalListeners) + newline +
								getString(R.string.metadata_peak_listeners, finalResult.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, finalResult.maxListeners) + newline +
								getString(R.string.metadata_bitrate, finalResult.bitrate);
					}

					// This path sets no artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// The fields are pushed into any dialog already created before showDialog, so
					// a reused dialog does not keep the last track's text.
					updateTrackInfoFields(Audio237279.this);
					showDialog(2);
					isNewHtml(audioItem.url);
				}
			});
		}
	}

	// The four helpers below are called by the track-info callbacks Audio237279_StreamStatusCallback,
	// Audio237279_TrackTagsCallback and Audio237279_UntaggedTrackInfo.
	static void showTrackInfo(Audio237279 owner, AudioItem track, DownloadResult result) {
		owner.showTrackInfo(track, result);
	}

	/**
	 * Forgets the finished lookup, as showTrackInfo does first.
	 */
	static void clearPendingTrackInfo(Audio237279 owner) {
		owner.pendingTask = null;
		owner.pendingTrackItem = null;
	}

	/**
	 * New track info starts at the top of the dialog, as in showTrackInfo. The callers then set
	 * every text field.
	 */
	static void resetTrackInfo(Audio237279 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Refills the track-info dialog (2), once made, from the trackInfo fields through
	 * onPrepareDialog, before it is shown again. A device's showDialog prepares the dialog anew
	 * each time, but Robolectric's prepares it only when it makes it, so a reused dialog would
	 * keep showing the previous track.
	 */
	static void updateTrackInfoFields(Audio237279 owner) {
		if (owner.trackInfoDialog != null) {
			owner.onPrepareDialog(2, owner.trackInfoDialog);
		}
	}

	/**
	 * A null URL gives false; with lastBadHtml null any non-null URL gives true.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty URL, then checks that a file exists at the path
	 * the service gives for that URL.
	 */
	private boolean isCachedFileOnDisk(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Example: title "T", artist "A" and year "Y" give "T (A, Y)", then a space and the URL if the
	 * item has one. With no title, only the URL is used. The text is wrapped in
	 * R.string.listening_to; with neither title nor URL it is "".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = ""; 

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				boolean haveDetails = (haveArtist || haveAlbum || haveYear);

				text = title;
				// Details follow the title in brackets, in the order artist, album, year, joined
				// by comma and space, so album "B" alone gives "T (B)" and all three give "T (A,
				// B, Y)".
				if (haveDetails) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveYear) {
						text += year;
					}
					text += ")";
				}

                if (audioItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
			}
			else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					text = audioItem.url;
				}
			}
		}

		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress while it is fetched; other ids go to
	 * the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder;
		ProgressDialog progress = null;

		switch (dialogId) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// A new view is inflated each time dialog 2 is built, and both the view and the
				// dialog are kept for later refills.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				trackInfoDialog = dialog;
				break;
			case 3:
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next showDialog(3) builds and prepares it afresh.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	/**
	 * Saves the track-info state, refresh flags and status text under the keys onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing; otherwise the key is left
		// out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For dialog 2 it fills the view from the trackInfo fields; for dialog 3 it starts the lookup
	 * for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2) {
			if (trackInfoView != null) {
				TextView titleText;
				TextView artistText;
				TextView albumText;
				TextView yearText;
				TextView shoutcastText;
				TextView descriptionText;

				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the no-title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each of artist, album, year, stream status and description shows its heading,
				// rule and text only when its string is non-empty, and hides all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description text is
							// laid out; it happens only in this branch, when there is a
							// description.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
		else if (dialogId == 3) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Streams with a new URL fetch metadata in a MetadataTask; a stream whose URL
				// matches lastBadHtml shows an empty result at once.
				if (audioItem.source.isStream()) {
					if (isNewHtml(audioItem.url)) {
						pendingTrackItem = audioItem;
						MetadataTask metadataTask = new MetadataTask(new Audio237279_StreamStatusCallback(this, audioItem));
						pendingTask = metadataTask;
						metadataTask.execute(audioItem.url);
					}
					else {
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				}
				else {
					pendingTrackItem = audioItem;
					// Asset tracks read their tags from a file descriptor opened in the app
					// assets, other tracks through RemoteTrackInfoTask with the URL.
					if (audioItem.isAssetTrack()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio237279_TrackTagsCallback(this, audioItem));
						pendingTask = assetTask;
						try {
							String assetUri = audioItem.url;
							// Null until a recreated screen's playlist arrives again.
							String folder = (playlist != null) ? playlist.folder : null;
							// An empty folder is treated like none, so the asset path is used as
							// it is; folder "audio" and URL "a.mp3" give "audio/a.mp3".
							if (folder != null && folder.equals("")) {
								folder = null;
							}
							if (folder != null) {
								assetUri = folder + "/" + assetUri;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
						}
						catch (IOException ioex) {
							// If openFd fails, the pending state is cleared and the progress
							// dialog is removed from a posted runnable, after this prepare call
							// has returned, with a toast saying the info could not be read.
							ioex.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio237279_TrackInfoError(this));
							}
						}
					}
					else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio237279_TrackTagsCallback(this, audioItem));
						pendingTask = remoteTask;
						remoteTask.execute(audioItem.url);
					}
				}
			}
			else {
				// Without a pending item, as after a restore that saved none, the progress dialog
				// is removed from a posted runnable, after this prepare call has returned.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Share is shown as an always-visible action with its icon, or removed when disabled; refresh
	 * is kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A progress request made before the menu existed is carried out now that the refresh
			// item can be found.
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Refresh saves the list and playback state and asks the manager to expand the playlist again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(Audio237279.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			Audio237279.getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			{
				String sharerText = "";
                // The share text prefers the service's current track: its title unless it is the
                // no-track placeholder, then its URL after a space; title T with URL U gives the
                // listening text of T followed by a space and U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharerText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (sharerText.length() > 0) {
                            sharerText += " ";
                        }
                        sharerText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    sharerText = buildNowPlayingText(currentItem);
                }
				if (sharerText.length() == 0) {
					String activityTitle = TitleHelper.getDefaultTitle(this, defaultTitleId);
					sharerText = getString(R.string.listening_to, activityTitle);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharerText);
				startActivity(intent);
			}
			break;
		case R.id.repeat_mode_off:
			// Repeat entries act only when a playlist exists; otherwise the choice goes on to the
			// base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			// Shuffle entries are applied and then still passed to the base class, since handled
			// stays false.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes; a repeat mode
	 * outside the three known ones checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu submenu;
		MenuItem submenuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				}
				else {
					menuId = R.id.shuffle_mode_on;
				}
				submenuItem = submenu.findItem(menuId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId;
				switch (repeatMode) {
				case OFF:
					repeatModeItemId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;
				default:
					repeatModeItemId = R.id.repeat_mode_off;
					break;
				}
				submenuItem = submenu.findItem(repeatModeItemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds the audio and cache services, registers the three receivers once each and refreshes
	 * the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindingStarted) {
			serviceBindingStarted = true;
			// BIND_AUTO_CREATE creates the audio service if it is not running; the START action
			// and player type 0 travel with the binding intent.
			Intent startIntent = new Intent("com.melridex.terbaru.audio.action.START", null,
					Audio237279.this, AudioService.class);
			startIntent.putExtra("com.melridex.terbaru.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound as well; its connection starts the cache sync.
		if (!cacheBound) {
			// cacheBound takes the result of bindService, so a failed bind leaves it false and is
			// tried again on the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melridex.terbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.melridex.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melridex.terbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.melridex.terbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.melridex.terbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melridex.terbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melridex.terbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio237279_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// The sync task is cancelled so it stops at its next row check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection, or one whose service disconnected, is released
		// too.
		if (serviceBound || serviceBindingStarted) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindingStarted = false;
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
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The view references are dropped so the next updateSeekBar and setTrackTitle look the
		// views up again, and the refresh spinner is collapsed.
		trackTitleText = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Each pause stores the list's scroll position and the playlist's playback state and index.
	 */
	@Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

	/**
	 * On coming back, an expandable playlist is expanded again when the manager's saved status is
	 * EXPANDED, or reloaded with the default age limit when it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistManagerStatus status = Audio237279_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistManagerStatus.SAVED) {
				startPlaylistLoad(Audio237279_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio237279_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Hands the manager an empty playlist carrying the key, modes and class name through
	 * setCurrentPlaylist, then starts the EXPAND action with the resource array ids and the file
	 * name, asks it to save afterwards and shows the refresh spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melridex.terbaru.Audio237279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio237279_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio237279/playlist_719547_612854_237279";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.className = getClass().getName();
		Audio237279_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio237279_track_files);
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio237279_track_titles);
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio237279_track_descriptions);
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio237279_track_types);
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.FILENAME", "Audio237279_playlist.json");
		intent.putExtra("com.melridex.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners; later calls
	 * only swap in the current playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio237279));
			} else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
			}

            // The scroll position saved by savePlaybackState is restored, starting at the top when
            // none was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }

            // A pending refresh starts the first track only if the service is loading, or paused
            // on another playlist; either way the flag is cleared.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.melridex.terbaru.Audio237279.PlaylistManager.action.LOAD", null, this, Audio237279_PlaylistManager.class);
		loadIntent.putExtra("com.melridex.terbaru.PlaylistManager.extra.FILENAME", "Audio237279_playlist.json");
		loadIntent.putExtra("com.melridex.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException for
     * a stored name that is not a ShuffleMode constant, and the fallbacks below apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melridex.terbaru.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melridex.terbaru.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is, as in an empty list, together with
     * the playlist's playback state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

	// Carries the service's current track and state over to a freshly loaded playlist.
	private void syncServicePlaylist(Playlist newList) {
		// Nothing happens without a service and a new list; a service with no list simply receives
		// the new one.
		if (audioService != null && newList != null) {
			Playlist playingList = audioService.getPlaylist();
			if (playingList != null) {
				Playlist.ensureLoaded();
				// When the service list is not equal to the screen's list, it must be the same
				// playlist as the new one, or the method returns before anything is handed over.
				if (!playingList.isEqualTo(playlist)) {
					if (!playingList.isSamePlaylist(newList)) {
						return;
					}
					int index = playingList.getCurrentIndex();
					// The service's index is kept if its item is the service's current item;
					// otherwise the current item is looked up in the new list by item and then by
					// URL, so a track at index 4 in the old order found at 2 makes 2 current.
					if (index == -1 || !AudioItem.isSameTrack(playingList.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newList.indexOf(serviceItem);
							if (index == -1) {
								index = newList.indexOf(serviceItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.currentIndex = 0;
		}
	}

	/**
	 * The seek bar is enabled only while the service holds this playlist; with a track loaded it
	 * takes the track's duration as its maximum and the current position.
	 */
	private void updateSeekBar() {
		// Track position and duration.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is read from the service only when the view reference was dropped,
					// as playTrackAt and onStop do.
					if (trackTitleText == null) {
						setTrackTitle(audioService.getTitle());
					}

					// Establish the seek bar's initial position. We'll continue to update it as the player runs.
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Establish the total length.
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Progress polling starts only while the track is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Each call installs a new listener; a user drag seeks only while the service
				// holds this playlist, and the time text follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(position);
							}
							setCurrentTimeText(TimeFormatter.format(position));
						}
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Exactly one of play and pause is visible; pause shows only while playing this playlist.
		boolean showPause = (isPlaying) && (isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The text is recorded in statusText before the view lookup, so it is kept even when the view
	 * is missing.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Moves the playlist's current index, then, if the adapter has an item there and the service
	 * is known, hands the service this playlist and asks it to play that position.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
             audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.currentIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.melridex.terbaru.extra.TRACK_INDEX", position);
                startService(playIntent);
                // The title reference is dropped so updateSeekBar reads the new track's title.
                trackTitleText = null;
                // If the service is not yet bound, the play intent is also used to bind, and the
                // connection callback refreshes the seek bar; otherwise it is refreshed now.
                if (!serviceBound) {
                    serviceBindingStarted = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
	}

	/**
	 * The list is handed over through setCurrentPlaylist before the SAVE action starts, and the
	 * manager writes it to the named file.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.melridex.terbaru.Audio237279.PlaylistManager.action.SAVE", null, this, Audio237279_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.melridex.terbaru.PlaylistManager.extra.FILENAME", "Audio237279_playlist.json");
		Audio237279_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylistIntent);
	}

	/**
	 * Expands the refresh item's action view as progress, or remembers the request until
	 * onCreateOptionsMenu finds the item.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even when there is no menu item, so a later menu does not show progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		/**
		 * Broadcasts are ignored unless the service holds this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			String stateText;
			AudioService.PlaybackState state;
			if ("com.melridex.terbaru.broadcast.STATE_CHANGED".equals(action)) {
				stateText = intent.getStringExtra("com.melridex.terbaru.extra.STATE");
				intent.getIntExtra("com.melridex.terbaru.extra.PLAYER_TYPE", 0);
				state = AudioService.PlaybackState.valueOf(stateText);
				// Paused blinks the time, Playing refreshes the seek bar, Preparing shows the new
				// title and resets the time, and Stopped resets the seek bar and clears the title
				// unless it is the no-track text; the rows are then redrawn.
				switch (state) {
				case Paused:
					updatePlayPauseVisibility(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				case Playing:
					// Update seek bar to reflect the current track.
					updateSeekBar();

					updatePlayPauseVisibility(true);

					if (blinkController != null && currentTimeText != null) {
						blinkController.stop();
						currentTimeText.setVisibility(View.VISIBLE);
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					updatePlayPauseVisibility(true);

					if (blinkController != null && currentTimeText != null) {
						blinkController.stop();
						currentTimeText.setVisibility(View.VISIBLE);
					}

		            if (seekBar != null) {
			            seekBar.setProgress(0);
			        }
		            setCurrentTimeText("0:00");

					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);

					if (blinkController != null && currentTimeText != null) {
						blinkController.stop();
						currentTimeText.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.melridex.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek position broadcasts move the bar and time only while a seek bar is known.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.melridex.terbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.melridex.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.melridex.terbaru.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; new text arriving while stopped is blanked
				// when the title already shows something other than that string.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}
				}
				setTrackTitle(status);
			} else if (!"com.melridex.terbaru.broadcast.TRACK_CHANGED".equals(action)
					&& "com.melridex.terbaru.broadcast.ERROR".equals(action)) {
				// Error messages replace the title line, and TRACK_CHANGED needs no handling here.
				String errorMessage = intent.getStringExtra("com.melridex.terbaru.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		/**
		 * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it
		 * with the service, redraw the list and icons and give it to the service when the service
		 * had no list or the same one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusText;
			if ("com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so the service's list is compared
				// with the previous screen list.
				boolean updateServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist rawList = Audio237279_PlaylistManager.getCurrentPlaylist();
				if (rawList != null) {
                    playlist = rawList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved again so the manager's file matches the current list.
					savePlaylist();

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					}

					// Update seek bar to reflect the current track.
					updateSeekBar();

					// The time blinks when the service is paused on this playlist.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the playlist is expanded from its resources.
				expandPlaylist();
			} else if ("com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist rawList = Audio237279_PlaylistManager.getCurrentPlaylist();
                if (rawList != null) {
					playlist = rawList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					}
				}
				// The refresh spinner is hidden after an expansion even when the manager returned
				// no list.
				hideRefreshAction();
			} else if (!"com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.ERROR".equals(action)) {
				statusText = intent.getStringExtra("com.melridex.terbaru.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistManagerStatus constant; only ERROR_EXPANDING hides the spinner.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusText);
					switch (status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melridex.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.melridex.terbaru.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * The activity field must be set before execute, as cacheConnection does; the result says
     * whether any row's cache state changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio237279 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateDisplay = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheUsable = NetworkUtil.canUseCache();
                boolean autoDownload = NetworkUtil.canAutoDownload();

                if (activity.audioService != null) {
                    // With the service known, each row's cache record is checked against storage
                    // and against what the service is playing.
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.url;
                        boolean isCurrentItem = audioItem.matches(currentItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getItem(url);
                            // A record marked complete becomes incomplete when the cache can't be
                            // used now or its file is missing.
                            if (item.complete && !(cacheUsable && activity.isCachedFileOnDisk(url))) {
								// File is missing from storage or the cache can't be used now.
								activity.cacheService.setComplete(url, false /* complete */);
                                updateDisplay = true;
							}
							CacheItem.CacheStatus status = item.status;
							// Queued downloadable non-stream tracks start downloading when
							// auto-download is allowed; otherwise a PLAYING or STREAMING record on
							// any row but the service's current one becomes STOPPED.
							if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.source.isStream()) {
									activity.cacheService.download(audioItem.url, false, false);
								}
							}
							else {
								if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									if (!isCurrentList || !isCurrentItem) {
										activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
										updateDisplay = true;
									}
								}
							}
						}
						// The current row's status follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (isCurrentList && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    updateDisplay = true;
								}
								else {
									activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    updateDisplay = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                updateDisplay = true;
							}
						}
					}
				}
				else {
                    // Without the audio service only the completeness check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.url;
                        if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).complete
                                && !(cacheUsable && activity.isCachedFileOnDisk(url))) {
                            // File is missing from storage or the cache can't be used now.
                            activity.cacheService.setComplete(url, false /* complete */);
                            updateDisplay = true;
                        }
                    }
                }
            }

            // The flag is boxed as the task's result for onPostExecute.
            return new Boolean(updateDisplay);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The rows are redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object value) {
            Boolean updateDisplay = (Boolean) value;
            if (!isCancelled() && updateDisplay && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
