package com.nortaLin;

/** One track's entry in the download cache, keyed by its URI in AudioCacheMap. */
public class CacheItem {

	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/** True while the downloaded file is taken to be in the cache. */
	public boolean cached;
	/** The file's name inside the cache directory ("" when there is none). */
	public String fileName = "";
	public Status state = Status.NONE;
	public int size;

	/** A fresh item for a URI the cache does not track. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
