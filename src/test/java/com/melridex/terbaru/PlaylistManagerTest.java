/*
 * Drives both playlist manager IntentServices through their LOAD, EXPAND, SAVE and CANCEL actions,
 * checking the status each stores and the broadcasts it sends. Every test loops over the managers
 * table, so both screens' managers must behave alike. start runs a service to completion on the
 * test thread, and sent drains the recorded broadcasts, so each assertion sees only what the last
 * start produced. The current playlist and status are static, so tests reset the playlist through
 * setCurrent before relying on it.
 */
package com.melridex.terbaru;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra key; action strings are built separately in intent from the screen
	 * name.
	 */
	private static final String EXTRA = "com.melridex.terbaru.PlaylistManager.extra.";
	/**
	 * One day in milliseconds, used to age a saved file beyond or within a maximum age.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();

	/** One screen's manager: its class, the name in its action strings and its static state. */
	private static final class Manager {
		final Class<? extends IntentService> type;
		final String name;
		final Supplier<PlaylistManagerStatus> status;
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;

		Manager(Class<? extends IntentService> type, String name, Supplier<PlaylistManagerStatus> status,
				Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
			this.type = type;
			this.name = name;
			this.status = status;
			this.current = current;
			this.setCurrent = setCurrent;
		}
	}

	/**
	 * The two managers expose status through differently named getters, and the suppliers hide
	 * that difference from the tests.
	 */
	private final Manager[] managers = {
		new Manager(Audio237268_PlaylistManager.class, "Audio237268", () -> Audio237268_PlaylistManager.getStatus(app),
				Audio237268_PlaylistManager::getCurrentPlaylist, Audio237268_PlaylistManager::setCurrentPlaylist),
		new Manager(Audio237279_PlaylistManager.class, "Audio237279", () -> Audio237279_PlaylistManager.readStatus(app),
				Audio237279_PlaylistManager::getCurrentPlaylist, Audio237279_PlaylistManager::setCurrentPlaylist),
	};

	private Intent intent(Manager m, String action, String filename) {
		// Gives actions such as com.melridex.terbaru.Audio237268.PlaylistManager.action.LOAD, with
		// an explicit component so the intent reaches that service class.
		Intent intent = new Intent("com.melridex.terbaru." + m.name + ".PlaylistManager.action." + action, null, app, m.type);
		// A null filename leaves the extra out, which is how the SAVE test provokes its error.
		return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
	}

	/** Starts the manager with each intent, as startService does, and waits until its worker has handled them. */
	private void start(Manager m, Intent... intents) {
		// create runs onCreate, which starts the IntentService worker thread and its looper.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type).create();
		for (int i = 0; i < intents.length; i++) {
			// Start ids count up from 1 in delivery order, as startService would assign them. At
			// this point each intent is only queued to the worker, not handled.
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
		// mServiceLooper is the IntentService worker's private looper. Idling it runs every queued
		// intent in order, so all results are ready when start returns.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		// destroy quits the worker looper, so every call to start uses a fresh service instance.
		controller.destroy();
	}

	/** The broadcasts sent since the last call, as "screen.BROADCAST STATUS". */
	private List<String> sent() {
		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// Example: action
			// com.melridex.terbaru.Audio237268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED with
			// STATUS NOT_FOUND becomes "Audio237268.PLAYLIST_NOT_LOADED NOT_FOUND".
			sent.add(intent.getAction().replace("com.melridex.terbaru.", "").replace(".PlaylistManager.broadcast", "")
					+ (status != null ? " " + status : ""));
		}
		// Clearing the recorded broadcasts makes the next call return only newer ones.
		shadowOf(app).clearBroadcastIntents();
		return sent;
	}

	/**
	 * Builds the list from the Audio237279 resource arrays under a given key, the same list an
	 * EXPAND with those arrays is expected to produce.
	 */
	private Playlist fixedList(String id) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.key = id;
		return builder.withResources(app, R.array.Audio237279_track_files, R.array.Audio237279_track_titles,
				R.array.Audio237279_track_descriptions, R.array.Audio237279_track_types).build();
	}

	/**
	 * Rewrites timestampMillis so the file looks saved millis ago; a negative value puts the
	 * timestamp in the future.
	 */
	private void savedAgo(String filename, long millis) throws Exception {
		File file = new File(app.getFilesDir(), filename);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
		json.put("timestampMillis", System.currentTimeMillis() - millis);
		Files.write(file.toPath(), json.toString().getBytes(UTF_8));
	}

	@Test
	public void loadReportsFreshStaleNotFoundOrUnreadable() throws Exception {
		for (Manager m : managers) {
			String file = m.name + ".json";
			// Clears a current playlist left over from an earlier test or loop pass.
			m.setCurrent.accept(null);
			start(m, intent(m, "LOAD", file));
			assertEquals(PlaylistManagerStatus.NOT_FOUND, m.status.get());
			assertEquals(asList(m.name + ".PLAYLIST_NOT_LOADED NOT_FOUND"), sent());

			Playlist saved = fixedList(m.name + "/playlist");
			new Playlist.PlaylistStorage(saved).save(app, file);
			start(m, intent(m, "LOAD", file));
			assertEquals(PlaylistManagerStatus.FRESH, m.status.get());
			assertEquals(asList(m.name + ".PLAYLIST_LOADED"), sent());
			assertTrue(m.current.get().isSameContent(saved));

			// Two days old, which a LOAD without a maximum age is expected to report as STALE.
			savedAgo(file, 2 * DAY);
			start(m, intent(m, "LOAD", file));
			assertEquals(PlaylistManagerStatus.STALE, m.status.get());
			assertEquals(asList(m.name + ".PLAYLIST_NOT_LOADED STALE"), sent());
			// An explicit maximum of three days accepts the same two-day-old file.
			start(m, intent(m, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * DAY));
			assertEquals(PlaylistManagerStatus.FRESH, m.status.get());
			// A maximum of -1 is expected to accept any age.
			start(m, intent(m, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", -1L));
			assertEquals(PlaylistManagerStatus.FRESH, m.status.get());

			// A timestamp one minute in the future also counts as STALE.
			savedAgo(file, -60000);
			start(m, intent(m, "LOAD", file));
			assertEquals(PlaylistManagerStatus.STALE, m.status.get());
			// The two successful loads with a maximum age were never drained, so their broadcasts
			// come before this one.
			assertEquals(asList(m.name + ".PLAYLIST_LOADED", m.name + ".PLAYLIST_LOADED",
					m.name + ".PLAYLIST_NOT_LOADED STALE"), sent());

			// Text that is no saved playlist fails the read without an IOException.
			Files.write(new File(app.getFilesDir(), file).toPath(), "not a playlist".getBytes(UTF_8));
			// Unreadable text must give ERROR_LOADING, not NOT_FOUND.
			start(m, intent(m, "LOAD", file));
			assertEquals(PlaylistManagerStatus.ERROR_LOADING, m.status.get());
			assertEquals(asList(m.name + ".PLAYLIST_NOT_LOADED ERROR_LOADING"), sent());
		}
	}

	@Test
	public void expandNeedsAPlaylistThenBuildsTheArraysTracksAndSavesThemWhenAsked() {
		for (Manager m : managers) {
			Intent expand = intent(m, "EXPAND", m.name + ".json")
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio237279_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio237279_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio237279_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio237279_track_types)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			// With no current playlist, EXPAND has nothing to expand into and must fail.
			m.setCurrent.accept(null);
			start(m, expand);
			assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, m.status.get());
			assertEquals(asList(m.name + ".ERROR ERROR_EXPANDING"), sent());

			Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
			seed.key = m.name + "/playlist";
			// An empty playlist carrying only the key; expansion fills it from the arrays named in
			// the extras.
			m.setCurrent.accept(seed.build());
			start(m, expand);
			assertEquals(PlaylistManagerStatus.SAVED, m.status.get());
			// SAVE_AFTER_EXPANDING makes one run send both broadcasts in this order and end with
			// SAVED.
			assertEquals(asList(m.name + ".PLAYLIST_EXPANDED", m.name + ".PLAYLIST_SAVED"), sent());
			Playlist expanded = m.current.get();
			assertTrue(expanded.isSameContent(fixedList(m.name + "/playlist")));

			// Reloads the file the expand wrote, to show that the save kept the expanded tracks.
			m.setCurrent.accept(null);
			start(m, intent(m, "LOAD", m.name + ".json"));
			assertTrue(m.current.get().isSameContent(expanded));
			assertEquals(asList(m.name + ".PLAYLIST_LOADED"), sent());
		}
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndFailsWithoutAName() {
		for (Manager m : managers) {
			m.setCurrent.accept(fixedList(m.name + "/playlist"));
			// No FILENAME extra is set, so the save has nowhere to write.
			start(m, intent(m, "SAVE", null));
			assertEquals(PlaylistManagerStatus.ERROR_SAVING, m.status.get());
			assertEquals(asList(m.name + ".ERROR ERROR_SAVING"), sent());

			start(m, intent(m, "SAVE", "saved.json"));
			assertEquals(PlaylistManagerStatus.SAVED, m.status.get());
			assertEquals(asList(m.name + ".PLAYLIST_SAVED"), sent());
			// The file name is taken relative to the app's files directory.
			assertTrue(new File(app.getFilesDir(), "saved.json").isFile());
		}
	}

	@Test
	public void cancelMakesTheQueuedLoadAndExpandReportCancelled() throws Exception {
		for (Manager m : managers) {
			String file = m.name + ".json";
			new Playlist.PlaylistStorage(fixedList(m.name + "/playlist")).save(app, file);
			m.setCurrent.accept(null);
			// The worker handles intents in order, so CANCEL is already pending when LOAD runs.
			// LOAD then reports CANCELLED_LOADING and leaves the current playlist null.
			start(m, intent(m, "CANCEL", null), intent(m, "LOAD", file));
			assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, m.status.get());
			assertEquals(asList(m.name + ".ERROR CANCELLED_LOADING"), sent());
			assertNull(m.current.get());

			m.setCurrent.accept(fixedList(m.name + "/playlist"));
			// Same order against EXPAND; a current playlist is set so the expand has something to
			// work on if it is not cancelled.
			start(m, intent(m, "CANCEL", null), intent(m, "EXPAND", file));
			assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, m.status.get());
			assertEquals(asList(m.name + ".ERROR CANCELLED_EXPANDING"), sent());
		}
	}
}
