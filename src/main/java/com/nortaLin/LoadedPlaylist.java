package com.nortaLin;

/** The Shoutcast statistics of a live stream, as read from its server's 7.html page. */
public class LoadedPlaylist {
	private static final LoadedPlaylist EMPTY = new LoadedPlaylist();

	/** 0 means the stream is offline. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	/** The one instance that stands for "no statistics"; compared with ==. */
	public static LoadedPlaylist empty() {
		return EMPTY;
	}

	/** The title now streaming; never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
