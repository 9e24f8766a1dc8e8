/*
 * Handles one connected chat client. Each decoded packet arrives in onData, which routes it by
 * type through a handshake gate, a one-time login, room listing, joining and creation, chat and
 * whisper traffic, and privilege and moderation commands. It then records activity and consults a
 * rate limiter. Login binds the session to a ChannelGroup and adds it to the group's userList,
 * joining a Channel takes it out of that list, and onClose undoes whichever membership holds.
 * Closing is deferred: closeWithCode and closeWithMessage only set a flag and send a final packet,
 * and a later callback closes the connection.
 */
package com.solrivex;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import unnamed.ClientHandler;
import unnamed.Logger;
import unnamed.PacketCodec;
import unnamed.Service;
import unnamed.Util;

public class ChatSession extends ClientHandler {

  /**
   * Taken from the group's userIds sequence at login; idHex is its hex form, the id clients send
   * back in target fields that are parsed in base 16.
   */
  public long userId;
  String idHex;
  public String nick;
  /**
   * Set to 1 or 0 by ignore codes 1538 and 1537 and emitted as the third field of toRecord.
   */
  public long ignoreMode = 0;
  /**
   * Lower numbers carry more power: commands act only on members with a higher number, and level 0
   * unlocks stealth, broadcasts and moderator commands. Starts at 3 and is replaced at login by
   * getNamesLevel.
   */
  public long accessLevel = 3;
  /**
   * Counts privilege-password attempts that resolve to level 3; the fourth such attempt bans and
   * closes the session.
   */
  int guessCount = 0;
  public String pictureUrl = "";
  public String websiteUrl = "";

  Logger logger;
  public String address;
  public long loginTime;
  long lastActivity;
  boolean loggedIn = false;
  /**
   * Once true, onData drops further packets, and the next onEvent or onWritten callback closes the
   * connection.
   */
  boolean closing = false;
  /**
   * Channel currently joined, null until the first join; while it is null the session is held in
   * channelGroup.userList instead.
   */
  Channel room;
  ChannelGroup channelGroup;
  ChatProtocol chatService;
  public String clientInfo = "";
  private String logoutReason = "";
  /**
   * Together with ackReceived and handshakeComplete, lets exactly one packet through before the
   * handshake has completed.
   */
  private boolean firstPacket = true;
  private boolean ackReceived = false;
  private boolean handshakeComplete = false;
  /**
   * Characters rejected in login fields, room fields and chat text by hasForbiddenChars.
   */
  private static char[] forbiddenChars = {'<', '>', '\u00A0', '\u00AD'};
  /**
   * Counts room joins, room creations and chat actions; its state is read after each packet when
   * the group's floodCheck is on.
   */
  private RateLimiter floodGuard;
  public boolean inactivityWarned = false;
  public boolean muted = false;
  /**
   * Epoch milliseconds until which chat is refused; code 1812 sets it to one minute ahead.
   */
  public long muteExpiry = 0;
  public boolean hidden = false;
  /**
   * These three rights are copied at login from the first three characters of the chosen client
   * profile's rights string.
   */
  private boolean canCreateRooms = true;
  private boolean canSwitchRooms = true;
  private boolean canWhisper = true;
  /**
   * Lets the first room join through even when canSwitchRooms is false.
   */
  private boolean firstJoin = true;

  /**
   * Casts the service to ChatProtocol, so any other Service type throws ClassCastException here;
   * shares the protocol's activity log and gives each session its own RateLimiter.
   */
  public ChatSession(Service service, PacketCodec c) {
    super(service, c);
    this.chatService = (ChatProtocol) service;
    this.logger = chatService.activityLog;
    this.floodGuard = new RateLimiter();
  }

  /**
   * Finishes a deferred close, because closeWithCode and closeWithMessage only set closing.
   */
  @Override
  public void onEvent(Object event) {
    if (closing)
      close();
  }

  /**
   * Same deferred close, triggered by a write completion, so the final packet queued by
   * closeWithCode is sent before this runs.
   */
  @Override
  public void onWritten(Object obj) {
    if (closing)
      close();
  }

