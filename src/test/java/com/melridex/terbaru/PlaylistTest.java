/*
 * Unit-tests Playlist navigation, storage, building and feed expansion. The navigation tests set
 * the repeat and shuffle modes directly and check the index after advance and previous. The
 * storage test round-trips a playlist through a JSON file in the app files directory. The builder
 * and expander tests read the Audio237279 and Audio237268 resource arrays, with a LocalServer or a
 * silent socket standing in for the feed host.
 */
package com.melridex.terbaru;

import static com.melridex.terbaru.Playlist.AdvanceSource.AUTOMATIC;
import static com.melridex.terbaru.Playlist.AdvanceSource.MANUAL;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final Resources res = app.getResources();

	private static Playlist playlist(int size) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++) {
			items.add(new AudioItem("t" + i, "d" + i, "http://h/" + i, AudioItem.Source.REMOTE));
		}
		return new Playlist("Audio237279/mix", items);
	}

	@Test
	public void advanceFollowsRepeatModeAndEndsAfterTheLastTrackWhenRepeatIsOff() {
		Playlist p = playlist(3);
		p.setCurrentIndex(1);
		// From index 1 of 3, a manual advance moves to 2.
		assertTrue(p.advance(MANUAL));
		assertEquals(2, p.getCurrentIndex());
		// With repeat off, an automatic advance past the last track returns false and keeps index
		// 2.
		assertFalse(p.advance(AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the current track on an automatic advance.
		assertTrue(p.advance(AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		// A manual advance moves on even in ONE_TRACK mode.
		assertTrue(p.advance(MANUAL));
		assertEquals(1, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		// ALL_TRACKS wraps from the last index, 2, back to 0.
		assertTrue(p.advance(AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void previousStepsBackAndWrapsOnlyWhenRepeatingAll() {
		Playlist p = playlist(3);
		// At index 0 with repeat off, previous fails and the index stays.
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, previous wraps from 0 to the last index, 2.
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
		Playlist p = playlist(6);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(4);
		// shuffle runs after the index is set, and the shuffled order is expected to begin at that
		// current track, 4.
		p.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(4);
		// Each automatic advance must reach a track not yet played, and the loop ends when the
		// order runs out with repeat off.
		while (p.advance(AUTOMATIC)) {
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(6, played.size());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS the shuffled order restarts at its first track, the one that was current
		// when shuffle ran.
		assertTrue(p.advance(AUTOMATIC));
		assertEquals(4, p.getCurrentIndex());
	}

	@Test
	public void storageSavesJsonInTheAppFilesAndLoadsItBackWithItsTimestamp() throws Exception {
		Playlist p = playlist(2);
		p.name = "Mix";
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(1);
		p.getItem(0).artist = "Ann";
		// Read before saving, so the stored timestamp must fall between this value and the time
		// after loading.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistStorage(p).save(app, "mix.json");
		assertTrue(new File(app.getFilesDir(), "mix.json").isFile());

		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		storage.load(app, "mix.json");
		Playlist loaded = storage.getPlaylist(app);
		assertTrue(loaded.isSamePlaylist(p) && loaded.isSameContent(p));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("Mix", loaded.name);
		assertEquals("Audio237279", loaded.folder);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals("Ann", loaded.getItem(0).artist);
		assertEquals("d1", loaded.getItem(1).description);
		// A remote item is still downloadable after the round trip.
		assertTrue(loaded.getItem(1).isDownloadable());
		assertTrue(storage.timestampMillis >= before && storage.timestampMillis <= System.currentTimeMillis());
	}

	@Test
	public void loadingAMissingFileThrowsFileNotFound() {
		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		assertThrows(FileNotFoundException.class, () -> storage.load(app, "none.json"));
		// After the exception the storage reports failure and gives no playlist.
		assertTrue(storage.isFailed());
		assertNull(storage.getPlaylist(app));
	}

	@Test
	public void builderTakesTheDirectEntriesOfTheArraysAndOnlyAPodcastNeedsExpanding() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.key = "Audio237279/playlist";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		Playlist fixed = builder.withResources(app, R.array.Audio237279_track_files, R.array.Audio237279_track_titles,
				R.array.Audio237279_track_descriptions, R.array.Audio237279_track_types).build();
		// The four Audio237279 entries cover a plain track, an asset, a downloadable remote file
		// and a stream.
		assertEquals(4, fixed.size());
		assertEquals("Chime", fixed.getItem(0).title);
		assertTrue(fixed.getItem(1).isAssetTrack());
		assertTrue(fixed.getItem(2).isDownloadable());
		assertTrue(fixed.getItem(3).source.isStream());
		assertEquals(0, fixed.getCurrentIndex());
		// The Audio237279 arrays are expected to need no expansion, while the Audio237268 arrays
		// below do.
		assertFalse(Playlist.hasResources(app, R.array.Audio237279_track_types, R.array.Audio237279_track_files));

		assertTrue(Playlist.hasResources(app, R.array.Audio237268_track_types, R.array.Audio237268_track_files));
		Playlist expandable = new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audio237268_track_files,
				R.array.Audio237268_track_titles, R.array.Audio237268_track_descriptions,
				R.array.Audio237268_track_types).build();
		// Building without expanding keeps only the direct entry, the welcome.wav asset; the
		// podcast entry is left for the expander.
		assertEquals(1, expandable.size());
		assertEquals("welcome.wav", expandable.getUrl(0));
	}

	@Test
	public void expanderTurnsTheFeedItemsIntoRemoteTracksBesideTheAsset() throws Exception {
		String feed = "<rss><channel><title>Station</title>"
				+ "<item><title>Morning</title><description>Early</description>"
				+ "<enclosure url=\"/audio/morning.wav\" type=\"audio/wav\"/></item>"
				+ "<item><title>Notes only</title></item></channel></rss>";
		// The 404 route has an empty body, so LocalServer sends it without content.
		try (LocalServer server = new LocalServer().route("/podcast.xml", 200, "application/rss+xml", feed)
				.route("/gone.xml", 404, "text/plain", "")) {
			String[] files = res.getStringArray(R.array.Audio237268_track_files);
			// Only the feed entry is pointed at the local server; the other entries stay as the
			// resources give them.
			files[0] = server.url("/podcast.xml");
			Playlist p = expand268(files);
			// The item without an enclosure yields no track, so the result is one episode plus the
			// asset.
			assertEquals(2, p.size());
			AudioItem episode = p.getItem(0);
			assertEquals("Morning", episode.title);
			assertEquals("Early", episode.description);
			// The relative enclosure URL is resolved against the feed URL.
			assertEquals(server.url("/audio/morning.wav"), episode.url);
			assertTrue(episode.isDownloadable());
			assertTrue(p.getItem(1).isAssetTrack());
			assertEquals("Pods", p.name);

			files[0] = server.url("/gone.xml");
			// A feed answering 404 yields no playlist.
			assertNull(expand268(files));
		}
	}

	private Playlist expand268(String[] files) {
		// The second argument becomes the playlist name, checked as "Pods" above.
		return new Playlist.PlaylistExpander("Audio237268/pods", "Pods").expand(files,
				res.getStringArray(R.array.Audio237268_track_titles),
				res.getStringArray(R.array.Audio237268_track_descriptions),
				res.getStringArray(R.array.Audio237268_track_types)).build();
	}

	@Test
	public void cancelWhileTheFeedIsAwaitedEndsTheExpansionAtOnceWithoutAPlaylist() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio237268/pods", "Pods");
		// Holds the accepted socket so the test thread can close it after the server thread has
		// ended.
		Socket[] accepted = new Socket[1];
		// Listens on loopback with a backlog of 1. The thread accepts but never answers, so the
		// expander's read blocks.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread server = new Thread(() -> {
				try {
					accepted[0] = silent.accept();
					BufferedReader request = new BufferedReader(new InputStreamReader(accepted[0].getInputStream(), UTF_8));
					// Reads request lines up to the blank line that ends the headers, so cancel
					// comes only once the expander is waiting on the response.
					while (!request.readLine().isEmpty()) {
					}
					expander.cancel();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			server.start();
			String[] feed = {"http://127.0.0.1:" + silent.getLocalPort() + "/podcast.xml"};
			long start = System.nanoTime();
			// One podcast entry with an empty title and description.
			assertNull(expander.expand(feed, new String[] {""}, new String[] {""}, new String[] {"podcast"}).build());
			// The limit is 10 s in nanoseconds, well below the 30 s timeout the message names, so
			// only the cancel can have ended the read in time.
			assertTrue("cancel must end the blocked read, not its 30 s timeout", System.nanoTime() - start < 10000000000L);
			assertTrue(expander.isCancelled());
			// Join before closing, so the thread is done with accepted[0].
			server.join();
			accepted[0].close();
		}
	}
}
