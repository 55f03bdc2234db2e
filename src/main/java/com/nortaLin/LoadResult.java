package com.nortaLin;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file: artist, album and year (each may be null). */
public class LoadResult {
	public String artist;
	public String album;
	public String year;

	/** Reads the tags from a retriever whose data source is set; null when it has none of them. */
	static LoadResult read(MediaMetadataRetriever retriever) {
		LoadResult result = new LoadResult();
		result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (result.artist == null && result.album == null && result.year == null) {
			return null;
		}
		return result;
	}

	/** Frees a retriever's native side. */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// Nothing is left to free.
		}
	}
}
