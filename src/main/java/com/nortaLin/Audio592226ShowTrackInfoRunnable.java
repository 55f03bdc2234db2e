package com.nortaLin;

final class Audio592226ShowTrackInfoRunnable implements Runnable {
	private final Audio592226 owner;
	private final AudioItem item;

	Audio592226ShowTrackInfoRunnable(final Audio592226 audio592226, final AudioItem item) {
		super();
		this.owner = audio592226;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio592226.TRACK_INFO_PROGRESS_DIALOG_ID);
		this.owner.clearShowTask();
		// Only the item's title and description are shown, and every other field is blank.
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		// The pending item is cleared once the fields are filled.
		this.owner.clearPendingItem();
		this.owner.showDialog(Audio592226.TRACK_INFO_DIALOG_ID);
	}
}
