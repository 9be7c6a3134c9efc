/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome by broadcast. It also mirrors its status into SharedPreferences so that other components
 * can query it through readStatus and the isLoading, isSaving and isExpanding helpers. LOAD reads
 * a file through Playlist.PlaylistStorage, rejects data older than a maximum age and publishes the
 * result in the static currentPlaylist. EXPAND builds a larger playlist from currentPlaylist plus
 * four string-array resources via Playlist.PlaylistExpander, replaces currentPlaylist with it and
 * may then save it. SAVE writes currentPlaylist to a file. Cancellation arrives on the main thread
 * through onStartCommand and is seen by the worker through volatile flags and the storage and
 * expander objects.
 */
package com.melridex.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and hands them to onHandleIntent one at a time on a single worker
 * thread, so LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Audio237279_PlaylistManager extends IntentService {
    /**
     * Every broadcast carries CATEGORY_DEFAULT. LOADED and SAVED add EXTRA_FILENAME, EXPANDED adds
     * EXTRA_PLAYLIST_ID, and ERROR adds EXTRA_STATUS plus the filename or playlist id when known.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_BROADCAST_ERROR =
            "com.melridex.terbaru.Audio237279.PlaylistManager.broadcast.ERROR";

    /**
     * CANCEL is acted on in onStartCommand before the intent is queued; onHandleIntent ignores it.
     */
    public static final String ACTION_CANCEL =
            "com.melridex.terbaru.Audio237279.PlaylistManager.action.CANCEL";

    public static final String ACTION_EXPAND =
            "com.melridex.terbaru.Audio237279.PlaylistManager.action.EXPAND";

    public static final String ACTION_LOAD =
            "com.melridex.terbaru.Audio237279.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE =
            "com.melridex.terbaru.Audio237279.PlaylistManager.action.SAVE";

    public static final String EXTRA_STATUS =
            "com.melridex.terbaru.PlaylistManager.extra.STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.melridex.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
            "com.melridex.terbaru.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID =
            "com.melridex.terbaru.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.melridex.terbaru.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.melridex.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.melridex.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melridex.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILENAME =
            "com.melridex.terbaru.PlaylistManager.extra.FILENAME";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000 ms, the age limit a LOAD intent gets when it has
     * no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS =
            86400000L;

    /**
     * One preferences file shared by setStatus (writer) and readStatus (reader), so the status
     * outlives this service instance.
     */
    private static final String PLAYLIST_PREFERENCES =
            "com.melridex.terbaru.Audio237279.PlaylistManager";

    private static final String STATUS_KEY =
            "STATUS";

    /** Playlist object retained from loading or expanding */
    private static Playlist currentPlaylist;

    /** Object to track state of loading or saving operation */
    private volatile Playlist.PlaylistStorage storage;

    /** Object to track state of expanding operation */
    private volatile Playlist.PlaylistExpander expander;

    /** Status flag */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /** Cancellation flag */
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio237279_PlaylistManager() {
        super("Audio237279_PlaylistManager");
    }

    /**
     * Read status stored in SharedPreferences
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        // A missing key leaves UNKNOWN; a stored value is expected to be a name written by
        // setStatus, since Enum.valueOf throws on any other string.
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences datastore =
                context.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);

        if (datastore != null) {
            if (datastore.contains(STATUS_KEY)) {
                String status = datastore.getString(STATUS_KEY,
                        PlaylistManagerStatus.UNKNOWN.name());
                result = PlaylistManagerStatus.valueOf(status);
            }
        }

        return result;
    }

    /**
     * Whether loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, so during an expansion isLoading and
        // isSaving are both true; a status of SAVED makes both false.
        return status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Whether saving or expanding
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Whether currently expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Retrieve the current playlist.
     * NOTE that this static method can be called outside the context of the service
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist outlives any single service instance and can be
        // read or replaced by callers on other threads while the worker uses it.
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     * NOTE that this static method can be called outside the context of the service
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Handle LOAD intent
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED while load()
        // runs on the worker thread.
        storage = new Playlist.PlaylistStorage();

        if (storage != null) {
            try {
                // The time is taken before loading, so the load's own duration is not counted
                // toward the data's age.
                long testTimeMillis = System.currentTimeMillis();
                storage.load(this, filename);

                // If the load was cancelled, the status stays LOADING and null is returned; a
                // failed one sets ERROR_LOADING. The caller then checks the cancel flags.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long testAgeMillis = testTimeMillis - storage.timestampMillis;

                    // Example: a maxAgeMillis of 86400000 with a timestamp 90000000 ms earlier
                    // gives 90000000 > 86400000, so STALE, and null is returned. A timestamp in
                    // the future gives a negative age and is also STALE; a maxAgeMillis of 0 or
                    // less turns the check off.
                    if (maxAgeMillis > 0 && (testAgeMillis < 0 || testAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Handle SAVE intent
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, without
        // touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);

            // Broadcast error
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistManagerStatus.SAVING);

            boolean isSaved = false;

            // Replaces any storage left from an earlier load, so later cancel requests target this
            // save.
            storage = new Playlist.PlaylistStorage(playlist);

            if (storage != null) {
                try {
                    storage.save(this, filename);
                    isSaved = true;
                    // SAVED is persisted before the broadcast, so a receiver that calls readStatus
                    // sees the final state.
                    setStatus(PlaylistManagerStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // isSaved stays false only when save() threw, and that case is turned into
            // ERROR_SAVING plus an error broadcast.
            if (!isSaved) {
                setStatus(PlaylistManagerStatus.ERROR_SAVING);

                // Broadcast error
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Set status, update the value in SharedPreferences
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        // The field feeds EXTRA_STATUS in broadcasts; the preferences copy serves readStatus.
        // commit() writes synchronously, so the stored value is current before the next step or
        // broadcast.
        this.status = newStatus;

        SharedPreferences datastore =
                getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);

        if (datastore != null) {
            SharedPreferences.Editor editor = datastore.edit();

            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status, for example CANCELLED_LOADING versus
        // ERROR_SAVING, so setStatus must run before every broadcastError call.
        broadcast.putExtra(EXTRA_STATUS, status.name());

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
        // While the status is SAVING, storage is not marked cancelled on destroy; a running
        // expander is cancelled regardless of status.
        if (status != PlaylistManagerStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning() )) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent joins the queue, so a cancel takes effect at once
     * instead of waiting behind queued work; super then queues the intent as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The shown code never clears this flag, so it stays set for the rest of this
                // instance's life.
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.PlaylistStorageState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoading returns true for the whole
                // load.
                setStatus(PlaylistManagerStatus.LOADING);

                // Retrieve parameters from extras bundle
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    // Broadcast error...
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result. An expander left from an earlier
                    // EXPAND on this instance also counts if it was cancelled.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null){
                        // Report no or stale data
                        Intent broadcast = new Intent();
                        // EXTRA_STATUS tells why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING as set in loadPlaylist. For example, a missing file gives
                        // NOT_FOUND.
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Report the current status instead of a generic error
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        // Broadcast...
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is updated before the broadcast, so a receiver
                        // calling getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Takes a local snapshot so that a concurrent setCurrentPlaylist cannot change the
                // source midway through the expansion.
                Playlist preexistingPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                String sourcePlaylistId = null;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename = null;
                boolean saveAfterExpand = false;

                if (preexistingPlaylist != null) {
                    sourcePlaylistId = preexistingPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save, but a null one passes this test and
                    // later makes savePlaylist report ERROR_SAVING.
                    saveAfterExpand = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    String[] files, titles, descriptions, trackTypes;

                    // Checked before any resource reads, so a cancel received earlier ends the
                    // expansion with a single error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

                        // Broadcast error... once: the ERROR_EXPANDING check below is skipped.
                        broadcastError(null, preexistingPlaylist.id);
                        return;
                    } else if (preexistingPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Carries the source id and name, then copies author, artwork,
                            // description and extras, so the expanded playlist keeps the source's
                            // metadata.
                            expander = new Playlist.PlaylistExpander(preexistingPlaylist.id,
                                    preexistingPlaylist.name);

                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = preexistingPlaylist.author;
                                expander.artwork = preexistingPlaylist.artwork;
                                expander.description = preexistingPlaylist.description;
                                expander.extras = preexistingPlaylist.extras;

                                // The four arrays come from the resource ids in the extras; an
                                // absent extra yields id 0.
                                expandedPlaylist =
                                        expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

                        // Broadcast error...
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

                        // Broadcast error...
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            // Broadcast...
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast;
                            // the optional save uses the local reference.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // With no current playlist, neither filename nor sourcePlaylistId has been
                    // read, so both are null and the error carries only its status.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

                    // Broadcast error...
                    broadcastError(filename, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set here and again inside savePlaylist when the inputs are valid,
                // so isSaving is true from the start of handling.
                setStatus(PlaylistManagerStatus.SAVING);

                // Saves whatever playlist is current when the intent is handled, which may have
                // come from LOAD, EXPAND or setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, cancellation is handled by onStartCommand
            }
        }
    }
}
