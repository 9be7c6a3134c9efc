/*
 * Keeps a map of pending downloads by URL on the main thread and runs them in order on one worker
 * thread. onStartCommand puts a Download into the map and the executor. The worker's run always
 * posts finished back to the main thread, which removes that exact Download and stops the service
 * once the map is empty. Cancel requests and onDestroy only set a flag and close the connection;
 * the worker notices, deletes the partial file and reports the outcome.
 */
package com.melridex.terbaru;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH, one file at a time on a worker thread, and reports
 * broadcast.DOWNLOADING (FROM_URI, TO_PATH) when it starts, then DOWNLOADED (FROM_URI, TO_PATH,
 * AUTOPLAY), CANCELLED (FROM_URI) or ERROR (FROM_URI, ERROR_MESSAGE). The request sends
 * extra.ACCEPT_HEADER as Accept, and a response whose Content-Type starts with one of
 * extra.UNACCEPTABLE_MIME_TYPES is refused. The data goes to TO_PATH + ".part", which is renamed
 * to TO_PATH only when complete, so an existing TO_PATH is a whole file: without extra.OVERWRITE
 * it is kept and reported DOWNLOADED. action.CANCEL with FROM_URI cancels that URL's download,
 * running or queued. The service stops itself when no download is left.
 */
public class FileDownloader extends Service {
	/**
	 * The only action checked; any other action, or none, is treated as a download request.
	 */
	private static final String ACTION_CANCEL = "com.melridex.terbaru.FileDownloader.action.CANCEL";
	
	private static final String BROADCAST_DOWNLOADING = "com.melridex.terbaru.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.melridex.terbaru.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.melridex.terbaru.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.melridex.terbaru.FileDownloader.broadcast.ERROR";
	
	private static final String EXTRA_FROM_URI = "com.melridex.terbaru.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.melridex.terbaru.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.melridex.terbaru.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "com.melridex.terbaru.extra.AUTOPLAY";
	private static final String EXTRA_OVERWRITE = "com.melridex.terbaru.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.melridex.terbaru.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.melridex.terbaru.extra.ERROR_MESSAGE";
	
	/**
	 * A connect that takes over 15 s, or a read with no data for 30 s, throws a timeout
	 * IOException, reported as ERROR.
	 */
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	// Queued and running downloads by URL, the latest request for each. Main thread only.
	private final Map<String, Download> downloads = new HashMap<String, Download>();
	/**
	 * A single thread, so at most one download runs and later ones wait in submission order.
	 */
	private ExecutorService worker;
	/**
	 * The newest start id, kept so finished can call stopSelf with it.
	 */
	private int lastStartId;
	
