/*
 * Takes the result of a track-info lookup for one AudioItem and fills the outer activity's
 * track-info fields from it and from the item. It then closes dialog 3, clears the pending item
 * and shows dialog 2.
 */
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
        // Dialog 3 is removed and the finished task let go before the fields are set.
        outer.removeDialog(3);
        Audio592225.clearShowTask(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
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
        // Dialog 2 opens scrolled to the top.
        Audio592225.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio592225.clearPendingItem(outer);
        outer.showDialog(2);
    }
}
