/*
 * A single static helper that turns a millisecond count into clock text.
 */
package com.mivorio.dev702818.app766183;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		// Negative times become 0:00 and partial seconds are dropped; for example, 3725000 ms is
		// 3725 s, shown as 1:02:05.
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
