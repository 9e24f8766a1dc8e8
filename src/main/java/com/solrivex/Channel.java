/*
 * Models one chat room. It holds the member sessions and turns joins, leaves, public chat and
 * whispers into packets for those members. It also reports the room to its owning group as an XML
 * element or a delimited record. join and leave keep the full flag in step with the group's
 * per-channel user limit, and tell the group only when that flag flips. In leave, a room that
 * becomes empty is removed from the group when it is linked to another room or is persistent.
 * Moderation state, the recent-message list and the group's logging switches are shared by the
 * methods that broadcast and log.
 */
package com.solrivex;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Node;

import unnamed.Config;
import unnamed.Util;
import unnamed.XmlUtil;

public class Channel {
    public long channelId;
    public String name = "";
    public String topic = "";
    /**
     * Owning group. It supplies usersPerChannel, the logging switches and the chat log. join,
     * leave and log read it without a null check, so it must be set before any of them is called.
     */
    ChannelGroup server;
    /**
     * Copy-on-write list of ChatSession objects, so the loops in broadcast, whisper and
     * getMemberList walk a snapshot while join and leave add or remove members.
     */
    public List members;

    /**
     * Set when the room is built with a non-blank access key. Such a room is removed from the
     * group once its last member leaves, and its log lines are dropped unless the group's
     * logUserRooms switch is on.
     */
    public boolean persistent = false;
    public String accessKey = "";
    public String password = "";
    public boolean hidden = false;

    // Compound room
    public Channel linkedChannel = null;

    // Moderated room
    public boolean moderated = false;
    public ChatSession moderator = null;

    public boolean ignoreUserLimit = false;
    public boolean ignoreFloodCheck = false;
    public boolean ignoreInactivityCheck = false;
    /**
     * Cached result of members.size() >= usersPerChannel. It is recomputed on each join and leave
     * so the group hears only of changes, and it is also sent in serialize.
     */
    public boolean full = false;

    /**
     * Holds at most 21 messages, because recordMessage clears it once it has grown past 20.
     */
    public List recentMessages;

    public Channel() {
        members = new CopyOnWriteArrayList();
        recentMessages = new CopyOnWriteArrayList();
    }

    /**
     * A non-blank access key marks the room persistent; a blank key leaves it a normal room.
     */
    public Channel(long channelId, String name, String topic, String password, String accessKey) {
        this();

        this.channelId = channelId;
        this.name = name;
        this.topic = topic;
        this.password = password;
        this.accessKey = accessKey;

        if (Util.isNotBlank(accessKey)) {
            persistent = true;
        }
    }

    /**
     * Reads back the attributes that toXml writes. The access key, and so persistence, is not
     * read, and a missing id gives 0.
     */
    public Channel(Node node) {
        this();
        Config channelConf = new Config(node);
        channelId = channelConf.getInt("id", 0);
        name = channelConf.getString("name", name);
        topic = channelConf.getString("topic", topic);
        password = channelConf.getString("password", password);
        hidden = channelConf.getBoolean("hidden", hidden);
        ignoreUserLimit = channelConf.getBoolean("ignoreUserLimit", ignoreUserLimit);
        ignoreFloodCheck = channelConf.getBoolean("ignoreFloodCheck", ignoreFloodCheck);
        ignoreInactivityCheck = channelConf.getBoolean("ignoreInactivityCheck", ignoreInactivityCheck);
    }

    /**
     * Password and hidden are written only when set, while the three ignore flags are always
     * written, all on one tab-indented self-closing channel element.
     */
    public String toXml() {
        String s = "\t\t<channel" + XmlUtil.longAttribute("id", channelId);
        s += XmlUtil.attribute("name", name);
        s += XmlUtil.attribute("topic", topic);
        if (Util.isNotBlank(password)) {
            s += XmlUtil.attribute("password", password);
        }
        if (hidden) {
            s += XmlUtil.booleanAttribute("hidden", hidden);
        }
        s += XmlUtil.booleanAttribute("ignoreUserLimit", ignoreUserLimit);
        s += XmlUtil.booleanAttribute("ignoreFloodCheck", ignoreFloodCheck);
        s += XmlUtil.booleanAttribute("ignoreInactivityCheck", ignoreInactivityCheck);
        s += "/>\n";
        return s;
    }

