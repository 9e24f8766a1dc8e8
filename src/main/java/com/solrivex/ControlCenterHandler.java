/*
 * Serves one control-center admin connection. Each decoded Packet arrives in onData, which
 * dispatches on its group and code: a group 80 handshake, then a password login, then requests for
 * stats, listings of virtual servers, channels and users, and settings changes. State kept per
 * connection (handshake flags, authenticated, closing, the current and listed virtual server and
 * channel, and the selected profile and theme index) lasts across packets and decides which
 * requests are honoured. Replies go out through the sendCommand and queueCommand overloads, which
 * all call send. Settings changes are written to the server's config objects and saved, and some
 * also trigger server.reload.
 */
package com.solrivex;

import java.util.Date;
import java.util.List;

import unnamed.ClientHandler;
import unnamed.DurationFormat;
import unnamed.Logger;
import unnamed.NetworkUtils;
import unnamed.PacketCodec;
import unnamed.Service;
import unnamed.TrafficStats;
import unnamed.Util;

/**
 * Built on ClientHandler. The constructor wires references to the owning HttpProtocol, the Server
 * and the chat service, and the ClientHandler callbacks onData, onWritten and onClose drive
 * everything after that.
 */
public class ControlCenterHandler extends ClientHandler
{
	/**
	 * The service that created this handler. It holds the admin name and password, the IP filter
	 * and the feature-settings array, all of which this handler reads and replaces at runtime.
	 */
	HttpProtocol controlCenterService;
	ChatProtocol chatService;
	Server server;
	Logger log;

	/**
	 * Taken from the login packet before the password is checked, so failed and denied attempts
	 * are logged with the name the client sent.
	 */
	String adminName;

	/**
	 * Filled on the first packet and then reused for every login, logout and denial log line.
	 */
	String clientAddress;

	/**
	 * Set together with authenticated on a successful login. The group 0x300 settings block tests
	 * loggedIn, while every branch after the login block tests authenticated.
	 */
	boolean loggedIn = false;
	long loginTime;
	boolean authenticated = false;
	/**
	 * Once set by sendAndClose, onData drops all further input and onWritten closes the connection
	 * after the pending write.
	 */
	boolean closing = false;
	/**
	 * Lets exactly one packet outside group 80 pass without a completed handshake. Handshake
	 * packets return before this flag is cleared.
	 */
	private boolean firstMessage = true;
	private boolean handshakeStarted = false;
	private boolean handshakeDone = false;

	/**
	 * The edit target for group 0x300 commands and for the ban commands 0x420 and 0x421.
	 */
	ChannelGroup currentServer;
	/**
	 * The listedServer and listedChannel pair is what the group 0x400 browse requests last
	 * displayed. Keeping them apart from currentServer means browsing never changes which server
	 * or channel the settings commands edit.
	 */
	ChannelGroup listedServer;
	Channel currentChannel;
	Channel listedChannel;
	/**
	 * Used directly as an index into chatService.clientProfiles by sendActiveProfile,
	 * sendProfileList and code 0x348. It is set by code 0x347.
	 */
	int profileIndex = 0;
	int unusedProfileSlot = 0;
	/**
	 * Used directly as an index into chatService.visualThemes by sendActiveTheme and code 0x352.
	 * It is set by code 0x351.
	 */
	int themeIndex = 0;
	int unusedThemeSlot = 0;

	/**
	 * Counters taken from the chat service. sendStats, sendStatsSnapshot and resetStats read or
	 * reset these same references.
	 */
	TrafficStats userStats;
	TrafficStats bytesOutStats;
	TrafficStats memoryStats;
	TrafficStats connectionStats;

	public ControlCenterHandler(Service service, PacketCodec codec)
	{
		super(service, codec);
		int flag = HttpProtocol.flag;

		// The cast requires the service to be an HttpProtocol, otherwise construction throws
		// ClassCastException.
		controlCenterService = (HttpProtocol) service;
		server = controlCenterService.server;

		chatService = server.chatService;

		log = controlCenterService.activityLog;

		userStats = chatService.userStats;
		bytesOutStats = chatService.getManager().getBytesOutStats();
		connectionStats = chatService.getManager().getConnectionStats();

		// A nonzero HttpProtocol.flag inverts the static Service.debugToggle each time a handler
		// is constructed, so the toggle flips once per connection.
		if (flag != 0)
			Service.debugToggle = !Service.debugToggle;
	}

