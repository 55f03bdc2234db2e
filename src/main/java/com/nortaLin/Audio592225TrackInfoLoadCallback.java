package com.nortaLin;

final class Audio592225TrackInfoLoadCallback implements LoadCallback {
    final Audio592225 outer;
    final AudioItem item;

    Audio592225TrackInfoLoadCallback(Audio592225 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // Dialog 3 is removed first. Fields are set only after resetTrackInfo(), which would
        // otherwise wipe them.
        outer.removeDialog(3);
        Audio592225.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // Without track info, the artist, album and year are shown empty. The Shoutcast field is
        // always cleared.
        if(result != null)
        {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The display is refreshed before dialog 2 is prepared and shown.
        Audio592225.refreshTrackInfoDisplay(outer);
        outer.showingTrackInfo = true;
        Audio592225.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
