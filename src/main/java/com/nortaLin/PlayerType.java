package com.nortaLin;

/** The kind of player the screens start; the app has one, the streaming MediaPlayer of AudioService. */
public enum PlayerType {
	STREAM
}
