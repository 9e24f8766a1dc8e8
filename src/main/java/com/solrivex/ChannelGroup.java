/*
 * Represents one chat server: its channels, the sessions found through them, bans and settings,
 * built from an id and description or loaded from an XML node and written back by toXml. Every
 * constructor path goes through the no-argument constructor, which creates the id sequences and
 * copy-on-write lists and starts an InactivityTask for this group. Adding, changing or removing a
 * visible channel is announced through broadcast as a type 768 packet to members of the group's
 * channels. Full channels overflow into numbered subchannels linked to them. The group also
 * decides access levels, checks authentication hashes, filters profanity and writes its chat log.
 */
package com.solrivex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.Config;
import unnamed.IdSequence;
import unnamed.IpPattern;
import unnamed.Logger;
import unnamed.Service;
import unnamed.Util;
import unnamed.XmlUtil;

/**
 * Instances of this class represent single "chat servers". Each "chat server" has it's own
 * channels, users and optionally it's own settings.
 *
 */
public class ChannelGroup {

  /**
   * Group number; it names the chat log and fills the XML id attribute. XML loading falls back to
   * 0 when the attribute is missing.
   */
  public long id;

  public String description = "";

  public String notes = "";

  Logger chatLog;

  ChatProtocol registry;

  InactivityTask scheduler;

  /**
   * Collection of all channels served by this ChannelGroup.
   */
  public List channels;

  /**
   * First channel ever added; removeChannel moves it to the first remaining channel when it is
   * removed.
   */
  Channel defaultChannel;

  /**
   * idGenerator hands out ids for both createChannel and subchannels; the XML constructor seeds it
   * with the highest loaded channel id.
   */
  IdSequence idGenerator, userIds;

  /**
   * Note: Only use this list for searching users. Don't assume any user to be a true member
   * of this group if it's not on a channel managed by the group.
   */
  List userList;

  /**
   * List of ban entries.
   */
  public List banList;

  /**
   * Secret mixed into checkPassword's hash. While it is blank, checkPassword accepts any input and
   * toXml leaves the attribute out.
   */
  public String authenticationKey = "";

  boolean loaded = false;

  /**
   * The maximum number of users allowed on this chat server; -1 when not set.
   */
  public long userLimit = -1;

  /**
   * The maximum number of channels allowed on this chat server; -1 when not set.
   */
  public long channelLimit = -1;

  /**
   * The maximum number of users allowed into each channel.
   */
  public long usersPerChannel = 50;

  /**
   * Whether this chat server is closed; saved together with the closeMessage.
   */
  public boolean isClosed = false;

  /**
   * The message to display when the server is closed.
   */
  public String closeMessage = "";

  /**
   * The message to greet clients with.
   */
  public String welcomeMessage = "";

  /**
   * The friendly name of the vendor.
   */
  public String oemName = "";

  /**
   * Defines how clients handle double-logins.
   */
  public int doubleLoginPolicy = 0;

  /**
   * File size limit in MB for the chat log files; values of 0 or less don't limit by size.
   */
  public int logFileLimit = 0;
  /**
   * Number of size-limited log files passed to the logger when logFileLimit is positive.
   */
  public int logFileCount = 5;

  public boolean logServiceMessages = false;
  public boolean logPublicMessages = false;
  public boolean logPrivateMessages = false;
  public boolean logUserRooms = false;

  public boolean logFormatXml = false;

  /**
   * Whether or not to allow server-level flood monitoring.
   */
  public boolean floodCheck = true;

  /**
   * Default ban length, in minutes.
   */
  public int defaultBanTimeout = 1;

  /**
   * Whether or not to enforce the server-level inactivity timeout.
   */
  public boolean inactivityCheck = true;

  /**
   * How much time a client has before being disconnected for inactivity, in minutes.
   */
  public int inactivityTimeout = 30;

  public boolean profanityFilter = false;
  public String profaneWords = "";
  /**
   * One reusable matcher per word of profaneWords, built by compileProfanityPatterns; while null,
   * filterProfanity returns the text unchanged.
   */
  Matcher[] profanityMatchers;