	/**
	 * Dispatches one incoming Packet. The checks run in this order: handshake, first-message rule,
	 * login, authentication gate, then the 0x400 browse group and the 0x300 settings group. Most
	 * branches reply and return, but in the 0x400 group each code is tested with its own if, so a
	 * code rewritten by one branch can be picked up by a later one.
	 */
	@Override public void onData(Object obj)
	{
		int flag = HttpProtocol.flag;

		// After sendAndClose, any packets still arriving before the close are ignored.
		if (closing)
			return;

		// Captured once per packet, so every user's session duration in a 0x408 listing is
		// measured against the same instant.
		long currentTime = System.currentTimeMillis();
		int code, group;

		Packet p = (Packet) obj;
		group = p.getGroup();
		code = p.getCode();

		// At log level 5 or higher every incoming packet is traced; send does the same for
		// outgoing packets.
		if (log.level >= 5)
			log.fatal("<--- " + p.toString());

		if (clientAddress == null)
			clientAddress = this.getAddress().getAddress();

		if (group == 80)
		{
			// Code 153 returns stats before any handshake or login check, so an unauthenticated
			// client can read the live user and traffic figures.
			if (code == 153)
			{
				sendStats();
				return;
			}

			// Code 81 starts the handshake and is answered with 81 and 82. The client must then
			// send 82 to complete it.
			if (code == 81)
			{
				handshakeStarted = true;
				sendCommand(80, 81);
				sendCommand(80, 82);
				return;
			}
			else if (code == 82)
			{
				// A code 82 without a prior 81 is rejected with 256/84 and the connection is
				// marked for closing.
				if (!handshakeStarted)
				{
					sendAndClose(256, 84);
					if (flag == 0) return;
				}
				handshakeDone = true;
				sendCommand(80, 83);
				return;
			}
		}

		// only the first message may skip the handshake
		if (!firstMessage && !handshakeDone)
		{
			// Trace: if the first packet is the login 0x201, it passes and clears firstMessage.
			// The next non-handshake packet then closes the connection unless 81 and 82 were
			// exchanged before.
			sendAndClose(256, 84);
			return;
		}
		else if (firstMessage)
			firstMessage = false;

		if (group == 0x200) // Authentication message
		{
			// Code 0x202 is answered with 0x204 and the connection closes, whether or not the
			// client is logged in.
			if (code == 0x202)
			{
				sendAndClose(0x200, 0x204);
				return;
			}
			else if (!authenticated && code == 0x201) // Authentication request
			{
				adminName = p.getString(0);
				String password = p.getString(1);

				// The name is compared case-insensitively. On a mismatch this branch does nothing,
				// and control reaches the authentication gate below, which replies 0x205 and
				// closes.
				if (!this.controlCenterService.adminUserName.equalsIgnoreCase(adminName))
				{
					;
				}
				else if (this.controlCenterService.ipFilter.getPatterns().size() == 0 || this.controlCenterService.ipFilter.matchesAny(this.getAddress()))
				{
					// The password comparison is exact and case-sensitive.
					if (this.controlCenterService.adminPassword.equals(password))
					{
						loggedIn = true;
						authenticated = true;
						loginTime = System.currentTimeMillis();

						// if no trusted ips, trust the local addresses and this client
						if (this.controlCenterService.ipFilter.getPatterns().size() == 0)
						{
							// On the first login with no configured filter, the filter object is
							// replaced by the local addresses plus this client's address. Later
							// logins from other hosts are then refused with 518.
							this.controlCenterService.ipFilter = NetworkUtils.getLocalAddresses();
							this.controlCenterService.ipFilter.add(this.getAddress());
						}

						log.debug("[LOGIN: " + adminName + "] " + clientAddress);

						// Passing false means the feature flags go out only while at least one of
						// them is still "false".
						sendNicState(false);

						// Send admin password
						this.queueCommand(0x300, 0x301, this.controlCenterService.adminPassword, this.controlCenterService.ipFilter.toString().trim());

						// Send chat server url
						this.queueCommand(0x300, 0x304, server.chatService.url, null,
							server.controlCenterService.baseUrl, null);

						// Send chat server advanced settings
						this.queueCommand(0x300, 0x315, server.config.getString("maxConnections", "3000"),
							server.config.getString("maxConnectionsPerIP", "10"),
							server.config.getString("maxConnectionsPerSubnet", "100"),
							server.config.getString("backlog", "500"),
							server.config.getString("clientSocketBufferSize", "2048"),
							server.config.getString("clientSendQueueSize", "500"),
							Util.booleanToString(server.config.getBoolean("runningInTestMode", false)));

						// Tell the client about updates.
						this.queueCommand(0x300, 0x314, server.updateChecker.updateReady ? "1" : "0", server.updateChecker.lastCheckTime);

						// Send the virtual server definitions
						if (server.license.getVirtualServers() > 0)
							this.sendCommand(0x300, 0x330, server.chatService.serializeChannels());

						this.sendKeyList(); // list of available language keys
						this.sendProfileList(); // List of client profiles
						this.sendThemeList(); // List of visual themes

						// Send current active virtual server, settings, and channel info
						currentServer = server.chatService.getDefaultChannel();
						currentChannel = currentServer.getDefaultChannel();
						listedServer = chatService.getDefaultChannel();
						// At this point listedServer and currentServer are the same group, so
						// taking the default channel from currentServer gives the listed server's
						// default.
						listedChannel = currentServer.getDefaultChannel();
						// Sends the full settings of the default virtual server. This includes the
						// channel list, the active channel and a trailing 0x900.
						sendServerSettings();
						sendActiveChannel();
						sendActiveProfile();

						// Send initial traffic stats
						sendStats();

						// Group 512 is 0x200. This packet carries product, license and build
						// information and closes the login reply sequence.
						this.queueCommand(512, 515, server.productName, server.license.getProduct(), server.license.getUsersText(), server.license.getId(), server.version,
							server.buildNumber, server.buildDate, server.systemInfo);

						return;
					}
					else
					{
						// Wrong password: the client receives 517 and the connection closes.
						this.sendAndClose(512, 517);
						log.debug("[AUTHENTICATION_FAILED: " + adminName + "] " + clientAddress);
						return;
					}
				}
				else
				{
					// The name matched but the address is outside the filter. The client receives
					// 518 with its own address, and the connection closes.
					this.sendAndClose(512, 518, clientAddress);
					log.debug("[ADMIN_ACCESS_DENIED] " + clientAddress);
					return;
				}
			}
		}

		// Every packet that reaches this point from an unauthenticated connection is answered with
		// 0x205, and the connection closes.
		if (!authenticated)
		{
			sendAndClose(0x200, 0x205);
			return;
		}

		if (group == 0x400)
		{
			if (code == 0x402)
			{
				// The first string selects the period. An unparseable value becomes 0, the
				// five-minute period.
				sendStatsSnapshot(Util.parseInt(p.getString(0), 10, 0));
			}

			if (code == 0x403)
			{
				// The reset happens before both replies, so the snapshot and the live stats that
				// follow reflect the cleared counters.
				resetStats();
				sendStatsSnapshot(Util.parseInt(p.getString(0), 10, 0));
				sendStats();
			}

			if (code == 0x405)
			{
				// With virtual servers licensed, each server is listed with its id, description
				// plus user count, notes and a shortened channel-name list. Without them, code
				// becomes 0x407, and the if below lists the channels of listedServer instead.
				if (server.license.getVirtualServers() > 0)
				{
					// virtual servers
					String vservers = "";

					for (ChannelGroup vserver : (List<ChannelGroup>) chatService.channels)
					{
						// channels
						String channels = "";
						int channelCount = 0;

						for (Channel channel : (List<Channel>) vserver.channels)
						{
							// Names are appended only while the text is shorter than 300
							// characters. Example: if the names pass 300 characters after 20 of 25
							// channels, channelCount is 20, which is less than 25, so "..." is
							// appended below.
							if (channels.length() < 300)
							{
								channels += channel.name;
								++channelCount;

								if (channelCount < vserver.channels.size())
									// separator
									channels += ", ";
							}

							if (flag != 0) break;
						}

						// truncate if too many channels
						if (channelCount < vserver.channels.size())
							channels += "...";

						String vserverName = vserver.description + " [" + vserver.getUserCount() + "]";

						vservers += Long.toString(vserver.id) + '\u001e' + vserverName + '\u001e' + vserver.notes + '\u001e' + channels + '\u001e' + '\u001d';

						if (flag != 0) break;
					}

					this.sendCommand(0x400, 0x406, vservers);

					if (flag != 0) code = 0x407;
				}
				else
				{
					code = 0x407;
				}
			}

			if (code == 0x407)
			{
				// channels
				listedServer = chatService.getChannel(Util.parseLong(p.getString(0), 10, listedServer.id));
				String channels = "";

				for (Channel room : (List<Channel>) listedServer.channels)
				{
					// users
					String users = "";
					int userCount = 0;

					for (ChatSession user : (List<ChatSession>) room.members)
					{
						// The member names are shortened the same way as the channel names above:
						// appending stops once the text reaches 300 characters, and "..." marks
						// the rest.
						if (users.length() < 300)
						{
							users += user.nick;
							++userCount;

							if (userCount < room.members.size())
								// separator
								users += ", ";
						}

						if (flag != 0) break;
					}

					// truncate if too many users
					if (userCount < room.members.size())
						users += "...";

					String roomUsers = " [" + room.getMemberCount() + "]";

					// Each room record holds the id, the name with member count, the topic, the
					// user list, the access key, the password (or empty when blank) and the hidden
					// flag.
					channels += Long.toString(room.channelId) + '\u001e' + room.name + roomUsers + '\u001e' + room.topic + '\u001e' + users + '\u001e' + room.accessKey + '\u001e'
						+ (Util.isNotBlank(room.password) ? room.password : "") + '\u001e' + room.hidden + '\u001e' + '\u001d';

					if (flag != 0) break;
				}

				this.sendCommand(0x400, 0x407, channels);
			}

			if (code == 0x408)
			{
				// The channel is looked up inside listedServer, so a 0x407 listing of the right
				// server must come first. An unparseable id keeps the last listed channel.
				listedChannel = listedServer.findChannelById(Util.parseLong(p.getString(0), 10, listedChannel.channelId));

				long memberCount = listedChannel.getMemberCount();

				String users = "";

				for (ChatSession user : (List<ChatSession>) listedChannel.members)
				{
					// Each user record holds the id, nick, address, client info, access level,
					// picture and website URLs, and the time since login measured against
					// currentTime.
					users += Long.toString(user.userId) + '\u001e' + user.nick + '\u001e' + user.address + '\u001e' + user.clientInfo + '\u001e' + user.accessLevel
						+ '\u001e' + user.pictureUrl + '\u001e' + user.websiteUrl + '\u001e' + DurationFormat.formatDuration(user.loginTime, currentTime) + '\u001d';

					if (flag != 0) break;
				}

				String channelUsers = " [" + memberCount + "]";

				// The first string holds the channel header as one record, and the second holds
				// all the user records.
				send(new Packet(0x400, 0x408, Long.toString(listedChannel.channelId) + '\u001e' + listedChannel.name + channelUsers + '\u001e' + listedChannel.topic + '\u001e' +
					listedChannel.accessKey + '\u001e' + (Util.isNotBlank(listedChannel.password) ? listedChannel.password : "") + '\u001e' + listedChannel.hidden + '\u001e' + '\u001d',
					users));
			}

			if (code == 0x420)
			{
				// Bans are read from currentServer, the edit target, not from listedServer.
				sendCommand(0x400, 0x420, currentServer.listBans());
			}

			if (code == 0x421)
			{
				// A non-blank string removes the bans for that value, and a blank one clears every
				// ban. In both cases the updated list is sent back.
				if (Util.isNotBlank(p.getString(0)))
				{
					currentServer.removeBansFor(p.getString(0));
					if (flag != 0) currentServer.clearBans();
				}
				else
					currentServer.clearBans();
				sendCommand(0x400, 0x420, currentServer.listBans());
			}
		}

		// server and channel settings
		if (group == 0x300 && loggedIn)
		{
			if (code == 0x301)
			{
				String newAdminPassword = p.getString(0);
				// The second string is split into trimmed pattern strings for the trusted-IP
				// filter.
				String[] newTrustedIPs = Util.splitTrim(p.getString(1).trim());

				// The password changes only when the new value is non-empty and differs from the
				// current one. Enabling feature 0 then marks that the password has been set.
				if (newAdminPassword != null && newAdminPassword.length() > 0 && !newAdminPassword.equals(controlCenterService.adminPassword))
				{
					controlCenterService.adminPassword = newAdminPassword;
					server.controlCenterConfig.setString("administratorPassword", newAdminPassword);

					enableFeature(0);
					log.debug("[" + adminName + "] Administrator password changed");
				}

				// When a pattern array is present, the filter's patterns are reloaded in place and
				// persisted under "trustedIPs".
				if (newTrustedIPs != null)
				{
					controlCenterService.ipFilter.loadPatterns(newTrustedIPs);
					server.controlCenterConfig.setStringArray("trustedIPs", newTrustedIPs);
					log.debug("[" + adminName + "] Control Center Trusted IPs set to: " + controlCenterService.ipFilter);
				}

				server.saveConfig();

				// refresh admin password
				this.queueCommand(0x300, 0x301, this.controlCenterService.adminPassword, this.controlCenterService.ipFilter.toString().trim());

				// The 0x300/0x900 packet follows most settings replies in this class, including
				// sendActiveChannel, sendActiveProfile and sendServerSettings.
				this.sendCommand(0x300, 0x900);

				if (flag == 0) return;
			}

			if (code == 0x305)
			{
				// Get all default ports in tandem with local addresses
				Object[] portArray = ServerPorts.collectHostPorts(NetworkUtils.getLocalAddresses(), ServerPorts.defaultPorts, true);

				String ports = "";

				for (Object o: portArray)
				{
					ports += ((HostPort)o).host + ":" + ((HostPort)o).port + '\u001d';
					if (flag != 0) break;
				}

				// Get all fallback ports in tandem with local addresses
				Object[] fallbackArray = ServerPorts.collectHostPorts(NetworkUtils.getLocalAddresses(), ServerPorts.fallbackPorts, false);

				String fallbackPorts = "";

				for (Object o: fallbackArray)
				{
					fallbackPorts += ((HostPort)o).host + ":" + ((HostPort)o).port + '\u001d';
					if (flag != 0) break;
				}

				// Update the settings dialog with the addresses and ports that may be used
				this.queueCommand(0x300, 0x304, server.chatService.url, ports, server.controlCenterService.baseUrl, fallbackPorts);
				// Sending the port lists enables feature 1 the first time this happens.
				enableFeature(1);

				if (flag == 0) return;
			}

			if (code == 0x304)
			{
				String participantChatServerUrl = p.getString(0);
				String adminChatServerUrl = p.getString(1);

				// Update the bind address for the chat server
				if (Util.isNotBlank(participantChatServerUrl) && !participantChatServerUrl.startsWith("-") && participantChatServerUrl.indexOf(":") > 0)
				{
					int portSeparator = participantChatServerUrl.indexOf(":");

					String domainName = participantChatServerUrl.substring(0, portSeparator);
					// Example: "host:8080" gives domainName "host" and port 8080, while "host:abc"
					// gives port -1. The new address is stored only when
					// NetworkUtils.isPortAvailable accepts the pair.
					int port = Util.parseInt(participantChatServerUrl.substring(portSeparator + 1), 10, -1);

					if (NetworkUtils.isPortAvailable(domainName, port))
					{
						this.server.config.setString("BindAddress", domainName);
						this.server.config.setLong("ListenPort", port);
						this.server.config.save();

						log.debug("[" + adminName + "] Chat server bind address set: " + participantChatServerUrl);
					}
				}

				// Update the bind address for the control center server
				if (Util.isNotBlank(adminChatServerUrl) && !adminChatServerUrl.startsWith("-") && adminChatServerUrl.indexOf(":") > 0)
				{
					int portSeparator = adminChatServerUrl.indexOf(":");

					String domainName = adminChatServerUrl.substring(0, portSeparator);
					int port = Util.parseInt(adminChatServerUrl.substring(portSeparator + 1), 10, -1);

					if (NetworkUtils.isPortAvailable(domainName, port))
					{
						this.server.controlCenterConfig.setString("BindAddress", domainName);
						this.server.controlCenterConfig.setLong("ListenPort", port);
						this.server.controlCenterConfig.save();

						log.debug("[" + adminName + "] Control Center bind address set: " + adminChatServerUrl);
					}
				}

				// Restart the service to apply the changes
				this.server.reload();
				if (flag == 0) return;
			}

			if (code == 0x310)
			{
				String newKey = p.getString(0);

				License newLicense = new License();
				// The new license replaces the old one only if parseLicense accepts the key. A
				// rejected key leaves the license unchanged and sends an error 0x100/0x101.
				if (newLicense.parseLicense(newKey))
				{
					server.license = newLicense;
					server.license.save();

					// The second string becomes the chat service domain and is saved as "Domain"
					// in the server config.
					server.chatService.domain = p.getString(1);
					server.config.setString("Domain", p.getString(1));
					server.config.save();

					chatService.startTime = server.license.getUserLimit();

					// update client
					this.queueCommand(0x200, 0x203, server.productName, server.license.getProduct(), server.license.getUsersText(), server.license.getId(), server.version,
						server.buildNumber, server.buildDate, server.systemInfo);

					// Send the virtual server definitions
					if (server.license.getVirtualServers() > 0)
						this.sendCommand(0x300, 0x330, server.chatService.serializeChannels());
					sendCommand(0x300, 0x312);

					if (flag != 0)
						sendCommand(0x100, 0x101, "Invalid key block");
				}
				else
				{
					sendCommand(0x100, 0x101, "Invalid key block");
				}

				if (flag == 0) return;
			}

			if (code == 0x314)
			{
				log.debug("[UPDATE_CHECK_REQUESTED]");

				// The forced check runs before the reply, so the reply reflects the fresh
				// updateReady flag and check time.
				server.updateChecker.forceCheck();

				this.queueCommand(0x300, 0x314, server.updateChecker.updateReady ? "1" : "0", server.updateChecker.lastCheckTime);

				if (flag == 0) return;
			}

			if (code == 0x320)
			{
				log.debug("[SERVICE_RESTART_REQUESTED]");

				server.reload();

				if (flag == 0) return;
			}

			if (code == 0x315)
			{
				log.debug("[SERVICE_ADVANCED_SETTINGS_CHANGED]");

				// An unparseable connection limit falls back to its default: 3000, 10 or 100.
				server.config.setLong("maxConnections", Util.parseLong(p.getString(0), 10, 3000));
				server.config.setLong("maxConnectionsPerIP", Util.parseLong(p.getString(1), 10, 10));
				server.config.setLong("maxConnectionsPerSubnet", Util.parseLong(p.getString(2), 10, 100));
				long backlog = Util.parseLong(p.getString(3), 10, 500);
				// A backlog outside 100 to 5000 becomes 500. Example: "50" parses to 50, which is
				// below 100, so 500 is stored.
				if (backlog < 100 || backlog > 5000) backlog = 500;
				server.config.setLong("backlog", backlog);
				long socketBufferSize = Util.parseLong(p.getString(4), 10, 2048);
				// A socket buffer size outside 512 to 4096 becomes 2048.
				if (socketBufferSize < 512 || socketBufferSize > 4096) socketBufferSize = 2048;
				server.config.setLong("clientSocketBufferSize", socketBufferSize);
				long clientSendQueueSize = Util.parseLong(p.getString(5), 10, 2048);
				// The parse default of 2048 is outside the 50 to 1000 range, so an unparseable
				// queue size ends up as 500.
				if (clientSendQueueSize < 50 || clientSendQueueSize > 1000) clientSendQueueSize = 500;
				server.config.setLong("clientSendQueueSize", clientSendQueueSize);
				server.config.setBoolean("runningInTestMode", Util.parseBoolean(p.getString(6), this.chatService.testMode));

				this.server.saveConfig();
				// The settings are saved before the reload.
				this.server.reload();

				if (flag == 0) return;
			}

			if (code == 0x331)
			{
				// An unparseable id becomes 0. If the id equals the current server's id, nothing
				// is sent.
				long id = Util.parseLong(p.getString(0), 10, 0);

				if (id != currentServer.id)
				{
					ChannelGroup newServer = server.chatService.getChannel(id);

					// make sure the virtual server id is valid
					if (newServer != null)
					{
						currentServer = newServer;
						currentChannel = currentServer.getDefaultChannel();
					}

					this.sendServerSettings();

					log.debug("[ACTIVE_VSERVER] " + newServer);
				}

				if (flag == 0) return;
			}

			if (code == 0x332)
			{
				// When the server count is above the license's virtual-server number, the client
				// receives an error instead of a new server.
				if (server.chatService.getChannelCount() > server.license.getVirtualServers())
				{
					this.sendCommand(0x100, 0x101, "Virtual server limit reached."); // ERROR
					if (flag == 0) return;
				}

				ChannelGroup newServer = server.chatService.createChannel("Untitled");

				if (newServer != null)
				{
					currentServer = newServer;
					// A new virtual server starts with one "Untitled" channel, which becomes the
					// edited channel.
					currentChannel = currentServer.createChannel("Untitled", "", "", "");

					this.sendServerSettings();
					this.sendActiveServer();

					log.debug("[VSERVER_ADDED] " + currentServer);

					server.chatService.saveChannels();
				}

				if (flag == 0) return;
			}

			if (code == 0x333)
			{
				// The last remaining virtual server is never removed. The client receives an error
				// instead.
				if (server.chatService.getChannelCount() == 1)
				{
					this.sendCommand(0x100, 0x101, "The default server can't be removed.");
					if (flag == 0) return;
				}

				long id = Util.parseLong(p.getString(0), 10, -1);

				// An unparseable id becomes -1, and nothing is removed. After a removal, the edit
				// target moves to the default server and its default channel.
				if (id > -1)
				{
					ChannelGroup removedServer = server.chatService.removeChannel(id);

					if (removedServer != null)
					{
						currentServer = server.chatService.getDefaultChannel();
						currentChannel = currentServer.getDefaultChannel();

						this.sendServerSettings();
						this.sendActiveServer();

						log.debug("[VSERVER_REMOVED] " + removedServer);

						server.chatService.saveChannels();
					}
				}

				if (flag == 0) return;
			}

			if (code == 0x335)
			{
				long id = Util.parseLong(p.getString(0), 10, 0);

				// The channel is looked up only inside currentServer. An unknown id keeps the
				// current channel but still resends it.
				if (id != currentChannel.channelId)
				{
					Channel newChannel = currentServer.findChannelById(id);

					// make sure the channel id is valid
					if (newChannel != null)
						currentChannel = newChannel;

					this.sendActiveChannel();
					log.debug("[ACTIVE_CHANNEL] " + newChannel);
				}

				if (flag == 0) return;
			}

			if (code == 0x336)
			{
				// A channelLimit of -1 means no room limit.
				if (currentServer.channelLimit != -1 && currentServer.getChannelCount() >= currentServer.channelLimit)
				{
					this.sendCommand(0x100, 0x101, "Room limit reached."); // ERROR
					if (flag == 0) return;
				}

				Channel newChannel = currentServer.createChannel("untitled", "", "", "");

				if (newChannel != null)
				{
					currentChannel = newChannel;

					this.sendActiveChannel();
					this.sendChannelList();

					log.debug("[CHANNEL_ADDED] " + currentChannel);

					server.chatService.saveChannels();
				}

				if (flag == 0) return;
			}

			if (code == 0x337)
			{
				// A virtual server with one room refuses to remove it.
				if (currentServer.getChannelCount() == 1)
				{
					this.sendCommand(0x100, 0x101, "The default room can't be removed.");
					if (flag == 0) return;
				}

				long id = Util.parseLong(p.getString(0), 10, -1);

				if (id > -1)
				{
					Channel removedChannel = currentServer.removeChannel(id);

					if (removedChannel != null)
					{
						// After a removal, the edit target falls back to the server's default
						// channel, and the room list is resent.
						currentChannel = currentServer.getDefaultChannel();

						this.sendActiveChannel();
						this.sendChannelList();

						log.debug("[CHANNEL_REMOVED] " + removedChannel);

						server.chatService.saveChannels();
					}
				}

				if (flag == 0) return;
			}

			if (code == 0x347)
			{
				// This only selects which profile later 0x348 packets edit; nothing is saved. An
				// unparseable value selects profile 0.
				profileIndex = Util.parseInt(p.getString(0), 10, 0);
				this.sendActiveProfile();
				if (flag == 0) return;
			}

			if (code == 0x351)
			{
				themeIndex = Util.parseInt(p.getString(0), 10, 0);
				this.sendActiveTheme();
				if (flag == 0) return;
			}

			if (code == 0x340)
			{
				currentServer.description = p.getString(0);
				currentServer.notes = p.getString(1);
				// The limits default to -1 when unparseable. Any value below -1 is raised to -1,
				// which sendServerSettings sends back as an empty string.
				currentServer.userLimit = Util.parseLong(p.getString(2), 10, -1);
				currentServer.channelLimit = Util.parseLong(p.getString(3), 10, -1);
				currentServer.usersPerChannel = Util.parseLong(p.getString(4), 10, -1);

				if (currentServer.userLimit < -1) currentServer.userLimit = -1;
				if (currentServer.channelLimit < -1) currentServer.channelLimit = -1;
				if (currentServer.usersPerChannel < -1) currentServer.usersPerChannel = -1;

				// An unparseable closed flag keeps its previous value. The text fields that follow
				// are set to "" when the packet lacks them.
				currentServer.isClosed = Util.parseBoolean(p.getString(5), currentServer.isClosed);
				currentServer.closeMessage = p.getString(6);

				if(currentServer.closeMessage == null) currentServer.closeMessage = "";

				currentServer.authenticationKey = p.getString(7);
				currentServer.doubleLoginPolicy = Util.parseInt(p.getString(8), 10, 0);
				currentServer.welcomeMessage = p.getString(9);

				if(currentServer.welcomeMessage == null) currentServer.welcomeMessage = "";

				currentServer.oemName = p.getString(10);

				if(currentServer.oemName == null) currentServer.oemName = "";

				this.sendServerSettings();
				this.sendActiveServer();
				server.chatService.saveChannels();

				// a closed virtual server notifies each of its rooms
				if (currentServer.isClosed)
				{
					for (Channel room : (List<Channel>) currentServer.channels)
					{
						// Every room of the closed server has its members disconnected. The
						// settings are saved before this happens.
						room.disconnectMembers();

						if (flag != 0) break;
					}
				}
			}

			if (code == 0x341)
			{
				currentServer.logServiceMessages = Util.parseBoolean(p.getString(0), currentServer.logServiceMessages);
				currentServer.logPublicMessages = Util.parseBoolean(p.getString(1), currentServer.logPublicMessages);
				currentServer.logPrivateMessages = Util.parseBoolean(p.getString(2), currentServer.logPrivateMessages);
				currentServer.logUserRooms = Util.parseBoolean(p.getString(3), currentServer.logUserRooms);
				currentServer.logFormatXml = Util.parseBoolean(p.getString(4), currentServer.logFormatXml);
				// The log settings keep their previous values when unparseable. A reload follows
				// the save.
				currentServer.logFileLimit = Util.parseInt(p.getString(5), 10, currentServer.logFileLimit);

				this.sendServerSettings();
				this.sendActiveServer();
				server.chatService.saveChannels();
				server.reload();

				if (flag == 0) return;
			}

			if (code == 0x342)
			{
				currentServer.sharedPasswords = Util.parseBoolean(p.getString(0), currentServer.sharedPasswords);
				// The password and name lists are split into trimmed arrays and sent back joined
				// by sendServerSettings.
				currentServer.adminPasswords = Util.splitTrim(p.getString(1));
				currentServer.opPasswords = Util.splitTrim(p.getString(2));
				currentServer.predefinedLists = Util.parseBoolean(p.getString(3), currentServer.predefinedLists);
				currentServer.adminNames = Util.splitTrim(p.getString(4));
				currentServer.opNames = Util.splitTrim(p.getString(5));

				this.sendServerSettings();
				this.sendActiveServer();
				server.chatService.saveChannels();

				if (flag == 0) return;
			}

			if (code == 0x343)
			{
				currentServer.floodCheck = Util.parseBoolean(p.getString(0), currentServer.floodCheck);
				currentServer.defaultBanTimeout = Util.parseInt(p.getString(1), 10, currentServer.defaultBanTimeout);
				// The ban timeout is at least 0, and the inactivity timeout is at least 1.
				if (currentServer.defaultBanTimeout < 0) currentServer.defaultBanTimeout = 0;
				currentServer.inactivityCheck = Util.parseBoolean(p.getString(2), currentServer.inactivityCheck);
				currentServer.inactivityTimeout = Util.parseInt(p.getString(3), 10, currentServer.inactivityTimeout);
				if (currentServer.inactivityTimeout < 1) currentServer.inactivityTimeout = 1;
				currentServer.profanityFilter = Util.parseBoolean(p.getString(4), currentServer.profanityFilter);
				currentServer.profaneWords = p.getString(5);

				if (currentServer.profaneWords == null) currentServer.profaneWords = "";

				// The patterns are compiled again after the word list changes, so the new words
				// take effect without a reload.
				currentServer.compileProfanityPatterns();

				currentServer.maxMessageLength = Util.parseInt(p.getString(6), 10, currentServer.maxMessageLength);
				// A maximum message length outside 0 to 10000 becomes 2000. Example: 20000 is
				// stored as 2000.
				if (currentServer.maxMessageLength < 0 || currentServer.maxMessageLength > 10000) currentServer.maxMessageLength = 2000;
				currentServer.profanityCheck = Util.parseBoolean(p.getString(7), currentServer.profanityCheck);
				currentServer.profanityLimit = Util.parseInt(p.getString(8), 10, currentServer.profanityLimit);
				// A negative profanity limit becomes 10.
				if (currentServer.profanityLimit < 0) currentServer.profanityLimit = 10;
				currentServer.kickUrl = p.getString(9);

				if (currentServer.kickUrl == null) currentServer.kickUrl = "";

				this.sendServerSettings();
				this.sendActiveServer();
				server.chatService.saveChannels();

				if (flag == 0) return;
			}

			if (code == 0x345)
			{
				currentChannel.name = p.getString(0);
				currentChannel.topic = p.getString(1);
				currentChannel.password = p.getString(2);
				currentChannel.hidden = Util.parseBoolean(p.getString(3), currentChannel.hidden);

				this.sendActiveChannel();
				this.sendChannelList();
				// currentServer is notified of the change after the edited channel is resent to
				// this client.
				currentServer.notifyChannelChanged(currentChannel);
				server.chatService.saveChannels();

				if (flag == 0) return;
			}

			if (code == 0x348)
			{
				// Edits the profile selected by the last 0x347 packet, which is profile 0 if none
				// was selected.
				chatService.clientProfiles[profileIndex].name = p.getString(0);
				chatService.clientProfiles[profileIndex].rights = p.getString(1);
				chatService.clientProfiles[profileIndex].features = p.getString(2);
				chatService.clientProfiles[profileIndex].mask = p.getString(3);

				this.sendActiveProfile();
				this.sendProfileList();

				// save new config
				String newClientProfiles = "";

				for (ChatSettings cs: chatService.clientProfiles)
				{
					newClientProfiles += cs + "\u001d";

					if (flag != 0) break;
				}

				server.config.setString("clientProfiles", newClientProfiles);
				server.saveConfig();

				// apply changes to channels
				server.wwwService.cache.clear();
				server.wwwService.refreshTimestamp();
				if (flag == 0) return;
			}

			if (code == 0x352)
			{
				// Edits the theme selected by the last 0x351 packet, which is theme 0 if none was
				// selected.
				chatService.visualThemes[themeIndex].name = p.getString(0);
				chatService.visualThemes[themeIndex].value = p.getString(1);

				this.sendActiveTheme();
				this.sendThemeList();

				// save new config
				String newVisualThemes = "";

				for (KeyValue kv: chatService.visualThemes)
				{
					newVisualThemes += kv + "\u001d";

					if (flag != 0) break;
				}

				server.config.setString("visualThemes", newVisualThemes);
				server.saveConfig();

				// apply changes to channels
				server.wwwService.cache.clear();
				server.wwwService.refreshTimestamp();
				return;
			}
		}
	}

