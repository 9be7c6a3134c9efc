/*
 * Runs an Android service that holds an audio cache map keyed by URL and serves every CacheStore
 * call by passing it to that map, returning empty defaults when no map is held. Downloads,
 * cache-file loads and cache-file saves run in the separate FileDownloader, AudioCacheLoader and
 * AudioCacheSaver services. Their results come back as broadcasts to three inner receivers
 * registered in onCreate, which update the map and re-broadcast them under AudioCache actions. The
 * fields loadingFile, savingFile, loadedFile and pendingFile coordinate switching files:
 * requestCache saves the loaded file first, and the pending file is loaded once that save ends.
 * onDestroy unregisters the receivers, starts a final save of the loaded file and then drops the
 * map.
 */
package com.melridex.terbaru;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * The map every CacheStore call goes to; a LOADED broadcast replaces it and onDestroy sets it
	 * to null, which is why each delegating method checks for null first.
	 */
	private CacheStore cache;
	private final Handler handler;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private boolean loading;
	private boolean saving;
	/**
	 * loadingFile and savingFile name the load or save in flight, with an empty string meaning
	 * none; receivers ignore results for any other name, and a request for the same name is not
	 * started twice.
	 */
	private String loadingFile;
	private String savingFile;
	/**
	 * Name of the file whose contents are in the map; it stays empty until the first LOADED
	 * broadcast, and while empty requestCache loads directly instead of saving first.
	 */
	private String loadedFile = "";
	/**
	 * A file requested while another was loaded; it waits here until the save of loadedFile ends
	 * (saved, cancelled or error) and is then passed to loadCache.
	 */
	private String pendingFile = "";
		
	
	/**
	 * A fresh map is created here so the delegating methods have one before any load; onCreate
	 * replaces it only if it is null or the DEFAULT map.
	 */
	public AudioCacheService() {
		super();
		
		this.handler = new Handler();
		this.cache = new AudioCacheMap();
	}
	
	/**
	 * Sends the whole map and the target file name to AudioCacheSaver. Null or empty paths, a
	 * missing map or a save of the same file already in flight do nothing. savingFile is set
	 * before the service starts so that the SAVED broadcast for this path matches in the saver
	 * receiver.
	 */
	private void startSave(String path) {
		if (path != null && path.length() > 0) {
			if (cache != null) {
				if (!path.equals(savingFile)) {
					Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
					// The cast relies on cache holding an AudioCacheMap, which is what the
					// constructor, onCreate and the loader receiver assign.
					serviceIntent.putExtra("com.melridex.terbaru.extra.AUDIO_CACHE", (AudioCacheMap)cache);
					serviceIntent.putExtra("com.melridex.terbaru.extra.FILENAME", path);
					saving = true;
					savingFile = path;
					startService(serviceIntent);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built around this instance, so bound clients call the
		// public methods here directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when clients bind again later.
		return true;
	}
	
	/**
	 * Handles AudioCacheLoader results, acting only on those whose filename equals loadingFile, so
	 * a late result for an earlier request is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		public AudioCacheLoaderReceiver() {
            super();
        }
		
		@Override 
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();
			
			if ("com.melridex.terbaru.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
				final String path = intent.getStringExtra("com.melridex.terbaru.extra.FILENAME");
				
				if (path != null && path.equals(loadingFile)) {
					loadedFile = path;

					// The loaded map replaces the current one outright; a listener is attached
					// below so the new map's status changes still reach broadcastStatus and the
					// outside listener.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.melridex.terbaru.extra.AUDIO_CACHE");
					
					// Nothing is left to load if the file just loaded was the pending one.
					if (path.equals(pendingFile)) {
						pendingFile = "";
					}
					
					cache.setListener(new CacheStore.CacheListener() {
						
						@Override
						public void onStatusChanged(String url, CacheItem.CacheStatus status) {
							broadcastStatus(url, status);
							
							if (listener != null) {
								listener.onStatusChanged(url, status);
							}
						}
					});
					
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.melridex.terbaru.AudioCache.broadcast.LOADED"); 
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.melridex.terbaru.extra.FILENAME", path);
					
					sendBroadcast(loadedIntent);
					
					loading = false;
					loadingFile = "";
				}
			} else if ("com.melridex.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
				final String path = intent.getStringExtra("com.melridex.terbaru.extra.FILENAME");
				
				// On cancel or error the previous map and loadedFile stay as they were; only the
				// in-flight markers are reset.
				if (path != null && path.equals(loadingFile)) {
					broadcastCancelled(path);
					
					loading = false;
					loadingFile = "";
				}
			} else if ("com.melridex.terbaru.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
				final String path = intent.getStringExtra("com.melridex.terbaru.extra.FILENAME");
				if (path != null && path.equals(loadingFile)) {
					broadcastError();
					
					loading = false;
					loadingFile = "";
				} 
			}
		}
	}
	
	/**
	 * Handles AudioCacheSaver results for savingFile. Each outcome starts the pending load.
	 * Example: loadedFile "a.dat" and requestCache("b.dat") set pendingFile "b.dat" and save
	 * "a.dat"; SAVED for "a.dat" calls loadCache("b.dat"), and loadedFile stays "a.dat" until
	 * LOADED arrives.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		public AudioCacheSaverReceiver() {
            super();
        }
		
		@Override 
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();
			
			if ("com.melridex.terbaru.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
				final String path = intent.getStringExtra("com.melridex.terbaru.extra.FILENAME");
				
				if (path != null && path.equals(savingFile)) {
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.melridex.terbaru.AudioCache.broadcast.SAVED"); 
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.melridex.terbaru.extra.FILENAME", path);
					
					sendBroadcast(savedIntent);
					
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				} 
			} else if ("com.melridex.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
				final String path = intent.getStringExtra("com.melridex.terbaru.extra.FILENAME");
				
				if (path != null && path.equals(savingFile)) {
					broadcastCancelled(path);
					
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				} 
			} else if ("com.melridex.terbaru.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
				final String path = intent.getStringExtra("com.melridex.terbaru.extra.FILENAME");
				if (path != null && path.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Turns FileDownloader broadcasts into map status updates and AudioCache broadcasts; a URL not
	 * already in the map is ignored in every branch.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Downloading
            if ("com.melridex.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.melridex.terbaru.extra.FROM_URI");
                
                // The TO_PATH extra is read from the downloader's broadcast and passed on
                // unchanged.
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                	String destination = intent.getStringExtra("com.melridex.terbaru.extra.TO_PATH");
                	cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                	
                	Intent downloadingIntent = new Intent();
            		downloadingIntent.setAction("com.melridex.terbaru.AudioCache.broadcast.DOWNLOADING"); 
            		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		downloadingIntent.putExtra("com.melridex.terbaru.extra.FROM_URI", url);
            		downloadingIntent.putExtra("com.melridex.terbaru.extra.TO_PATH", destination);
            		
            		sendBroadcast(downloadingIntent);
                }
            }
            
            // Downloaded
            if ("com.melridex.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.melridex.terbaru.extra.FROM_URI");
                
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                	String destination = intent.getStringExtra("com.melridex.terbaru.extra.TO_PATH");
                	
                	// The item is marked complete before its status becomes DOWNLOADED, so
                	// isCached-based checks such as the one in download can find it afterwards.
                	cache.setComplete(url, true);
                	cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                	// The autoplay flag defaults to false when the downloader's broadcast lacks it
                	// and is forwarded so the AudioCache DOWNLOADED receivers get it.
                	boolean isAutoPlay = intent.getBooleanExtra("com.melridex.terbaru.extra.AUTOPLAY", false);
                	
                	Intent downloadedIntent = new Intent();
                	downloadedIntent.setAction("com.melridex.terbaru.AudioCache.broadcast.DOWNLOADED"); 
                	downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	downloadedIntent.putExtra("com.melridex.terbaru.extra.FROM_URI", url);
                	downloadedIntent.putExtra("com.melridex.terbaru.extra.TO_PATH", destination);
                	downloadedIntent.putExtra("com.melridex.terbaru.extra.AUTOPLAY", isAutoPlay);
            		
            		sendBroadcast(downloadedIntent);
                }
            } else if ("com.melridex.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.melridex.terbaru.extra.FROM_URI");
                
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                	// A cancel only changes the status; any broadcast comes from the map listener
                	// set in onCreate.
                	cache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.melridex.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.melridex.terbaru.extra.FROM_URI");
                
                if (url != null && url.length() > 0 && cache.hasItem(url)) {
                	cache.setStatus(url, CacheItem.CacheStatus.ERROR);
                	
                	// A non-empty message goes out in the FILE extra; without one the generic
                	// broadcastError with an empty FILE is sent.
                	final String errorMessage = intent.getStringExtra("com.melridex.terbaru.extra.ERROR_MESSAGE");
            		if (errorMessage != null && errorMessage.length() > 0) {
	                	Intent errorIntent = new Intent();
	                	errorIntent.setAction("com.melridex.terbaru.AudioCache.broadcast.ERROR"); 
	                	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	errorIntent.putExtra("com.melridex.terbaru.extra.FILE", errorMessage);
	            		
	            		sendBroadcast(errorIntent);
            		} else {
            			broadcastError();
            		}
                }
            }
        }
    }
	
	@Override
	public final CacheItem getItem(String key) {
		CacheItem item;
		
		if (cache != null) {
			item = cache.getItem(key);
		} else {
			item = CacheItem.empty();
		}
		
		return item;
	}
	
	@Override
	public final String getCachePath() {
		if (cache != null) {
			return cache.getCachePath();
		} else {
			return "";
		}
	}
	
	/**
	 * Outside listener; both map listeners call it after broadcastStatus, and null means only the
	 * broadcast is sent.
	 */
	private CacheStore.CacheListener listener;
	
	@Override
	public final void setListener(CacheStore.CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setPosition(String key, int position) {
		if (cache != null) {
			cache.setPosition(key, position);
		}
	}
	
	@Override
	public final void setStatusAt(String key, int position, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatusAt(key, position, status);
		}
	}

	@Override
	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	@Override
	public final void setPath(String key, String path) {
		if (cache != null) {
			cache.setPath(key, path);
		}
	}

	@Override
	public final void setComplete(String key, boolean isDownloaded) {
		if (cache != null) {
			cache.setComplete(key, isDownloaded);
		}
	}

	/**
	 * Returns true if a cached file still exists on disk (status READY, ALREADY_IN_CACHE
	 * broadcast) or a download was handed to FileDownloader. It returns false for a null or empty
	 * URL, a missing map or no network. Example: overwrite false and isCached true but the file is
	 * gone, so it falls through and downloads again.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoPlay) {
		if (cache != null && from != null && from.length() > 0) {
			if (!overwrite && cache.isCached(from)) {
				// already downloaded/in cache
				String path = cache.getPath(from);
				File file = new File(path);
				
				if (file.exists()) {
					cache.setStatus(from, CacheItem.CacheStatus.READY);
					
					Intent alreadyInCacheIntent = new Intent();
					alreadyInCacheIntent.setAction("com.melridex.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyInCacheIntent.putExtra("com.melridex.terbaru.extra.FROM_URI", from);
					alreadyInCacheIntent.putExtra("com.melridex.terbaru.extra.TO_PATH", path);
					alreadyInCacheIntent.putExtra("com.melridex.terbaru.extra.AUTOPLAY", autoPlay);
					
					sendBroadcast(alreadyInCacheIntent);
					return true;
				}
			}
	
			if (NetworkUtil.isAvailable()) {
				cache.setStatus(from, CacheItem.CacheStatus.QUEUED);
				
				// The cache directory is created before the path is generated, so the downloader
				// has a directory to write into.
				new File(cache.getCachePath()).mkdirs();
				
				String pathToFile = cache.generatePath(from);
				// The generated path is stored on the item first; the TO_PATH extra below reads it
				// back from the map.
				cache.setPath(from, pathToFile);
				
				Intent serviceIntent = new Intent(this, FileDownloader.class);
				serviceIntent.putExtra("com.melridex.terbaru.extra.FROM_URI", from);
				serviceIntent.putExtra("com.melridex.terbaru.extra.TO_PATH", cache.getPath(from));
				serviceIntent.putExtra("com.melridex.terbaru.extra.ACCEPT_HEADER",
						"audio/*");
				serviceIntent.putExtra("com.melridex.terbaru.extra.AUTOPLAY", autoPlay);
				serviceIntent.putExtra("com.melridex.terbaru.extra.OVERWRITE", false);
	
				// The list is handed to the downloader as MIME types it should not accept.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				
				serviceIntent
						.putStringArrayListExtra(
								"com.melridex.terbaru.extra.UNACCEPTABLE_MIME_TYPES",
								unacceptableMimeTypes);
					
				startService(serviceIntent);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Generic error with an empty FILE extra, used where no file name or message is known.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.melridex.terbaru.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.melridex.terbaru.extra.FILE", "");
		sendBroadcast(errorIntent);
	}
	
	final void broadcastStatus(String url, CacheItem.CacheStatus status) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.melridex.terbaru.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers can turn it back with
		// CacheStatus.valueOf.
		statusIntent.putExtra("com.melridex.terbaru.extra.STATUS", status.name());
		statusIntent.putExtra("com.melridex.terbaru.extra.FILE", url);
		sendBroadcast(statusIntent);
	}
			  
	@Override
	public final boolean hasItem(String key) {
		boolean success = false;
		
		if (cache != null) {
			success = cache.hasItem(key);
		}
		
		return success;
	}

	@Override
	public final boolean isCached(String key) {
		boolean isCached = false;
		
		if (cache != null) {
			isCached = cache.isCached(key);
		}
		
		return isCached;
	}

	@Override
	public final CacheItem.CacheStatus getStatus(String key) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		
		if (cache != null) {
			status = cache.getStatus(key);
		}
		
		return status;
	}

	@Override
	public final String getPath(String key) {
		String path = "";
		
		if (cache != null) {
			path = cache.getPath(key);
		}
		
		return path;
	}
	
	@Override
	public final String getFileName(String key) {
		String fileName = "";
		
		if (cache != null) {
			fileName = cache.getFileName(key);
		}
		
		return fileName;
	}

	@Override
	public final String generatePath(String key) {
		String path = "";
		
		if (cache != null) {
			path = cache.generatePath(key);
		}
		
		return path;
	}
	
	/**
	 * Starts AudioCacheLoader with only the file name; unlike startSave no map is sent, because
	 * the loaded one arrives in the LOADED broadcast. A load of the file already in flight is not
	 * restarted.
	 */
	final void loadCache(String path) {
		if (path != null && path.length() > 0) {
			if (cache != null) {
				if (!path.equals(loadingFile)) {
					Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
					serviceIntent.putExtra("com.melridex.terbaru.extra.FILENAME", path);
					loading = true;
					loadingFile = path;
					startService(serviceIntent);
					
					// A pending file that is now loading is no longer pending.
					if (path.equals(pendingFile)) {
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Example: with loadedFile empty, "a.dat" loads at once; with loadedFile "a.dat", "a.dat" just
	 * clears pendingFile, while "b.dat" becomes pending behind a save of "a.dat".
	 */
	public final void requestCache(String path) {
		if (path.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(path);
			} else {
				if (!path.equals(loadedFile)) {
					// the current cache is saved first; the pending one is loaded once saving ends
					pendingFile = path;
					startSave(loadedFile); 
				} else {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * Only an item whose status is DOWNLOADING gets a CANCEL request to FileDownloader; QUEUED and
	 * other statuses are left alone.
	 */
	public final void cancelDownload(String url) {

		if (cache != null && url != null && url.length() > 0) {
			CacheItem.CacheStatus status = cache.getStatus(url);
			
			if (status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.melridex.terbaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.melridex.terbaru.extra.FROM_URI", url);
				startService(cancelIntent);
			}
		}	
	}
	
	/**
	 * Returns false for invalid input, no network or an item that is not cached. It returns true
	 * otherwise, even when the asynchronous delete later fails; that outcome is reported by a
	 * DELETED or ERROR broadcast. A cached item with an empty path returns true with nothing done.
	 */
	public final boolean deleteCache(final String url) {
		boolean isSuccessful = true;
		
		if (cache != null && url != null && url.length() > 0) {
			if (NetworkUtil.isAvailable()) {
				if (cache.isCached(url)) {
					final String path = cache.getPath(url);
					
					if (path != null && path.length() > 0) {
						File file = new File(path);
						
						if (file.exists()) {
							// The deletion runs in FileDeleteTask, and onResult updates the map
							// and broadcasts; the item is reset to not complete and READY, so a
							// later download fetches it again.
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean success) {
									if (success) {
										cache.setComplete(url, false);
										cache.setStatus(url, CacheItem.CacheStatus.READY);
										
										Intent deleteIntent = new Intent();
										deleteIntent.setAction("com.melridex.terbaru.AudioCache.broadcast.DELETED");
										deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
										deleteIntent.putExtra("com.melridex.terbaru.extra.FROM_URI", url);
										deleteIntent.putExtra("com.melridex.terbaru.extra.TO_PATH", path);
										sendBroadcast(deleteIntent);
									} else {
										// The message comes from a string resource with the file
										// path formatted into it.
										String error = getString(R.string.unable_to_delete_file, path);
										
										Intent errorIntent = new Intent();
										errorIntent.setAction("com.melridex.terbaru.AudioCache.broadcast.ERROR");
										errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
										errorIntent.putExtra("com.melridex.terbaru.extra.ERROR_MESSAGE", error);
										errorIntent.putExtra("com.melridex.terbaru.extra.FILE", url);
										sendBroadcast(errorIntent);
									}
								}
							}).execute(path);
						} else {
							// A file already missing from disk resets the item at once, with no
							// DELETED broadcast.
							cache.setComplete(url, false);
							cache.setStatus(url, CacheItem.CacheStatus.READY);
						}
					}
				} else {
					isSuccessful = false;
				}
			} else {
				isSuccessful = false;
			}
		} else {
			isSuccessful = false;
		}
		
		return isSuccessful;
	}
	
	/**
	 * Shared by the loader and saver cancel branches; the file name goes in the FILENAME extra.
	 */
	final void broadcastCancelled(String path) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.melridex.terbaru.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.melridex.terbaru.extra.FILENAME", path);
		sendBroadcast(cancelledIntent);
	}
	
	@Override
	public void onCreate() {
		// The maps and NetworkUtil have no context of their own: the cache directory and the
		// connectivity service come from here, before anything is downloaded.
		AudioCacheMap.init(this);
		NetworkUtil.init(this);
		
		if (cache == null || cache == AudioCacheMap.DEFAULT) {
			cache = new AudioCacheMap();
		}
		
		// Status changes of the map are broadcast and then forwarded to the outside listener, if
		// one is set.
		cache.setListener(new CacheStore.CacheListener() {
			@Override
			public void onStatusChanged(String url, CacheItem.CacheStatus status) {
				broadcastStatus(url, status);
				
				if (listener != null) {
					listener.onStatusChanged(url, status);
				}
			}
		});
		
		// Each receiver is registered only if not yet present. The saving and loading markers are
		// reset at registration, since no earlier result could be matched.
		if(downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.melridex.terbaru.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.melridex.terbaru.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.melridex.terbaru.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.melridex.terbaru.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			if ((downloaderReceiver = new AudioCacheService.FileDownloaderReceiver()) != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}	
		}
		
		if(saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.melridex.terbaru.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.melridex.terbaru.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.melridex.terbaru.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			if ((saverReceiver = new AudioCacheService.AudioCacheSaverReceiver()) != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}	
		}
		
		if(loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.melridex.terbaru.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.melridex.terbaru.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.melridex.terbaru.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			if ((loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver()) != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}	
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 (TIRAMISU) the receivers are registered as not exported, so broadcasts
		// from other apps are not delivered to them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Receivers are unregistered first, so the SAVED broadcast of the final save goes unhandled
	 * here. Clearing savingFile lets startSave run even if a save of the same file was in flight.
	 * The listener and map are dropped last, after startSave has parcelled the map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// Does nothing when no file was ever loaded, since startSave ignores an empty path.
		startSave(loadedFile);
		
		if (cache != null) {
			cache.setListener(null);
		}
		
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE
		// fall back to a fixed file name when none is given.
		final String action = intent.getAction();
		
		if (action.equals("com.melridex.terbaru.AudioCache.action.START")) {
			
		} else if (action.equals("com.melridex.terbaru.AudioCache.action.SAVE_CACHE")) {
			String path = intent.getStringExtra("com.melridex.terbaru.extra.FILENAME");
			
			if (path == null || path.length() == 0) {
				path = "com.melridex.terbaru_cache.dat";
			}
			
			startSave(path);
		} else if (action.equals("com.melridex.terbaru.AudioCache.action.LOAD_CACHE")) {
			String path = intent.getStringExtra("com.melridex.terbaru.extra.FILENAME");
			
			if (path == null || path.length() == 0) {
				path = "com.melridex.terbaru_cache.dat";
			}
			
			loadCache(path);
		} else if (action.equals("com.melridex.terbaru.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.melridex.terbaru.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.melridex.terbaru.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.melridex.terbaru.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.melridex.terbaru.extra.AUTOPLAY", false);
    	
			download(url, overwrite, autoPlay);
			
		} else if (action.equals("com.melridex.terbaru.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.melridex.terbaru.extra.FROM_URI");
    	
			deleteCache(url);
		}
			
		// START_NOT_STICKY means Android does not recreate the service after killing it unless new
		// start requests are pending.
		return START_NOT_STICKY;
	}
	
}
