package com.solrivex;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import unnamed.ClientHandler;
import unnamed.Logger;
import unnamed.PacketCodec;
import unnamed.Service;
import unnamed.Util;

public class ChatSession extends ClientHandler {

  public long userId;
  String idHex;
  public String nick;
  public long ignoreMode = 0;
  public long accessLevel = 3;
  int guessCount = 0;
  public String pictureUrl = "";
  public String websiteUrl = "";

  Logger logger;
  public String address;
  public long loginTime;
  long lastActivity;
  boolean loggedIn = false;
  boolean closing = false;
  Channel room;
  ChannelGroup server3;
  ChatProtocol config;
  public String clientInfo = "";
  private String logoutReason = "";
  private boolean firstPacket = true;
  private boolean ackReceived = false;
  private boolean handshakeComplete = false;
  private static char[] forbiddenChars = {'<', '>', '\u00A0', '\u00AD'};
  private RateLimiter floodGuard;
  public boolean pendingFlag = false;
  public boolean muted = false;
  public long muteExpiry = 0;
  public boolean hidden = false;
  private boolean canCreateRooms = true;
  private boolean canSwitchRooms = true;
  private boolean canWhisper = true;
  private boolean firstJoin = true;

  public ChatSession(Service service, PacketCodec c) {
    super(service, c);
    this.config = (ChatProtocol) service;
    this.logger = config.activityLog;
    this.floodGuard = new RateLimiter();
  }

  @Override
  public void onEvent(Object event) {
    if (closing)
      close();
  }

  @Override
  public void onWritten(Object obj) {
    if (closing)
      close();
  }

  @Override
  public void onClose() {
    if (loggedIn) {
      if (room != null) {
        room.leave(this, null);
        if (BaseProtocol.cachingEnabled != 0)
          if (server3 != null)
            server3.userList.remove(this);
      } else if (server3 != null)
        server3.userList.remove(this);

      if (server3 != null)
        if (server3.logServiceMessages)
          server3.logMessage("[LOGOUT: " + nick + "] " + address + " " + logoutReason);
    }
  }

