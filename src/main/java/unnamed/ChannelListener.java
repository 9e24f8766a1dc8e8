package unnamed;

import java.nio.channels.SocketChannel;

/**
 * The purpose of this interface is to allow the callback
 * methods to operate on the containing class.
 *
 */
public interface ChannelListener {

	/**
	 * A new connection was accepted.
	 *
	 * @param acceptor    the object that scans for incoming connections
	 * @param channel     the accepted SocketChannel
	 */
	public void onReceived(Acceptor acceptor, SocketChannel channel);

	/**
	 * An exception occurred in the acceptor.
	 *
	 * @param acceptor    the object that scans for incoming connections
	 * @param exception   the exception that occurred
	 */
	public void onError(Acceptor acceptor, Exception exception);
}
