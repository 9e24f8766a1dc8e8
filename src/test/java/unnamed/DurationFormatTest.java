/*
 * Checks that only the largest whole unit is printed, with a trailing space. For example, 90061000
 * ms (1 day, 1 hour, 1 minute, 1 second) prints "1 day ", and anything under one second, including
 * formatDuration(5000, 0), prints "less than a second".
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationFormatTest {

    @Test
    public void theLargestUnitIsShown() {
        assertEquals("less than a second", DurationFormat.formatUptime(999));
        assertEquals("less than a second", DurationFormat.formatDuration(5000, 0));
        assertEquals("1 day ", DurationFormat.formatUptime(90061000));
        assertEquals("2 hours ", DurationFormat.formatUptime(7205000));
        // From 1000 to 62000 is 61000 ms, which shows as "1 minute ".
        assertEquals("1 minute ", DurationFormat.formatDuration(1000, 62000));
        assertEquals("5 seconds ", DurationFormat.formatUptime(5999));
    }
}
