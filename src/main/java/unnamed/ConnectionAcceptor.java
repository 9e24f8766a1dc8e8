/*
 * Accepts client connections for a Server on one or more configured ports, with one Acceptor
 * thread per valid port, and acts as their ChannelListener. Each accepted channel passes admission
 * checks (trusted, auto-banned, allow or deny lists, per-IP and per-subnet limits) before it is
 * wrapped in a Connection and passed to onConnectionOpened. Refusing a channel closes it, and a
 * limit breach also auto-bans the address. configure must run before start, which reads the parsed
 * ports. addConnection and removeConnection pause and resume all acceptors around the total
 * connection limit.
 */
package unnamed;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Set;

public class ConnectionAcceptor extends Server implements ChannelListener
{
	private Acceptor[] acceptors;
	private int[] ports;
	private InetAddress bindAddress;
	private int backlog;
	private int socketBufferSize;
	private int sendQueueSize;
	private int maxConnectionsPerIp;
	private int maxConnectionsPerSubnet;
	private int maxConnections;
	public boolean testMode = false;

	IpPatternList trustedList = new IpPatternList();
	IpPatternList allowedList = new IpPatternList();
	IpPatternList deniedList = new IpPatternList();
	IpPatternList autoBanList = new IpPatternList();
	boolean hasAllowList;
	boolean autoBanOnProblem;
	long autoBanTimeout;
	boolean logBlocked;

	/**
	 * Set while the total-limit pause is in force, so addConnection pauses the acceptors once and
	 * removeConnection resumes them once.
	 */
	boolean paused = false;

	private BanExpiryTask watchdog;

	public ConnectionAcceptor(Service parent)
	{
		super(parent);
	}

	@Override
	public void start()
	{
		super.start();
		watchdog = new BanExpiryTask(this);
		watchdog.begin();
		// Sized to the port list, so entries for ports outside 1 to 65535 stay null; stop,
		// addConnection and removeConnection skip those nulls.
		acceptors = new Acceptor[ports.length];
		for (int i = 0; i < ports.length; i++)
		{
			if (ports[i] > 0 && ports[i] <= 65535)
			{
				acceptors[i] = new Acceptor(bindAddress, ports[i], backlog, socketBufferSize, this);
				acceptors[i].open();
			}
		}
	}

	@Override
	public void stop()
	{
		super.stop();
		watchdog.cancel();
		for (Acceptor acceptor : acceptors) if (acceptor != null) acceptor.close();
	}

	@Override
	public void configure(Config config)
	{
		super.configure(config);

		String[] tmp = config.getStringArray("listenPort", "8080");
		ports = new int[tmp.length];
		// A port that is not a decimal number becomes 0, which start skips; for example, entries
		// "80" and "x" give ports 80 and 0, and only 80 is opened.
		for (int i = 0; i < tmp.length; i++) ports[i] = Util.parseInt(tmp[i], 10, 0);
		backlog = config.getInt("backlog", 500);
		socketBufferSize = config.getInt("clientSocketBufferSize", 2048);
		sendQueueSize = config.getInt("clientSendQueueSize", 500);
		maxConnectionsPerIp = config.getInt("maxConnectionsPerIP", 10);
		maxConnectionsPerSubnet = config.getInt("maxConnectionsPerSubnet", 100);
		testMode = config.getBoolean("runningInTestMode", false);
		autoBanOnProblem = config.getBoolean("autoBanOnProblem", true);
		// Read in minutes; autoBan multiplies the value by 60000.
		autoBanTimeout = config.getInt("autoBanTimeout", 15);
		logBlocked = config.getBoolean("logBlocked", false);

		maxConnections = config.getInt("maxConnections", 3000);

		trustedList.loadPatterns(config.getStringArray("IP-TRUSTED", null));
		allowedList.loadPatterns(config.getStringArray("IP-ALLOWED", null));
		deniedList.loadPatterns(config.getStringArray("IP-DENIED", null));
		hasAllowList = deniedList.matchesAll();

		String s = config.getString("bindAddress", "0.0.0.0");
		try
		{
			bindAddress = InetAddress.getByName(s);
		}
		catch (UnknownHostException uhe)
		{
			// A null bind address makes InetSocketAddress use the wildcard address.
			bindAddress = null;
		}
	}

	@Override
	public void addConnection(Connection connection)
	{
		super.addConnection(connection);
		// A maxConnections of -1 turns the limit off. With 3000, the connection that brings the
		// count to 3000 pauses every acceptor.
		if (maxConnections > -1 && !paused && connections.size() >= maxConnections)
		{
			application.errorLog.warn("[CONNECTION_LIMIT] Connection limit reached. Pausing acceptors.");
			paused = true;
			for (Acceptor acceptor : acceptors)
			{
				if (acceptor != null) acceptor.pause();
			}
		}
	}

