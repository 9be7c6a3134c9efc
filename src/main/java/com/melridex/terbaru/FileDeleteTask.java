/*
 * Deletes files off the main thread. doInBackground tries each path and checks that nothing exists
 * there afterwards, and onPostExecute hands the combined result to the callback. A null path is
 * skipped, and a path with no file counts as success.
 */
package com.melridex.terbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths given to execute, off the main thread, and tells the callback on
 * the main thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	
	public interface DeleteCallback {
		/**
		 * success is true when no file remains at the paths.
		 */
		void onResult(boolean success);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(DeleteCallback callback) {
		super();
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		
		for (String path : paths) {
			if (path != null) {
				File file = new File(path);
				file.delete();
				success = success && !file.exists();
			}
		}
		
		return success;
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onResult(success);
		}
	}
}
