package com.nortaLin;

import java.io.IOException;

/**
 * What a screen passes to a track-info task. Every method is called on the main thread: the
 * task calls playlistLoadStarted first, then playlistLoaded on success, or onError followed by
 * playlistLoadFailed on a failure, or onCancelled when the screen cancelled it.
 */
public interface LoadedPlaylistListener {
	void playlistLoaded(String urlString, LoadedPlaylist result);

	default void playlistLoadStarted(String urlString) {
	}

	default void playlistLoadFailed(String urlString) {
	}

	default void onCancelled() {
	}

	default void onError(IOException e) {
	}
}
