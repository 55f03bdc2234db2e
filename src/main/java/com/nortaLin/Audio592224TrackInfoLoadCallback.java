package com.nortaLin;

/**
 * Implementation of {@code LoadCallback}.
 */
final class Audio592224TrackInfoLoadCallback implements LoadCallback {

	/**
	 * Called when information, if any, has been loaded.
	 *
	 * @param result The loaded result, if any. May be {@code null}.
	 */
	@Override
	public final void onLoaded(LoadResult result) {
		audio.removeDialog(Audio592224.DIALOG_GETTING_TRACK_INFO);
		// Every field is filled again, so nothing from an earlier track survives. A null
		// result leaves artist, album and year empty rather than null.
		Audio592224.clearShowTask(audio);
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Dialog 2 opens scrolled to the top.
		Audio592224.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio592224.clearPendingItem(audio);
		audio.showDialog(Audio592224.DIALOG_TRACK_INFO);
	}

	Audio592224TrackInfoLoadCallback(Audio592224 instance, AudioItem audioItem) {
		audio = instance;
		item = audioItem;
	}

	private final Audio592224 audio;

	private final AudioItem item;

}
