/*
 * Keeps each URL's cache state (path, position, status, complete flag) in an insertion-ordered map
 * that the downloader and the screens read and update by URL. Readers get copies from getItem, and
 * writers go through itemFor, which creates missing items. setStatus notifies the single listener
 * only on a real change. The same fields travel in two encodings: a DataOutputStream file with a
 * magic header, and the Parcel format used between services. Each writer must list the fields in
 * the order its reader expects.
 */
package com.melridex.terbaru;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache kept in memory, one CacheItem per URL. Setting anything on a URL without an item
 * creates its item. Downloads go into one directory, "audio" in the app's cache directory (see
 * init), under a hash of the URL that keeps the URL's extension. The map is parcelled whole to and
 * from the loader and saver services, which keep it in a file through writeTo and readFrom.
 * The methods are synchronized, because the screens' cache-sync tasks call them from a background
 * thread; the listener is called outside the lock.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	
	/** A shared empty map. AudioCacheService replaces it with a new map rather than fill it. */
	public static final AudioCacheMap DEFAULT = new AudioCacheMap();
	
	/** First int of the file that writeTo makes: "ACM" and format version 1. */
	private static final int FILE_MAGIC = 0x41434d01;
	
	/**
	 * Static and shared by every map; empty until init runs, and volatile so a value set by init
	 * is seen by the threads that build download paths.
	 */
	private static volatile String directory = "";
	
	/**
	 * LinkedHashMap keeps insertion order, so writeTo and writeToParcel emit items in the order
	 * their URLs were first set, and both readers rebuild that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * Volatile because setStatus reads it outside the lock.
	 */
	private volatile CacheStore.CacheListener listener;
	
	public AudioCacheMap() {
		super();
	}
	
	/**
	 * Sets the cache directory of every map: "audio" in context's cache directory. Called by
	 * AudioCacheService.onCreate, before anything is downloaded.
	 */
	static void init(Context context) {
		directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
	}
	
	@Override
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		
		// A copy, so callers on other threads never see the item change under them.
		if (item != null) {
			// Example: setting position on the returned copy leaves the stored item unchanged;
			// stored state changes only through the set methods.
			return new CacheItem(item.path, item.position, item.status, item.complete);
		} else {
			// An unknown URL gets a fresh empty item that is not added, so hasItem stays false for
			// it.
			return CacheItem.empty();
		}
	}
	
	@Override
	public String getCachePath() {
		return directory;
	}
	
	@Override
	public void setListener(CacheStore.CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public synchronized void setPosition(String url, int position) {
		// A null url is ignored, as in every setter, so no null key reaches writeTo, where
		// DataOutputStream.writeUTF cannot take null.
		if (url != null) {
			itemFor(url).position = position;
		}
	}
	
	@Override
	public void setStatusAt(String url, int position, CacheItem.CacheStatus status) {
		if (url != null) {
			// The position is set under the lock, but the status goes through setStatus, so the
			// listener is still called without this map's lock held.
			synchronized (this) {
				itemFor(url).position = position;
			}
			setStatus(url, status);
		}
	}
	
	/**
	 * The listener hears of the change only when the status really changes.
	 */
	@Override
	public void setStatus(String url, CacheItem.CacheStatus status) {
		if (url != null) {
			boolean changed;
			
			synchronized (this) {
				CacheItem item = itemFor(url);
				// Enum constants compare correctly by identity; setting QUEUED twice in a row
				// notifies only once.
				changed = item.status != status;
				item.status = status;
			}
			
			// Read once into a local, so a concurrent setListener(null) cannot clear it between
			// the null check and the call.
			CacheStore.CacheListener current = listener;
			
			if (changed && current != null) {
				// Runs outside the synchronized block, so the listener is called without this
				// map's lock held.
				current.onStatusChanged(url, status);
			}
		}
	}
	
	@Override
	public synchronized void setPath(String url, String path) {
		if (url != null) {
			// A null path is stored as "", so isCached's path.length() and writeTo's writeUTF
			// never meet a null from this setter.
			itemFor(url).path = path != null ? path : "";
		}
	}
	
	@Override
	public synchronized void setComplete(String url, boolean complete) {
		if (url != null) {
			itemFor(url).complete = complete;
		}
	}
	
	@Override
	public synchronized boolean hasItem(String url) {
		// True even for an item that only has a position or a status set; isCached is the stricter
		// test.
		return items.containsKey(url);
	}
	
	@Override
	public synchronized boolean isCached(String url) {
		CacheItem item = items.get(url);
		// Needs both the complete flag and a non-empty path: a complete item whose path was set to
		// "" still counts as not cached.
		return item != null && item.complete && item.path.length() > 0;
	}
	
	@Override
	public synchronized CacheItem.CacheStatus getStatus(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}
	
	@Override
	public synchronized String getPath(String url) {
		CacheItem item = items.get(url);
		return item != null ? item.path : "";
	}
	
	/**
	 * The SHA-1 of the URL in hex, plus the extension of the URL's last path segment when it has a
	 * short one (".wav", ".mp3"), so players can still tell the format from the name.
	 */
	@Override
	public String getFileName(String url) {
		// A null url is hashed as the empty string, so every null url maps to the same name.
		String name = sha1Hex(url != null ? url : "");
		String extension = extensionOf(url);
		
		return extension.length() > 0 ? name + "." + extension : name;
	}
	
	@Override
	public String generatePath(String url) {
		return new File(getCachePath(), getFileName(url)).getPath();
	}
	
	/**
	 * The item for url, created (status NONE) when missing. Callers hold the lock.
	 */
	private CacheItem itemFor(String url) {
		CacheItem item = items.get(url);
		
		if (item == null) {
			item = CacheItem.empty();
			items.put(url, item);
		}
		
		return item;
	}
	
	private static String extensionOf(String url) {
		if (url == null) {
			return "";
		}
		
		// Uri.parse keeps the query and fragment out of the last segment; a URL with no path gives
		// null here.
		String segment = Uri.parse(url).getLastPathSegment();
		
		if (segment != null) {
			int dot = segment.lastIndexOf('.');
			
			if (dot >= 0) {
				String extension = segment.substring(dot + 1).toLowerCase(Locale.US);
				
				// Accepts one to five lowercase letters or digits: "file.tar.gz" gives "gz", while
				// "x.m-p3" and "x.abcdef" give no extension.
				if (extension.length() > 0 && extension.length() <= 5 && extension.matches("[a-z0-9]+")) {
					return extension;
				}
			}
		}
		
		return "";
	}
	
	private static String sha1Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			
			for (byte b : digest) {
				// Two hex digits per byte, high nibble first; masking with 0xf undoes the sign
				// extension of negative bytes, so byte -1 gives "ff".
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java and Android runtime must provide SHA-1.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Writes every item: FILE_MAGIC, the item count, then each item's URL, path, position, status
	 * name and complete flag.
	 */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		// readFrom checks this first and rejects anything else, so a file in another format fails
		// instead of being misread.
		out.writeInt(FILE_MAGIC);
		out.writeInt(items.size());
		
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeInt(item.position);
			// Status is stored by enum name, so renaming a CacheStatus constant makes earlier
			// files fail to load in readFrom.
			out.writeUTF(item.status.name());
			out.writeBoolean(item.complete);
		}
	}
	
	/**
	 * Reads a map written by writeTo. A download that was running when the map was written is
	 * not running now, so a DOWNLOADING item comes back QUEUED, to be downloaded again.
	 */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		// Fields are read in exactly writeTo's order; a truncated file throws EOFException, which
		// is an IOException.
		if (in.readInt() != FILE_MAGIC) {
			throw new IOException("Not an audio cache file");
		}
		
		AudioCacheMap map = new AudioCacheMap();
		// A zero or negative count yields an empty map.
		int count = in.readInt();
		
		for (int i = 0; i < count; i++) {
			String url = in.readUTF();
			String path = in.readUTF();
			int position = in.readInt();
			String statusName = in.readUTF();
			boolean complete = in.readBoolean();
			CacheItem.CacheStatus status;
			
			try {
				status = CacheItem.CacheStatus.valueOf(statusName);
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown cache status " + statusName);
			}
			
			if (status == CacheItem.CacheStatus.DOWNLOADING) {
				// Example: an item saved as DOWNLOADING at position 5000 loads as QUEUED at 5000,
				// keeping its position.
				status = CacheItem.CacheStatus.QUEUED;
			}
			
			// Put straight into items, bypassing itemFor, the setters and the listener, so loading
			// a map sends no notifications.
			map.items.put(url, new CacheItem(path, position, status, complete));
		}
		
		return map;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes every item (the listener is not parcelled).
	 */
	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// Same field order as createFromParcel reads back, with complete sent as 1 or 0.
		out.writeInt(items.size());
		
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.position);
			out.writeString(item.status.name());
			out.writeInt(item.complete ? 1 : 0);
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			
			for (int i = 0; i < count; i++) {
				String url = in.readString();
				String path = in.readString();
				int position = in.readInt();
				// Unlike readFrom, an unknown status name throws IllegalArgumentException here,
				// and DOWNLOADING is kept as it is.
				CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(in.readString());
				boolean complete = in.readInt() != 0;
				map.items.put(url, new CacheItem(path, position, status, complete));
			}
			
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
