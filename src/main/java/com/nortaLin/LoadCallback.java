package com.nortaLin;

/** Receives the tags a file's info task read, on the main thread. */
public interface LoadCallback {
	/** @param result the tags, or null when nothing could be read */
	void onLoaded(LoadResult result);
}
