package com.melridex.terbaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

import java.io.File;

/**
 * What the network and the cache's storage allow now. The network answers come from the system's
 * connectivity service, reached through the application context that init stores
 * (AudioCacheService.onCreate calls it); before init no network is reported.
 */
public final class NetworkUtil {
	private static volatile Context appContext;
	
	private NetworkUtil() {
	}
	
	static void init(Context context) {
		appContext = context.getApplicationContext();
	}
	
	/**
	 * True when the system has an active network that is connected.
	 */
	public static boolean isAvailable() {
		ConnectivityManager manager = connectivity();
		
		if (manager != null) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		
		return false;
	}
	
	/**
	 * True when the cache directory (the same for every AudioCacheMap) exists, or can be made, and
	 * can be written. Only then are the cached files trusted.
	 */
	public static boolean canUseCache() {
		String path = AudioCacheMap.DEFAULT.getCachePath();
		
		if (path.length() > 0) {
			File directory = new File(path);
			return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
		}
		
		return false;
	}
	
	/**
	 * True on a connected network that is not metered, where queued items may be downloaded
	 * without the user asking again.
	 */
	public static boolean canAutoDownload() {
		ConnectivityManager manager = connectivity();
		return manager != null && isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(manager);
	}
	
	private static ConnectivityManager connectivity() {
		Context context = appContext;
		return context != null ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
	}
}
