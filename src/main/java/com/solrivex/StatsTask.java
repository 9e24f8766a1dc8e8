/*
 * Samples the protocol's total user count at each stats interval and writes the collected
 * statistics to disk on every 30th tick.
 */
package com.solrivex;

import unnamed.PeriodicTask;

class StatsTask extends PeriodicTask {

    final ChatProtocol owner;
    long intervalSeconds = interval/1000L;
    int tickCount = 0;
    
    StatsTask(ChatProtocol owner) {
        super(ChatProtocol.getStatsInterval(owner));
        this.owner = owner;
    }
    
    @Override
    public void tick() {
        owner.userStats.update(owner.countUsers());
        tickCount++;
        // write the statistics to disk every 30 ticks
        if (tickCount > 29) {
            owner.saveStats();
            tickCount = 0;
        }
    }
    
}
