/*
 * Turns millisecond play times into m:ss or h:mm:ss text with ASCII digits, whatever the device
 * locale, dropping partial seconds.
 */
package com.melridex.terbaru;

import java.util.Locale;

/**
 * Play times as the screens show them.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * For example 75000 ms gives "1:15" and 3723000 ms "1:02:03". Zero and negative times (-1 is
	 * "unknown") give "0:00".
	 */
	public static String format(int millis) {
		if (millis <= 0) {
			return "0:00";
		}
		// Integer division truncates, so 1999 ms shows as "0:01".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
