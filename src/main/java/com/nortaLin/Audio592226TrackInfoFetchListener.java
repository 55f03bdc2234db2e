package com.nortaLin;

final class Audio592226TrackInfoFetchListener implements StreamInfoTask.PlaylistListener {
	private final Audio592226 owner;
	private final AudioItem item;

	Audio592226TrackInfoFetchListener(final Audio592226 audio592226, final AudioItem item) {
		super();
		this.owner = audio592226;
		this.item = item;
	}

	@Override
	public final void onPlaylistLoaded(final LoadedPlaylist playlist) {
		this.owner.showTrackInfo(this.item, playlist);
	}

	@Override
	public final void onStatus(final String badPlaylistContent, final int exceptionType) {
		// Only error types -3 and -1 keep the bad content. Any other error leaves lastBadHtml
		// unchanged.
		if(exceptionType == -3 || exceptionType == -1) {
			this.owner.lastBadHtml = badPlaylistContent;
		}
		// Any error ends the wait: the progress dialog goes and the user is told.
		this.owner.runOnUiThread(new Audio592226TrackInfoErrorRunnable(this.owner));
	}
}