	public FileDownloader() {
		super();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * A URL that is already queued or running is not queued again, unless that download was
	 * cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		
		if (intent != null) {
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			Download current = downloads.get(url);
			
			// Cancelling only flags the download; the map entry stays until the worker reports and
			// finished removes it. An unknown URL does nothing.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				if (current != null) {
					current.cancel();
				}
			} else if (url != null && url.length() > 0 && (current == null || current.cancelled)) {
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				
				// A request without TO_PATH is dropped without a broadcast.
				if (toPath != null && toPath.length() > 0) {
					Download download = new Download(intent, url, toPath);
					downloads.put(url, download);
					worker.execute(download);
				}
			}
		}
		
		// A cancel or a dropped request with nothing pending stops the service at once.
		if (downloads.isEmpty()) {
			stopSelf(startId);
		}
		
		// An interrupted download is not restarted with a null intent.
		return START_NOT_STICKY;
	}
	
	/**
	 * Downloads still queued or running are cancelled and report CANCELLED from the worker.
	 */
	@Override
	public void onDestroy() {
		// shutdown still runs the queued tasks; each one finds its flag set and reports CANCELLED
		// without connecting.
		for (Download download : downloads.values()) {
			download.cancel();
		}
		
		worker.shutdown();
		super.onDestroy();
	}
	
	/**
	 * Called on the main thread when download has sent its result.
	 */
	private void finished(Download download) {
		// Removes only this exact Download, so a newer request for the same URL stays queued.
		if (downloads.get(download.url) == download) {
			downloads.remove(download.url);
		}
		
		// Does nothing when a newer start request has come in since.
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}
	
	private void broadcast(Intent result) {
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent to this app only: AudioCacheService's receivers are not exported.
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}
	
	/**
	 * One download request; run on the worker thread, cancelled from the main thread.
	 */
	private final class Download implements Runnable {
		/**
		 * The request values are copied from the intent on the main thread, so the worker never
		 * touches the intent.
		 */
		final String url;
		final String toPath;
		final String acceptHeader;
		final boolean autoPlay;
		final boolean overwrite;
		final ArrayList<String> unacceptableMimeTypes;
		
		/**
		 * Written on the main thread and read by the worker between reads, hence volatile.
		 */
		volatile boolean cancelled;
		/**
		 * Set and cleared by the worker and read by cancel on the main thread.
		 */
		private volatile URLConnection connection;
		
		Download(Intent intent, String url, String toPath) {
			this.url = url;
			this.toPath = toPath;
			this.acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			this.autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			this.overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			ArrayList<String> types = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			this.unacceptableMimeTypes = types != null ? types : new ArrayList<String>();
		}
		
		/**
		 * Sets the flag the copy loop checks and disconnects an open connection, which ends a read
		 * that is blocked waiting for data.
		 */
		void cancel() {
			cancelled = true;
			// The local copy keeps the connection seen now, even if the worker clears the field
			// before the thread runs.
			final URLConnection open = connection;
			
			if (open instanceof HttpURLConnection) {
				// Closing the socket is network work, so it is kept off the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						((HttpURLConnection)open).disconnect();
					}
				}, "FileDownloader.cancel").start();
			}
		}
		
		@Override
		public void run() {
			try {
				download();
			} finally {
				handler.post(new Runnable() {
					@Override
					public void run() {
						finished(Download.this);
					}
				});
			}
		}
		
		private void download() {
			File target = new File(toPath);
			
			// A cancel before the worker got to it skips the network entirely and ends in the
			// CANCELLED branch below.
			if (!cancelled && !overwrite && target.exists()) {
				sendDownloaded();
				return;
			}
			
			// For "/x/a.mp3" the data goes to "/x/a.mp3.part".
			File partial = new File(toPath + ".part");
			String error = null;
			boolean done = false;
			
			try {
				if (!cancelled) {
					sendDownloading();
					transfer(partial);
				}
				
				// A cancel that lands after the copy but before the rename still counts: the part
				// file is deleted and CANCELLED is sent.
				if (!cancelled) {
					if (!partial.renameTo(target)) {
						throw new IOException("Cannot move the download to " + toPath);
					}
					
					done = true;
				}
			} catch (IOException e) {
				// Some exceptions carry no message, so toString stands in.
				error = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			
			if (done) {
				sendDownloaded();
			} else {
				// Every failure or cancel deletes the part file, so no ".part" survives.
				partial.delete();
				
				if (cancelled) {
					Intent result = new Intent(BROADCAST_CANCELLED);
					result.putExtra(EXTRA_FROM_URI, url);
					broadcast(result);
				} else {
					Intent result = new Intent(BROADCAST_ERROR);
					result.putExtra(EXTRA_FROM_URI, url);
					result.putExtra(EXTRA_ERROR_MESSAGE, error);
					broadcast(result);
				}
			}
		}
		
		/**
		 * Copies the response body into partial. Returns early, with partial incomplete, when
		 * cancelled; throws for a failed request, a refused Content-Type or a short body.
		 */
		private void transfer(File partial) throws IOException {
			// openConnection does not connect yet; storing it first lets a cancel disconnect
			// whatever follows.
			URLConnection opened = new URL(url).openConnection();
			connection = opened;
			
			try {
				// A cancel that came before connection was set could not disconnect it.
				if (cancelled) {
					return;
				}
				
				opened.setConnectTimeout(CONNECT_TIMEOUT_MS);
				opened.setReadTimeout(READ_TIMEOUT_MS);
				
				if (acceptHeader != null && acceptHeader.length() > 0) {
					opened.setRequestProperty("Accept", acceptHeader);
				}
				
				if (opened instanceof HttpURLConnection) {
					HttpURLConnection http = (HttpURLConnection)opened;
					// getResponseCode sends the request. A 404 becomes an IOException such as
					// "HTTP 404 Not Found for " followed by the URL.
					int code = http.getResponseCode();
					
					if (code < 200 || code >= 300) {
						throw new IOException("HTTP " + code + " " + http.getResponseMessage() + " for " + url);
					}
				}
				
				String contentType = opened.getContentType();
				
				if (contentType != null) {
					// "Text/HTML; charset=utf-8" is lowercased, and an unacceptable entry
					// "text/html" matches it by prefix.
					String type = contentType.trim().toLowerCase(Locale.US);
					
					for (String unacceptable : unacceptableMimeTypes) {
						if (unacceptable != null && unacceptable.length() > 0 && type.startsWith(unacceptable.toLowerCase(Locale.US))) {
							throw new IOException("Unacceptable content type " + contentType + " for " + url);
						}
					}
				}
				
				File directory = partial.getParentFile();
				
				if (directory != null) {
					// The result is not checked; a directory that could not be made makes
					// FileOutputStream throw below.
					directory.mkdirs();
				}
				
				// getContentLength gives -1 when the server sends no length, and then the
				// short-body check is skipped.
				long expected = opened.getContentLength();
				long received = 0;
				InputStream in = opened.getInputStream();
				
				try {
					// An old part file is truncated, so each attempt starts from byte 0.
					OutputStream out = new FileOutputStream(partial);
					
					try {
						byte[] buffer = new byte[16384];
						int count;
						
						// A read blocked when cancel disconnects throws an IOException; since
						// cancelled is set, download reports CANCELLED, not ERROR.
						while (!cancelled && (count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
							received += count;
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				
				// With 1000 bytes expected and 800 received the download fails; a body longer than
				// expected is not checked.
				if (!cancelled && expected >= 0 && received < expected) {
					throw new IOException("Download of " + url + " ended after " + received + " of " + expected + " bytes");
				}
			} finally {
				// Cleared before disconnecting, so a later cancel starts no second disconnect
				// thread.
				connection = null;
				
				if (opened instanceof HttpURLConnection) {
					((HttpURLConnection)opened).disconnect();
				}
			}
		}
		
		private void sendDownloading() {
			Intent result = new Intent(BROADCAST_DOWNLOADING);
			result.putExtra(EXTRA_FROM_URI, url);
			result.putExtra(EXTRA_TO_PATH, toPath);
			broadcast(result);
		}
		
		/**
		 * Also sent for a file that already existed, with no DOWNLOADING before it.
		 */
		private void sendDownloaded() {
			Intent result = new Intent(BROADCAST_DOWNLOADED);
			result.putExtra(EXTRA_FROM_URI, url);
			result.putExtra(EXTRA_TO_PATH, toPath);
			result.putExtra(EXTRA_AUTOPLAY, autoPlay);
			broadcast(result);
		}
	}
}
