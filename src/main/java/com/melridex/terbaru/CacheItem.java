/*
 * Plain holder with public, mutable fields and no checks. empty() builds a new instance on every
 * call, so changing one empty item never affects another.
 */
package com.melridex.terbaru;

/**
 * The cache's record of one track URL.
 */
public class CacheItem {
	
	/**
	 * What is happening to a track: its download (QUEUED to DOWNLOADED, CANCELLED, ERROR; READY
	 * when it may be downloaded or played from the cache) or its playback (PLAYING, STREAMING,
	 * PAUSED, STOPPED).
	 */
	public enum CacheStatus {
		NONE, QUEUED, PLAYING, STREAMING, STOPPED, PAUSED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
	}
	
	/** The cached file, "" when none was assigned. */
	public String path;
	/** Where playback resumes, in milliseconds. */
	public int position;
	public CacheStatus status;
	/** True once the file was downloaded completely. */
	public boolean complete;
	
	public CacheItem(String path, int position, CacheStatus status, boolean complete) {
		this.path = path;
		this.position = position;
		this.status = status;
		this.complete = complete;
	}
	
	/**
	 * A new item with no file, position 0 and status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem("", 0, CacheStatus.NONE, false);
	}
}