  @Override
  public void onData(Object obj) {
    int cachingEnabled = BaseProtocol.cachingEnabled;
    if (closing)
      return;

    long currentTime = System.currentTimeMillis();

    Packet packet = (Packet) obj;
    short t1 = packet.getType();
    short t2 = packet.getCode();

    if (logger.level >= 5)
      if (t2 != 0x99)
        logger.fatal("<--- " + packet.toString());

    if (address == null)
      address = getAddress().getAddress();

    // -------------------------------------------------------------------------
    //  Handshake
    // -------------------------------------------------------------------------
    if (t1 == 80) {
      if (t2 == 0x99) return;
      if (t2 == 81) {
        ackReceived = true;
        send(80, 81);
        send(80, 82);
        return;
      }
      if (t2 == 82) {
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

    if (!firstPacket && !handshakeComplete) {
      closeWithCode(256, 84);
      return;
    }
    if (firstPacket)
      firstPacket = false;

    // -------------------------------------------------------------------------
    //  Login
    // -------------------------------------------------------------------------
    if (t1 == 512) {
      if (t2 == 514) {
        closeWithCode(512, 516);
        return;
      }
      if (!loggedIn && t2 == 513) {
        clientInfo = packet.getField(6);
        String name = null;
        try {
          name = URLDecoder.decode(packet.getField(0), "UTF-8").trim();
          websiteUrl = URLDecoder.decode(packet.getField(2), "UTF-8").trim();
          pictureUrl = URLDecoder.decode(packet.getField(3), "UTF-8").trim();
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e) {
          closeWithCode(512, 520);
          return;
        }
        String password = packet.getField(5);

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

        int profileIndex = Util.parseInt(packet.getField(4), 10, 0);
        if (profileIndex < 0 || profileIndex >= config.clientProfiles.length)
          profileIndex = 0;

        canCreateRooms = (config.clientProfiles[profileIndex].rights.charAt(0) == '1');
        canSwitchRooms = (config.clientProfiles[profileIndex].rights.charAt(1) == '1');
        canWhisper = (config.clientProfiles[profileIndex].rights.charAt(2) == '1');

        if (config.clientProfiles[profileIndex].rights.charAt(3) == '0') {
          websiteUrl = "";
          pictureUrl = "";
        }

        long roomId = Util.parseLong(packet.getField(1), 10, 0);
        if (roomId == 0) {
          server3 = config.getDefaultChannel();
          if (cachingEnabled != 0)
            server3 = config.getChannel(roomId);
        }
        else
          server3 = config.getChannel(roomId);

        if (server3 == null) {
          closeWithCode(512, 531);
          return;
        }

        if (server3.isClosed) {
          closeWithMessage(512, 530, server3.closeMessage);
          return;
        }

        if (server3.userLimit != -1 && server3.userLimit <= server3.getUserCount()) {
          closeWithCode(512, 529);
          return;
        }

        if ((config.startTime != -1L) && (config.startTime < config.countUsers())) {
          closeWithCode(512, 529);
          return;
        }

        if (server3.isBanned(getAddress(), name)) {
          closeWithCode(512, 528);
          return;
        }

        String loginId = server3.filterProfanity(name);
        if (!server3.checkPassword(packet.getField(4), packet.getField(0),
                packet.getField(2), packet.getField(3), password)) {

          server3.logMessage("[AUTH_FAILED: " + loginId + "] " + address);
          closeWithCode(512, 517);
          return;
        }

        boolean skipJump = false;
        ChatSession member = server3.findUser(loginId);
        if (member != null) {
          if (config.testMode) {
            loginId += Math.round(Math.random() * 9000 + 999);
            if (cachingEnabled == 0)
              skipJump = true;
          }

          if (!skipJump && server3.doubleLoginPolicy == 0) {
            closeWithCode(512, 518);
            return;
          }
          if (!skipJump && server3.doubleLoginPolicy == 1) {
            loginId += Math.round(Math.random() * 9000 + 999);
            if (cachingEnabled == 0)
              skipJump = true;
          }
          if (!skipJump)
            if (server3.doubleLoginPolicy == 2)
              member.closeWithCode(256, 519);
        }

        loggedIn = true;
        loginTime = currentTime;
        lastActivity = currentTime;
        nick = loginId;
        userId = server3.subChannelIds.next();
        idHex = Long.toHexString(userId);
        accessLevel = server3.getNamesLevel(nick);
        server3.userList.add(this);

        if (server3.logServiceMessages) {
          loginId = "";
          if (logger.level >= 5)
            loginId = " (" + clientInfo + ")";
          server3.logMessage("[LOGIN: " + nick + "] " + address + loginId);
        }

        String mainText2 = config.server.productName + " " + config.server.license.getProduct();
        if (config.server.license.hasSecondOption) {
          if (Util.isNotBlank(server3.oemName)) {
            mainText2 = server3.oemName;
          }
        }

        loginId = config.server.version + ", Build #" + config.server.buildNumber;

        sendFields8(512, 515, idHex, nick,
                Long.toString(accessLevel), mainText2,
                loginId, server3.welcomeMessage, Util.longToString(server3.getUserCount()),
                Util.longToString(server3.getChannelCount()));
        if (server3.profanityFilter) {
          loginId = Util.intToString(server3.profanityCheck ? server3.profanityLimit : -1);
          sendFields2(1024, 1025, server3.profaneWords, loginId);
        }
        sendWithText(1024, 1026, Util.intToString(server3.maxMessageLength));
      }
    }
    if (!loggedIn) {
      closeWithCode(512, 517);
      return;
    }

    // -------------------------------------------------------------------------
    //  Changing room
    // -------------------------------------------------------------------------
    if (t1 == 768) {
      if (t2 == 769)
        sendWithText(768, 770, server3.serializeChannels());
      if (t2 == 785)
        sendWithText(768, 786, server3.serializeChannelInfo());
      if (t2 == 771) {
        if (!firstJoin && !canSwitchRooms) {
          sendWithText(256, 257, "You are not allowed to switch rooms.");
          return;
        }
        long roomId = Util.parseLong(packet.getField(0), 10, 0);
        String password = packet.getField(1);
        Channel targetRoom = ((roomId == 0) ? server3.defaultChannel : server3.findChannelById(roomId));
        if (targetRoom == null) {
          targetRoom = server3.defaultChannel;
        }
        if (targetRoom == null)
          return;
        if (targetRoom == room)
          return;
        if (room == null)
          targetRoom = server3.getOrCreateSubChannel(targetRoom);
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
        if (room != null) {
          room.leave(this, targetRoom.hidden ? null : targetRoom.name);
          if (cachingEnabled != 0) {
            server3.userList.remove(this);
          }
        }
        else
          server3.userList.remove(this);
        targetRoom.join(this);
        firstJoin = false;
        if (!config.testMode)
          floodGuard.recordRequest();
      }
      if (t2 == 787) {
        if (!canCreateRooms) {
          sendWithText(256, 257, "You are not allowed to create rooms.");
          return;
        }
        if (server3.channelLimit != -1 && server3.getChannelCount() >= server3.channelLimit) {
          sendWithText(256, 257, "Room limit reached.");
          return;
        }
        String roomName = packet.getField(0);
        String topic = packet.getField(1);
        String password = packet.getField(2);
        if ((hasForbiddenChars(roomName)) || (hasForbiddenChars(topic)) || (hasForbiddenChars(password)) ||
                ((roomName != null) && (roomName.trim().length() < 1 || roomName.length() > 100)) ||
                ((topic != null) && (topic.length() > 100)) ||
                ((password != null) && (password.length() > 20))) {

          server3.logMessage("[INVALID_INPUT: " + roomName + "] " + address);
          closeWithCode(512, 520);
          return;
        }
        if (Util.isNotBlank(roomName)) {
          if (roomName.length() > 0) {
            roomName = server3.filterProfanity(roomName);
            topic = server3.filterProfanity(topic);
            if (server3.findChannelByName(roomName) != null) {
              sendWithText(256, 257, "Room exists.");
              return;
            }
            Channel channel = server3.createChannel(roomName, topic, password, nick);
            if (room != null) {
              room.leave(this, channel.name);
              if (cachingEnabled != 0)
                server3.userList.remove(this);
            }
            else
              server3.userList.remove(this);
            channel.join(this);
          }
        }
        if (!config.testMode)
          floodGuard.recordRequest();
      }
    }

    // -------------------------------------------------------------------------
    //  Commands
    // -------------------------------------------------------------------------
    if (t1 == 1280) {
      if (room == null) {
        sendWithText(256, 257, "Please join a room first!");
        return;
      }
      if (hidden) {
        sendWithText(256, 257, "Can't talk while hidden!");
        return;
      }
      if (muted) {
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
      String message = packet.getField(1);
      if (message != null && message.length() > server3.maxMessageLength) {
        sendWithText(256, 257, "Message too long, truncated.");
        message = message.substring(0, server3.maxMessageLength);
      }

      if (hasForbiddenChars(message)) {
        server3.logMessage("[INVALID_INPUT: " + nick + "] " + address);
        closeWithCode(512, 520);
        return;
      }

      // -----------------------------------------------------------------------
      //  Public chat
      // -----------------------------------------------------------------------
      if (t2 == 1282) {
        if (room.moderated && room.moderator != null && accessLevel == 3) {
          room.moderator.sendFields2(1280, 1552, idHex, message);
          send(1280, 1553);
          if (server3.logPublicMessages) {
            room.log("[SENT_FOR_APPROVAL] [" + nick + "] " + message);
            if (cachingEnabled != 0)
              room.broadcastChat(this, message, false);
          }
        }
        else
          room.broadcastChat(this, message, false);
      }
      if (t2 == 1554 && room.moderator == this) {
        ChatSession user = room.findMember(Long.parseLong(packet.getField(0), 16));
        if (user != null)
          room.broadcastChat(user, message, true);
      }
      if (t2 == 1555 && room.moderator == this) {
        ChatSession user = room.findMember(Long.parseLong(packet.getField(0), 16));
        String userName = "USER_LEFT";
        if (user != null)
          userName = user.nick;
        if (server3.logPublicMessages)
          room.log("[DISCARDED] [" + userName + "] " + message);
      }
      if (config.testMode && t2 == 1284)
        room.broadcastChat(this, message, true);

      // -----------------------------------------------------------------------
      //  Whisper
      // -----------------------------------------------------------------------
      if (t2 == 1283) {
        if (!canWhisper) {
          sendWithText(256, 257, "You are not allowed to send private messages.");
          return;
        }
        if (!room.whisper(this, Util.parseLong(packet.getField(0), 16, 0), message))
          send(1280, 1285);
      }
      // Ignore actions
      if (t2 == 1538) {
        room.broadcast(new Packet(1280, 1538, idHex));
        ignoreMode = 1;
      }
      if (t2 == 1537) {
        room.broadcast(new Packet(1280, 1537, idHex));
        ignoreMode = 0;
      }
      if (t2 == 1539) {
        ChatSession user = room.findMember(Util.parseLong(packet.getField(0), 16, 0));
        if (user != null)
          user.send(new Packet(1280, 1539, idHex));
      }

      // Profanity warning
      if (t2 == 263) {
        send(256, 263);
        if (server3.logServiceMessages)
          room.log("[PROFANITY_WARNED: " + nick + "]");
      }
      if (t2 == 264) {
        server3.addBan(getAddress(), nick, server3.defaultBanTimeout, "Profanity", "Auto", false);
        closeWithMessage(256, 264, server3.kickUrl);
        if (server3.logServiceMessages)
          room.log("[PROFANITY_KICKED: " + nick + "]");
      }
      if (accessLevel > 1 && room.ignoreFloodCheck != true)
        if (!config.testMode && t2 != 1539)
          floodGuard.recordRequest();
    }

    // -------------------------------------------------------------------------
    //  User commands in room
    // -------------------------------------------------------------------------
    if (t1 == 1792) {
      if (room == null) {
        sendWithText(256, 257, "Please join a room first!");
        return;
      }

      // Privilege changes
      if (t2 == 1793) {
        String namesPassword = packet.getField(0);
        if (Util.isNotBlank(namesPassword)) {
          int newLevel = server3.getPasswordLevel(namesPassword);
          if (newLevel == 3)
            if (++guessCount > 3) {
              server3.addBan(getAddress(), nick, server3.defaultBanTimeout, "Password guessing", "Auto", false);
              closeWithCode(256, 257);
              if (server3.logServiceMessages)
                room.log("[PASSWORDGUESS_KICKED: " + nick + "]");
            }
          if (newLevel != accessLevel) {
            accessLevel = newLevel;
            room.broadcast(new Packet(768, 803, idHex, Util.longToString(accessLevel)));
          }
        }
      }
      if (t2 == 1794 && accessLevel != 3) {
        accessLevel = 3;
        room.broadcast(new Packet(768, 803, idHex, Util.longToString(accessLevel)));
      }

      // Functions for levels below 3
      if (t2 == 1808 && accessLevel != 3) {
        long userId = Util.parseLong(packet.getField(0), 16, 0);
        ChatSession user = room.findMember(userId);
        if (user != null && user.accessLevel > accessLevel && !hidden)
          room.broadcast(new Packet(1792, 1809, user.idHex, idHex));
      }
      if (t2 == 1812 && accessLevel <= 1) {
        long userId = Util.parseLong(packet.getField(0), 16, 0);
        ChatSession user = room.findMember(userId);
        if (user != null && user.accessLevel > accessLevel) {
          user.muted = true;
          user.muteExpiry = currentTime + (1 * 60 * 1000);
          if (!hidden)
            room.broadcast(new Packet(1792, 1813, user.idHex, idHex));
        }
      }
      if (t2 == 1810 && accessLevel != 3) {
        long userId = Util.parseLong(packet.getField(0), 16, 0);
        ChatSession user = room.findMember(userId);
        if (user != null && user.accessLevel > accessLevel) {
          if (accessLevel == 2) {
            room.broadcast(new Packet(1792, 1811, user.idHex, idHex));
            room.recordMessage(user.nick);
            room.leave(user, server3.defaultChannel.name);
            server3.getOrCreateSubChannel(server3.defaultChannel).join(user);
          }
          if (accessLevel == 1) {
            server3.addBan(user.getAddress(), user.nick, server3.defaultBanTimeout, "", nick, false);
            user.closeWithMessage(256, 265, server3.kickUrl);
            if (server3.logServiceMessages)
              room.log("[KICKED: " + user.nick + " (" + nick + ")]");
            room.broadcast(new Packet(1792, 1811, user.idHex, idHex));
          }
          if (accessLevel == 0) {
            server3.addBan(user.getAddress(),
                    user.nick,
                    Util.parseInt(packet.getField(1), 10, server3.defaultBanTimeout),
                    packet.getField(2), nick, Util.parseInt(packet.getField(3), 10, 0) == 1);
            user.closeWithMessage(256, 265, server3.kickUrl);
            if (server3.logServiceMessages)
              room.log("[KICKED: " + user.nick + " (" + nick + ")]");
            if (!hidden)
              room.broadcast(new Packet(1792, 1811, user.idHex, idHex));
          }
        }
      }
      if (t2 == 1815 && accessLevel <= 1) {
        long userId = Util.parseLong(packet.getField(0), 16, 0);
        ChatSession user = room.findMember(userId);
        if (user != null)
          sendFields3(1792, 1815,
                user.nick, Util.timeFormat.format(user.loginTime),
                user.getAddress().getAddress());
      }

      // Level 0 functions
      if (accessLevel == 0) {
        if (t2 == 1816) {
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
        if (t2 == 1817)
          server3.broadcast(new Packet(1792, 1817, packet.getField(0)));
      }
      if (t2 == 1872)
        send(1792, 1872);
      if (config.server.license.hasThirdOption) {
        if (t2 == 1888 && accessLevel == 0)
          room.setModerator(this);
        if (t2 == 1889 && accessLevel == 0) {
          long userId = Util.parseLong(packet.getField(0), 16, 0);
          ChatSession user = room.findMember(userId);
          if (user != null) {
            user.accessLevel = (user.accessLevel == 3 ? 1 : 3);
            room.broadcast(new Packet(768, 803, user.idHex, Util.longToString(user.accessLevel), "c"));
          }
        }
      }
    }
    lastActivity = currentTime;
    if (server3.floodCheck)
      switch (floodGuard.getState()) {
        case 1:
          send(256, 258);
          if (cachingEnabled == 0)
            break;
        case 2:
          server3.addBan(getAddress(), nick, server3.defaultBanTimeout, "Flooding", "Auto", false);
          closeWithMessage(256, 259, server3.kickUrl);
          if (server3.logServiceMessages && room != null)
            room.log("[FLOOD_KICKED: " + nick + "]");
          break;
      }
  }

  protected void closeWithCode(int type, int code) {
    closing = true;
    send(type, code);
  }

  protected void closeWithMessage(int type, int code, String message) {
    closing = true;
    sendWithText(type, code, message);
  }

  public String toRecord() {
    return idHex + '\u001E' + nick + '\u001E' + ignoreMode +
            '\u001E' + accessLevel + '\u001E' +
            pictureUrl + '\u001E' + websiteUrl + '\u001E';
  }

  public void send(int t1, int t2) {
    send(new Packet(t1, t2));
  }

  public void sendWithText(int t1, int t2, String txt) {
    send(new Packet(t1, t2, txt));
  }

  public void sendFields2(int t1, int t2, String field1, String field2) {
    send(new Packet(t1, t2, field1, field2));
  }

  public void sendFields3(int t1, int t2, String field1, String field2, String field3) {
    send(new Packet(t1, t2, field1, field2, field3));
  }

  public void sendFields5(int t1, int t2, String field1, String field2, String field3, String field4, String field5) {
    send(new Packet(t1, t2, field1, field2, field3, field4, field5));
  }

  public void sendFields8(int t1, int t2, String field1, String field2, String field3, String field4, String field5, String field6, String field7, String field8) {
    send(new Packet(t1, t2, field1, field2, field3, field4, field5, field6, field7, field8));
  }

  @Override
  public void send(Object packet) {
    super.send(packet);
    if (logger.level >= 5)
      logger.fatal("---> " + packet.toString());
  }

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
