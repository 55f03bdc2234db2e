package com.nortaLin;

import android.content.Context;

/** Player preferences the screens read when they start. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player the screens bind to: always AudioService's streaming player. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
