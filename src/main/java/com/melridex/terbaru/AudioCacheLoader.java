/*
 * Loads the cache map on the IntentService worker thread. Each intent names a file, which read
 * opens through cacheFile and an AtomicFile, and AudioCacheMap.readFrom decodes it. The outcome is
 * broadcast with the same FILENAME, so a receiver can match each reply to its request. Intents are
 * handled one at a time in arrival order, so two loads never read at once.
 */
package com.melridex.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.AtomicFile;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept in the file named by extra.FILENAME and sends it back in
 * broadcast.LOADED (extras FILENAME and AUDIO_CACHE). A file that does not exist yet loads as an
 * empty map, so the first run starts an empty cache that AudioCacheService saves later under that
 * name; a file that cannot be read sends broadcast.ERROR (extra FILENAME). Nothing cancels a load,
 * so broadcast.CANCELLED is never sent.
 */
public class AudioCacheLoader extends IntentService {
	private static final String TAG = "AudioCacheLoader";
	
	private static final String BROADCAST_LOADED = "com.melridex.terbaru.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_ERROR = "com.melridex.terbaru.AudioCacheLoader.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.melridex.terbaru.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.melridex.terbaru.extra.AUDIO_CACHE";
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	/**
	 * The cache map file: name itself when absolute, else name in the app's files directory.
	 * AudioCacheSaver writes to the same place.
	 */
	static File cacheFile(Context context, String name) {
		File file = new File(name);
		// Example: "cache.bin" becomes cache.bin inside getFilesDir(), while an absolute name is
		// used unchanged.
		return file.isAbsolute() ? file : new File(context.getFilesDir(), name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no file name, so no reply is sent.
		if (intent == null) {
			return;
		}
		
		String name = intent.getStringExtra(EXTRA_FILENAME);
		
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent to this app only: AudioCacheService's receivers are not exported.
		result.setPackage(getPackageName());
		// Set before the try, so both LOADED and ERROR carry the name.
		result.putExtra(EXTRA_FILENAME, name);
		
		try {
			if (name == null || name.length() == 0) {
				// Turning a missing or empty name into an IOException sends it down the same ERROR
				// path as an unreadable file.
				throw new IOException("No cache file name");
			}
			
			result.putExtra(EXTRA_AUDIO_CACHE, read(new AtomicFile(cacheFile(this, name))));
			result.setAction(BROADCAST_LOADED);
		} catch (IOException e) {
			Log.w(TAG, "Cannot load the audio cache " + name, e);
			result.setAction(BROADCAST_ERROR);
		}
		
		sendBroadcast(result);
	}
	
	/**
	 * The map in file, or a new empty map when there is no such file.
	 */
	private static AudioCacheMap read(AtomicFile file) throws IOException {
		FileInputStream in;
		
		try {
			in = file.openRead();
		} catch (FileNotFoundException e) {
			// AtomicFile.openRead falls back to the backup left by an interrupted save, so only a
			// file with neither a base nor a backup counts as absent here.
			return new AudioCacheMap();
		}
		
		try {
			return AudioCacheMap.readFrom(new DataInputStream(new BufferedInputStream(in)));
		} finally {
			// Closing in finally releases the file even when readFrom throws on a corrupt map.
			in.close();
		}
	}
}
