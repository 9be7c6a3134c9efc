/*
 * Checks the Audio237279 screen's track info dialog. For a stream it fetches the server's /7.html
 * status page and shows its fields; for an asset or remote file it shows tags from
 * MediaMetadataRetriever. Failures end in a remembered bad URL or a toast. The screen starts with
 * its services unbindable. Each request sets pendingTrackItem, shows dialog 3 and waits until the
 * screen clears the item.
 */
package com.melridex.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Status page served by the stream test; the assertions below expect the listener counts, the
	 * bitrate and the unescaped title from it.
	 */
	private static final String STATUS_PAGE = "<html><body>2,1,5,32,3,128,Band &amp; Singer - Song, live</body></html>";

	/** Idles the main looper until done holds: background work posts its results there. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// A deadline 10 s ahead.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles before checking, so results already posted are delivered first.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// Fails the test once the deadline has passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** The info dialog needs no service: the screen starts unbound. */
	private static Audio237279 screen() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// With binding refused, the activity starts without its services.
		app.declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
		app.declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class));
		return Robolectric.buildActivity(Audio237279.class).setup().get();
	}

	/** Asks for the track's info as the row menu does, and waits for the info dialog. */
	private static Dialog requestInfo(Audio237279 screen, AudioItem item) throws InterruptedException {
		// The screen reads this item for dialog 3 and sets the field back to null when the lookup
		// ends, which is what await waits for.
		screen.pendingTrackItem = item;
		screen.showDialog(3);
		await(() -> screen.pendingTrackItem == null);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden view counts as empty, so an expected "" covers both a hidden view and an empty
		// one.
		return view.getVisibility() == TextView.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void streamInfoShowsTheStatusPageOfTheStreamServer() throws Exception {
		try (LocalServer server = new LocalServer().route("/7.html", 200, "text/html", STATUS_PAGE)) {
			Audio237279 screen = screen();
			// The item's URL is /stream, but the server only routes /7.html, so the status page is
			// fetched from that path on the same host and port.
			Dialog info = requestInfo(screen, new AudioItem("Live", "On air", server.url("/stream"), AudioItem.Source.STREAM));

			assertTrue(info.isShowing());
			assertTrue(text(info, R.id.title_text).endsWith("Band & Singer - Song, live"));
			String status = text(info, R.id.shoutcast_text);
			assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
			assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 2, 3)));
			assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
			assertEquals("On air", text(info, R.id.description_text));
			// lastBadHtml stays null when the status page parsed.
			assertNull(screen.lastBadHtml);
		}
	}

	@Test
	public void aStreamWithoutStatusIsRememberedAndNotAskedAgain() throws Exception {
		try (LocalServer server = new LocalServer().route("/7.html", 200, "text/html", "<html><body>busy</body></html>")) {
			Audio237279 screen = screen();
			AudioItem live = new AudioItem("Live", "", server.url("/stream"), AudioItem.Source.STREAM);
			requestInfo(screen, live);
			// A page without status fields records the stream URL as bad after one request.
			assertEquals(live.url, screen.lastBadHtml);
			assertEquals(1, server.requests.get());

			Dialog info = requestInfo(screen, live);
			// Asking again for a URL already recorded as bad makes no new request.
			assertEquals(1, server.requests.get());
			assertTrue(info.isShowing());
			assertEquals("Live", text(info, R.id.title_text));
			assertEquals("", text(info, R.id.shoutcast_text));

			String closed;
			// The server closes at once, leaving a loopback URL with nothing listening.
			try (LocalServer gone = new LocalServer()) {
				closed = gone.url("/stream");
			}
			requestInfo(screen, new AudioItem("Other", "", closed, AudioItem.Source.STREAM));
			// A failed connection is recorded the same way as a page without status.
			assertEquals(closed, screen.lastBadHtml);
		}
	}

	@Test
	public void fileInfoShowsTheTagsOfTheAssetOrRemoteFile() throws Exception {
		Audio237279 screen = screen();
		// Makes the shadow key a file descriptor as "asset@<start offset>", so metadata registered
		// under that key is found when the screen opens the asset by descriptor.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		DataSource bell;
		try (AssetFileDescriptor file = screen.getAssets().openFd("Audio237279/bell.wav")) {
			// The bell asset's start offset gives the same key the screen's descriptor will map
			// to.
			bell = DataSource.toDataSource("asset@" + file.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringer");
		ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// Remote files are looked up by URL string in the shadow, so nothing needs to listen on
		// this port.
		String remote = "http://localhost:8765/audio/news.wav";
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bulletins");

		Dialog info = requestInfo(screen, new AudioItem("Bell", "A low bell", "bell.wav", AudioItem.Source.ASSET));
		assertEquals("Bell", text(info, R.id.title_text));
		assertEquals("Ringer", text(info, R.id.artist_text));
		// No album was registered for the bell, so the album field reads empty.
		assertEquals("", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));

		info = requestInfo(screen, new AudioItem("News", "", remote, AudioItem.Source.REMOTE));
		assertEquals("", text(info, R.id.artist_text));
		assertEquals("Bulletins", text(info, R.id.album_text));
		assertEquals("", text(info, R.id.description_text));
	}

	@Test
	public void aMissingAssetClosesTheProgressWithAToast() throws Exception {
		Audio237279 screen = screen();
		// No asset exists under this name, so opening it fails.
		Dialog latest = requestInfo(screen, new AudioItem("Gone", "", "missing.wav", AudioItem.Source.ASSET));

		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The info dialog is never shown, so the latest dialog is still the progress dialog, and
		// showingTrackInfo is cleared.
		assertTrue(latest instanceof ProgressDialog);
		assertFalse(screen.showingTrackInfo);
	}
}