	/**
	 * Sends the serialized virtual servers along with the id of the one being edited. Nothing is
	 * sent when not logged in or when no virtual servers are licensed.
	 */
	private void sendActiveServer()
	{
		if (loggedIn && server.license.getVirtualServers() > 0)
			queueCommand(0x300, 0x330, server.chatService.serializeChannels(), Long.toString(currentServer.id));
	}

	/**
	 * The 0x340 packet is sent only when logged in. It carries 11 fields when the license has the
	 * second option, and 10 fields without oemName otherwise. Limits equal to -1 are sent as empty
	 * strings.
	 */
	private void sendServerSettings()
	{
		if (loggedIn)
		{
			if(this.server.license.hasSecondOption)
			{
				queueCommand(0x300, 0x340, currentServer.description, currentServer.notes,
						currentServer.userLimit != -1 ? Util.longToString(currentServer.userLimit) : "", currentServer.channelLimit != -1 ? Util.longToString(currentServer.channelLimit) : "",
						currentServer.usersPerChannel != -1 ? Util.longToString(currentServer.usersPerChannel) : "", Util.booleanToString(currentServer.isClosed), currentServer.closeMessage,
						currentServer.authenticationKey, Util.intToString(currentServer.doubleLoginPolicy), currentServer.welcomeMessage, currentServer.oemName);
			}
			if (!this.server.license.hasSecondOption || HttpProtocol.flag != 0)
			{
				queueCommand(0x300, 0x340, currentServer.description, currentServer.notes,
					currentServer.userLimit != -1 ? Util.longToString(currentServer.userLimit) : "", currentServer.channelLimit != -1 ? Util.longToString(currentServer.channelLimit) : "",
					currentServer.usersPerChannel != -1 ? Util.longToString(currentServer.usersPerChannel) : "", Util.booleanToString(currentServer.isClosed), currentServer.closeMessage,
					currentServer.authenticationKey, Util.intToString(currentServer.doubleLoginPolicy), currentServer.welcomeMessage);
			}
		}

		// The log, password and moderation groups (0x341 to 0x343) are sent regardless of
		// loggedIn.
		queueCommand(0x300, 0x341, Util.booleanToString(currentServer.logServiceMessages), Util.booleanToString(currentServer.logPublicMessages),
			Util.booleanToString(currentServer.logPrivateMessages), Util.booleanToString(currentServer.logUserRooms), Util.booleanToString(currentServer.logFormatXml),
			Util.intToString(currentServer.logFileLimit));

		queueCommand(0x300, 0x342, Util.booleanToString(currentServer.sharedPasswords), Util.join(currentServer.adminPasswords), Util.join(currentServer.opPasswords),
			Util.booleanToString(currentServer.predefinedLists), Util.join(currentServer.adminNames), Util.join(currentServer.opNames));

		queueCommand(0x300, 0x343, Util.booleanToString(currentServer.floodCheck), Util.intToString(currentServer.defaultBanTimeout), Util.booleanToString(currentServer.inactivityCheck),
			Util.intToString(currentServer.inactivityTimeout), Util.booleanToString(currentServer.profanityFilter), currentServer.profaneWords, Util.intToString(currentServer.maxMessageLength),
			Util.booleanToString(currentServer.profanityCheck), Util.intToString(currentServer.profanityLimit), currentServer.kickUrl);

		this.sendChannelList();
		this.sendActiveChannel();

		this.sendCommand(0x300, 0x900);
	}

