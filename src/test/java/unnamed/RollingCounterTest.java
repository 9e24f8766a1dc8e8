package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class RollingCounterTest {

    /**
     * Sets lastUpdate to now and the buckets directly, so tests can move lastUpdate back to
     * simulate elapsed bucket periods; lastUpdate is counted in buckets, as one step shifts one
     * bucket.
     */
    static RollingCounter counter(long... values) {
        RollingCounter c = new RollingCounter(4, 3600000, 4, 1);
        c.lastUpdate = c.now();
        c.buckets = values;
        return c;
    }

    @Test
    public void updateShiftsByTheElapsedBuckets() {
        RollingCounter c = counter(1, 2, 3, 4);
        // With no time passed, update reports false and shifts nothing.
        assertFalse(c.update());
        c.lastUpdate -= 1;
        assertTrue(c.update());
        // One elapsed bucket drops the oldest value and repeats the newest: {1,2,3,4} becomes
        // {2,3,4,4}. Nine more buckets exceed the four held, so every bucket ends as 4.
        assertArrayEquals(new long[] {2, 3, 4, 4}, c.buckets);
        c.lastUpdate -= 9;
        c.update();
        assertArrayEquals(new long[] {4, 4, 4, 4}, c.buckets);
    }

    @Test
    public void peakSumAndCountOfTheBuckets() {
        RollingCounter c = counter(5, 9, 1, 3);
        assertEquals(9, c.getPeak());
        assertEquals(18, c.getValueSum());
        assertEquals(4, c.getSampleCount());
        // The sum 18 over 4 buckets is 4.5, reported as 5.
        assertEquals(5, c.getAverage());
    }

    @Test
    public void loadZeroFillsTheTimeSinceTheSave() {
        RollingCounter saved = counter(1, 2, 3, 4);
        saved.lastUpdate -= 1;
        Properties p = new Properties();
        p.put("c", saved.toString());
        RollingCounter loaded = new RollingCounter(4, 3600000, 4, 1);
        loaded.load(p, "c");
        // The saved counter is one bucket behind now, so load shifts once. Unlike update, it fills
        // the new bucket with 0: {1,2,3,4} becomes {2,3,4,0}.
        assertArrayEquals(new long[] {2, 3, 4, 0}, loaded.buckets);
    }

    @Test
    public void trafficStatsKeepTheirMaximumThroughSaveAndLoad() {
        // After 7 and then 3, the all-time maximum stays 7. It survives save and load under the
        // key "bytes", and the hour bucket's text comes back unchanged.
        TrafficStats stats = new TrafficStats();
        stats.update(7);
        stats.update(3);
        assertEquals(7, stats.getMaxValueEver());
        Properties p = new Properties();
        stats.save(p, "bytes");
        TrafficStats loaded = new TrafficStats();
        loaded.load(p, "bytes");
        assertEquals(7, loaded.getMaxValueEver());
        assertEquals(stats.getHourBucket().toString(), loaded.getHourBucket().toString());
    }
}
