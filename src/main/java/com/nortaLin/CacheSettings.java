package com.nortaLin;

/** The app's fixed cache settings. */
public final class CacheSettings {

	static final boolean CACHE_ENABLED = true;
	/** Items left queued are queued again when a screen syncs with the cache. */
	static final boolean AUTO_DOWNLOAD_ENABLED = true;

	private CacheSettings() {
	}

	public static boolean isCacheEnabled() {
		return CACHE_ENABLED;
	}

	public static boolean isAutoDownloadEnabled() {
		return AUTO_DOWNLOAD_ENABLED;
	}
}
