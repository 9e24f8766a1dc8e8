package com.solrivex;

public class RateLimiter {

  // timing settings are in milliseconds

  long minIntervalMs, blockMillis;
  long maxBurst, burstCount, strikeCount, maxStrikes;

  long lastRequestTime, lastBlockTime;

  int state;

  public RateLimiter() {
    this(800, 3, 15000, 3);
  }

  public RateLimiter(long minIntervalMs, long maxBurst, long blockMillis, long maxStrikes) {
    this.minIntervalMs = minIntervalMs;
    this.maxBurst = maxBurst;
    this.blockMillis = blockMillis;
    this.maxStrikes = maxStrikes;

    this.burstCount = 0;
    this.lastRequestTime = 0;
    this.lastBlockTime = 0;
    this.strikeCount = 0;

    // modes: 0 = unlocked, 1 = warning, 2 = locked
    this.state = 0;
  }

  /**
   * The checks run in order, and the first one that applies returns. A pause longer than
   * minIntervalMs clears a warning. More than blockMillis after the last fast request, the burst
   * resets and the state unlocks. A fast request adds to the burst: above maxBurst or maxStrikes
   * it locks, from unlocked it warns and adds a strike, and from warning it locks. strikeCount is
   * never reset here.
   */
  public void recordRequest() {
	int guard = ChatSettings.sharedCounter;
    long curTime = System.currentTimeMillis();
    long deltaRequest = curTime - lastRequestTime;
    lastRequestTime = curTime;

    long deltaBlock = curTime - lastBlockTime;

    // clear the warning after a long enough pause between requests
    if (state == 1 && deltaRequest > minIntervalMs) {
      state = 0;
      return;
    }

    // reset the burst count after the block period has elapsed
    if (burstCount > 0 && deltaBlock > blockMillis) {
      burstCount = 0;
      lastBlockTime = 0;
      state = 0;
      return;
    }

    // a request within the minimum interval counts towards the burst
    if (deltaRequest < minIntervalMs) {
      burstCount++;
      lastBlockTime = curTime;
      if (burstCount > maxBurst || strikeCount > maxStrikes) {
        state = 2;
        if (guard == 0)
          return;
      }
      if (state == 0) {
        state = 1;
        strikeCount++;
        if (guard == 0)
          return;
      }
      if (state == 1)
        state = 2;
    }
  }

  public int getState() {
    return state;
  }

}