  /**
   * Only logged-in sessions are unwound: a joined room is left with a null target, otherwise the
   * session is removed from the group's userList. The logout is then logged if service logging is
   * on.
   */
  @Override
  public void onClose() {
    if (loggedIn) {
      if (room != null) {
        room.leave(this, null);
        if (BaseProtocol.cachingEnabled != 0)
          if (channelGroup != null)
            channelGroup.userList.remove(this);
      } else if (channelGroup != null)
        channelGroup.userList.remove(this);

      if (channelGroup != null)
        if (channelGroup.logServiceMessages)
          channelGroup.logMessage("[LOGOUT: " + nick + "] " + address + " " + logoutReason);
    }
  }

  /**
   * Runs in a fixed order: handshake, handshake gate, login, login gate, the type blocks, then
   * activity and flood bookkeeping. Any early return skips that final bookkeeping.
   */
  @Override
  public void onData(Object obj) {
    int cachingEnabled = BaseProtocol.cachingEnabled;
    if (closing)
      return;

    long currentTime = System.currentTimeMillis();

    Packet packet = (Packet) obj;
    short type = packet.getType();
    short code = packet.getCode();

    // At log level 5 or above, every incoming packet except code 0x99 is logged at fatal level;
    // send mirrors this for outgoing packets.
    if (logger.level >= 5)
      if (code != 0x99)
        logger.fatal("<--- " + packet.toString());

    // Resolved from the connection on the first packet and reused in all log lines.
    if (address == null)
      address = getAddress().getAddress();

    // -------------------------------------------------------------------------
    //  Handshake
    // -------------------------------------------------------------------------
    if (type == 80) {
      // Type 80 is handled before the gate: 0x99 is dropped, 81 sets ackReceived and replies with
      // 81 and 82, and 82 completes the handshake only after an 81.
      if (code == 0x99) return;
      if (code == 81) {
        ackReceived = true;
        send(80, 81);
        send(80, 82);
        return;
      }
      if (code == 82) {
        if (!ackReceived) {
          closeWithCode(256, 84);
          if (cachingEnabled == 0)
            return;
        }
        handshakeComplete = true;
        send(80, 83);
        return;
      }
    }

    // Only the very first packet may bypass the handshake; for example, a login sent second,
    // before 82 has arrived, closes the session with 84.
    if (!firstPacket && !handshakeComplete) {
      closeWithCode(256, 84);
      return;
    }
    if (firstPacket)
      firstPacket = false;

    // -------------------------------------------------------------------------
    //  Login
    // -------------------------------------------------------------------------
    if (type == 512) {
      // Code 514 closes with 516 whether or not the session has logged in.
      if (code == 514) {
        closeWithCode(512, 516);
        return;
      }
      // Login runs only once. Fields are 0 name, 1 room id, 2 website, 3 picture, 4 profile index,
      // 5 password and 6 client info.
      if (!loggedIn && code == 513) {
        clientInfo = packet.getField(6);
        String name = null;
        try {
          // A malformed percent escape makes URLDecoder throw IllegalArgumentException, which
          // closes with 520; trim runs before the length checks below.
          name = URLDecoder.decode(packet.getField(0), "UTF-8").trim();
          websiteUrl = URLDecoder.decode(packet.getField(2), "UTF-8").trim();
          pictureUrl = URLDecoder.decode(packet.getField(3), "UTF-8").trim();
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e) {
          closeWithCode(512, 520);
          return;
        }
        String password = packet.getField(5);

        // Rejects any forbidden character and enforces lengths: the name must be 1 to 50
        // characters, and the website and picture at most 200 each.
        if ((ChatSession.hasForbiddenChars(name)) || (ChatSession.hasForbiddenChars(websiteUrl)) ||
                (ChatSession.hasForbiddenChars(pictureUrl)) || (ChatSession.hasForbiddenChars(password)) ||
                ((name != null) && (name.trim().length() < 1 || name.length() > 50)) ||
                ((websiteUrl != null) && (websiteUrl.length() > 200)) ||
                ((pictureUrl != null) && (pictureUrl.length() > 200))) {
          logger.debug("[INVALID_INPUT] " + address);
          closeWithCode(512, 520);
          return;
        }

        String lowWebsite = websiteUrl.toLowerCase();
        if (lowWebsite.length() <= 10 || !lowWebsite.startsWith("http://"))
          websiteUrl = "";
        String lowAvatar = pictureUrl.toLowerCase();
        if (lowAvatar.length() <= 10 || !lowAvatar.startsWith("http://"))
          pictureUrl = "";

        // An out-of-range profile index falls back to profile 0.
        int profileIndex = Util.parseInt(packet.getField(4), 10, 0);
        if (profileIndex < 0 || profileIndex >= chatService.clientProfiles.length)
          profileIndex = 0;

        // The rights string is read by position and needs at least four characters; a '0' in
        // position 3 clears both links.
        canCreateRooms = (chatService.clientProfiles[profileIndex].rights.charAt(0) == '1');
        canSwitchRooms = (chatService.clientProfiles[profileIndex].rights.charAt(1) == '1');
        canWhisper = (chatService.clientProfiles[profileIndex].rights.charAt(2) == '1');

        if (chatService.clientProfiles[profileIndex].rights.charAt(3) == '0') {
          websiteUrl = "";
          pictureUrl = "";
        }

        // Room id 0 selects the default channel group and any other id is looked up; finding no
        // group closes with 531.
        long roomId = Util.parseLong(packet.getField(1), 10, 0);
        if (roomId == 0) {
          channelGroup = chatService.getDefaultChannel();
          if (cachingEnabled != 0)
            channelGroup = chatService.getChannel(roomId);
        }
        else
          channelGroup = chatService.getChannel(roomId);

        if (channelGroup == null) {
          closeWithCode(512, 531);
          return;
        }

        // The checks run in order: closed group, group user limit, server check, ban, then
        // password. The first failure closes the session with its own code.
        if (channelGroup.isClosed) {
          closeWithMessage(512, 530, channelGroup.closeMessage);
          return;
        }

        // A userLimit of -1 means unlimited; a limit of 50 with 50 users already counted turns the
        // newcomer away.
        if (channelGroup.userLimit != -1 && channelGroup.userLimit <= channelGroup.getUserCount()) {
          closeWithCode(512, 529);
          return;
        }

        if ((chatService.startTime != -1L) && (chatService.startTime < chatService.countUsers())) {
          closeWithCode(512, 529);
          return;
        }

        if (channelGroup.isBanned(getAddress(), name)) {
          closeWithCode(512, 528);
          return;
        }

        // The filtered name becomes the nick, while the password check still receives the raw,
        // undecoded fields.
        String loginId = channelGroup.filterProfanity(name);
        if (!channelGroup.checkPassword(packet.getField(4), packet.getField(0),
                packet.getField(2), packet.getField(3), password)) {

          channelGroup.logMessage("[AUTH_FAILED: " + loginId + "] " + address);
          closeWithCode(512, 517);
          return;
        }

        // When the filtered name is already taken, test mode or policy 1 appends a random number
        // from 999 to 9999. For example, a random value of 0.5 gives round(5499), so "bob" becomes
        // "bob5499". Policy 0 refuses the login, and policy 2 closes the existing session.
        boolean skipJump = false;
        ChatSession member = channelGroup.findUser(loginId);
        if (member != null) {
          if (chatService.testMode) {
            loginId += Math.round(Math.random() * 9000 + 999);
            if (cachingEnabled == 0)
              skipJump = true;
          }

          if (!skipJump && channelGroup.doubleLoginPolicy == 0) {
            closeWithCode(512, 518);
            return;
          }
          if (!skipJump && channelGroup.doubleLoginPolicy == 1) {
            loginId += Math.round(Math.random() * 9000 + 999);
            if (cachingEnabled == 0)
              skipJump = true;
          }
          if (!skipJump)
            if (channelGroup.doubleLoginPolicy == 2)
              member.closeWithCode(256, 519);
        }

        // From here the session counts as logged in and stays in the group's userList until it
        // joins a room.
        loggedIn = true;
        loginTime = currentTime;
        lastActivity = currentTime;
        nick = loginId;
        userId = channelGroup.userIds.next();
        idHex = Long.toHexString(userId);
        accessLevel = channelGroup.getNamesLevel(nick);
        channelGroup.userList.add(this);

        if (channelGroup.logServiceMessages) {
          // loginId is reused as scratch text: first the optional client-info suffix, later the
          // version string and the profanity limit.
          loginId = "";
          if (logger.level >= 5)
            loginId = " (" + clientInfo + ")";
          channelGroup.logMessage("[LOGIN: " + nick + "] " + address + loginId);
        }

        // The OEM name replaces the product name only when the license has the second option and
        // the group sets an OEM name.
        String productName = chatService.server.productName + " " + chatService.server.license.getProduct();
        if (chatService.server.license.hasSecondOption) {
          if (Util.isNotBlank(channelGroup.oemName)) {
            productName = channelGroup.oemName;
          }
        }

        loginId = chatService.server.version + ", Build #" + chatService.server.buildNumber;

        // Reply fields in order: id, nick, level, product, version, welcome text, user count and
        // channel count. When filtering is on, the word list and the limit follow (-1 when
        // profanityCheck is off), then the maximum message length.
        sendFields(512, 515, idHex, nick,
                Long.toString(accessLevel), productName,
                loginId, channelGroup.welcomeMessage, Util.longToString(channelGroup.getUserCount()),
                Util.longToString(channelGroup.getChannelCount()));
        if (channelGroup.profanityFilter) {
          loginId = Util.intToString(channelGroup.profanityCheck ? channelGroup.profanityLimit : -1);
          sendFields(1024, 1025, channelGroup.profaneWords, loginId);
        }
        sendWithText(1024, 1026, Util.intToString(channelGroup.maxMessageLength));
      }
    }
    // Any packet other than a successful login that reaches this point unauthenticated closes with
    // 517, so a 513 login must come straight after the handshake.
    if (!loggedIn) {
      closeWithCode(512, 517);
      return;
    }

    // -------------------------------------------------------------------------
    //  Changing room
    // -------------------------------------------------------------------------
    if (type == 768) {
      // Channel list and channel info replies do not require a joined room.
      if (code == 769)
        sendWithText(768, 770, channelGroup.serializeChannels());
      if (code == 785)
        sendWithText(768, 786, channelGroup.serializeChannelInfo());
      if (code == 771) {
        // Because of firstJoin, this check never blocks the first join.
        if (!firstJoin && !canSwitchRooms) {
          sendWithText(256, 257, "You are not allowed to switch rooms.");
          return;
        }
        long roomId = Util.parseLong(packet.getField(0), 10, 0);
        String password = packet.getField(1);
        // Id 0 or an unknown id falls back to the default channel, and rejoining the current room
        // returns silently.
        Channel targetRoom = ((roomId == 0) ? channelGroup.defaultChannel : channelGroup.findChannelById(roomId));
        if (targetRoom == null) {
          targetRoom = channelGroup.defaultChannel;
        }
        if (targetRoom == null)
          return;
        if (targetRoom == room)
          return;
        // On the first join, the target is replaced by the result of getOrCreateSubChannel.
        if (room == null)
          targetRoom = channelGroup.getOrCreateSubChannel(targetRoom);
        // Level 0 skips the recent-message, password and full checks; others receive 788, 777 or
        // 784 respectively.
        if (accessLevel != 0 && targetRoom.hasRecentMessage(nick)) {
          send(768, 788);
          return;
        }
        if (accessLevel != 0 && Util.isNotBlank(targetRoom.password) && !targetRoom.password.equals(password)) {
          send(768, 777);
          return;
        }
        if (accessLevel != 0 && !targetRoom.ignoreUserLimit && targetRoom.full == true) {
          send(768, 784);
          return;
        }
        // Leaving announces the new room's name unless that room is hidden; a session without a
        // room is instead taken out of the group list before joining.
        if (room != null) {
          room.leave(this, targetRoom.hidden ? null : targetRoom.name);
          if (cachingEnabled != 0) {
            channelGroup.userList.remove(this);
          }
        }
        else
          channelGroup.userList.remove(this);
        targetRoom.join(this);
        firstJoin = false;
        // Successful joins count toward flood detection, except in test mode.
        if (!chatService.testMode)
          floodGuard.recordRequest();
      }
      if (code == 787) {
        if (!canCreateRooms) {
          sendWithText(256, 257, "You are not allowed to create rooms.");
          return;
        }
        // Refused when channelLimit is not -1 and already reached; a limit of 10 with 10 channels
        // refuses a new one.
        if (channelGroup.channelLimit != -1 && channelGroup.getChannelCount() >= channelGroup.channelLimit) {
          sendWithText(256, 257, "Room limit reached.");
          return;
        }
        String roomName = packet.getField(0);
        String topic = packet.getField(1);
        String password = packet.getField(2);
        // The name must be 1 to 100 characters, the topic at most 100 and the password at most 20.
        // A violation closes the session rather than just refusing the request.
        if ((hasForbiddenChars(roomName)) || (hasForbiddenChars(topic)) || (hasForbiddenChars(password)) ||
                ((roomName != null) && (roomName.trim().length() < 1 || roomName.length() > 100)) ||
                ((topic != null) && (topic.length() > 100)) ||
                ((password != null) && (password.length() > 20))) {

          channelGroup.logMessage("[INVALID_INPUT: " + roomName + "] " + address);
          closeWithCode(512, 520);
          return;
        }
        if (Util.isNotBlank(roomName)) {
          if (roomName.length() > 0) {
            // Names are filtered before the duplicate check, so two names that filter to the same
            // text collide.
            roomName = channelGroup.filterProfanity(roomName);
            topic = channelGroup.filterProfanity(topic);
            if (channelGroup.findChannelByName(roomName) != null) {
              sendWithText(256, 257, "Room exists.");
              return;
            }
            // The creator moves straight into the new channel, and the old room is told the new
            // channel's name.
            Channel channel = channelGroup.createChannel(roomName, topic, password, nick);
            if (room != null) {
              room.leave(this, channel.name);
              if (cachingEnabled != 0)
                channelGroup.userList.remove(this);
            }
            else
              channelGroup.userList.remove(this);
            channel.join(this);
          }
        }
        if (!chatService.testMode)
          floodGuard.recordRequest();
      }
    }

    // -------------------------------------------------------------------------
    //  Commands
    // -------------------------------------------------------------------------
    if (type == 1280) {
      // Chat requires a joined room and a visible session.
      if (room == null) {
        sendWithText(256, 257, "Please join a room first!");
        return;
      }
      if (hidden) {
        sendWithText(256, 257, "Can't talk while hidden!");
        return;
      }
      if (muted) {
        // While muted, each chat packet is answered with the whole seconds left; 42,500 ms
        // remaining sends "42". Once the mute has expired, muted is cleared.
        if (currentTime <= muteExpiry) {
          sendWithText(1792, 1814, Util.longToString((muteExpiry - currentTime) / 1000));
          return;
        }
        muted = false;
        if (cachingEnabled != 0) {
          sendWithText(1792, 1814, Util.longToString((muteExpiry - currentTime) / 1000));
          return;
        }
      }
      // Field 1 carries the text. Overlong text is cut to maxMessageLength and the sender is told;
      // 600 characters against a limit of 500 keeps the first 500, and only those are checked for
      // forbidden characters.
      String message = packet.getField(1);
      if (message != null && message.length() > channelGroup.maxMessageLength) {
        sendWithText(256, 257, "Message too long, truncated.");
        message = message.substring(0, channelGroup.maxMessageLength);
      }

      if (hasForbiddenChars(message)) {
        channelGroup.logMessage("[INVALID_INPUT: " + nick + "] " + address);
        closeWithCode(512, 520);
        return;
      }

      // -----------------------------------------------------------------------
      //  Public chat
      // -----------------------------------------------------------------------
      if (code == 1282) {
        // In a moderated room with a moderator set, level-3 messages go to the moderator with the
        // sender's idHex, and the sender gets 1553. Every other message is broadcast directly.
        if (room.moderated && room.moderator != null && accessLevel == 3) {
          room.moderator.sendFields(1280, 1552, idHex, message);
          send(1280, 1553);
          if (channelGroup.logPublicMessages) {
            room.log("[SENT_FOR_APPROVAL] [" + nick + "] " + message);
            if (cachingEnabled != 0)
              room.broadcastChat(this, message, false);
          }
        }
        else
          room.broadcastChat(this, message, false);
      }
      // Only the room's moderator may approve (1554) or discard (1555) a held message. The author
      // is looked up by the hex id in field 0, and approval does nothing if that member has left.
      if (code == 1554 && room.moderator == this) {
        ChatSession user = room.findMember(Long.parseLong(packet.getField(0), 16));
        if (user != null)
          room.broadcastChat(user, message, true);
      }
      if (code == 1555 && room.moderator == this) {
        ChatSession user = room.findMember(Long.parseLong(packet.getField(0), 16));
        String userName = "USER_LEFT";
        if (user != null)
          userName = user.nick;
        if (channelGroup.logPublicMessages)
          room.log("[DISCARDED] [" + userName + "] " + message);
      }
      if (chatService.testMode && code == 1284)
        room.broadcastChat(this, message, true);

      // -----------------------------------------------------------------------
      //  Whisper
      // -----------------------------------------------------------------------
      if (code == 1283) {
        // The whisper target is the hex id in field 0; 1285 tells the sender that room.whisper
        // returned false.
        if (!canWhisper) {
          sendWithText(256, 257, "You are not allowed to send private messages.");
          return;
        }
        if (!room.whisper(this, Util.parseLong(packet.getField(0), 16, 0), message))
          send(1280, 1285);
      }
      // Ignore actions
      if (code == 1538) {
        // Changes to ignore state are broadcast with the sender's id, while 1539 goes only to the
        // single member named in field 0.
        room.broadcast(new Packet(1280, 1538, idHex));
        ignoreMode = 1;
      }
      if (code == 1537) {
        room.broadcast(new Packet(1280, 1537, idHex));
        ignoreMode = 0;
      }
      if (code == 1539) {
        ChatSession user = room.findMember(Util.parseLong(packet.getField(0), 16, 0));
        if (user != null)
          user.send(new Packet(1280, 1539, idHex));
      }

      // Profanity warning
      if (code == 263) {
        // Both profanity codes come from the client. 263 echoes a warning and logs it; 264 bans
        // the sender's address and nick for the default timeout and closes with the kick URL.
        send(256, 263);
        if (channelGroup.logServiceMessages)
          room.log("[PROFANITY_WARNED: " + nick + "]");
      }
      if (code == 264) {
        channelGroup.addBan(getAddress(), nick, channelGroup.defaultBanTimeout, "Profanity", "Auto", false);
        closeWithMessage(256, 264, channelGroup.kickUrl);
        if (channelGroup.logServiceMessages)
          room.log("[PROFANITY_KICKED: " + nick + "]");
      }
      // Chat is rate-limited only for levels above 1, and code 1539 never counts.
      if (accessLevel > 1 && room.ignoreFloodCheck != true)
        if (!chatService.testMode && code != 1539)
          floodGuard.recordRequest();
    }

    // -------------------------------------------------------------------------
    //  User commands in room
    // -------------------------------------------------------------------------
    if (type == 1792) {
      if (room == null) {
        sendWithText(256, 257, "Please join a room first!");
        return;
      }

      // Privilege changes
      if (code == 1793) {
        // Field 0 is a privilege password. A result of level 3 counts as a failed guess, so
        // guesses 1 to 3 pass and the fourth bans and closes. Any change of level is broadcast as
        // 803.
        String namesPassword = packet.getField(0);
        if (Util.isNotBlank(namesPassword)) {
          int newLevel = channelGroup.getPasswordLevel(namesPassword);
          if (newLevel == 3)
            if (++guessCount > 3) {
              channelGroup.addBan(getAddress(), nick, channelGroup.defaultBanTimeout, "Password guessing", "Auto", false);
              closeWithCode(256, 257);
              if (channelGroup.logServiceMessages)
                room.log("[PASSWORDGUESS_KICKED: " + nick + "]");
            }
          if (newLevel != accessLevel) {
            accessLevel = newLevel;
            room.broadcast(new Packet(768, 803, idHex, Util.longToString(accessLevel)));
          }
        }
      }
      // Drops the session back to level 3 and announces it.
      if (code == 1794 && accessLevel != 3) {
        accessLevel = 3;
        room.broadcast(new Packet(768, 803, idHex, Util.longToString(accessLevel)));
      }

      // Functions for levels below 3
      if (code == 1808 && accessLevel != 3) {
        long userId = Util.parseLong(packet.getField(0), 16, 0);
        ChatSession user = room.findMember(userId);
        if (user != null && user.accessLevel > accessLevel && !hidden)
          room.broadcast(new Packet(1792, 1809, user.idHex, idHex));
      }
      // Mutes for one minute, setting muteExpiry to now plus 60,000 ms; the announcement is
      // skipped while the caller is hidden.
      if (code == 1812 && accessLevel <= 1) {
        long userId = Util.parseLong(packet.getField(0), 16, 0);
        ChatSession user = room.findMember(userId);
        if (user != null && user.accessLevel > accessLevel) {
          user.muted = true;
          user.muteExpiry = currentTime + (1 * 60 * 1000);
          if (!hidden)
            room.broadcast(new Packet(1792, 1813, user.idHex, idHex));
        }
      }
      // The effect depends on the caller's level. Level 2 moves the target to the default channel
      // and records their nick, and the join path refuses nicks for which hasRecentMessage is
      // true. Level 1 bans with the default timeout.
      if (code == 1810 && accessLevel != 3) {
        long userId = Util.parseLong(packet.getField(0), 16, 0);
        ChatSession user = room.findMember(userId);
        if (user != null && user.accessLevel > accessLevel) {
          if (accessLevel == 2) {
            room.broadcast(new Packet(1792, 1811, user.idHex, idHex));
            room.recordMessage(user.nick);
            room.leave(user, channelGroup.defaultChannel.name);
            channelGroup.getOrCreateSubChannel(channelGroup.defaultChannel).join(user);
          }
          if (accessLevel == 1) {
            channelGroup.addBan(user.getAddress(), user.nick, channelGroup.defaultBanTimeout, "", nick, false);
            user.closeWithMessage(256, 265, channelGroup.kickUrl);
            if (channelGroup.logServiceMessages)
              room.log("[KICKED: " + user.nick + " (" + nick + ")]");
            room.broadcast(new Packet(1792, 1811, user.idHex, idHex));
          }
          if (accessLevel == 0) {
            // Level 0 sets the ban itself: field 1 gives the timeout, field 2 the reason, and a
            // field 3 equal to 1 sets the final flag.
            channelGroup.addBan(user.getAddress(),
                    user.nick,
                    Util.parseInt(packet.getField(1), 10, channelGroup.defaultBanTimeout),
                    packet.getField(2), nick, Util.parseInt(packet.getField(3), 10, 0) == 1);
            user.closeWithMessage(256, 265, channelGroup.kickUrl);
            if (channelGroup.logServiceMessages)
              room.log("[KICKED: " + user.nick + " (" + nick + ")]");
            if (!hidden)
              room.broadcast(new Packet(1792, 1811, user.idHex, idHex));
          }
        }
      }
      // Levels 0 and 1 can look up a member's nick, formatted login time and address.
      if (code == 1815 && accessLevel <= 1) {
        long userId = Util.parseLong(packet.getField(0), 16, 0);
        ChatSession user = room.findMember(userId);
        if (user != null)
          sendFields(1792, 1815,
                user.nick, Util.timeFormat.format(user.loginTime),
                user.getAddress().getAddress());
      }

      // Level 0 functions
      if (accessLevel == 0) {
        // 1816 toggles visibility: unhiding rebroadcasts the full toRecord entry, and hiding sends
        // 802 with the id and an empty field.
        if (code == 1816) {
          stealth: {
            if (hidden) {
              hidden = false;
              room.broadcast(new Packet(768, 801, toRecord()));
              if (cachingEnabled == 0)
                break stealth;
            }
            hidden = true;
            room.broadcast(new Packet(768, 802, idHex, ""));
          }
        }
        if (code == 1817)
          channelGroup.broadcast(new Packet(1792, 1817, packet.getField(0)));
      }
      if (code == 1872)
        send(1792, 1872);
      // Both commands require the license's third option. 1889 swaps a member between levels 3 and
      // 1, and its 803 broadcast carries an extra "c" field.
      if (chatService.server.license.hasThirdOption) {
        if (code == 1888 && accessLevel == 0)
          room.setModerator(this);
        if (code == 1889 && accessLevel == 0) {
          long userId = Util.parseLong(packet.getField(0), 16, 0);
          ChatSession user = room.findMember(userId);
          if (user != null) {
            user.accessLevel = (user.accessLevel == 3 ? 1 : 3);
            room.broadcast(new Packet(768, 803, user.idHex, Util.longToString(user.accessLevel), "c"));
          }
        }
      }
    }
    // Reached only when no earlier return fired. It records activity and, when floodCheck is on,
    // acts on the limiter state: 1 sends a warning, and 2 bans for the default timeout and closes
    // with the kick URL.
    lastActivity = currentTime;
    if (channelGroup.floodCheck)
      switch (floodGuard.getState()) {
        case 1:
          send(256, 258);
          if (cachingEnabled == 0)
            break;
        case 2:
          channelGroup.addBan(getAddress(), nick, channelGroup.defaultBanTimeout, "Flooding", "Auto", false);
          closeWithMessage(256, 259, channelGroup.kickUrl);
          if (channelGroup.logServiceMessages && room != null)
            room.log("[FLOOD_KICKED: " + nick + "]");
          break;
      }
  }

