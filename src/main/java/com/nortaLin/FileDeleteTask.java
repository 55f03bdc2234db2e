package com.nortaLin;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the main thread; the listener hears whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onFinished(boolean ok);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;
		for (String path : paths) {
			File f = new File(path);
			if (f.exists() && !f.delete()) {
				ok = false;
			}
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (listener != null) {
			listener.onFinished(ok);
		}
	}
}