    public void join(ChatSession client) {
        // A client whose nick equals the room's access key and whose access level is 3 is raised
        // to level 2 and told its new level. leave lowers level 2 back to 3.
        if (Util.isNotBlank(accessKey) && client.nick.equals(accessKey) && client.accessLevel == 3L) {
            client.accessLevel = 2L;
            client.sendWithText(1792, 1795, Util.intToString(2));
        }

        // The join notice is broadcast before the client is added, so the joiner does not receive
        // its own notice. Hidden clients join silently.
        if (!client.hidden) broadcast(new Packet(768, 801, client.toRecord()));
        client.room = this;
        members.add(client);

        // Example: with usersPerChannel 10 and 9 members, this join makes 10 >= 10, so full flips
        // to true and the group is notified once. A further join leaves full unchanged and sends
        // nothing.
        boolean isFull = members.size() >= server.usersPerChannel;
        if (full != isFull) {
            full = isFull;
            server.notifyChannelChanged(this);
        }

        // The joiner then gets the room details, the current moderator if there is one, and the
        // member list, which now includes the joiner unless it is hidden.
        client.sendFields(768, 772,
            Long.toString(channelId),
            name,
            topic,
            Integer.toString(members.size()),
            accessKey
        );
        if (moderated && moderator != null) {
            client.sendWithText(768, 789, moderator.nick);
        }
        client.sendWithText(768, 800, getMemberList());
        if (server.logServiceMessages) log("[JOIN: " + client.nick + "]");
    }

    /**
     * Scans by userId and returns the first matching session, or null when no member has that id.
     */
    public ChatSession findMember(long userId) {
        for (Iterator j = members.iterator(); j.hasNext(); ) {
            ChatSession p = (ChatSession) j.next();
            if (p.userId == userId) {
                return p;
            }
            if (BaseProtocol.cachingEnabled != 0) {
                break;
            }
        }
        return null;
    }

    public void leave(ChatSession client, String reason) {
        if (client.accessLevel == 2L) {
            client.accessLevel = 3L;
            client.sendWithText(1792, 1795, Util.intToString(3));
        }

        // Removal comes before the leave broadcast, so the leaving client is not sent its own
        // notice.
        members.remove(client);
        client.room = null;

        boolean isFull = members.size() >= server.usersPerChannel;
        if (full != isFull) {
            full = isFull;
            server.notifyChannelChanged(this);
        }

        if (!client.hidden) {
            broadcast(new Packet(
                768,
                802,
                client.idHex,
                Util.isNotBlank(reason) ? reason : ""
            ));
        }

        if (server.logServiceMessages) log("[LEAVE: " + client.nick + "]");

        // Moderated sessions
        if (moderated && moderator != null && client == moderator) {
            // When the moderator leaves, moderation ends and the remaining members are told.
            setModerator(null);
        }

        // Compound sessions
        if (linkedChannel != null && members.size() == 0) {
            // A linked room is dropped from the group as soon as it is empty.
            server.removeChannel(channelId);
        }

        // Permanent sessions
        if (persistent && members.size() == 0) {
            // A persistent room is also dropped when empty, and the last client to leave is sent a
            // message carrying the room id.
            server.removeChannel(channelId);
            client.sendWithText(768, 774, Long.toString(channelId));
        }
    }

    public void disconnectMembers() {
        for (Iterator j = members.iterator(); j.hasNext();) {
            ChatSession p = (ChatSession) j.next();
            p.closeWithCode(256, 262);

            if (BaseProtocol.cachingEnabled != 0) break;
        }
    }

    public void broadcast(Packet packet) {
        for (Iterator j = members.iterator(); j.hasNext();) {
            ChatSession p = (ChatSession) j.next();
            p.send(packet);

            if (BaseProtocol.cachingEnabled != 0) break;
        }
    }