	/**
	 * Sends the rooms of currentServer that have no linkedChannel and are not persistent, each as
	 * id and name. The id of the current channel is added, or "-1" when there is none.
	 */
	private void sendChannelList()
	{
		int flag = HttpProtocol.flag;
		String channels = "";

		// active channel list for the current virtual server
		for (Channel room : (List<Channel>) currentServer.channels)
		{
			if (room.linkedChannel == null && !room.persistent)
				channels += Long.toString(room.channelId) + '\u001e' + room.name + '\u001d';

			if (flag != 0) break;
		}

		this.queueCommand(0x300, 0x334, channels, currentChannel != null ? Long.toString(currentChannel.channelId) : "-1");
	}

	private void sendProfileList()
	{
		int flag = HttpProtocol.flag;
		String profiles = "";

		// Each profile is sent as its array index and name, so the indexes match what 0x347
		// expects.
		for (int i = 0; i < chatService.clientProfiles.length; ++i)
		{
			// id, name
			profiles += Long.toString(i) + '\u001e' + chatService.clientProfiles[i].name + '\u001d';
			if (flag != 0) break;
		}

		this.queueCommand(0x300, 0x346, profiles, Long.toString(profileIndex));
	}

	private void sendKeyList()
	{
		int flag = HttpProtocol.flag;
		String keys = "";

		for (String key : chatService.languages)
		{
			keys += key + '\u001d';

			if (flag != 0) break;
		}

		this.sendCommand(0x300, 0x349, keys);
	}

