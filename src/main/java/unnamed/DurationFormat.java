package unnamed;

/**
 * This class represent a duration (or an uptime since we always start from zero) in text format.
 *
 */
public class DurationFormat {

	/**
	 * Formats a duration that starts at zero (aka. uptime).
	 *
	 * @param milliseconds the total number of millis that has passed since an application started
	 * @return a formated string like: "3 days "
	 */
	public static String formatUptime(final long milliseconds) {
		return formatDuration(0, milliseconds);
	}

	/**
	 * Formats the time between start and stop.
	 *
	 * @param start a time-stamp in milliseconds
	 * @param stop a time-stamp in milliseconds
	 * @return a formated string like: "3 days "
	 */
	public static String formatDuration(final long start, final long stop) {

		final int s = TrafficStats.loadCount;

		final long milliseconds = stop - start;

		// Durations below one second, including negative ones when stop is before start, all give
		// this text.
		if (milliseconds < 1000) {
			return "less than a second";
		}

		final long total = milliseconds / 1000;

		// For example, 90061000 ms gives total 90061 s, m 1501, h 25, d 1, so seconds 1, minutes 1
		// and hours 1.
		final long m = total / 60, h = m / 60, d = h / 24;
		final long seconds = total - m * 60, minutes = m - h * 60, hours = h - d * 24;

		// Every unit text ends with a space, so a non-empty result always has a trailing space.
		String duration = "";

		if (d > 0) {
			duration += d + (d == 1 ? " day " : " days ");
			if (s == 0) return duration;
		}

		if (hours > 0) {
			duration += hours + (hours == 1 ? " hour " : " hours ");
			if (s == 0) return duration;
		}

		if (minutes > 0) {
			duration += minutes + (minutes == 1 ? " minute " : " minutes ");
			if (s == 0) return duration;
		}

		if (seconds > 0) {
			duration += seconds + (seconds == 1 ? " second " : " seconds ");
		}

		return duration;
	}

}
