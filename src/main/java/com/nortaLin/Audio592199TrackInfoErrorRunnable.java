package com.nortaLin;

import android.widget.Toast;

/**
 * Runnable that shows a toast when the track info can't be loaded.
 */
final class Audio592199TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() {
		// Dialog 3 is removed on this path too, as on both paths that show track info.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio592199TrackInfoErrorRunnable(Audio592199 instance) {
		audio = instance;
	}

	private final Audio592199 audio;

}