	private void sendThemeList()
	{
		int flag = HttpProtocol.flag;
		String themes = "";

		// Each theme is sent as its array index and name, so the indexes match what 0x351 expects.
		for (int i = 0; i < chatService.visualThemes.length; ++i)
		{
			themes += Long.toString(i) + '\u001e' + chatService.visualThemes[i].name + '\u001d';
			if (flag != 0) break;
		}

		this.queueCommand(0x300, 0x350, themes, Long.toString(themeIndex));
	}

	/**
	 * Does nothing when no channel is selected. Otherwise it sends the name, topic, password (or
	 * empty) and hidden flag, followed by 0x900.
	 */
	private void sendActiveChannel()
	{
		if (currentChannel == null)
		{
			return;
		}
		this.queueCommand(0x300, 0x345, currentChannel.name, currentChannel.topic,
			Util.isNotBlank(currentChannel.password) ? currentChannel.password : "", Util.booleanToString(currentChannel.hidden));
		this.sendCommand(0x300, 0x900);
	}

	private void sendActiveProfile()
	{
		// Sends the string form of the selected profile, the same form that 0x348 saves to the
		// config.
		this.sendCommand(0x300, 0x348, chatService.clientProfiles[profileIndex].toString());
		this.sendCommand(0x300, 0x900);
	}

