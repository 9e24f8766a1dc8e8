package com.solrivex;

import java.util.Iterator;

import unnamed.PeriodicTask;

class InactivityTask extends PeriodicTask {
    
    final ChannelGroup channel;
    
    public InactivityTask(ChannelGroup channel) {
        super(60000L);
        this.channel = channel;
    }
    
    @Override
    public void tick() {
        int caching = BaseProtocol.cachingEnabled;
        long time = System.currentTimeMillis();
        Iterator it = channel.channels.iterator();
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
                else if (session.accessLevel >= 2 && !chan.ignoreInactivityCheck && channel.inactivityCheck) {
                    if (time - session.lastActivity > channel.inactivityTimeout*60000) {
                        if (session.pendingFlag) {
                            if (channel.logServiceMessages)
                                session.room.log("[INACTIVITY_KICKED: "+session.nick+"]");
                            session.closeWithCode(256, 261);
                            if (caching != 0)
                                session.send(256, 260);
                        }
                        else
                            session.send(256, 260);
                    }
                    session.pendingFlag = (time - session.lastActivity > channel.inactivityTimeout*60000);
                }
                if (caching != 0)
                    break;
            }
            if (caching != 0)
                break;
        }
        BanEntry ban;
        Iterator banit = channel.banList.iterator();
        while (banit.hasNext()) {
            ban = (BanEntry)banit.next();
            if (ban.expiresAt != -1 && time > ban.expiresAt) {
                    channel.banList.remove(ban);
            }
            if (caching != 0)
                break;
        }
    }
    
}
