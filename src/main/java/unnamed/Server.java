package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A TCP/IP Server implementation using non-blocking I/O.
 *
 */
public class Server implements ErrorListener {

	protected Service application;
	protected SelectorThread[] selectorThreads;
	protected int selectorCount = 1;	// number of CPU's
	protected int selectorIndex = -1;			// used for round-robin
	protected Set connections;		// all connections from clients are held in this list
	private int connectionTimeout = 50;
	private long statsInterval = 1000;
	TrafficStats connectionStats;
	TrafficStats incomingByteStats;
	TrafficStats outgoingByteStats;
	TrafficStats incomingPacketStats;
	TrafficStats outgoingPacketStats;
	TrafficStats lostPacketStats;
	private TrafficSampler statsTask;
	long totalConnections = 0;		// for debugging & statistics
	long bytesReceived = 0;
	long bytesSent = 0;
	long packetsReceived = 0;
	long packetsSent = 0;
	long packetsLost = 0;			// couldn't be sent properly, for example for a full send queue
	protected Exception lastError;
	private SessionCleanupTask timeoutTask;
	public static int debugCounter;

	/**
	 * Creates the Server instance.
	 *
	 * @param service the application context for this service
	 */
	public Server(final Service service) {

		int d = Server.debugCounter;

		application = service;
		connections = new CopyOnWriteArraySet();
		connectionStats = new TrafficStats();
		incomingByteStats = new TrafficStats();
		outgoingByteStats = new TrafficStats();
		incomingPacketStats = new TrafficStats();
		outgoingPacketStats = new TrafficStats();
		lostPacketStats = new TrafficStats();

		// Read counter values from disk:

		loadStats();

		if (Service.debugToggle) {
			d = Server.debugCounter += 1;
		}
	}

	/**
	 * Reads the timeout and thread settings.
	 *
	 * @param config contains all text-form properties
	 */
	public void configure(final Config config) {

		connectionTimeout = config.getInt("connectionTimeout", connectionTimeout);

		final int processorCount = SystemInfo.getProcessorCount();
		selectorCount = processorCount;

		final boolean noSMP = config.getBoolean("NoSMP", false);
		if (noSMP) {
			selectorCount = 1;
		}
		if (processorCount > 1) {
			application.errorLog.debug(
				processorCount + " CPUs detected, " +
				(selectorCount > 1 ? "starting more threads." : "but SMP is disbaled by configuration."));
		}
	}

	/**
	 * Returns the last exception thrown.
	 *
	 * @return if no errors are detected, <code>null</code> is returned
	 */
	public Exception getLastError() {
		return lastError;
	}

	/**
	 * Starts the timeout and statistics tasks and the selector threads.
	 */
	public void start() {

		int d = Server.debugCounter;

		// Start the timeout task (if configured): ...

		if (connectionTimeout > 0) {
			timeoutTask = new SessionCleanupTask(this);
			timeoutTask.start();
		}

		// Start the statistics taks (if configured): ...

		if (statsInterval > 0) {
			statsTask = new TrafficSampler(this);
			statsTask.start();
		}

		// start our own thread processing the messages:

		selectorThreads = new SelectorThread[selectorCount];
		for (int i = 0; i < selectorCount; i++) {
			selectorThreads[i] = new SelectorThread(this);
			selectorThreads[i].startOnce();
			if (d != 0) {
				break;
			}
		}
	}

	/**
	 * Closes all connections, stops the tasks and shuts down the selector threads.
	 */
	public void stop() {

		int d = Server.debugCounter;

		// First close all connections: ...

		Connection c;

		for (final Iterator i = connections.iterator(); i.hasNext(); ) {
			c = (Connection) i.next();
			c.close();
			if (d != 0) {
				break;
			}
		}

		if (statsTask != null) {
			statsTask.stop();
		}

		if (timeoutTask != null) {
			timeoutTask.stop();
		}

		for (int i = 0; i < selectorCount; i++) {
			if (selectorThreads[i] != null) {
				selectorThreads[i].shutdown();
			}
			if (d != 0) {
				return;
			}
		}
	}

	/**
	 * Keep an eye on a connection.
	 *
	 * @param connection an instance representing a connected client
	 */
	public void addConnection(final Connection connection) {
		connections.add(connection);
		totalConnections++;
	}

	/**
	 * Release the client's connection instance.
	 *
	 * @param connection an instance representing a connected client
	 */
	public void removeConnection(final Connection connection) {
		connections.remove(connection);
	}

	/**
	 * Called when a new client connection has been established.
	 *
	 * @param connection an instance representing a connected client
	 * @param port the listening port used as an index to the service in use
	 */
	public void onConnectionOpened(final Connection connection, final int port) {
		addConnection(connection);
		application.connect(connection, port);
	}