	private void sendActiveTheme()
	{
		this.sendCommand(0x300, 0x352, chatService.visualThemes[themeIndex].toString());
		this.sendCommand(0x300, 0x900);
	}

	public void resetStats()
	{
		// Resets the user, bytes-out and connection counters that sendStats and sendStatsSnapshot
		// read.
		userStats.reset();
		bytesOutStats.reset();
		connectionStats.reset();
	}

	public void sendStats()
	{
		// The all-time maximum is raised by 20 percent and then rounded up to a bucket. Example: a
		// maximum of 420 gives 504, which rounds to 1000.
		long userMax = (long) (userStats.getMaxValueEver() * 1.2);
		long bytesOutMax = (long) (bytesOutStats.getMaxValueEver() * 1.2);

		// round up to nearest bucket
		userMax = roundToBucket(userMax);
		bytesOutMax = roundToBucket(bytesOutMax);

		String timestamp = Util.timeFormat.format(new Date());

		this.queueCommand(0x400, 0x401, timestamp, Util.longToString(userStats.getLatest()), Util.longToString(userMax), Util.longToString(bytesOutStats.getLatest()),
			Util.longToString(bytesOutMax));
	}

	/**
	 * Rounds up in 1, 2, 5 steps from 100 to 100000. Values below 100, including negatives, become
	 * 100, and values of 100000 or more are returned unchanged.
	 */
	private long roundToBucket(long value)
	{
		if (value < 100) return 100;
		else if (value >= 100 && value < 200) return 200;
		else if (value >= 200 && value < 500) return 500;
		else if (value >= 500 && value < 1000) return 1000;
		else if (value >= 1000 && value < 2000) return 2000;
		else if (value >= 2000 && value < 5000) return 5000;
		else if (value >= 5000 && value < 10000) return 10000;
		else if (value >= 10000 && value < 20000) return 20000;
		else if (value >= 20000 && value < 50000) return 50000;
		else if (value >= 50000 && value < 100000) return 100000;

		return value;
	}