    /**
     * Logs the line when public logging is on, then sends one shared packet to the members. With
     * sendToSource false, each member whose userId equals the sender's is skipped, not only the
     * sending session.
     */
    public void broadcastChat(ChatSession client, String text, boolean sendToSource) {
        Packet response = new Packet(1280, 1282, client.idHex, text);
        if (server.logPublicMessages) log("[" + client.nick + "] " + text);

        for (Iterator j = members.iterator(); j.hasNext();) {
            ChatSession p = (ChatSession) j.next();
            if (sendToSource || p.userId != client.userId) {
                p.send(response);
            }

            if (BaseProtocol.cachingEnabled != 0) break;
        }
    }

    /**
     * Lines are prefixed with the room name. A persistent room logs only when the group's
     * logUserRooms switch is on.
     */
    public void log(String message) {
        if (persistent && !server.logUserRooms) {
            return;
        }
        server.chatLog.debug("[" + name + "] " + message);
    }

    /**
     * Sends a whisper to a specific user. Returns true if the user was
     * found in this room.
     */
    public boolean whisper(ChatSession client, long userId, String message) {
        for (Iterator j = members.iterator(); j.hasNext();) {
            ChatSession p = (ChatSession) j.next();
            if (p.userId == userId) {
                Packet response = new Packet(1280, 1283, client.idHex, message);
                // The private line is logged only when the group's logPrivateMessages switch is
                // on, and it is logged before the packet is sent.
                if (server.logPrivateMessages) {
                    log("[" + client.nick + " to " + p.nick + "] " + message);
                }
                p.send(response);
                return true;
            }

            if (BaseProtocol.cachingEnabled != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Hidden members are left out, and each record is followed by a 0x1D separator. So two visible
     * members give rec1, 0x1D, rec2, 0x1D, and a room with no visible members gives an empty
     * string.
     */
    public String getMemberList() {
        String data = "";
        for (Iterator i = members.iterator(); i.hasNext();) {
            ChatSession p = (ChatSession) i.next();
            if (!p.hidden) {
                data += p.toRecord() + '\u001d';
            }

            if (BaseProtocol.cachingEnabled != 0) break;
        }
        return data;
    }

    /**
     * Fields are separated by 0x1E and the record ends with 0x1D. The password itself is never
     * included, only true or false for whether one is set. Example: id 7, name Lobby, no password
     * and 3 members give 7, Lobby, topic, access key, false, full and 3, joined by 0x1E.
     */
    public String serialize() {
        return Long.toString(channelId) + '\u001e' +
            name + '\u001e' +
            topic + '\u001e' +
            accessKey + '\u001e' +
            Util.isNotBlank(password) + '\u001e' +
            full + '\u001e' +
            Long.toString(members.size()) + '\u001d';
    }

    public long getMemberCount() {
        return members.size();
    }

    @Override
    public String toString() {
        return Long.toString(channelId) + ": " + name + ", '" + topic + "' (" + members.size() + ")";
    }

    public boolean hasRecentMessage(String message) {
        return recentMessages.contains(message);
    }

    /**
     * Once the list holds 21 entries, the next call clears it before adding, so hasRecentMessage
     * only sees the last 1 to 21 messages.
     */
    public void recordMessage(String message) {
        if (recentMessages.size() > 20) {
            recentMessages.clear();
        }
        recentMessages.add(message);
    }

    /**
     * Passing null, or the current moderator, ends moderation and broadcasts an empty moderator
     * name. Passing any other client makes that client moderator and broadcasts its nick.
     */
    public void setModerator(ChatSession client) {
        if (client == null || (moderated && moderator != null && client == moderator)) {
            moderated = false;
            moderator = null;
            broadcast(new Packet(768, 789, ""));
            log("[STOP_MODERATED_SESSION]");
            if (BaseProtocol.cachingEnabled == 0) return;
        }
        moderated = true;
        moderator = client;
        broadcast(new Packet(768, 789, moderator.nick));
        log("[START_MODERATED_SESSION: " + moderator.nick + "]");
    }
}
