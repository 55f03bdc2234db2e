package com.nortaLin;

/**
 * Runnable that shows the track info dialog using only the item's title and description.
 */
final class Audio592199ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		// Same outcome as a null LoadResult, except the pending item is cleared before the fields are
		// filled rather than after.
		audio.removeDialog(3);
		Audio592199.clearShowTask(audio);
		Audio592199.clearPendingItem(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Dialog 2 opens scrolled to the top.
		Audio592199.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio592199ShowTrackInfoRunnable(Audio592199 instance, AudioItem audioItem) {
		audio = instance;
		item = audioItem;
	}

	private final Audio592199 audio;

	private final AudioItem item;

}
