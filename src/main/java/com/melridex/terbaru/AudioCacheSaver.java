/*
 * Persists a whole AudioCacheMap on the IntentService worker thread. The map arrives parcelled,
 * writeTo encodes it into an AtomicFile at the path cacheFile resolves, and the outcome is
 * broadcast with the same FILENAME. Because intents are handled one at a time, two saves never
 * write the file at once.
 */
package com.melridex.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given in extra.AUDIO_CACHE to the file named by extra.FILENAME (where
 * AudioCacheLoader reads it) and reports broadcast.SAVED, or broadcast.ERROR, with extra FILENAME.
 * The file is replaced whole through an AtomicFile, so a failed save leaves the previous one.
 * Nothing cancels a save, so broadcast.CANCELLED is never sent.
 */
public class AudioCacheSaver extends IntentService {
	private static final String TAG = "AudioCacheSaver";
	
	private static final String BROADCAST_SAVED = "com.melridex.terbaru.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.melridex.terbaru.AudioCacheSaver.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.melridex.terbaru.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.melridex.terbaru.extra.AUDIO_CACHE";
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String name = intent.getStringExtra(EXTRA_FILENAME);
		// Rebuilt from the parcel by AudioCacheMap.CREATOR, so it is a separate map from the
		// sender's and carries no listener.
		AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent to this app only: AudioCacheService's receivers are not exported.
		result.setPackage(getPackageName());
		result.putExtra(EXTRA_FILENAME, name);
		
		try {
			// A missing name or map is turned into an IOException, so it takes the ERROR path like
			// a failed write.
			if (name == null || name.length() == 0 || map == null) {
				throw new IOException("No cache file name or no cache map");
			}
			
			// Resolved with the loader's cacheFile, so a name loads from the same place it was
			// saved.
			write(new AtomicFile(AudioCacheLoader.cacheFile(this, name)), map);
			result.setAction(BROADCAST_SAVED);
		} catch (IOException e) {
			Log.w(TAG, "Cannot save the audio cache " + name, e);
			result.setAction(BROADCAST_ERROR);
		}
		
		sendBroadcast(result);
	}
	
	private static void write(AtomicFile file, AudioCacheMap map) throws IOException {
		FileOutputStream out = file.startWrite();
		
		try {
			DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
			map.writeTo(data);
			// Flushed before finishWrite, which works on out directly and would miss bytes still
			// held in the buffer.
			data.flush();
		} catch (IOException e) {
			// Deletes the partial new file and restores the previous one, so the loader never sees
			// a half-written map.
			file.failWrite(out);
			throw e;
		}
		
		// Syncs and closes out, then drops the backup of the previous file.
		file.finishWrite(out);
	}
}
