/*
 * Per-URL cache records that the audio code reads and writes by URL. Reads return an item or
 * default values, and writes change one field, or position and status together. AudioService uses
 * hasItem to decide whether to store positions and statuses, and isCached with getPath to decide
 * whether to play a track from disk.
 */
package com.melridex.terbaru;

/**
 * The audio cache as the app sees it: one CacheItem per track URL, holding the cached file's
 * path, the resume position, a status and whether the file is completely downloaded.
 * Implemented by AudioCacheMap, and by AudioCacheService, which forwards to its current map.
 */
public interface CacheStore {
	
	/**
	 * Told of every change of an item's status.
	 */
	interface CacheListener {
		void onStatusChanged(String url, CacheItem.CacheStatus status);
	}
	
	/**
	 * The item for url, or an empty item (status NONE, no path) when there is none.
	 */
	CacheItem getItem(String url);
	
	/**
	 * The directory that downloaded files go into.
	 */
	String getCachePath();
	
	void setListener(CacheListener listener);
	
	void setPosition(String url, int position);
	
	void setStatusAt(String url, int position, CacheItem.CacheStatus status);
	
	void setStatus(String url, CacheItem.CacheStatus status);
	
	void setPath(String url, String path);
	
	void setComplete(String url, boolean complete);
	
	boolean hasItem(String url);
	
	/**
	 * True when url's file was downloaded completely. The file itself may since have gone.
	 */
	boolean isCached(String url);
	
	/**
	 * NONE when url has no item.
	 */
	CacheItem.CacheStatus getStatus(String url);
	
	/**
	 * The path of url's file, "" when it has none.
	 */
	String getPath(String url);
	
	/**
	 * The file name url gets in the cache directory.
	 */
	String getFileName(String url);
	
	/**
	 * The full path url's file gets in the cache directory.
	 */
	String generatePath(String url);
}
