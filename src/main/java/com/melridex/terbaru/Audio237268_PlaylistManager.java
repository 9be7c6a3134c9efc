/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome by broadcast. The playlist in use is held in a static field that
 * callers also reach through getCurrentPlaylist and setCurrentPlaylist. LOAD fills that field from
 * a file, EXPAND replaces it with an expanded copy built from string-array resources, and SAVE
 * writes it out. EXPAND therefore needs a playlist already set by LOAD or by setCurrentPlaylist.
 * Every status change is persisted to SharedPreferences so that other components can query
 * progress through the static helpers, while CANCEL is handled in onStartCommand by flagging the
 * service and cancelling the active storage or expander.
 */
package com.melridex.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio237268_PlaylistManager extends IntentService {

    public static final String ACTION_CANCEL = "com.melridex.terbaru.Audio237268.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.melridex.terbaru.Audio237268.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.melridex.terbaru.Audio237268.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.melridex.terbaru.Audio237268.PlaylistManager.action.SAVE";

    public static final String BROADCAST_ERROR = "com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melridex.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.melridex.terbaru.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.melridex.terbaru.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MS = "com.melridex.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.melridex.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melridex.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.melridex.terbaru.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.melridex.terbaru.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melridex.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the SharedPreferences file that holds the persisted status.
     */
    private static final String PLAYLIST_PREFERENCES = "com.melridex.terbaru.Audio237268.PlaylistManager";
    protected static final String PREFERENCE_PLAYLIST_STATUS = "STATUS";
    /**
     * Static, so the playlist stays available to callers after this service instance is destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy write or read them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStorage storage;
    private volatile PlaylistManagerStatus status;

    public Audio237268_PlaylistManager() {
        super("Audio237268_PlaylistManager");
        // This sets only the in-memory status; the persisted status keeps its last value until
        // setStatus runs.
        this.status = PlaylistManagerStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only if it is at most maxAge ms old; a maxAge of zero or less accepts
     * any age. Otherwise it returns null with the status saying why. A cancelled load leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
                if (storage.isCancelled() || storage.isFailed()) {
                    return null;
                }
                // For example, with the default one-day maxAge, a file stamped two hours ago is
                // FRESH. A timestamp in the future gives a negative age and counts as STALE.
                long age = now - storage.timestampMillis;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = storage.getPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    return playlist;
                }
                setStatus(PlaylistManagerStatus.STALE);
            } catch (FileNotFoundException e) {
                // This handler sits before the IOException one because FileNotFoundException is a
                // subclass of IOException and must be matched first.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call of any service instance.
     * valueOf throws if the stored text is not a constant name.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_PLAYLIST_STATUS)) {
            return PlaylistManagerStatus.valueOf(prefs.getString(PREFERENCE_PLAYLIST_STATUS,
                    PlaylistManagerStatus.UNKNOWN.name()));
        }
        return PlaylistManagerStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Each of these helpers compares only the single persisted value, so they are true only while
     * that exact step is recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename is reported as ERROR_SAVING with an error broadcast, and nothing is
     * written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        Intent broadcast;
        setStatus(PlaylistManagerStatus.SAVING);
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage == null) {
            return;
        }
        try {
            // On success the SAVED broadcast carries the filename; an IOException falls through to
            // the error report below.
            storage.save(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);
            broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is persisted before any broadcast that
     * follows, and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A storage that is saving is left to finish; only a pending or running load is marked
        // CANCELLED.
        if (this.status != PlaylistManagerStatus.SAVING) {
            if (!(this.storage == null || (!this.storage.isPending() && !this.storage.isRunning()))) {
                this.storage.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
            }
        }
        // The expander is cancelled only while it is pending or running.
        if (!(this.expander == null || (!this.expander.isPending() && !this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        boolean save = false;
        Intent broadcast;
        Playlist playlist;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the playlist may be up to one day old.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // Cancellation takes precedence: if the service flag, the storage or the expander was
            // cancelled, any playlist just loaded is discarded.
            if (this.cancelled || !((this.storage == null || !this.storage.isCancelled())
                    && (this.expander == null || !this.expander.isCancelled()))) {
                setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is set before the broadcast goes out, so receivers can
                    // read it through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            } else {
                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                // The status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why nothing was
                // loaded.
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Missing resource extras default to 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // save becomes true only when SAVE_AFTER_EXPANDING is true and the filename is not
            // empty. A null filename still passes this test, and savePlaylist then reports
            // ERROR_SAVING.
            if (!("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                save = true;
            }
            Playlist expanded = null;
            if (this.cancelled) {
                // Nothing was expanded: reported once, without the ERROR_EXPANDING below.
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the source playlist's id and name, copies its
                    // metadata and expands the four parallel resource arrays into a new playlist.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander activeExpander = this.expander;
                        activeExpander.description = playlist.description;
                        activeExpander.artwork = playlist.artwork;
                        activeExpander.category = playlist.category;
                        activeExpander.sourceUrl = playlist.sourceUrl;
                        expanded = activeExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // If the expander was cancelled during expand, the result is dropped and
            // CANCELLED_EXPANDING is reported.
            if (this.expander == null || !this.expander.isCancelled()) {
                if (expanded != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    if (expanded != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the shared one before the broadcast,
                        // which names it by id.
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        sendBroadcast(broadcast);
                    }
                    // Saving runs only after the EXPANDED broadcast, moving the status from
                    // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expanded, filename);
                        return;
                    }
                    return;
                }
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // savePlaylist sets SAVING again and handles a null playlist or filename as
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, so CANCEL takes effect even while
        // the worker is busy with an earlier intent. The cancelled flag stays set for the rest of
        // this instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // A CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