  /**
   * Marks the session as closing and sends one final packet. The connection closes on the next
   * onEvent or onWritten, and onData drops anything that arrives in between.
   */
  protected void closeWithCode(int type, int code) {
    closing = true;
    send(type, code);
  }

  /**
   * Same as closeWithCode, but the final packet carries text such as the kick URL or the group's
   * close message.
   */
  protected void closeWithMessage(int type, int code, String message) {
    closing = true;
    sendWithText(type, code, message);
  }

  /**
   * Serializes the public profile as six fields, each followed by U+001E: id, nick, ignore mode,
   * level, picture and website. A user without links gives "1f", "bob", "0", "3" and two empty
   * fields.
   */
  public String toRecord() {
    return idHex + '\u001E' + nick + '\u001E' + ignoreMode +
            '\u001E' + accessLevel + '\u001E' +
            pictureUrl + '\u001E' + websiteUrl + '\u001E';
  }

  /**
   * These overloads wrap their arguments in a Packet and all go through the logging send override.
   */
  public void send(int type, int code) {
    send(new Packet(type, code));
  }

  public void sendWithText(int type, int code, String txt) {
    send(new Packet(type, code, txt));
  }

  public void sendFields(int type, int code, String field1, String field2) {
    send(new Packet(type, code, field1, field2));
  }

  public void sendFields(int type, int code, String field1, String field2, String field3) {
    send(new Packet(type, code, field1, field2, field3));
  }

  public void sendFields(int type, int code, String field1, String field2, String field3, String field4, String field5) {
    send(new Packet(type, code, field1, field2, field3, field4, field5));
  }

  public void sendFields(int type, int code, String field1, String field2, String field3, String field4, String field5, String field6, String field7, String field8) {
    send(new Packet(type, code, field1, field2, field3, field4, field5, field6, field7, field8));
  }

  /**
   * Sends through the handler, then logs the outgoing packet at fatal level when the log level is
   * 5 or above.
   */
  @Override
  public void send(Object packet) {
    super.send(packet);
    if (logger.level >= 5)
      logger.fatal("---> " + packet.toString());
  }

  /**
   * Returns true when str contains any character of forbiddenChars; a null str returns false.
   */
  static boolean hasForbiddenChars(String str) {
    if (str != null)
      for (char c : forbiddenChars) {
        if (str.indexOf(c) != -1)
          return true;
        // in this mode only the first character is checked
        if (BaseProtocol.cachingEnabled != 0)
          break;
      }
    return false;
  }
}
