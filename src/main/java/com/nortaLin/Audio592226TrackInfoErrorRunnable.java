/*
 * Runs after a track-info fetch fails: it closes the progress dialog and shows a long toast saying
 * the track info could not be obtained.
 */
package com.nortaLin;

import android.widget.Toast;

final class Audio592226TrackInfoErrorRunnable implements Runnable {
	private final Audio592226 owner;

	Audio592226TrackInfoErrorRunnable(final Audio592226 audio592226) {
		super();
		this.owner = audio592226;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio592226.TRACK_INFO_PROGRESS_DIALOG_ID);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