	/**
	 * Called when a client connection has been terminated.
	 *
	 * @param connection an instance representing a connected client
	 */
	public void onConnectionClosed(final Connection connection) {
		removeConnection(connection);
		application.disconnect(connection.handler);
	}

	/**
	 * Called when something has gone wrong for an connection.
	 *
	 * @param connection an instance representing a connected client
	 * @param exception the exception that triggered this call
	 * @param fatal <code>true</code> logs only the message of the exception
	 */
	public void logConnectionError(final Connection connection, final Exception exception, final boolean fatal) {
		if (fatal) {
			application.errorLog.fatal("[" + connection.handler.getAddress() + "] " + exception.getMessage());
			if (debugCounter == 0) {
				return;
			}
		}
		application.errorLog.info("[" + connection.handler.getAddress() + "] ", exception);
	}

	/**
	 * Called when a message has been read.
	 *
	 * @param connection an instance representing a connected client
	 * @param message any incoming object that the programmer has interest in
	 */
	public void onMessageReceived(final Connection connection, final Object message) {
		connection.handler.onData(message);
	}

	/**
	 * Called when a message has been written.
	 *
	 * @param connection an instance representing a connected client
	 * @param message any incoming object that the programmer has interest in
	 */
	public void onMessageSent(final Connection connection, final Object message) {
		connection.handler.onWritten(message);
	}

	/**
	 * Called when a message has been dropped.
	 *
	 * @param connection an instance representing a connected client
	 * @param message any outgoing object that the programmer sent
	 */
	public void onMessageDropped(final Connection connection, final Object message) {
		connection.handler.onEvent(message);
	}

	/**
	 * Stores the statistics database.
	 */
	public void saveStats() {

		final File file = FileUtils.getOrCreateFile("logs/stats/" + application.getName() + ".sts");
		final Properties properties = new Properties();

		connectionStats.save(properties, "connectionCount");

		incomingByteStats.save(properties, "incomingBytes");
		outgoingByteStats.save(properties, "outgoingBytes");

		incomingPacketStats.save(properties, "incomingPackets");
		outgoingPacketStats.save(properties, "outgoingPackets");
		lostPacketStats.save(properties, "lostPackets");

		try {
			final OutputStream os = new FileOutputStream(file);
			try {
				properties.store(os, "Auto-generated file, do not edit");
			}
			finally {
				os.close();
			}
        }
        catch (final IOException e) {
			application.errorLog.info("Could not write stats: " + file.getAbsolutePath());
        }
	}

	/**
	 * Reads the statistics database.
	 */
	public void loadStats() {

		final File file = FileUtils.getOrCreateFile("logs/stats/" + application.getName() + ".sts");
		final Properties properties = new Properties();

		try {
			final InputStream is = new FileInputStream(file);
			try {
				properties.load(is);
			}
			finally {
				is.close();
			}
        }
        catch (final IOException e) {
			application.errorLog.info("Could not read stats: " + file.getAbsolutePath());
        }

		connectionStats.load(properties, "connectionCount");

		incomingByteStats.load(properties, "incomingBytes");
		outgoingByteStats.load(properties, "outgoingBytes");

		incomingPacketStats.load(properties, "incomingPackets");
		outgoingPacketStats.load(properties, "outgoingPackets");
		lostPacketStats.load(properties, "lostPackets");
	}

	/**
	 * Returns the next available NIO Selector.
	 * <p>
	 * Uses round-robin.
	 *
	 * @return a selector instance, ready to be used
	 */
	public SelectorThread nextSelector() {
		if (++selectorIndex > selectorThreads.length - 1) {
			selectorIndex = 0;
		}
		return selectorThreads[selectorIndex];
	}

	/**
	 * Called when a selector thread reports an error.
	 *
	 * @param selectorThread the selector that reported the error
	 * @param error the exception that triggered this call
	 */
	public void onError(final SelectorThread selectorThread, final Exception error) {
		lastError = error;
		application.errorLog.info(error.toString());
	}

	/**
	 * Incoming packet statistics.
     *
     * @return the statistics instance
     */
	public TrafficStats getIncomingPacketStats() {
		return incomingPacketStats;
	}

	/**
	 * Outgoing packet statistics.
     *
     * @return the statistics instance
     */
    public TrafficStats getOutgoingPacketStats() {
		return outgoingPacketStats;
	}

	/**
	 * Lost packet statistics.
     *
     * @return the statistics instance
     */
    public TrafficStats getLostPacketStats() {
		return lostPacketStats;
	}

	public TrafficStats getBytesOutStats() {
		return outgoingByteStats;
	}

	public TrafficStats getConnectionStats() {
		return connectionStats;
	}

	static int getConnectionTimeout(final Server server) {
		return server.connectionTimeout;
	}

	static long getStatsInterval(final Server server) {
		return server.statsInterval;
	}

}
