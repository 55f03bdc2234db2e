package com.nortaLin;

final class Audio592225TrackInfoLoadCallback implements LoadCallback {
    final Audio592225 this$0;
    final AudioItem val$item;

    Audio592225TrackInfoLoadCallback(Audio592225 audio592225, AudioItem audioitem) {
        this$0 = audio592225;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult trackinfo) {
        // Dialog 3 is removed first. Fields are set only after resetTrackInfo(), which would
        // otherwise wipe them.
        this$0.removeDialog(3);
        Audio592225.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Without track info, the artist, album and year are shown empty. The Shoutcast field is
        // always cleared.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The display is refreshed before dialog 2 is prepared and shown.
        Audio592225.refreshTrackInfoDisplay(this$0);
        this$0.showingTrackInfo = true;
        Audio592225.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
