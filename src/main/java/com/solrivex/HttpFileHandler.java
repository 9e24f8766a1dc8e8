/*
 * Answers HTTP requests for the chat server from a document root, through onData. A request is
 * checked and trimmed, and the script path may carry five comma-separated indices. Keep-alive and
 * the shared headers are set first. Then one branch runs. Methods other than GET, POST and HEAD
 * get 501. A query starting "api." runs a plain-text admin command against a channel group. The
 * root path, when no cc.html exists, gets a generated start page. Any other path is served as a
 * file, with gzip and a cache keyed by file time. Every response goes through the sendResponse
 * override, which picks cache headers by path.
 */
package com.solrivex;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import unnamed.ConnectionAcceptor;
import unnamed.FileRequestHandler;
import unnamed.HttpRequest;
import unnamed.HttpResponse;
import unnamed.PacketCodec;
import unnamed.Service;
import unnamed.Util;

class HttpFileHandler extends FileRequestHandler {
    ChatProtocol chatService;
    HttpProtocol controlCenterService;
    ConnectionAcceptor attackLogger;
    final HttpRequestHandler factory;

    public HttpFileHandler(HttpRequestHandler factory, Service owner, PacketCodec codec, ConnectionAcceptor acceptor) {
        super(owner, codec);
        this.factory = factory;
        // Both services are read once from the Server that owns the factory, so this handler keeps
        // the references it saw at construction.
        chatService = ((Server) HttpRequestHandler.getOwnerServer(factory)).chatService;
        controlCenterService = ((Server) HttpRequestHandler.getOwnerServer(factory)).controlCenterService;
        // The acceptor is used only for autoBan after a 501, 404 or 400 response, and only once
        // factory.initialized is set.
        attackLogger = acceptor;
    }

