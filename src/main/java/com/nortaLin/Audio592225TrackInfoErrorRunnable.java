/*
 * Removes dialog 3 and shows a long toast saying track info could not be got; the fetch listener
 * runs this on the UI thread for every status it reports.
 */
package com.nortaLin;

import android.widget.Toast;

final class Audio592225TrackInfoErrorRunnable implements Runnable {
    final Audio592225 outer;

    Audio592225TrackInfoErrorRunnable(Audio592225 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
