package com.nortaLin;

/**
 * Passes stream info results for one item back to the activity.
 */
final class Audio592199TrackInfoFetchListener implements StreamInfoTask.PlaylistListener {
	/**
	 * Called with the playlist that was loaded for the item.
	 *
	 * @param playlist The loaded playlist.
	 */
	@Override
	public final void onPlaylistLoaded(LoadedPlaylist playlist) {
		// Forwards the result together with the item captured when this listener was built.
		audio.loadTrackInfo(item, playlist);
	}

	/**
	 * Called with a status code and the text that was read.
	 *
	 * @param htmlFile The text that was read.
	 * @param state The status code.
	 */
	@Override
	public final void onStatus(String htmlFile, int state) {
		// Keep the text for status codes -3 and -1.
		if (state == -3 || state == -1) {
			// Only codes -3 and -1 overwrite lastBadHtml. Other codes leave the last such text in
			// place.
			audio.lastBadHtml = htmlFile;
		}
		// Any error ends the wait: the progress dialog goes and the user is told.
		audio.runOnUiThread(new Audio592199TrackInfoErrorRunnable(audio));
	}

	Audio592199TrackInfoFetchListener(Audio592199 instance, AudioItem audioItem) {
		audio = instance;
		item = audioItem;
	}

	private final Audio592199 audio;

	private final AudioItem item;

}
