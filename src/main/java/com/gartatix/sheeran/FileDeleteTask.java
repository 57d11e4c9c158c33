/*
 * Deletes each path with File.delete on the AsyncTask background thread and gives the combined
 * result to the listener on the main thread.
 */
package com.gartatix.sheeran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports, on the main thread, whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// The &= keeps going after a failure: one path that cannot be deleted makes the result
			// false, but every path is still tried; no paths gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// With a null listener the files are still deleted, but nobody is told.
		if (listener != null)
			listener.onResult(success);
	}

}
