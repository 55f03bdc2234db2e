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
		audio.removeDialog(3);
		// Fields are cleared and then refilled, so nothing from an earlier track survives. A null
		// result leaves artist, album and year empty rather than null.
		Audio592224.clearTrackInfoFields(audio);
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
		// Views are refreshed from the new fields before dialog 2 is shown.
		Audio592224.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio592224.resetPlayerViews(audio);
		audio.showDialog(2);
	}

	Audio592224TrackInfoLoadCallback(Audio592224 instance, AudioItem audioItem) {
		audio = instance;
		item = audioItem;
	}

	private final Audio592224 audio;

	private final AudioItem item;

}
