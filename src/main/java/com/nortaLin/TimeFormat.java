package com.nortaLin;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}
}
