package com.nortaLin;

/**
 * Runnable that shows the track info dialog using only the item's title and description.
 */
final class Audio592224ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		// Same outcome as a null LoadResult, except the pending item is cleared before the fields are
		// filled rather than after.
		audio.removeDialog(Audio592224.DIALOG_GETTING_TRACK_INFO);
		Audio592224.clearShowTask(audio);
		Audio592224.clearPendingItem(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Dialog 2 opens scrolled to the top.
		Audio592224.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(Audio592224.DIALOG_TRACK_INFO);
	}

	Audio592224ShowTrackInfoRunnable(Audio592224 instance, AudioItem audioItem) {
		audio = instance;
		item = audioItem;
	}

	private final Audio592224 audio;

	private final AudioItem item;

}
