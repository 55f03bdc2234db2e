package com.nortaLin;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/** The process-wide state that outlives a Robolectric test, whatever order the test classes run in. */
final class ProcessState {
	/** Forgets the broadcast manager (with the receivers of screens left running) and the cache registry. */
	static void reset() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
	}
}
