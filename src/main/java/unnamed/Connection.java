package unnamed;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Connection connects two endpoints, a Client and a Server.
 * <p>
 * The implementation makes it possible to receive several
 * packets at once.
 *
 */
public class Connection {

	private SocketChannel channel;		// provides IO
	ByteBuffer readBuffer;
	List sendQueue;
	int sendQueueLimit = 50;
	PacketCodec codec;
	IpPattern endpoint;
	private SelectorThread selector;
	private SelectionKey selectionKey;
	Server server;
	ClientHandler handler;
	Exception error;
	boolean timedOut = false;
	boolean closed = false;
	private String errorTag = "";
	long lastActivity;
	long connectTime;

	/**
	 * Create an instance.
	 *
	 * @param channel		the Connection is always associated with one Channel
	 * @param endpoint		the IP address and port to the client
	 * @param server		a reference back to the Server instance
	 */
	public Connection(final SocketChannel channel, final IpPattern endpoint, final Server server) {
		this.endpoint = endpoint;
		this.server = server;
		selector = server.nextSelector();
		this.channel = channel;
		connectTime = System.currentTimeMillis();
		lastActivity = connectTime;

		try {
			// If getReceiveBufferSize throws, readBuffer stays null and the clear() call below
			// throws NullPointerException.
			readBuffer = ByteBuffer.allocate(channel.socket().getReceiveBufferSize());
        }
        catch (final SocketException e) {
        }

		readBuffer.clear();
		// A copy-on-write list lets the send and flush paths iterate and modify the queue without
		// explicit locking.
		sendQueue = new CopyOnWriteArrayList();
	}

	/**
	 * Reverse the Connection to ClientHandler link so that the ClientHandler can send.
	 *
	 * @param handler the ClientHandler that this connection is attached to
	 */
	public void attach(final ClientHandler handler) {
		if (closed == true) {
			return;
		}
		handler.setConnection(this);
		this.handler = handler;
		this.codec = handler.getCodec();
		// Registration needs the codec and handler in place, because reads begin as soon as the
		// selector sees this channel.
		selector.register(channel, this);
	}

	/**
	 * To keep an reference to the SelectionKey that this channel is connacted to.
	 *
	 * @param selectionKey used to cancel this client session from the selector thread
	 */
	public void setSelectionKey(final SelectionKey selectionKey) {
		this.selectionKey = selectionKey;
	}

	/**
	 * Closes the channel, cancels the selection key
	 * and keeps the server administration up-to-date.
	 */
	public void close() {
		if (closed == true) {
			return;
		}
		// Set before any other step, so calls made again from the callbacks below return at once.
		closed = true;
		try {
			channel.close();
        }
        catch (final IOException e) {}
		// The key is cancelled after the channel is closed, so the selector stops reporting on a
		// channel that is already closed.
		selector.cancel(selectionKey);

		server.onConnectionClosed(this);			// this will notify the containing server class
	}

	/**
	 * Called when an exception is thrown.
	 * <p>
	 * An example is: java.io.IOException: An existing connection was forcibly closed by the remote host.
	 * <p>
	 * Note, this is a local method that will not throw an exception.
	 *
	 * @param exception any java.lang.Exception
	 */
	void handleError(final Exception exception) {

		final int d = Server.debugCounter;

		if (closed) {
			return;
		}

		boolean fatal = true;
		this.error = exception;

		if (exception instanceof IOException) {
			errorTag = " (IO)";

			// These are bad situations connection-wise, get out fast:

			final String message = exception.getMessage();
			// Matches on message text, so this only works with these exact English messages from
			// the platform.
			if (message != null && (message.indexOf("An existing connection was forcibly closed by the remote host") != -1 ||
				message.indexOf("Connection reset by peer") != -1 ||
				message.indexOf("Broken pipe") != -1 ||
				message.indexOf("An established connection was aborted by the software in your host machine") != -1 ||
				message.indexOf("Send queue full") != -1)) {

				server.logConnectionError(this, exception, fatal);
				close();
				return;
			}

			fatal = false;
			if (d == 0) {
				server.logConnectionError(this, exception, fatal);
				close();
				return;
			}
		}

		if (exception instanceof ThrottleException) {
			errorTag = " (!HTB)";
			if (d == 0) {
				server.logConnectionError(this, exception, fatal);
				close();
				return;
			}
		}

		if (exception instanceof AppException) {
			errorTag = " (!P)";
			if (d != 0) {
				fatal = false;
				errorTag = " (!)";
			}
		}
		else {
			fatal = false;
			errorTag = " (!)";
		}

		server.logConnectionError(this, exception, fatal);
		close();
	}

	/**
	 * Read all incoming packets from the client.
	 * <p>
	 * End of stream closes the connection; errors are passed to <code>handleError</code>.
     */
	public void readAvailable() {

		if (closed == true)
			return;

		try {

			int bytesRead = -1;
			// Each read starts with an empty buffer, so any bytes the codec leaves undecoded are
			// not kept for the next read.
			readBuffer.clear();

			bytesRead = channel.read(readBuffer);

			// end of stream?
			if (bytesRead == -1) {
				close();
				return;
			}

			// no more bytes?
			if (bytesRead == 0) {
				return;
			}

			server.bytesReceived += bytesRead;

			// empty the input buffer:

			readBuffer.flip();		// prepare buffer for reading (and NOT writing)
			processIncoming(readBuffer);
        }
        catch (final Exception e) {
			handleError(e);
        }
	}

