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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
