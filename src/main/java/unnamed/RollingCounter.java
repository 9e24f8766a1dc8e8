/*
 * Keeps a sliding window of per-period values. Each bucket covers bucketMillis of local time, and
 * the last bucket holds the current period. update() shifts the window by the number of periods
 * elapsed since lastUpdate. toString() writes the settings, lastUpdate and buckets as one
 * comma-separated line, and load() reads that line back from Properties and then advances the
 * window to now. The summary getters read the buckets as they are, so a window not updated
 * recently still includes stale periods.
 */
package unnamed;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

public class RollingCounter
{
	private int bucketCount;
	long bucketMillis;
	private int subBuckets;
	long[] buckets;
	long lastUpdate;
	private Calendar calendar;
	private long zoneOffset;
	private int nextShift;
	boolean loaded = false;

	private int limit;
	private int mode;
	private String header;

	public RollingCounter(int bucketCount, long bucketMillis, int subBuckets, int limit)
	{
		this.bucketCount = bucketCount;
		this.bucketMillis = bucketMillis;
		this.subBuckets = subBuckets;
		// Capped so that a sub-bucket is at least one bucket wide.
		if (this.subBuckets > this.bucketCount) this.subBuckets = this.bucketCount;
		this.limit = limit;
		buckets = new long[this.bucketCount];
		for (int i = 0; i < this.bucketCount; i++) buckets[i] = 0;
		calendar = new GregorianCalendar();
		// Only the raw offset, without daylight saving, is added, so bucket boundaries fall on
		// local standard time.
		zoneOffset = calendar.getTimeZone().getRawOffset();
		mode = 0;
		header = bucketCount + "," + bucketMillis + "," + subBuckets + "," + limit + ",";
	}

	public boolean update()
	{
		long now = now();
		long shift = now - lastUpdate;
		// No whole period has passed, or the clock went back, so nothing moves and false is
		// returned.
		if (shift <= 0) return false;
		// In normal updates, new periods start with the latest value carried over. While load() is
		// running they start at 0, so the time spent saved shows as zeros.
		long fill = loaded ? 0 : buckets[bucketCount - 1];
		// A gap longer than the window replaces every bucket; with 10 buckets and 25 periods
		// elapsed, all ten hold the fill value.
		if (shift > bucketCount)
		{
			for (int i = 0; i < bucketCount; i++) buckets[i] = fill;
			lastUpdate = now;
			computeNextShift(now);
			return true;
		}
		int s = (int) shift;
		// Shifts left by s. With 5 buckets [1,2,3,4,5] and s = 2, the result is [3,4,5,f,f], where
		// f is the fill value.
		for (int i = 0; i < bucketCount; i++) buckets[i] = i + s < bucketCount ? buckets[i + s] : fill;
		lastUpdate = now;
		computeNextShift(now);
		return true;
	}

	private void computeNextShift(long now)
	{
		// Periods until now reaches the next multiple of bucketCount; bucketCount 24 and now % 24
		// == 10 give 14.
		nextShift = bucketCount - (int) (now % bucketCount);
		if (mode > 0)
		{
			calendar.setTimeInMillis(System.currentTimeMillis());
			// subBuckets must be positive here or the division throws. Mode 1 counts days left in
			// the week (Calendar numbers Sunday as 1), mode 2 counts days left in the month plus
			// the shortfall from 31, and mode 3 counts months left in the year. With bucketCount
			// 24 and subBuckets 4, smallBucket is 6; mode 1 on a Thursday (5) with nextShift 14
			// gives 2*6+2 = 14.
			int smallBucket = bucketCount / subBuckets;
			int partial = nextShift % smallBucket;
			int days = 0;
			if (mode == 1) days = 7 - calendar.get(Calendar.DAY_OF_WEEK);
			if (mode == 2)
			{
				int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				days = max - calendar.get(Calendar.DAY_OF_MONTH) + (31 - max);
			}
			if (mode == 3) days = 11 - calendar.get(Calendar.MONTH);
			nextShift = days * smallBucket + partial;
		}
	}

	public void setLatest(long value)
	{
		buckets[bucketCount - 1] = value;
	}

	long now()
	{
		// Index of the current period: local milliseconds divided by bucketMillis, so 3600000
		// gives hours since the epoch.
		return (System.currentTimeMillis() + zoneOffset) / bucketMillis;
	}

	public long getLatest()
	{
		return buckets[bucketCount - 1];
	}

	public long getAverage()
	{
		float total = 0;
		for (int i = 0; i < bucketCount; i++) total += buckets[i];
		// Averages over every bucket, zeros included, and rounds; two buckets summing to 7 give 4.
		return Math.round(total / bucketCount);
	}

	public long getPeak()
	{
		long peak = buckets[0];
		for (int i = 1; i < bucketCount; i++) peak = Math.max(peak, buckets[i]);
		return peak;
	}

	public long getValueSum()
	{
		long sum = 0;
		for (int i = 0; i < bucketCount; i++) sum += buckets[i];
		return sum;
	}

	public long getSampleCount()
	{
		return bucketCount;
	}

	public long[] getBuckets()
	{
		return buckets;
	}

	public int getSubBuckets()
	{
		return subBuckets;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	@Override
	public String toString()
	{
		// Format is bucketCount,bucketMillis,subBuckets,limit,lastUpdate, followed by the buckets
		// separated by spaces, which is the form load() splits.
		StringBuilder s = new StringBuilder(header);
		s.append(lastUpdate);
		s.append(",");
		for (int i = 0; i < buckets.length - 1; i++)
		{
			s.append(buckets[i]);
			s.append(" ");
		}
		s.append(buckets[buckets.length - 1]);
		return s.toString();
	}

	public void load(Properties properties, String id)
	{
		try
		{
			String line = properties.getProperty(id, null);
			if (line == null) return;
			// A missing property or a line with fewer than six fields returns without touching the
			// counter. Header numbers that fail to parse keep their current values.
			String[] segs = line.split(",");
			if (segs.length < 6) return;
			bucketCount = Util.parseInt(segs[0], 10, bucketCount);
			bucketMillis = Util.parseLong(segs[1], 10, bucketMillis);
			subBuckets = Util.parseInt(segs[2], 10, subBuckets);
			limit = Util.parseInt(segs[3], 10, limit);
			header = bucketCount + "," + bucketMillis + "," + subBuckets + "," + limit + ",";
			lastUpdate = Util.parseLong(segs[4], 10, lastUpdate);
			buckets = new long[bucketCount];
			String[] ss = segs[5].split(" ");
			// Bucket values that fail to parse become 0.
			for (int i = 0; i < ss.length; i++) buckets[i] = Util.parseLong(ss[i].trim(), 10, 0);
		}
		catch (Exception e)
		{
			System.err.println("Could not parse stats: " + e);
		}
		// loaded is raised only around this update, so periods that passed while the data was
		// saved are filled with 0 rather than copies of the last value.
		loaded = true;
		update();
		computeNextShift(now());
		loaded = false;
	}

}
