/*
 * Sets a track as a default sound, one request at a time on the IntentService worker thread.
 * onHandleIntent checks the item, open gives a stream for it, and store copies that stream into
 * public storage through markRow and the two copy methods. The uri that store returns becomes the
 * default for the requested type. Every intent ends in exactly one broadcast limited to this
 * package, even when the intent or its item is missing. IOException, SecurityException and
 * IllegalArgumentException from any step are logged and turn into the error broadcast.
 */
package com.melridex.terbaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a RingtoneManager type (extra RINGTONE_TYPE). The track
 * (extra AUDIO_ITEM) is copied into the public Ringtones, Notifications or Alarms directory under
 * the last part of its url: an asset track from the playlist folder (extra AUDIO_FOLDER) in the
 * assets, a remote track downloaded over HTTP. Live streams have no file and are refused. The copy
 * is a MediaStore audio row with the type's flag, and the default is set to the row's uri, or to
 * the file itself when MediaStore gives no row. Reports RINGTONE_SET or ERROR to this app.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";

	private static final String EXTRA_AUDIO_ITEM = "com.melridex.terbaru.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.melridex.terbaru.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.melridex.terbaru.SetRingtoneService.RINGTONE_TYPE";

	private static final String BROADCAST_RINGTONE_SET = "com.melridex.terbaru.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.melridex.terbaru.SetRingtoneService.ERROR";

	/**
	 * HttpURLConnection waits without limit by default, so a stalled server would hold the worker
	 * thread and every queued request behind it.
	 */
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean set = false;
		// A null intent, or one without an item, falls through to the ERROR broadcast.
		AudioItem item = (intent != null) ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
		// A stream has no end to copy, so it is refused here along with an empty url or an unknown
		// source.
		if ((item != null) && !TextUtils.isEmpty(item.url) && (item.source != null) && !item.source.isStream()) {
			// A missing type means ringtone, and store treats every type other than notification
			// and alarm as a ringtone. The raw value is still what setActualDefaultRingtoneUri
			// receives.
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			// try-with-resources closes the asset or HTTP stream whether the copy succeeds or
			// fails; copy closes only its output.
			try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
				// The default is written only after store returns, so a failed download or copy
				// leaves the previous default in place.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
				set = true;
			}
			catch (IOException | SecurityException | IllegalArgumentException e) {
				Log.w(TAG, "Could not set " + item.url, e);
			}
		}
		// set stays false on every early exit and on every caught failure, so each intent gets
		// exactly one of the two broadcasts.
		Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage keeps the result from reaching receivers in other apps.
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	/**
	 * An asset track is read from "folder/url" in the assets ("url" when folder is empty), any
	 * other track from its url.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAssetTrack()) {
			// For example, folder "tones" and url "chime.wav" open "tones/chime.wav"; a null or
			// empty folder opens "chime.wav".
			return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		// getResponseCode performs the request. Any status outside 200–299, such as 404, becomes
		// an IOException, so nothing is stored and the old default stays.
		int status = connection.getResponseCode();
		if ((status < 200) || (status >= 300)) {
			// The body stream is never handed out here, so the connection is released before
			// throwing.
			connection.disconnect();
			throw new IOException("HTTP " + status + " for " + item.url);
		}
		return connection.getInputStream();
	}

	/**
	 * Copies the track into the type's directory and returns the uri of its MediaStore row (the
	 * row of an earlier copy in the same place is reused), or of the file when MediaStore gives no
	 * row. Since Android 10 the file is placed by folder and name and written through MediaStore;
	 * before, it is written here and MediaStore knows it by path.
	 */
	private Uri store(InputStream in, AudioItem item, int type) throws IOException {
		String directory;
		String flag;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.Media.IS_RINGTONE;
				break;
		}
		String name = Uri.parse(item.url).getLastPathSegment();
		if ((name == null) || (name.length() == 0)) {
			name = "sound";
		}
		// Both branches compute the file. Before Q it is the real target; from Q on it is used
		// only when MediaStore gives no row.
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		ContentValues place = new ContentValues();
		if (scoped) {
			// This gives, for example, "Alarms/" with the file name in DISPLAY_NAME. markRow uses
			// these two columns both to find an earlier row and to create a new one.
			place.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			place.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		}
		else {
			// Before Q the bytes are written first, so the file already exists when the row that
			// names its path is looked up or added.
			copy(in, file);
			place.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}
		String mimeType = URLConnection.guessContentTypeFromName(name);
		Uri uri = markRow(place, flag, item.title, (mimeType != null) ? mimeType : "audio/*");
		if (scoped) {
			if (uri != null) {
				// "wt" truncates, so a reused row that held a longer earlier copy keeps no
				// trailing bytes of it.
				copy(in, getContentResolver().openOutputStream(uri, "wt"));
			}
			else {
				copy(in, file);
			}
		}
		return (uri != null) ? uri : Uri.fromFile(file);
	}

	/**
	 * Sets flag on the MediaStore audio row at place (the columns that locate a file), adding the
	 * row when there is none. Returns the row's uri, or null when MediaStore gives none.
	 */
	private Uri markRow(ContentValues place, String flag, String title, String mimeType) {
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// The keys of place become the query: [DATA] before Q, RELATIVE_PATH and DISPLAY_NAME from
		// Q on. values is filled in the same key order, so each "?" meets its own value whatever
		// order keySet gives.
		String[] columns = place.keySet().toArray(new String[0]);
		String[] values = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			values[i] = place.getAsString(columns[i]);
		}
		ContentValues row = new ContentValues();
		// At this point row holds only the flag, so updating an existing row changes nothing but
		// that flag and keeps its title and MIME type.
		row.put(flag, true);
		Cursor cursor = resolver.query(table, new String[] {MediaStore.MediaColumns._ID}, TextUtils.join("=? AND ", columns) + "=?", values, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Only the first matching row is reused and marked; any further matches are
					// left as they are.
					Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
					resolver.update(uri, row, null, null);
					return uri;
				}
			}
			finally {
				cursor.close();
			}
		}
		// The new row carries the place columns too, so the next copy to the same place finds it
		// by the same query.
		row.putAll(place);
		row.put(MediaStore.MediaColumns.TITLE, title);
		row.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// insert may return null, and store then falls back to a file uri.
		return resolver.insert(table, row);
	}

	/**
	 * Copies in to out and closes out.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		// openOutputStream can return null. Throwing an IOException turns that into the ERROR
		// broadcast instead of a crash.
		if (out == null) {
			throw new IOException("No output");
		}
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		finally {
			// out is always closed, even when a read or write fails. in is left open for its
			// owner, the try-with-resources in onHandleIntent.
			out.close();
		}
	}

	/**
	 * Copies in to file, making its directory when needed.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		File dir = file.getParentFile();
		// This fails only when the directory is missing and mkdirs cannot make it.
		if ((dir != null) && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		copy(in, new FileOutputStream(file));
	}
}
