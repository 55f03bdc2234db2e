package com.nortaLin;

/**
 * Listens for one fetch and passes any result on for the item given at construction.
 */
final class Audio592225TrackInfoFetchListener implements StreamInfoTask.PlaylistListener {
    final Audio592225 outer;
    final AudioItem item;

    Audio592225TrackInfoFetchListener(Audio592225 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onPlaylistLoaded(LoadedPlaylist result) {
        outer.loadTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String details, int code) {
        // Only codes -3 and -1 keep the details. Every other code leaves lastBadHtml as it is.
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = details;
                break;
        }
        // Any error ends the wait: the progress dialog goes and the user is told.
        outer.runOnUiThread(new Audio592225TrackInfoErrorRunnable(outer));
    }
}