	/**
	 * Periods 0 to 5 select five-minute, hour, day, week, month and year buckets. Each sends the
	 * average user count (sum over samples) and the user, bytes-out and connection peaks. Any
	 * other period sends nothing.
	 */
	public void sendStatsSnapshot(int period)
	{
		int flag = HttpProtocol.flag;

		switch (period)
		{
			case 0:
			this.queueCommand(0x400, 0x402, Util.longToString(userStats.getFiveMinuteBucket().getValueSum() / userStats.getFiveMinuteBucket().getSampleCount()),
				Util.longToString(userStats.getFiveMinuteBucket().getPeak()), Util.longToString(bytesOutStats.getFiveMinuteBucket().getPeak()),
				Util.longToString(connectionStats.getFiveMinuteBucket().getPeak()));
			if (flag == 0) break;

			case 1:
			this.queueCommand(0x400, 0x402, Util.longToString(userStats.getHourBucket().getValueSum() / userStats.getHourBucket().getSampleCount()),
				Util.longToString(userStats.getHourBucket().getPeak()), Util.longToString(bytesOutStats.getHourBucket().getPeak()),
				Util.longToString(connectionStats.getHourBucket().getPeak()));
			if (flag == 0) break;

			case 2:
			this.queueCommand(0x400, 0x402, Util.longToString(userStats.getDayBucket().getValueSum() / userStats.getDayBucket().getSampleCount()),
				Util.longToString(userStats.getDayBucket().getPeak()), Util.longToString(bytesOutStats.getDayBucket().getPeak()),
				Util.longToString(connectionStats.getDayBucket().getPeak()));
			if (flag == 0) break;

			case 3:
			this.queueCommand(0x400, 0x402, Util.longToString(userStats.getWeekBucket().getValueSum() / userStats.getWeekBucket().getSampleCount()),
				Util.longToString(userStats.getWeekBucket().getPeak()), Util.longToString(bytesOutStats.getWeekBucket().getPeak()),
				Util.longToString(connectionStats.getWeekBucket().getPeak()));
			if (flag == 0) break;

			case 4:
			this.queueCommand(0x400, 0x402, Util.longToString(userStats.getMonthBucket().getValueSum() / userStats.getMonthBucket().getSampleCount()),
				Util.longToString(userStats.getMonthBucket().getPeak()), Util.longToString(bytesOutStats.getMonthBucket().getPeak()),
				Util.longToString(connectionStats.getMonthBucket().getPeak()));
			if (flag == 0) break;

			case 5:
			this.queueCommand(0x400, 0x402, Util.longToString(userStats.getYearBucket().getValueSum() / userStats.getYearBucket().getSampleCount()),
				Util.longToString(userStats.getYearBucket().getPeak()), Util.longToString(bytesOutStats.getYearBucket().getPeak()),
				Util.longToString(connectionStats.getYearBucket().getPeak()));
			break;
		}
	}

