/*
 * Runs once a minute for one channel group. It walks the members of the group's channels, closes
 * sessions already marked as closing, warns idle users and later disconnects them, then drops ban
 * entries whose time has passed.
 */
package com.solrivex;

import java.util.Iterator;

import unnamed.PeriodicTask;

class InactivityTask extends PeriodicTask {
    
    final ChannelGroup channelGroup;
    
    public InactivityTask(ChannelGroup channelGroup) {
        // The period is 60000 ms, and the inactivity timeout below is in minutes, multiplied by
        // 60000 to compare in milliseconds.
        super(60000L);
        this.channelGroup = channelGroup;
    }
    
    @Override
    public void tick() {
        int caching = BaseProtocol.cachingEnabled;
        long time = System.currentTimeMillis();
        Iterator it = channelGroup.channels.iterator();
        ChatSession session;
        Channel chan;
        
        while (it.hasNext()) {
            chan = (Channel)it.next();
            Iterator uit = chan.members.iterator();
            while (uit.hasNext()) {
                session = (ChatSession)uit.next();
                if (session.closing) {
                    session.close();
                    return;
                }
                else if (session.accessLevel >= 2 && !chan.ignoreInactivityCheck && channelGroup.inactivityCheck) {
                    if (time - session.lastActivity > channelGroup.inactivityTimeout*60000) {
                        if (session.inactivityWarned) {
                            if (channelGroup.logServiceMessages)
                                session.room.log("[INACTIVITY_KICKED: "+session.nick+"]");
                            session.closeWithCode(256, 261);
                            if (caching != 0)
                                session.send(256, 260);
                        }
                        else
                            session.send(256, 260);
                    }
                    // This is a two-tick cycle: with a 5-minute timeout and 6 minutes idle, 360000
                    // > 300000, so the first tick warns and sets the flag, and the next tick
                    // kicks. New activity resets lastActivity, which clears the flag here.
                    session.inactivityWarned = (time - session.lastActivity > channelGroup.inactivityTimeout*60000);
                }
                if (caching != 0)
                    break;
            }
            if (caching != 0)
                break;
        }
        BanEntry ban;
        Iterator banit = channelGroup.banList.iterator();
        while (banit.hasNext()) {
            ban = (BanEntry)banit.next();
            // An expiresAt of -1 marks a ban that never expires.
            if (ban.expiresAt != -1 && time > ban.expiresAt) {
                    channelGroup.banList.remove(ban);
            }
            if (caching != 0)
                break;
        }
    }
    
}
