/*
 * Calls RateLimiter.recordRequest directly and moves its timestamps back by hand to check the
 * state it returns: 0 is clear, 1 is a warning and 2 is locked.
 */
package com.solrivex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RateLimiterTest {

    @Test
    public void burstWarnsThenLocks() {
        // Three requests in quick succession step the state 0, 1, 2.
        RateLimiter limiter = new RateLimiter(800, 3, 15000, 3);
        limiter.recordRequest();
        assertEquals(0, limiter.getState());
        limiter.recordRequest();
        assertEquals(1, limiter.getState());
        limiter.recordRequest();
        assertEquals(2, limiter.getState());
    }

    @Test
    public void aPauseClearsTheWarningAndTheBlockPeriodTheBurst() {
        RateLimiter limiter = new RateLimiter(800, 3, 15000, 3);
        limiter.recordRequest();
        limiter.recordRequest();
        // A gap of 1000 ms, longer than the 800 given, resets the state to 0, while burstCount
        // keeps counting at 1.
        limiter.lastRequestTime -= 1000;
        limiter.recordRequest();
        assertEquals(0, limiter.getState());
        assertEquals(1, limiter.burstCount);
        // Moving the last block back 16000 ms, past the 15000 given, clears burstCount too.
        limiter.lastBlockTime -= 16000;
        limiter.recordRequest();
        assertEquals(0, limiter.burstCount);
        assertEquals(0, limiter.getState());
    }
}
