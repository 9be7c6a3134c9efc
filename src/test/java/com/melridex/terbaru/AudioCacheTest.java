/*
 * Robolectric tests for the download cache. AudioCacheService is driven by action intents or
 * direct calls. The services it starts next (FileDownloader, AudioCacheLoader, AudioCacheSaver)
 * are taken from the shadow application's started-service queue and run through deliverNext, which
 * also checks their order. Downloads, loads and saves finish on other threads, so each test polls
 * with TrackInfoTest.await before asserting. LocalServer supplies HTTP responses, and cachedFile
 * fakes a finished download without any network.
 */
package com.melridex.terbaru;

import static com.melridex.terbaru.TrackInfoTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * These keys must equal the extras the service reads, since the tests build its intents by
	 * hand.
	 */
	private static final String FROM_URI = "com.melridex.terbaru.extra.FROM_URI";
	private static final String FILENAME = "com.melridex.terbaru.extra.FILENAME";
	/**
	 * No server answers this url. Tests that use it either find a cached file or only check that a
	 * FileDownloader start was queued.
	 */
	private static final String TRACK = "http://localhost:8765/audio/a.wav";
	private static final byte[] AUDIO = {'R', 'I', 'F', 'F', 1, 2, 3, 4};

	private static Intent action(String name) {
		return new Intent("com.melridex.terbaru.AudioCache.action." + name);
	}

	private static Intent nextStarted() {
		// Each call removes one intent from the queue, and it returns null once the queue is
		// empty.
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Delivers the next intent the app started to a new instance of its service, as the system does. */
	private static <T extends Service> ServiceController<T> deliverNext(Class<T> type) {
		Intent next = nextStarted();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// The delivered intent goes to onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(type, next).create().startCommand(0, 1);
	}

	private static AudioCacheService download(String url) {
		// The DOWNLOAD intent only queues a FileDownloader start; the caller still has to deliver
		// it with deliverNext.
		return Robolectric.buildService(AudioCacheService.class).create()
				.withIntent(action("DOWNLOAD").putExtra(FROM_URI, url)).startCommand(0, 1).get();
	}

	@Test
	public void downloadStoresTheServedFileInTheCache() throws Exception {
		try (LocalServer server = new LocalServer().route("/audio/a.wav", 200, "audio/wav", AUDIO)) {
			String url = server.url("/audio/a.wav");
			AudioCacheService cache = download(url);
			deliverNext(FileDownloader.class);
			await(() -> cache.getStatus(url) == CacheItem.CacheStatus.DOWNLOADED);

			assertTrue(cache.isCached(url));
			assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
		}
	}

	@Test
	public void aPageOrAnErrorServedInsteadOfAudioIsRefused() throws Exception {
		// Two kinds of bad reply: a 200 with an HTML content type, and a 404.
		try (LocalServer server = new LocalServer().route("/page.wav", 200, "text/html; charset=utf-8", "<html></html>")
				.route("/gone.wav", 404, "audio/wav", "")) {
			for (String path : new String[] {"/page.wav", "/gone.wav"}) {
				String url = server.url(path);
				AudioCacheService cache = download(url);
				deliverNext(FileDownloader.class);
				await(() -> cache.getStatus(url) == CacheItem.CacheStatus.ERROR);

				assertFalse(cache.isCached(url));
				assertFalse(new File(cache.getPath(url)).exists());
				// Neither the final path nor the same path with ".part" appended may be left
				// behind.
				assertFalse(new File(cache.getPath(url) + ".part").exists());
			}
		}
	}

	@Test
	public void aCachedTrackIsDownloadedAgainOnlyWhenItsFileIsGone() throws Exception {
		String url = TRACK;
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		File file = cachedFile(cache, url);

		// The file exists and the entry is complete, so the call succeeds with status READY and
		// queues no service.
		assertTrue(cache.download(url, false, false));
		assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(url));
		assertNull(nextStarted());

		file.delete();
		// With the file gone, the same call queues a FileDownloader start and moves the entry to
		// QUEUED.
		assertTrue(cache.download(url, false, false));
		assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(url));
		assertEquals(FileDownloader.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// Port 0 picks a free loopback port. The socket accepts but never replies, so the download
		// stays in DOWNLOADING until it is cancelled. The 10 s accept timeout keeps the test from
		// hanging if no request comes.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(10000);
			String url = "http://127.0.0.1:" + silent.getLocalPort() + "/audio/a.wav";
			AudioCacheService cache = download(url);
			ServiceController<FileDownloader> downloader = deliverNext(FileDownloader.class);
			try (Socket request = silent.accept()) {
				// Reading one byte blocks until the downloader has actually sent its request.
				request.getInputStream().read();
				await(() -> cache.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);
				cache.cancelDownload(url);
				// The cancel request is delivered to the running downloader as start id 2, as the
				// system would deliver a second start to a live service.
				downloader.withIntent(nextStarted()).startCommand(0, 2);
				await(() -> cache.getStatus(url) == CacheItem.CacheStatus.CANCELLED);
			}
			assertFalse(new File(cache.getPath(url)).exists());
			assertFalse(new File(cache.getPath(url) + ".part").exists());
		}
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = TRACK;
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService cache = controller.get();
		File file = cachedFile(cache, url);

		controller.withIntent(action("DELETE").putExtra(FROM_URI, url)).startCommand(0, 1);
		// READY is what the entry reads once the delete intent has run.
		await(() -> cache.getStatus(url) == CacheItem.CacheStatus.READY);

		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		// A second delete returns false because nothing is left to remove.
		assertFalse(cache.deleteCache(url));
	}

	@Test
	public void theCacheMapIsSavedOnDestroyAndLoadedBack() throws Exception {
		String done = TRACK, running = "http://localhost:8765/audio/b.wav";
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService cache = first.get();
		cache.requestCache("screen_cache.dat");
		deliverNext(AudioCacheLoader.class);
		// Entries are changed only after LOADED, so they are made on the map that was loaded.
		await(() -> sent("AudioCache.broadcast.LOADED", "screen_cache.dat"));
		cache.setPath(done, "/cache/a.wav");
		cache.setStatusAt(done, 1500, CacheItem.CacheStatus.DOWNLOADED);
		cache.setComplete(done, true);
		cache.setStatus(running, CacheItem.CacheStatus.DOWNLOADING);
		// Destroying the service queues an AudioCacheSaver start, which the next line checks and
		// runs.
		first.destroy();
		deliverNext(AudioCacheSaver.class);
		await(() -> sent("AudioCacheSaver.broadcast.SAVED", "screen_cache.dat"));

		AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
		again.requestCache("screen_cache.dat");
		deliverNext(AudioCacheLoader.class);
		await(() -> again.hasItem(done));
		CacheItem item = again.getItem(done);
		assertEquals("/cache/a.wav", item.path);
		assertEquals(1500, item.position);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		assertTrue(again.isCached(done));
		// An entry still DOWNLOADING at save time comes back as QUEUED.
		assertEquals(CacheItem.CacheStatus.QUEUED, again.getStatus(running));
	}

	@Test
	public void requestingAnotherCacheSavesTheCurrentOneFirst() throws Exception {
		String url = TRACK;
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		cache.requestCache("a.dat");
		deliverNext(AudioCacheLoader.class);
		await(() -> sent("AudioCache.broadcast.LOADED", "a.dat"));
		cache.setPosition(url, 1500);

		cache.requestCache("b.dat");
		deliverNext(AudioCacheSaver.class);
		// A null here shows the loader for b.dat is not started until the save of a.dat has
		// finished.
		assertNull(nextStarted());
		await(() -> sent("AudioCache.broadcast.SAVED", "a.dat"));
		deliverNext(AudioCacheLoader.class);
		await(() -> sent("AudioCache.broadcast.LOADED", "b.dat"));

		// The b.dat map does not carry over the entry set in a.dat, and a.dat's file stays on
		// disk.
		assertFalse(cache.hasItem(url));
		assertTrue(AudioCacheLoader.cacheFile(cache, "a.dat").exists());
	}

	/** A file in the cache for url, as a finished download leaves it. */
	private static File cachedFile(AudioCacheService cache, String url) throws Exception {
		File file = new File(cache.generatePath(url));
		// The parent directory is created because the cache directory may not exist yet in a fresh
		// test.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		cache.setPath(url, file.getPath());
		cache.setComplete(url, true);
		return file;
	}

	private static boolean sent(String action, String file) {
		// The loop runs over a copy, because service threads may send broadcasts while it runs.
		for (Intent sent : new ArrayList<>(shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
			// Both the prefixed action and the FILENAME extra must match, so broadcasts for other
			// cache files do not count.
			if (("com.melridex.terbaru." + action).equals(sent.getAction()) && file.equals(sent.getStringExtra(FILENAME))) {
				return true;
			}
		}
		return false;
	}
}
