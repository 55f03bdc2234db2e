/*
 * Runs when the track info for one item has loaded: it fills the owner's track-info fields and
 * then shows the track-info dialog. Title and description come from the item, and the Shoutcast
 * field is always blank.
 */
package com.nortaLin;

final class Audio592226TrackInfoLoadCallback implements LoadCallback {
	private final Audio592226 owner;
	private final AudioItem item;

	Audio592226TrackInfoLoadCallback(final Audio592226 audio592226, final AudioItem item) {
		super();
		this.owner = audio592226;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		this.owner.removeDialog(Audio592226.TRACK_INFO_PROGRESS_DIALOG_ID);
		this.owner.clearShowTask();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if(result != null) {
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.clearPendingItem();
		this.owner.showDialog(Audio592226.TRACK_INFO_DIALOG_ID);
	}
}