    /**
     * Casts the message to HttpRequest and builds one response. Each path ends in sendResponse
     * except an invalid request, which is logged and closed with no reply. keepAlive,
     * keepAliveCount, service and dateFormat come from FileRequestHandler and are shared across
     * requests on this connection.
     */
    @Override
    public void onData(Object message) {
        // The static flag is read once per request; the loops and labelled blocks below take
        // different exits depending on whether it is zero.
        boolean caching = BaseProtocol.cachingEnabled != 0;
        // Zero is the fallback for every script index, used when the parameters are absent,
        // malformed or out of range; the five values later pick the theme, language and profile
        // and form part of the cache key.
        int serverId = 0;
        int roomId = 0;
        int themeIndex = 0;
        int languageIndex = 0;
        int profileIndex = 0;
        String scriptParams = "";
        // In test mode refreshTimestamp is called on each request; factory.timestamp is what the
        // start page appends after '!' to the script URL.
        if (chatService.testMode) {
            factory.refreshTimestamp();
        }

        HttpRequest request = (HttpRequest) message;
        if (!request.isValid()) {
            service.errorLog.warn("[" + getRemoteAddress() + "] Invalid request");
            close();
        } else {
            // Everything from '!' on is dropped, so the timestamp suffix the start page adds never
            // reaches the file lookup, e.g. "/solrivex.js$1,2,0,0,0!99" becomes
            // "/solrivex.js$1,2,0,0,0".
            int index = request.path.indexOf('!');
            if (index > -1) {
                request.path = request.path.substring(0, index);
            }

            boolean isScript = false;
            // Matched with startsWith because the parameters follow '$' in the path itself; the
            // path is then reset to "/solrivex.js" so the real file is found, and anything after
            // '&' in the parameters is ignored.
            if (request.path.startsWith("/solrivex.js")) {
                isScript = true;
                index = request.path.indexOf('$');
                if (index > -1) {
                    scriptParams = request.path.substring(index + 1);
                    request.path = "/solrivex.js";
                    index = scriptParams.indexOf('&');
                    if (index > -1) {
                        scriptParams = scriptParams.substring(0, index);
                    }
                }

                if (Util.isNotBlank(scriptParams)) {
                    // With a limit of 5 the split needs all five fields; "1,2" gives two pieces,
                    // so every index stays zero.
                    String[] params = scriptParams.split(",", 5);
                    if (params.length == 5) {
                        serverId = Util.parseInt(params[0], 10, 0);
                        // An unknown server id falls back to 0, and the room check below calls
                        // findChannelById on getChannel(serverId) directly, so channel 0 must
                        // resolve.
                        if (chatService.getChannel(serverId) == null) {
                            serverId = 0;
                        }

                        // The room id is checked only within the chosen server; a room that is not
                        // there becomes 0.
                        roomId = Util.parseInt(params[1], 10, 0);
                        if (chatService.getChannel(serverId).findChannelById(roomId) == null) {
                            roomId = 0;
                        }

                        // Each index is bounded by its array, e.g. with three themes a value of 3
                        // or -1 becomes 0, so buildPageBytes can index these arrays without
                        // further checks.
                        themeIndex = Util.parseInt(params[2], 10, 0);
                        if (themeIndex < 0 || themeIndex >= chatService.visualThemes.length) {
                            themeIndex = 0;
                        }

                        languageIndex = Util.parseInt(params[3], 10, 0);
                        if (languageIndex < 0 || languageIndex >= chatService.languages.length) {
                            languageIndex = 0;
                        }

                        profileIndex = Util.parseInt(params[4], 10, 0);
                        if (profileIndex < 0 || profileIndex >= chatService.clientProfiles.length) {
                            profileIndex = 0;
                        }
                    }
                }
            }

            // Keep-alive needs a Connection header that is not "Close", so a request with no such
            // header closes after the reply.
            String connection = request.getHeader("Connection");
            keepAlive = connection != null && !connection.equalsIgnoreCase("Close");
            // The keep-alive cap: with maxKeepAliveRequests at 100, a request arriving when
            // keepAliveCount is 98 stays open (99 < 100), and one at 99 closes.
            keepAlive &= keepAliveCount + 1 < service.maxKeepAliveRequests;
            // Epoch zero stands for "no usable If-Modified-Since"; a missing or unparseable header
            // both give it, and the body branch then always sends a full 200.
            Date ifModifiedSince = new Date(0L);
            String modifiedHeader = request.getHeader("If-Modified-Since");
            if (modifiedHeader != null) {
                try {
                    ifModifiedSince = dateFormat.parse(modifiedHeader);
                } catch (ParseException e) {
                    ifModifiedSince = new Date(0L);
                }
            }

            String acceptEncoding = request.getHeader("Accept-Encoding");
            // Any Accept-Encoding containing "gzip" counts, with no q-value parsing.
            boolean acceptsGzip = acceptEncoding != null && acceptEncoding.contains("gzip");
            HttpResponse response = new HttpResponse();
            response.setHeader("Server", service.serverName);
            response.setHeader("Date", dateFormat.format(new Date()));
            response.setHeader("Content-Type", "text/html");
            response.setHeader("X-UA-Compatible", "IE=EmulateIE7");
            response.setHeader("Connection", keepAlive ? "Keep-Alive" : "Close");
            // An empty default body means error statuses go out with no content.
            response.setBodyText("");
            String method = request.getMethod();
            String path = request.getPath();
            // The 501 reply is sent before the ban and close, so the client still receives the
            // status.
            if (!method.equals("GET") && !method.equals("POST") && !method.equals("HEAD")) {
                response.setStatus(501);
                keepAlive = false;
                sendResponse(response, request, false);
                if (factory.initialized) {
                    attackLogger.autoBan(getAddress(), 5L, "ATTACK_PREVENTION");
                    close();
                }

            } else {
                // The request path is appended directly to documentRoot, and whether that name
                // exists on disk decides between 404 and every later branch.
                String filePath = service.documentRoot + path;
                if (method != null && path != null) {
                    if ((new File(filePath)).exists()) {
                        // The API needs an existing target such as "/" plus a query beginning
                        // "api."; the IP filter only applies when it holds at least one pattern,
                        // so an empty list admits every address.
                        if (request.query != null && request.query.startsWith("api.")) {
                            if (controlCenterService.ipFilter.getPatterns().size() != 0 && !controlCenterService.ipFilter.matchesAny(getAddress())) {
                                response.setStatus(403);
                                sendResponse(response, request, false);
                            } else {
                                response.setStatus(200);
                                // Drops the four characters of "api.", e.g. "api.vs=3,UserCount"
                                // leaves "vs=3,UserCount".
                                String command = request.query.substring(4);
                                ChannelGroup group = chatService.getDefaultChannel();
                                int comma = command.indexOf(",");
                                // An optional "vs=<id>," prefix picks the channel group. For
                                // "vs=3,UserCount" the comma is at 4, substring(3, 4) is "3", and
                                // the command becomes "UserCount". Id 0 stays on the default group
                                // while the flag is zero. An id with no group ends the request
                                // with an error body.
                                if (command.startsWith("vs=") && comma > 0) {
                                    long groupId = Util.parseLong(command.substring(3, comma), 10, 0L);
                                    if (groupId == 0L) {
                                        group = chatService.getDefaultChannel();
                                        if (caching) {
                                            group = chatService.getChannel(groupId);
                                        }
                                    } else {
                                        group = chatService.getChannel(groupId);
                                    }

                                    if (group == null) {
                                        response.setBodyText("ERR: Virtual server does not exist.");
                                        sendResponse(response, request, false);
                                        return;
                                    }

                                    command = command.substring(comma + 1);
                                }

                                // Every command is checked by its own if, not else-if, and any
                                // command that matches none keeps this error text as the body.
                                String result = "ERR: Unknown command: " + command;
                                if (command.equals("Time")) {
                                    result = (new Date()).toString();
                                }

                                // These packet figures come from the service manager, so they
                                // cover the whole server rather than the selected group.
                                if (command.equals("InMPS")) {
                                    result = Util.longToString(chatService.getManager().getIncomingPacketStats().getLatest());
                                }

                                if (command.equals("OutMPS")) {
                                    result = Util.longToString(chatService.getManager().getOutgoingPacketStats().getLatest());
                                }

                                if (command.equals("UserCount")) {
                                    result = Util.longToString(group.getUserCount());
                                }

                                if (command.equals("RoomCount")) {
                                    result = Util.longToString(group.getChannelCount());
                                }

                                // Joins room names with ", " and puts no separator after the last
                                // one; an empty group gives an empty body.
                                if (command.equals("RoomList")) {
                                    result = "";

                                    for (int i = 0; i < group.channels.size(); ++i) {
                                        result = result + ((Channel) group.channels.get(i)).name + (i < group.channels.size() - 1 ? ", " : "");
                                        if (caching) {
                                            break;
                                        }
                                    }
                                }

                                // Each entry is "id: name (members)", e.g. "4: Lobby (12)".
                                if (command.equals("DetailedRoomList")) {
                                    result = "";

                                    for (int i = 0; i < group.channels.size(); ++i) {
                                        result = result + ((Channel) group.channels.get(i)).channelId + ": " + ((Channel) group.channels.get(i)).name + " (" + ((Channel) group.channels.get(i)).getMemberCount() + ")" + (i < group.channels.size() - 1 ? ", " : "");
                                        if (caching) {
                                            break;
                                        }
                                    }
                                }

                                // The room name is everything after "UsersIn="; an unknown name
                                // answers "ERR: Room does not exist." while the flag is zero.
                                if (command.startsWith("UsersIn=")) {
                                    Channel room = group.findChannelByName(command.substring(8));
                                    usersIn:
                                    {
                                        if (room == null) {
                                            result = "ERR: Room does not exist.";
                                            if (!caching) {
                                                break usersIn;
                                            }
                                        }

                                        result = "";

                                        for (int i = 0; i < room.members.size(); ++i) {
                                            ChatSession session = (ChatSession) room.members.get(i);
                                            result = result + session.nick + (i < room.members.size() - 1 ? ", " : "");
                                            if (caching) {
                                                break;
                                            }
                                        }
                                    }
                                }

                                // With the flag at zero a match only ends the scan of that room,
                                // so the outer loop goes on and the last room holding the nick
                                // wins; no match leaves an empty body.
                                if (command.startsWith("WhereIs=")) {
                                    String nick = command.substring(8);
                                    result = "";
                                    Iterator channelIterator = group.channels.iterator();

                                    while (channelIterator.hasNext()) {
                                        Channel channel = (Channel) channelIterator.next();
                                        Iterator memberIterator = channel.members.iterator();

                                        while (memberIterator.hasNext()) {
                                            ChatSession session = (ChatSession) memberIterator.next();
                                            if (session.nick.equals(nick)) {
                                                result = channel.name;
                                                if (!caching) {
                                                    break;
                                                }
                                            }

                                            if (caching) {
                                                break;
                                            }
                                        }

                                        if (caching) {
                                            break;
                                        }
                                    }
                                }

                                // One line per room, "id: name: nick1, nick2" then CRLF. A room
                                // with no members still gets "id: name: " and CRLF from the step
                                // after the labelled block, which a populated room skips.
                                if (command.equals("WhoWhere")) {
                                    result = "";
                                    Iterator channelIterator = group.channels.iterator();

                                    while (channelIterator.hasNext()) {
                                        Channel channel = (Channel) channelIterator.next();
                                        result = result + channel.channelId + ": " + channel.name + ": ";
                                        listMembers:
                                        {
                                            if (channel.members.size() > 0) {
                                                for (int i = 0; i < channel.members.size(); ++i) {
                                                    ChatSession session = (ChatSession) channel.members.get(i);
                                                    result = result + session.nick + (i < channel.members.size() - 1 ? ", " : "\r\n");
                                                    if (caching) {
                                                        break;
                                                    }
                                                }

                                                if (!caching) {
                                                    break listMembers;
                                                }
                                            }

                                            result = result + "\r\n";
                                        }

                                        if (caching) {
                                            break;
                                        }
                                    }
                                }

                                // Sends the text to the whole group; an empty text sends nothing,
                                // and the body is empty either way.
                                if (command.startsWith("Broadcast=")) {
                                    String text = command.substring(10);
                                    result = "";
                                    if (text.length() > 0) {
                                        group.broadcast(new Packet(1792, 1817, text));
                                    }
                                }

                                // The split is at the first comma, so the message text may itself
                                // contain commas; a missing comma answers "ERR:", while an unknown
                                // room or empty text gives an empty body and sends nothing.
                                if (command.startsWith("SendToRoom=")) {
                                    String arguments = command.substring(11);
                                    int separator = arguments.indexOf(',');
                                    sendToRoom:
                                    {
                                        if (separator == -1) {
                                            result = "ERR:";
                                            if (!caching) {
                                                break sendToRoom;
                                            }
                                        }

                                        result = "";
                                        String roomName = arguments.substring(0, separator);
                                        String text = arguments.substring(separator + 1);
                                        Channel room = group.findChannelByName(roomName);
                                        if (text.length() > 0 && room != null) {
                                            room.broadcast(new Packet(1792, 1817, text));
                                        }
                                    }
                                }

                                // While the flag is zero a match ends only that room's scan, so a
                                // nick found in several rooms receives the message once per room;
                                // the body is empty whether or not anyone matched.
                                if (command.startsWith("SendToUser=")) {
                                    String arguments = command.substring(11);
                                    int separator = arguments.indexOf(',');
                                    sendToUser:
                                    {
                                        if (separator == -1) {
                                            result = "ERR:";
                                            if (!caching) {
                                                break sendToUser;
                                            }
                                        }

                                        result = "";
                                        String nick = arguments.substring(0, separator);
                                        String text = arguments.substring(separator + 1);
                                        Iterator channelIterator = group.channels.iterator();

                                        while (channelIterator.hasNext()) {
                                            Channel channel = (Channel) channelIterator.next();
                                            Iterator memberIterator = channel.members.iterator();

                                            while (memberIterator.hasNext()) {
                                                ChatSession session = (ChatSession) memberIterator.next();
                                                if (session.nick.equals(nick)) {
                                                    session.send(new Packet(1792, 1817, text));
                                                    if (!caching) {
                                                        break;
                                                    }
                                                }

                                                if (caching) {
                                                    break;
                                                }
                                            }

                                            if (caching) {
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Arguments are name, topic, password and flag. "hidden", "on",
                                // "yes" or "true" in the fourth place hide the room, e.g.
                                // "AddRoom=Lobby,Hi,,yes" gives topic "Hi", an empty password and
                                // a hidden room. String.split drops trailing empty strings, so
                                // "AddRoom=Lobby,,," leaves one element and all defaults. An empty
                                // name keeps "ERR:".
                                if (command.startsWith("AddRoom=")) {
                                    String[] roomArgs = command.substring(8).split(",");
                                    String roomName = roomArgs[0];
                                    String roomTopic = "";
                                    String roomPassword = "";
                                    boolean hidden = false;
                                    result = "ERR:";
                                    if (roomArgs.length > 1) {
                                        roomTopic = roomArgs[1];
                                    }

                                    if (roomArgs.length > 2) {
                                        roomPassword = roomArgs[2];
                                    }

                                    if (roomArgs.length > 3) {
                                        hidden = roomArgs[3].equals("hidden");
                                        if (roomArgs[3].equals("on") || roomArgs[3].equals("yes") || roomArgs[3].equals("true")) {
                                            hidden = true;
                                        }
                                    }

                                    if (roomName.length() > 0) {
                                        Channel created = group.createChannel(roomName, roomTopic, roomPassword, "");
                                        if (hidden) {
                                            created.hidden = true;
                                        }

                                        result = "ID: " + created.channelId;
                                    }
                                }

                                // The room is found by name but removed by its channelId.
                                if (command.startsWith("RemoveRoom=")) {
                                    String roomName = command.substring(11);
                                    result = "ERR:";
                                    Channel room = group.findChannelByName(roomName);
                                    if (room != null) {
                                        group.removeChannel(room.channelId);
                                        result = "OK";
                                    }
                                }

                                // Matched as a prefix, so any command starting "SaveConfiguration"
                                // persists the channels and answers "OK".
                                if (command.startsWith("SaveConfiguration")) {
                                    chatService.saveChannels();
                                    result = "OK";
                                }

                                // The reply goes out as 200 with the text/html Content-Type set
                                // earlier.
                                response.setBodyText(result);
                                sendResponse(response, request, false);
                            }
                        } else if (path.equals("/") && !(new File(filePath + "cc.html")).exists()) {
                            response.setStatus(200);
                            // Only the first query segment before '&' is kept, and any '=' in it
                            // discards it, so "?1,2,0,0,0" passes through and "?room=2" becomes
                            // empty.
                            String startParams = request.query != null ? request.query : "";
                            int ampersand = startParams.indexOf('&');
                            if (ampersand != -1) {
                                startParams = startParams.substring(0, ampersand);
                            }

                            if (startParams.indexOf('=') != -1) {
                                startParams = "";
                            }

                            // keep the parameters from breaking out of the script string and the src attribute
                            startParams = startParams.replace("\\", "%5C").replace("'", "%27").replace("\"", "%22").replace("<", "%3C").replace(">", "%3E");

                            // The script URL is "solrivex.js$params!timestamp", the same shape
                            // that the '!' and '$' handling at the top of onData takes apart.
                            String page = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n<html><head><title></title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head>\n<body><noscript><b>This application requires JavaScript.</b><br/>Your browser either does not support JavaScript or scripts are being blocked.</noscript>\n<script type=\"text/javascript\">document.write('<script type=\"text/javascript\" src=\"solrivex.js$" + startParams + "!" + factory.timestamp + "\"><\\/script>');</script></body></html>";
                            boolean refererTrusted = false;
                            String referer = request.getHeader("Referer");
                            // The Referer check only runs when trusted hosts are configured and
                            // the header is longer than seven characters; otherwise the page is
                            // served to anyone.
                            if (referer != null && referer.length() > 7 && chatService.trustedHosts != null && chatService.trustedHosts.length > 0) {
                                // strips the scheme, e.g. "http://" or "https://"
                                String refererHost = referer.substring(referer.indexOf("://") + 3);
                                for (String trustedHost : chatService.trustedHosts) {
                                    // the whole host name, then a port, path, query or nothing
                                    if (refererHost.matches(Pattern.quote(trustedHost) + "([:/?#].*)?")) {
                                        refererTrusted = true;
                                    }

                                    if (caching) {
                                        break;
                                    }
                                }

                                if (!refererTrusted) {
                                    response.setStatus(403);
                                    sendResponse(response, request, false);
                                    return;
                                }
                            }

                            // getBytes uses the platform default charset, while the page declares
                            // utf-8.
                            response.setBody(page.getBytes());
                            sendResponse(response, request, false);
                        } else {
                            resolvePath:
                            {
                                // A path ending in "/" is served as its cc.html, which needs to
                                // exist and passes the same IP filter as the API; without cc.html
                                // the reply is 403.
                                if (filePath.endsWith("/")) {
                                    String indexPath = filePath + "cc.html";
                                    if (!(new File(indexPath)).exists()) {
                                        response.setStatus(403);
                                        sendResponse(response, request, false);
                                        return;
                                    }

                                    filePath = indexPath;
                                    if (controlCenterService.ipFilter.getPatterns().size() != 0 && !controlCenterService.ipFilter.matchesAny(getAddress())) {
                                        response.setStatus(403);
                                        sendResponse(response, request, false);
                                        return;
                                    }

                                    if (!caching) {
                                        break resolvePath;
                                    }
                                }

                                // A directory named without a trailing slash is redirected with
                                // 301 to the same path plus "/", so the next request takes the
                                // cc.html branch.
                                if ((new File(filePath)).isDirectory()) {
                                    response.setStatus(301);
                                    response.setHeader("Location", path + "/");
                                    sendResponse(response, request, false);
                                    return;
                                }
                            }

                            File file = new File(filePath);
                            long lastModified = file.lastModified();
                            // Files longer than maxResponseLength are refused with 403 before any
                            // reading.
                            if (file.length() > service.maxResponseLength) {
                                response.setStatus(403);
                                sendResponse(response, request, false);
                                return;
                            }

                            boolean cached = false;
                            String extension = getExtension(filePath);
                            // The MIME type comes from the extension, replacing the text/html
                            // default.
                            response.setHeader("Content-Type", service.getMimeType(extension));

                            sendBody:
                            {
                                try {
                                    // && binds tighter than ||. A full body is sent when no usable
                                    // If-Modified-Since arrived, or when the file is more than
                                    // 1000 ms newer than it and no If-None-Match header is
                                    // present. For a header time T, a file modified at T+500 gets
                                    // 304; at T+1500 with no If-None-Match it gets 200.
                                    if (ifModifiedSince.getTime() == 0L || lastModified - ifModifiedSince.getTime() > 1000L && request.getHeader("If-None-Match") == null) {
                                        response.setStatus(200);
                                        // For HEAD only Content-Length is set from the file size
                                        // and no body is built while the flag is zero.
                                        if (method.equals("HEAD")) {
                                            response.setHeader("Content-Length", "" + file.length());
                                            if (!caching) {
                                                break sendBody;
                                            }
                                        }

                                        response.setHeader("Last-Modified", dateFormat.format(lastModified));
                                        // The key is the path followed by the five indices without
                                        // separators, e.g. "/srv/solrivex.js" with indices
                                        // 1,2,0,0,0 gives "/srv/solrivex.js12000". Cache lookups
                                        // also pass lastModified, tying each entry to the file's
                                        // modification time.
                                        String cacheKey = filePath + serverId + roomId + themeIndex + languageIndex + profileIndex;
                                        byte[] body;
                                        loadBody:
                                        {
                                            // Gzipped bodies live under a separate "GZIP"-prefixed
                                            // key, so the plain and compressed forms of one file
                                            // are cached apart.
                                            if (acceptsGzip && isCompressible(extension)) {
                                                response.setHeader("Content-Encoding", "gzip");
                                                body = service.cache.get("GZIP" + cacheKey, lastModified);
                                                if (body == null) {
                                                    // On a miss the built body is stored and cached
                                                    // stays false; a hit sets cached to true, and that
                                                    // flag is handed to sendResponse.
                                                    body = gzip(buildPageBytes(isScript, file, serverId, roomId, profileIndex, languageIndex, themeIndex));
                                                    service.cache.put("GZIP" + cacheKey, lastModified, body);
                                                    if (!caching) {
                                                        break loadBody;
                                                    }
                                                }

                                                cached = true;
                                                if (!caching) {
                                                    break loadBody;
                                                }
                                            }

                                            // Plain path: taken when gzip is not accepted or the
                                            // extension is not compressible.
                                            body = service.cache.get(cacheKey, lastModified);
                                            if (body == null) {
                                                body = buildPageBytes(isScript, file, serverId, roomId, profileIndex, languageIndex, themeIndex);
                                                service.cache.put(cacheKey, lastModified, body);
                                                if (caching) {
                                                    cached = true;
                                                }
                                            } else {
                                                cached = true;
                                            }
                                        }

                                        response.setBody(body);
                                        if (caching) {
                                            response.setStatus(304);
                                        }
                                    } else {
                                        // A client copy that is current gets 304 and no body.
                                        response.setStatus(304);
                                    }
                                } catch (Exception e) {
                                    response.setStatus(500);
                                    service.errorLog.error(getRemoteAddress() + " - \"" + request.getRequestLine() + "\" ", e);
                                }
                            }

                            sendResponse(response, request, cached);
                        }
                    } else {
                        // A missing file costs a ban of 1, against 5 for bad methods and null
                        // paths, and ends keep-alive once the factory is initialized.
                        response.setStatus(404);
                        sendResponse(response, request, false);
                        if (factory.initialized) {
                            attackLogger.autoBan(getAddress(), 1L, "ATTACK_PREVENTION");
                            keepAlive = false;
                        }
                    }

                } else {
                    response.setStatus(400);
                    sendResponse(response, request, false);
                    if (factory.initialized) {
                        attackLogger.autoBan(getAddress(), 5L, "ATTACK_PREVENTION");
                        keepAlive = false;
                    }

                }
            }
        }
    }

    /**
     * Builds the body for a file. For the script, the response is the language file, a tsrc line
     * for the theme, the script, and then a line of settings. Those settings put the server, room
     * and profile ids, plus the profile's rights, features and mask, in quotes. The indices must
     * already be in range, which onData ensures. Any other file, or the script when the flag is
     * nonzero, is returned as read.
     */
    private byte[] buildPageBytes(boolean isScript, File file, int serverId, int roomId, int profileIndex, int languageIndex, int themeIndex) throws IOException {
        byte[] result;
        if (isScript) {
            byte[] script = this.readFile(file);
            // Settings come last, so in the browser these assignments run after the script's own
            // top-level code.
            byte[] settings = ("BL.sID='" + serverId + "';" + "BL.rID='" + roomId + "';" + "BL.pID='" + profileIndex + "';" + "BL.ur='" + this.chatService.clientProfiles[profileIndex].rights + "';" + "SD.s='" + this.chatService.clientProfiles[profileIndex].features + "';" + "L.v='" + this.chatService.clientProfiles[profileIndex].mask + "';\n").getBytes();
            byte[] themeSource = ("var tsrc='" + this.chatService.visualThemes[themeIndex].value + "';\n").getBytes();
            // The language file is read from documentRoot + "/lang/" plus the configured name at
            // languageIndex.
            byte[] language = this.readFile(new File(this.service.documentRoot + "/lang/" + this.chatService.languages[languageIndex]));
            // language file, theme source, script, then the client settings
            result = new byte[script.length + settings.length + language.length + themeSource.length];
            System.arraycopy(language, 0, result, 0, language.length);
            System.arraycopy(themeSource, 0, result, language.length, themeSource.length);
            System.arraycopy(script, 0, result, language.length + themeSource.length, script.length);
            System.arraycopy(settings, 0, result, language.length + themeSource.length + script.length, settings.length);
            if (BaseProtocol.cachingEnabled == 0) {
                return result;
            }
        }

        result = this.readFile(file);
        return result;
    }

    /**
     * Adds cache headers before delegating. "/", any ".html" path and "api." queries get no-store,
     * no-cache headers so pages and command results are fetched fresh. Every other path gets a
     * far-future Expires, a long max-age and ETag "*". When the static flag is nonzero, the first
     * group gets the long-lived headers as well.
     */
    @Override
    public void sendResponse(HttpResponse response, HttpRequest request, boolean cached) {
        int cachingFlag = BaseProtocol.cachingEnabled;
        if (request.getPath().equals("/") || request.getPath().endsWith(".html") || request.query != null && request.query.startsWith("api.")) {
            response.setHeader("Expires", "Fri, 06 Oct 1972 11:30:00 GMT");
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            if (cachingFlag != 0) {
                response.setHeader("Expires", "Thu, 06 Oct 2022 11:30:00 GMT");
                response.setHeader("Cache-Control", "max-age=315360000");
                response.setHeader("ETag", "*");
            }
        } else {
            response.setHeader("Expires", "Thu, 06 Oct 2022 11:30:00 GMT");
            response.setHeader("Cache-Control", "max-age=315360000");
            response.setHeader("ETag", "*");
        }

        super.sendResponse(response, request, cached);
    }
}
