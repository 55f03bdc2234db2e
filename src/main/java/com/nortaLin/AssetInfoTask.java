package com.nortaLin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the artist, album and year of a bundled asset and hands them to a LoadCallback. */
public class AssetInfoTask extends ShowTask<AssetFileDescriptor, LoadResult> {
	private final LoadCallback callback;

	public AssetInfoTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected LoadResult doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return LoadResult.read(retriever);
		} catch (RuntimeException e) {
			// Not a media file the retriever can read.
			return null;
		} finally {
			LoadResult.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		callback.onLoaded(result);
	}
}
