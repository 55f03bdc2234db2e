package com.nortaLin;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the artist, album and year of a web URL or a file path and hands them to a LoadCallback. */
public class RemoteInfoTask extends ShowTask<String, LoadResult> {
	private final LoadCallback callback;

	public RemoteInfoTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return LoadResult.read(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or not a media file the retriever can read.
			return null;
		} finally {
			LoadResult.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		callback.onLoaded(result);
	}
}
