package com.nortaLin;

import android.widget.Toast;

/**
 * Runnable that shows a toast when the track info can't be loaded.
 */
final class Audio592224TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() {
		// Dialog 3 is removed on this path too, as on both paths that show track info.
		audio.removeDialog(Audio592224.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio592224TrackInfoErrorRunnable(Audio592224 instance) {
		audio = instance;
	}

	private final Audio592224 audio;

}