	@Override
	public void removeConnection(Connection connection)
	{
		super.removeConnection(connection);
		// Resumes only 50 below the limit so the acceptors do not flap around it. With 3000, they
		// restart once the count drops to 2949.
		if (paused && connections.size() < maxConnections - 50)
		{
			application.errorLog.warn("[CONNECTION_LIMIT] Normal connection level restored. Resuming acceptors.");
			paused = false;
			for (Acceptor acceptor : acceptors)
			{
				if (acceptor != null) acceptor.unpause();
			}
		}
	}

	public void onReceived(Acceptor acceptor, SocketChannel channel)
	{
		// Keyed by remote address and port. The limit checks compare it with the endpoints of
		// connections already held, which do not yet include this one.
		IpPattern address = new IpPattern(channel.socket().getInetAddress(), channel.socket().getPort());
		// Test mode skips every admission check.
		if (!testMode)
		{
			if (isBlocked(address))
			{
				refuse(address, channel, "BLOCKED_IP");
				return;
			}
			if (maxConnectionsPerIp > -1 && isIpLimitReached(address))
			{
				refuse(address, channel, "IP_LIMIT");
				autoBan(address, autoBanTimeout, "IP_LIMIT_REACHED");
				return;
			}
			if (maxConnectionsPerSubnet > -1 && isSubnetLimitReached(address))
			{
				refuse(address, channel, "SUBNET_LIMIT");
				address.setFixedOctets((byte) 3);
				autoBan(address, autoBanTimeout, "SUBNET_LIMIT_REACHED");
				return;
			}
		}
		Connection connection = new Connection(channel, address, this);
		connection.setSendQueueLimit(sendQueueSize);

		// Passes the listening port so the server can tell which configured port the connection
		// arrived on.
		onConnectionOpened(connection, acceptor.getPort());
	}

	public void autoBan(IpPattern address, long minutes, String note)
	{
		// Expiry is absolute wall-clock time, so 15 minutes is now plus 900000 ms. The given
		// pattern object itself is modified and stored in the list.
		address.setExpiry(System.currentTimeMillis() + minutes * 60000L);
		address.setNote(note);
		autoBanList.add(address);
		application.errorLog.info("[AUTO_BAN, " + note + "] " + address.getLabel());
	}

	/**
	 * Closes the channel without sending anything; the log line is written only when logBlocked is
	 * set.
	 */
	private void refuse(IpPattern address, SocketChannel channel, String errorType)
	{
		if (logBlocked) application.activityLog.warn("[" + errorType + "] " + address.getLabel());
		try
		{
			channel.close();
		}
		catch (IOException ioe)
		{
			application.errorLog.error("While refusing connection: ", ioe);
		}
	}

	/**
	 * Order matters: a trusted match beats an auto-ban, and an auto-ban beats the lists. After
	 * that, either the allow list blocks anything not on it or the deny list decides, depending on
	 * hasAllowList.
	 */
	public boolean isBlocked(IpPattern address)
	{
		if (trustedList.matchesAny(address)) return false;
		if (autoBanList.matchesAny(address)) return true;
		if (hasAllowList) return !allowedList.matchesAny(address);
		else return deniedList.matchesAny(address);
	}

	public boolean isIpLimitReached(IpPattern address)
	{
		if (testMode) return false;
		if (trustedList.matchesAny(address)) return false;
		int count = 0;
		for (Connection connection : (Set<Connection>) connections)
		{
			if (connection.getEndpoint().sameAs(address))
			{
				count++;
				// Counts existing connections and stops at the limit. With maxConnectionsPerIp 10,
				// the tenth match returns true, so the eleventh connection from one address is
				// refused.
				if (count == maxConnectionsPerIp) return true;
			}
		}
		return false;
	}

	public boolean isSubnetLimitReached(IpPattern address)
	{
		if (trustedList.matchesAny(address)) return false;
		int count = 0;
		for (Connection connection : (Set<Connection>) connections)
		{
			if (connection.getEndpoint().sameSubnet(address))
			{
				count++;
				// Same counting as the per-IP check, but over endpoints that sameSubnet reports as
				// sharing the subnet.
				if (count == maxConnectionsPerSubnet) return true;
			}
		}
		return false;
	}

	/**
	 * A "Too many open files" failure pauses only this acceptor and schedules an AcceptorResumer
	 * after 60000. Any other failure is stored in lastError and logged, with bind failures
	 * reported by address only.
	 */
	public void onError(Acceptor acceptor, Exception exception)
	{
		String message = exception.getMessage();
		if (message != null && message.contains("Too many open files"))
		{
			application.errorLog.warn("[OS_OUT_OF_FILE_DESCRIPTORS] Out of file descriptors. Pausing acceptor for a minute.");
			acceptor.pause();
			Delayer.runAfter(new AcceptorResumer(this, acceptor), 60 * 1000);
			return;
		}

		lastError = exception;
		if (exception instanceof BindException)
		{
			application.errorLog.error("Could not bind to " + acceptor.getAddress());
		}
		else application.errorLog.fatal("Acceptor error", exception);
	}

}
