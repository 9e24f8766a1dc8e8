package unnamed;

import java.util.Properties;

/**
 * Monitors traffic and holds current stats.
 * <p>
 * The workings of this class is somewhat connected to
 * the format of the <i>.sts</i>-files.
 *
 */
public class TrafficStats {

	RollingCounter minuteBucket;
	RollingCounter fiveMinuteBucket;
	RollingCounter hourBucket;
	RollingCounter dayBucket;
	RollingCounter weekBucket;
	RollingCounter monthBucket;
	RollingCounter yearBucket;
	long maxValueEver;
	long timeOfMaxValue;

	/**
	 * Incremented by <code>load(...)</code> while the debug toggle is set.
	 */
	public static int loadCount;

	/**
	 * Creates the buckets.
	 */
	public TrafficStats() {
		reset();
	}

	/**
	 * Wipes out all old values.
	 */
	public void reset() {
		maxValueEver = 0;
		timeOfMaxValue = System.currentTimeMillis();

		// Arguments are read as slot count, milliseconds per slot, then two further values. For
		// example, 60 slots of 1000 ms cover one minute.
		minuteBucket = new RollingCounter(60, 1000, 60, 15);
		fiveMinuteBucket = new RollingCounter(300, 1000, 5, 1);
		// 240 slots of 15 s cover one hour, and each slot takes the average of the minute bucket.
		hourBucket = new RollingCounter(240, 15000, 60, 15);
		// 288 slots of 5 minutes cover 24 hours.
		dayBucket = new RollingCounter(288, 300000, 24, 1);	// every update = 5 minutes
		weekBucket = new RollingCounter(168, 3600000, 7, 1);
		monthBucket = new RollingCounter(186, 14400000, 31, 1);
		// 730 slots of 12 hours cover 365 days.
		yearBucket = new RollingCounter(730, 43200000, 12, 1);

		// Only the week, month and year buckets get a non-default mode.
		weekBucket.setMode(1);
		monthBucket.setMode(2);
		yearBucket.setMode(3);
	}

	/**
     * Stores a new value.
	 * <p>
     * The buckets are also updated to allow them to
     * calculate the right sum/average values.
	 *
     * @param latestValue the value you want to store
     */
	public void update(final long latestValue) {

        // Only a strictly higher value replaces the maximum, so ties keep the time of the first
        // occurrence.
        if (latestValue > maxValueEver) {
            maxValueEver = latestValue;
            timeOfMaxValue = System.currentTimeMillis();
        }

		// A bucket takes a new value only when its update() returns true, which lets each bucket
		// sample at its own interval.
		if (minuteBucket.update()) {
			minuteBucket.setLatest(latestValue);
		}

		if (fiveMinuteBucket.update()) {
			fiveMinuteBucket.setLatest(latestValue);
		}

		// If update() returns 'true' we add
		// the AVERAGE of a finer bucket:

		if (hourBucket.update()) {
			hourBucket.setLatest(minuteBucket.getAverage());
		}

		if (dayBucket.update()) {
			dayBucket.setLatest(fiveMinuteBucket.getAverage());
		}

		// Week and month both sample the hour bucket; only year uses the day bucket.
		if (weekBucket.update()) {
			weekBucket.setLatest(hourBucket.getAverage());
		}

		if (monthBucket.update()) {
			monthBucket.setLatest(hourBucket.getAverage());
		}

		if (yearBucket.update()) {
			yearBucket.setLatest(dayBucket.getAverage());
		}
	}

	/**
	 * The latest value of the minute bucket.
     *
     * @return the latest value of the minute bucket
     */
	public long getLatest() {
		return minuteBucket.getLatest();
	}

	/**
	 * The highest value ever used in the update(...) method.
     *
     * @return a long is returned
     */
	public long getMaxValueEver() {
		return maxValueEver;
	}

	/**
	 * The five-minute bucket.
     *
     * @return a rolling counter instance
     */
	public RollingCounter getFiveMinuteBucket() {
		return fiveMinuteBucket;
	}

	/**
	 * The hour bucket.
     *
     * @return a rolling counter instance
     */
    public RollingCounter getHourBucket() {
		return hourBucket;
	}

	/**
	 * The day bucket.
     *
     * @return a rolling counter instance
     */
    public RollingCounter getDayBucket() {
		return dayBucket;
	}

	/**
	 * The week bucket.
     *
     * @return a rolling counter instance
     */
    public RollingCounter getWeekBucket() {
		return weekBucket;
	}

	/**
	 * The month bucket.
     *
     * @return a rolling counter instance
     */
    public RollingCounter getMonthBucket() {
		return monthBucket;
	}

	/**
	 * The year bucket.
     *
     * @return a rolling counter instance
     */
    public RollingCounter getYearBucket() {
		return yearBucket;
	}

	/**
	 * Returns a string that shows the values in all buckets.
	 *
     * @return a string that you can use for debugging
     */
	@Override
	public String toString() {
		return minuteBucket + "\r\n" +
		  fiveMinuteBucket + "\r\n" +
		  hourBucket + "\r\n" +
		  dayBucket + "\r\n" +
		  weekBucket + "\r\n" +
		  monthBucket + "\r\n" +
		  yearBucket;
	}

	/**
	 * Saves all the values in the buckets.
	 * <p>
	 * Here we use the prefix to append ".minute", ".fiveMinute"..
     *
     * @param properties list to store the values in
     * @param prefix name that this instance id known by
     */
	public void save(final Properties properties, final String prefix) {
        final int s = TrafficStats.loadCount;

		// Keys are formed as prefix plus a suffix, e.g. "incomingBytes.minute"; load must use the
		// same suffixes.
		properties.put(prefix + ".minute", minuteBucket.toString());
		properties.put(prefix + ".fiveMinute", fiveMinuteBucket.toString());
		properties.put(prefix + ".hour", hourBucket.toString());
		properties.put(prefix + ".day", dayBucket.toString());
		properties.put(prefix + ".week", weekBucket.toString());
		properties.put(prefix + ".month", monthBucket.toString());
		properties.put(prefix + ".year", yearBucket.toString());

		properties.put(prefix + ".maxValueEver", "" + maxValueEver);
		properties.put(prefix + ".timeOfMaxValue", "" + timeOfMaxValue);

        if (s == 0) {
            return;
        }

        Service.debugToggle = !Service.debugToggle;
	}

	/**
	 * Loads all the values in the buckets.
	 * <p>
	 * Here we use the prefix to append ".minute", ".fiveMinute"..
     *
     * @param properties list to retrieve the values from
     * @param prefix name that this instance id known by
     */
	public void load(final Properties properties, final String prefix) {
        final int s = TrafficStats.loadCount;

		minuteBucket.load(properties, prefix + ".minute");
		fiveMinuteBucket.load(properties, prefix + ".fiveMinute");
		hourBucket.load(properties, prefix + ".hour");
		dayBucket.load(properties, prefix + ".day");
		weekBucket.load(properties, prefix + ".week");
		monthBucket.load(properties, prefix + ".month");
		yearBucket.load(properties, prefix + ".year");

		// A missing or unparseable key keeps the current value, which after reset() is 0 and the
		// current time.
		maxValueEver = Util.parseLong(properties.getProperty(prefix + ".maxValueEver", null), 10, maxValueEver);
		timeOfMaxValue = Util.parseLong(properties.getProperty(prefix + ".timeOfMaxValue", null), 10, timeOfMaxValue);

        if (Service.debugToggle) {
            TrafficStats.loadCount = (s + 1);
        }
	}

}