	/**
	 * Changes a "false" setting to "true", persists the array under "niclatd", and pushes the new
	 * state. A setting that is already "true" is left as is.
	 */
	private void enableFeature(int feature)
	{
		if (controlCenterService.nicLatencySettings[feature].equals("false"))
		{
			controlCenterService.nicLatencySettings[feature] = "true";

			server.controlCenterConfig.setStringArray("niclatd", controlCenterService.nicLatencySettings);
			server.saveConfig();
			sendNicState(true);
		}
	}

	private void sendNicState(boolean updateAll)
	{
		int flag = HttpProtocol.flag;
		boolean allFeaturesEnabled = true;

		// Checks whether any setting is still "false".
		for (String setting: controlCenterService.nicLatencySettings)
		{
			if (setting.equals("false"))
				allFeaturesEnabled = false;

			if (flag != 0) break;
		}

		// signify feature enablement
		if (updateAll || !allFeaturesEnabled)
			this.queueCommand(0x300, 0x206, controlCenterService.nicLatencySettings[0], controlCenterService.nicLatencySettings[1]);
	}

	@Override
	public void onClose()
	{
		// Only a session that logged in successfully logs a logout.
		if (authenticated)
			log.debug("[LOGOUT: " + adminName + "] " + clientAddress);
	}

	@Override
	public void onWritten(Object token)
	{
		// Called after a packet has been written. If sendAndClose has run, the connection closes
		// once its final packet is out.
		if (closing)
			this.close();
	}

	@Override
	public void send(Object data)
	{
		// All the sendCommand and queueCommand overloads pass through here, so this is the one
		// place where outgoing traffic is traced.
		super.send(data);

		if (log.level >= 5)
			log.fatal("---> " + data.toString());
	}

	protected void sendAndClose(int group, int command)
	{
		// The flag is set before sending so that onWritten for this packet closes the connection.
		closing = true;
		sendCommand(group, command);
	}

	protected void sendAndClose(int group, int command, String data)
	{
		closing = true;
		sendCommand(group, command, data);
	}

	public void sendCommand(int group, int command)
	{
		send(new Packet(group, command));
	}

	public void sendCommand(int group, int command, String data)
	{
		send(new Packet(group, command, data));
	}

	/**
	 * The queueCommand overloads differ only in how many string fields the Packet carries. Each
	 * one sends at once through send, just like sendCommand.
	 */
	public void queueCommand(int group, int command, String data1, String data2)
	{
		send(new Packet(group, command, data1, data2));
	}

	public void queueCommand(int group, int command, String data1, String data2, String data3, String data4)
	{
		send(new Packet(group, command, data1, data2, data3, data4));
	}

    public void queueCommand(int group, int command, String data1, String data2, String data3, String data4, String data5)
    {
		send(new Packet(group, command, data1, data2, data3, data4, data5));
    }

    public void queueCommand(int group, int command, String data1, String data2, String data3, String data4, String data5, String data6)
    {
		send(new Packet(group, command, data1, data2, data3, data4, data5, data6));
    }

    public void queueCommand(int group, int command, String data1, String data2, String data3, String data4, String data5, String data6, String data7)
    {
		send(new Packet(group, command, data1, data2, data3, data4, data5, data6, data7));
    }

    public void queueCommand(int group, int command, String data1, String data2, String data3, String data4, String data5, String data6, String data7, String data8)
    {
		send(new Packet(group, command, data1, data2, data3, data4, data5, data6, data7, data8));
    }

	public void queueCommand(int group, int command, String data1, String data2, String data3, String data4, String data5, String data6, String data7, String data8, String data9, String data10)
	{
		send(new Packet(group, command, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10));
	}

	public void queueCommand(int group, int command, String data1, String data2, String data3, String data4, String data5, String data6, String data7, String data8, String data9, String data10, String data11)
	{
		send(new Packet(group, command, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11));
	}
}
