package com.nortaLin;

/** What the screens hold of the cache service; AudioCacheService implements it. */
public interface TrackInfoTask {

	interface StatusListener {
		void onStatusChanged(String fromURI, CacheItem.Status status);
	}
}