	/**
	 * Sends the incoming ByteBuffer to the codec for decoding.
	 * <p>
	 * After the decoding, every message in the list is passed to the server.
	 *
     * @param buffer incoming packet data
     * @throws AppException when the packet codec rejects te packet as invalid
     */
	public void processIncoming(final ByteBuffer buffer) throws AppException {

        final int d = Server.debugCounter;
		final ArrayList list = codec.decode(buffer);

		// Activity time is updated only when at least one full message is decoded, so partial data
		// does not prevent a timeout.
		if (list == null || list.size() <= 0)
			return;

		lastActivity = System.currentTimeMillis();
		server.packetsReceived += list.size();

		for (int i = 0; i < list.size(); ++i) {
			// A handler can close the connection while messages are being delivered; the remaining
			// messages are then dropped.
			if (closed) {
				break;
			}
			server.onMessageReceived(this, list.get(i));
            if (d != 0) {
                break;
            }
		}
	}

	/**
	 * Called when writability is available.
	 * <p>
	 * This method may be called without anything in the buffer, and is therefore
	 * protected against this situation.
     */
	public void flushQueue() {

        final int d = Server.debugCounter;

		if (closed) {
			return;
		}

		if (sendQueue.isEmpty()) {
			// With nothing to send, stop watching for writes; otherwise the selector keeps
			// reporting the channel as writable.
			selector.watchRead(selectionKey);
		}

		while (sendQueue.size() > 0) {

			final ByteBuffer buffer = (ByteBuffer) sendQueue.get(0);
			try {
				// On a partial write the buffer stays at the head of the queue and its position is
				// kept, so the next flush continues where this one stopped.
				if (!writeBuffer(buffer))
					return;
				sendQueue.remove(0);
				if (sendQueue.isEmpty()) {
					selector.watchRead(selectionKey);
                    if (d != 0) {
                        return;
                    }
				}
            }
            catch (final Exception e) {
				handleError(e);
                if (d == 0) {
                    return;
                }
            }
            if (d != 0) {
                return;
            }
		}
	}

	/**
	 * Encodes a packet and appends it to the end of the send queue.
	 * <p>
	 * A full send queue drops the packet and closes the connection.
     *
     * @param packet the object to encode and send
     */
	public void send(final Object packet) {

		if (closed == true) {
			return;
		}
		ByteBuffer buffer;

		try {
			buffer = codec.encode(packet);
        }
        catch (final AppException e) {
			handleError(e);
			return;
        }

		// The limit counts queued buffers, not bytes, so at the default limit of 50 the 51st
		// packet is dropped.
		if (sendQueue.size() >= sendQueueLimit) {
			// this packet will be lost

			server.packetsLost++;
			server.onMessageDropped(this, buffer);

			handleError(new IOException("Send queue full."));
            if (Server.debugCounter == 0) {
                return;
            }
		}

		// append the packet to the end of the send queue:

		sendQueue.add(buffer);

		// inform the selector that we now want to send some bytes:

		selector.watchReadWrite(selectionKey);
	}

	/**
	 * Writes the content of a ByteBuffer to the receiever.
	 *
     * @param buffer readily packaged and ordered data
     * @return <code>true</code> if the entire buffer was sent (flushed)
     * @throws IOException typically when the socket connection is closed
     */

	boolean writeBuffer(final ByteBuffer buffer) throws IOException {
		// A non-blocking write can send fewer bytes than remain; a second attempt is made before
		// the caller is told to wait for writability.
		server.bytesSent += channel.write(buffer);
		if (!buffer.hasRemaining()) {
			server.packetsSent++;
			server.onMessageSent(this, buffer);
			return true;
		}
		server.bytesSent += channel.write(buffer);
		if (!buffer.hasRemaining()) {
			server.packetsSent++;
			server.onMessageSent(this, buffer);
			return true;
		}
		return false;
	}

	/**
	 * Get the IP address and port to the other endpoint.
	 *
	 * @return the IpPattern value of the last accepted connection
	 */
	public IpPattern getEndpoint() {
		return endpoint;
	}

	/**
	 * Checks to see if this connection has been inactive for too long.
	 *
	 * @param actualTime the current time in milliseconds
	 * @param timeout the allowed inactivity in milliseconds
	 */
	public void checkTimeout(final long actualTime, final long timeout) {
		if (closed) {
			return;
		}
		// For example, with timeout 30000 and lastActivity 1000, any actualTime above 31000 closes
		// the connection.
		if (actualTime - lastActivity > timeout) {
			timedOut = true;
			errorTag = " (T)";
			close();
		}
    }

    /**
     * Returns the label of the endpoint.
     */
    @Override
    public String toString() {
        return getEndpoint().getLabel();
    }

    /**
	 * Maximum number of packets for this client.
	 * <p>
	 * To allow a connection to send more than one packet,
	 * a queue is added to all clients.
	 *
	 * @param limit number of pending send-packets allowed
	 */
	public void setSendQueueLimit(final int limit) {
		sendQueueLimit = limit;
	}

	/**
	 * Returns a visual clue to what went wrong with a connection.
	 * This tag may be appended to your disconnection message.
	 *
     * @return a short string that explains the last error
     */
	public String getErrorTag() {
		return errorTag;
	}

}
