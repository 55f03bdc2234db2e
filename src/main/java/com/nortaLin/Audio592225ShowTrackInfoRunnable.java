package com.nortaLin;

final class Audio592225ShowTrackInfoRunnable implements Runnable {
    final Audio592225 outer;
    final AudioItem item;

    Audio592225ShowTrackInfoRunnable(Audio592225 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as the listener path, but the pending item is cleared before they are filled in.
        outer.removeDialog(3);
        Audio592225.clearShowTask(outer);
        Audio592225.clearPendingItem(outer);
        outer.trackInfoTitle = item.title;
        // No track info is available here, so only the title and description come from the item.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio592225.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