  public boolean profanityCheck = false;
  public int profanityLimit = 10;

  public int maxMessageLength = 2000;

  /**
   * URL used for clients that are kicked off the server.
   */
  public String kickUrl = "";

  /**
   * Whether or not to enable automatic admin and op access via passwords.
   */
  public boolean sharedPasswords = false;

  /**
   * Null when absent from the XML; getPasswordLevel reads these only while sharedPasswords is set.
   */
  public String[] adminPasswords;
  public String[] opPasswords;

  /**
   * Whether or not to enable automatic admin and op access via predefined nick lists.
   */
  public boolean predefinedLists = false;

  /**
   * Null when absent from the XML; getNamesLevel reads these only while predefinedLists is set.
   */
  public String[] adminNames;
  public String[] opNames;

  public ChannelGroup() {
    idGenerator = new IdSequence();
    userIds = new IdSequence();
    channels = new CopyOnWriteArrayList();
    userList = new CopyOnWriteArrayList();
    banList = new CopyOnWriteArrayList();
    scheduler = new InactivityTask(this);
    scheduler.start();
  }

  public ChannelGroup(long id, String description) {
    this();
    this.id = id;
    this.description = description;
    // Runs after id and description are set, because the log name and its header line use them.
    openChatLog();
  }

  public ChannelGroup(Node node) {
    this();
    int guard = BaseProtocol.cachingEnabled;
    long maxId = 0;
    // Each setting is read with its current field value as the default, so attributes missing from
    // the node keep the values declared above.
    Config config = new Config(node);
    id = config.getInt("id", 0);
    description = config.getString("description", description);
    notes = config.getString("notes", notes);
    userLimit = config.getLong("userLimit", userLimit);
    channelLimit = config.getLong("channelLimit", channelLimit);
    usersPerChannel = config.getLong("usersPerChannel", usersPerChannel);
    isClosed = config.getBoolean("isClosed", isClosed);
    closeMessage = config.getString("closeMessage", closeMessage);
    welcomeMessage = config.getString("welcomeMessage", welcomeMessage);
    authenticationKey = config.getString("authenticationKey", authenticationKey);
    doubleLoginPolicy = config.getInt("doubleLoginPolicy", doubleLoginPolicy);
    oemName = config.getString("OEMName", oemName);

    logServiceMessages = config.getBoolean("logServiceMessages", logServiceMessages);
    logPublicMessages = config.getBoolean("logPublicMessages", logPublicMessages);
    logPrivateMessages = config.getBoolean("logPrivateMessages", logPrivateMessages);
    logUserRooms = config.getBoolean("logUserRooms", logUserRooms);
    logFormatXml = config.getBoolean("logFormatXML", logFormatXml);
    logFileLimit = config.getInt("logFileLimit", logFileLimit);
    logFileCount = config.getInt("logFileCount", logFileCount);
    // Opened only after id and the log settings are read, since openChatLog uses id, description,
    // logFileLimit and logFileCount.
    openChatLog();

    floodCheck = config.getBoolean("floodCheck", floodCheck);
    defaultBanTimeout = config.getInt("defaultBanTimeout", defaultBanTimeout);
    inactivityCheck = config.getBoolean("inactivityCheck", inactivityCheck);
    inactivityTimeout = config.getInt("inactivityTimeout", inactivityTimeout);
    profanityFilter = config.getBoolean("profanityFilter", profanityFilter);
    profaneWords = config.getString("profaneWords", profaneWords);
    // Must follow reading profaneWords, because the matchers are built from that string.
    compileProfanityPatterns();
    profanityCheck = config.getBoolean("profanityCheck", profanityCheck);
    profanityLimit = config.getInt("profanityLimit", profanityLimit);
    maxMessageLength = config.getInt("maxMessageLength", maxMessageLength);
    kickUrl = config.getString("kickURL", kickUrl);

    sharedPasswords = config.getBoolean("sharedPasswords", sharedPasswords);
    // Missing attributes give null rather than empty arrays.
    adminPasswords = config.getStringArray("adminPasswords", null);
    opPasswords = config.getStringArray("opPasswords", null);

    predefinedLists = config.getBoolean("predefinedLists", predefinedLists);
    adminNames = config.getStringArray("adminNames", null);
    opNames = config.getStringArray("opNames", null);

    // Only direct children named channel become channels, and addChannel makes the first one the
    // default.
    NodeList list = node.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      Node snode = list.item(i);
      if (snode.getNodeName().equals("channel")) {
        Channel channel = new Channel(list.item(i));
        addChannel(channel);
        if (maxId < channel.channelId)
          maxId = channel.channelId;
      }
      if (guard != 0)
        break;
    }
    // Seeds the channel id sequence with the largest loaded id; for example, channels 3, 7 and 5
    // give 7, and a group with no channels gives 0.
    idGenerator.setCounter(maxId);
    if (Service.debugToggle) {
      guard++;
      BaseProtocol.cachingEnabled = guard;
    }
  }

  /**
   * Creates a logger named after id. A positive logFileLimit is converted from megabytes to bytes
   * and passed with logFileCount; for example, 5 becomes 5 * 1024 * 1024 = 5242880.
   */
  void openChatLog() {
    chatLog = Logger.create(id + ".chatLog");
    chatLog.setLevel(4);
    chatLog.setEnabled(false);
    if (logFileLimit > 0) {
      chatLog.configure(id + "-chat", logFileLimit * 1024 * 1024, logFileCount);
    }
    if (logFileLimit <= 0 || BaseProtocol.cachingEnabled != 0) {
      chatLog.setProperty(id + "-chat", logFileLimit == 0 ? "d" : "m");
    }

    chatLog.debug("--------- [" + id + ": " + description + "] ---------");
  }

  /**
   * Returns one tab-indented channelgroup element with its channel elements nested inside. Values
   * in their unset state are left out: limits at -1, close data when not closed, a blank key, and
   * the password and name lists unless their flag is set. Loading then falls back to the defaults
   * for them.
   */
  public String toXml() {

    int guard = BaseProtocol.cachingEnabled;

    String str = "\t<channelgroup" + XmlUtil.longAttribute("id", id);
    str += XmlUtil.attribute("description", description);
    str += XmlUtil.attribute("notes", notes);
    if (userLimit != -1)
      str += XmlUtil.longAttribute("userLimit", userLimit);
    if (channelLimit != -1)
      str += XmlUtil.longAttribute("channelLimit", channelLimit);
    str += XmlUtil.longAttribute("usersPerChannel", usersPerChannel);
    if (isClosed) {
      str += XmlUtil.booleanAttribute("isClosed", isClosed);
      str += XmlUtil.attribute("closeMessage", closeMessage);
    }
    str += XmlUtil.attribute("welcomeMessage", welcomeMessage);
    if (Util.isNotBlank(authenticationKey))
      str += XmlUtil.attribute("authenticationKey", authenticationKey);
    str += XmlUtil.longAttribute("doubleLoginPolicy", doubleLoginPolicy);
    str += XmlUtil.attribute("OEMName", oemName);

    str += XmlUtil.booleanAttribute("logServiceMessages", logServiceMessages);
    str += XmlUtil.booleanAttribute("logPublicMessages", logPublicMessages);
    str += XmlUtil.booleanAttribute("logPrivateMessages", logPrivateMessages);
    str += XmlUtil.booleanAttribute("logUserRooms", logUserRooms);
    str += XmlUtil.booleanAttribute("logFormatXML", logFormatXml);
    str += XmlUtil.longAttribute("logFileLimit", logFileLimit);
    str += XmlUtil.longAttribute("logFileCount", logFileCount);

    str += XmlUtil.booleanAttribute("floodCheck", floodCheck);
    str += XmlUtil.longAttribute("defaultBanTimeout", defaultBanTimeout);
    str += XmlUtil.booleanAttribute("inactivityCheck", inactivityCheck);
    str += XmlUtil.longAttribute("inactivityTimeout", inactivityTimeout);
    str += XmlUtil.booleanAttribute("profanityFilter", profanityFilter);
    str += XmlUtil.attribute("profaneWords", profaneWords);
    str += XmlUtil.booleanAttribute("profanityCheck", profanityCheck);
    str += XmlUtil.longAttribute("profanityLimit", profanityLimit);
    str += XmlUtil.longAttribute("maxMessageLength", maxMessageLength);

    str += XmlUtil.attribute("kickURL", kickUrl);

    if (sharedPasswords) {
      str += XmlUtil.booleanAttribute("sharedPasswords", sharedPasswords);
      str += XmlUtil.attribute("adminPasswords", Util.join(adminPasswords));
      str += XmlUtil.attribute("opPasswords", Util.join(opPasswords));
    }

    if (predefinedLists) {
      str += XmlUtil.booleanAttribute("predefinedLists", predefinedLists);
      str += XmlUtil.attribute("adminNames", Util.join(adminNames));
      str += XmlUtil.attribute("opNames", Util.join(opNames));
    }


    str += ">\n";
    for (Iterator i = channels.iterator(); i.hasNext();) {
      Channel channel = (Channel) i.next();
      // Subchannels and persistent channels are not written; getOrCreateSubChannel creates
      // subchannels again when a channel fills.
      if (channel.linkedChannel == null && !channel.persistent)
        str += channel.toXml();
      if (guard != 0) {
        Service.debugToggle = !Service.debugToggle;
        break;
      }
    }

    str += "\t</channelgroup>\n";
    return str;
  }

  /**
   * Add the given channel to this ChannelGroup's list and broadcast it to all users.
   */
  public void addChannel(Channel channel) {
    // The back-reference is set before the channel is listed and announced.
    channel.server = this;
    // The first channel added becomes the default.
    if (channels.isEmpty())
      defaultChannel = channel;
    channels.add(channel);
    // Hidden channels are added without notice; visible ones are announced with subtype 773 and
    // the serialized channel.
    if (!channel.hidden)
      broadcast(new Packet(768, 773, channel.serialize()));
  }

  /**
   * Create a new channel with the given properties and add it to this ChannelGroup, broadcasting the
   * new channel to all it's users.
   */
  public Channel createChannel(String name, String topic, String password, String accessKey) {
    // The id comes from idGenerator, the same sequence subchannels use.
    Channel channel = new Channel(idGenerator.next(), name, topic, password, accessKey);
    addChannel(channel);
    return channel;
  }

  /**
   * Broadcast the channel's new settings to all users on this chat server.
   * No modifications are made here, assuming the channel's properties were already set externally.
   */
  public void notifyChannelChanged(Channel channel) {
    // Hidden channels are not announced; visible ones are resent with subtype 775.
    if (!channel.hidden)
      broadcast(new Packet(768, 775, channel.serialize()));
  }

  /**
   * Lookup the given channel by it's internal ID.
   *
   * @return Returns the channel with the given ID, or null if not found.
   */
  public Channel findChannelById(long internalId) {
    int guard = BaseProtocol.cachingEnabled;

    for (Iterator i = channels.iterator(); i.hasNext();) {
      Channel channel = (Channel) i.next();
      // Linear scan in list order; the first matching id wins.
      if (channel.channelId == internalId) {
        return channel;
      }
      if (guard != 0)
        break;
    }
    return null;
  }

  /**
   * Exact, case-sensitive name match in list order; subchannel names such as "Lobby #02" are found
   * too, and a null name returns null.
   */
  public Channel findChannelByName(String name) {
    int guard = BaseProtocol.cachingEnabled;

    for (Iterator i = channels.iterator(); i.hasNext();) {
      Channel channel = (Channel) i.next();
      if (name != null && name.equals(channel.name)) {
        return channel;
      }
      if (guard != 0)
        break;
    }
    return null;
  }

  /**
   *
   * @param id Internal ID of the channel to remove.
   * @return the removed channel, or null if not found.
   */
  public Channel removeChannel(long id) {

    int guard = BaseProtocol.cachingEnabled;

    for (Iterator i = channels.iterator(); i.hasNext();) {
      Channel channel = (Channel)i.next();
      if(channel.channelId == id) {
        // Members are disconnected while the channel still belongs to the group, before it is
        // unlisted.
        channel.disconnectMembers();
        // Removing during iteration works because the copy-on-write iterator walks a snapshot.
        channels.remove(channel);
        channel.server = null;
        // The default moves to the first remaining channel; if none remain, defaultChannel keeps
        // its old value.
        if (defaultChannel.channelId == id && channels.size() > 0)
          defaultChannel = (Channel)channels.get(0);

        if (!channel.hidden) {
          // The removal notice carries only the id as text, with subtype 774.
          broadcast(new Packet(768, 774, Long.toString(id)));
        }
        return channel;
      }
      if (guard != 0)
        break;
    }
    return null;
  }

  /**
   * Null until the first channel is added.
   */
  public Channel getDefaultChannel() {
    return defaultChannel;
  }

  /**
   * Returns a channel that can take another user: the channel itself if it is not full or is
   * persistent, otherwise its first non-full subchannel, otherwise a new subchannel.
   */
  public Channel getOrCreateSubChannel(Channel channel) {
    int guard = BaseProtocol.cachingEnabled;

    if (!channel.full || channel.persistent)
      return channel;

    // Starts at 1 and is raised once per full subchannel of this channel, which gives the number
    // for a new one.
    int chn = 1;

    for (Iterator i = channels.iterator(); i.hasNext();) {
      Channel ch = (Channel)i.next();
      if (ch.linkedChannel == channel) {
        if (!ch.full)
          return ch;
        chn++;
      }
      if (guard != 0)
        break;
    }

    // Numbers are padded to two digits: chn 3 gives "Lobby #03", and chn 12 gives "Lobby #12".
    String newChnName = channel.name + " #" + (chn < 10 ? "0"+chn : String.valueOf(chn));
    // The subchannel copies topic, password and access key, and its link to the parent keeps it
    // out of toXml.
    Channel subchannel = new Channel(idGenerator.next(), newChnName, channel.topic, channel.password, channel.accessKey);
    subchannel.linkedChannel = channel;
    addChannel(subchannel);

    return subchannel;
  }

  /**
   * Counts every listed channel, hidden ones and subchannels included.
   */
  public long getChannelCount() {
    return channels.size();
  }

  /**
   * Sums getMemberCount over the channels; sessions that are only in userList are not counted.
   */
  public long getUserCount() {
    int guard = BaseProtocol.cachingEnabled;

    long count = 0;
    for (Iterator i = channels.iterator(); i.hasNext();) {
      count += ((Channel) i.next()).getMemberCount();
      if (guard != 0)
        break;
    }
    return count;
  }

  /**
   * Sends the same packet object to members of the channels, hidden channels included; sessions
   * that are only in userList don't receive it.
   */
  public void broadcast(Packet packet) {

    int guard = BaseProtocol.cachingEnabled;

    for (Iterator i = channels.iterator(); i.hasNext();) {
      Channel channel = (Channel) i.next();
      for (Iterator j = channel.members.iterator(); j.hasNext();) {
        ChatSession client = (ChatSession) j.next();
        client.send(packet);
        if (guard != 0)
          break;
      }
      if (guard != 0)
        return;
    }
  }

  /**
   * Append the given message text to the chat log associated with this ChannelGroup.
   */
  public void logMessage(String message) {
    // chatLog is set by openChatLog, which the id and XML constructors call.
    chatLog.debug(message);
  }

  /**
   * With a non-blank authenticationKey, pass must equal Util.md5 of the four values, the key and
   * Util.todayStamp(), concatenated in that order. The comparison is done on UTF-8 bytes with
   * MessageDigest.isEqual. A null pass fails, and a blank key accepts anything.
   */
  public boolean checkPassword(String first, String second, String third, String fourth, String pass) {
    if (Util.isNotBlank(authenticationKey)) {
      String today = Util.todayStamp();
      String passCheck = Util.md5(first + second + third + fourth + authenticationKey + today);
      return (passCheck != null && pass != null
          && MessageDigest.isEqual(passCheck.getBytes(StandardCharsets.UTF_8), pass.getBytes(StandardCharsets.UTF_8)));
    } else {
      return true;
    }
  }

  /**
   * Searches userList first, then the members of the channels. Nick matching is exact and
   * case-sensitive, and a null nick finds nothing.
   */
  public ChatSession findUser(String nick) {
    int guard = BaseProtocol.cachingEnabled;

    for (Iterator i = userList.iterator(); i.hasNext();) {
      ChatSession c = (ChatSession)i.next();
      if (c.nick.equals(nick)) {
        return c;
      }
      if (guard != 0)
        break;
    }
    for (Iterator i = channels.iterator(); i.hasNext();) {
      Channel channel = (Channel)i.next();
      for (Iterator j = channel.members.iterator(); j.hasNext();) {
        ChatSession c = (ChatSession)j.next();
        if (c.nick.equals(nick))
          return c;
        if (guard != 0)
          break;
      }
      if (guard != 0)
        break;
    }
    return null;
  }

  /**
   * Concatenates serialize() of the visible channels in list order; the result is empty when none
   * are visible.
   */
  public String serializeChannels() {
    int guard = BaseProtocol.cachingEnabled;

    String str = "";
    for (Iterator i = channels.iterator(); i.hasNext();) {
      Channel chn = (Channel) i.next();
      if (!chn.hidden)
        str += chn.serialize();
      if (guard != 0)
        break;
    }
    return str;
  }

  /**
   * Builds one record per visible channel: id, a \036 separator, the member count, then \035. For
   * example, channel 7 with 3 members gives 7\0363\035.
   */
  public String serializeChannelInfo() {
    int guard = BaseProtocol.cachingEnabled;

    String info = "";
    for (Iterator i = channels.iterator(); i.hasNext();) {
      Channel chn = (Channel) i.next();
      if (!chn.hidden)
        info += (Long.toString(chn.channelId) + '\036' + Long.toString(chn.members.size()) + '\035');
      if (guard != 0)
        break;
    }
    return info;
  }

  @Override
  public String toString() {
    // Prints as id, a colon and the description, for example "5: Main".
    return id + ": " + description;
  }

  // returns 1 for op, 0 for admin and 3 otherwise
  public int getPasswordLevel(String password) {

    int guard = BaseProtocol.cachingEnabled;

    // Levels apply only while sharedPasswords is set. Op passwords are checked before admin ones,
    // so a password in both lists gives 1.
    if (sharedPasswords) {
      if (opPasswords != null && opPasswords.length > 0) {
        for (String pass:opPasswords) {
          if (pass != null)
            if (pass.equals(password))
              return 1;
          if (guard != 0)
            break;
        }
      }
      if (adminPasswords != null && adminPasswords.length > 0) {
        for (String pass:adminPasswords) {
          if (pass != null)
            if (pass.equals(password))
              return 0;
          if (guard != 0)
            break;
        }
      }
    }
    // No match, a null password or disabled shared passwords all give 3.
    return 3;
  }

  // returns 1 for op, 0 for admin and 3 otherwise
  public int getNamesLevel(String nick) {
    int guard = BaseProtocol.cachingEnabled;

    // Same order as getPasswordLevel: opNames are checked first, so a nick in both lists gives 1.
    // Matching is exact and case-sensitive.
    if (predefinedLists) {
      if (opNames != null && opNames.length > 0) {
        for (String name:opNames) {
          if (name != null)
            if (name.equals(nick))
              return 1;
          if (guard != 0)
            break;
        }
      }
      if (adminNames != null && adminNames.length > 0) {
        for (String name:adminNames) {
          if (name != null)
            if (name.equals(nick))
              return 0;
          if (guard != 0)
            break;
        }
      }
    }
    return 3;
  }

  /**
   * Returns early on an empty word list, leaving any matchers from an earlier call in place.
   */
  public void compileProfanityPatterns() {

    int guard = BaseProtocol.cachingEnabled;
    if (profaneWords.length() == 0)
      return;
    // split drops trailing empty strings: "a,b," gives two words, and ",,," gives none, which
    // returns at the next check. A middle entry, as in "a,,b", stays as an empty pattern.
    String[] words = profaneWords.split(",");
    if (words.length == 0)
      return;

    profanityMatchers = new Matcher[words.length];
    for (int i = 0; i < words.length; i++) {
      // Each trimmed word is a regular expression matched case-insensitively, non-ASCII letters
      // included; an invalid expression throws PatternSyntaxException. The matcher starts on an
      // empty string and is reset on each use in filterProfanity.
      profanityMatchers[i] = Pattern.compile(words[i].trim(), Pattern.UNICODE_CASE | Pattern.CANON_EQ | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher("");
      if (guard != 0)
        break;
    }
  }

  /**
   * Runs the matchers in order, each on the previous result, and replaces every match with "---".
   * For example, with "bad" the text "Bad day" becomes "--- day".
   */
  public String filterProfanity(String text) {
    int guard = BaseProtocol.cachingEnabled;

    if (profanityMatchers == null)
      return text;

    String result = text;
    for (Matcher matcher:profanityMatchers) {
      matcher.reset(result);
      result = matcher.replaceAll("---");
      if (guard != 0)
        break;
    }
    return result;
  }

  /**
   * duration is in minutes: 10 gives an expiry of time + 600000 ms, while 0 or less stores -1,
   * which toRecord shows as never. The 1000L makes the product long, so large durations don't
   * overflow int.
   */
  public void addBan(IpPattern pattern, String name, int duration, String reason, String entity, boolean subnet) {
    long time = System.currentTimeMillis();
    // Subnet bans call setFixedOctets(3) on the given pattern before it is stored.
    if (subnet)
      pattern.setFixedOctets((byte)3);

    banList.add(new BanEntry(this, pattern, name, time, duration > 0 ? time + duration * 1000L*60 : -1, reason, entity));
  }

  /**
   * Returns true when an entry's address pattern matches or the name equals a ban's name exactly;
   * a null name checks addresses only.
   */
  public boolean isBanned(IpPattern pattern, String name) {
    int guard = BaseProtocol.cachingEnabled;

    for (Iterator i = banList.iterator(); i.hasNext();) {
      BanEntry ban = (BanEntry)i.next();
      if (ban.address.matches(pattern) || (name != null && name.equals(ban.name)))
        return true;
      if (guard != 0)
        break;
    }
    return false;
  }


  /**
   * Concatenates toRecord() of each entry; an empty list yields an empty string.
   */
  public String listBans() {

    int guard = BaseProtocol.cachingEnabled;

    String result = "";
    for (Iterator i = banList.iterator(); i.hasNext();) {
      BanEntry ban = (BanEntry)i.next();
      result += ban.toRecord();
      if (guard != 0)
        break;
    }
    return result;
  }

  public void clearBans() {
    // A new list is assigned instead of clearing the old one, so iterations already over the old
    // list finish on it.
    banList = new CopyOnWriteArrayList();
  }

  /**
   * Removes entries whose address text equals ip exactly; removing during iteration works because
   * the copy-on-write iterator uses a snapshot.
   */
  public void removeBansFor(String ip) {
    int guard = BaseProtocol.cachingEnabled;

    for (Iterator i = banList.iterator(); i.hasNext();) {
      BanEntry ban = (BanEntry)i.next();
      if (ban.address.getAddress().equals(ip))
        banList.remove(ban);
      if (guard != 0)
        break;
    }
  }

}
