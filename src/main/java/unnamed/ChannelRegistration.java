/*
 * Task queued on a SelectorThread and run on that thread. It registers a socket channel with the
 * thread's selector for read and write readiness, with the connection attached, and gives the
 * resulting key to the connection.
 */
package unnamed;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

class ChannelRegistration implements Task
{

	final SocketChannel channel;
	final Connection connection;
	final SelectorThread selectorThread;

	ChannelRegistration(SelectorThread selectorThread, SocketChannel channel, Connection connection)
	{
		this.selectorThread = selectorThread;
		this.channel = channel;
		this.connection = connection;
	}

	public void run()
	{
		try
		{
			SelectionKey key = channel.register(SelectorThread.selectorOf(selectorThread), SelectionKey.OP_READ | SelectionKey.OP_WRITE, connection);
			connection.setSelectionKey(key);
		}
		catch (ClosedChannelException cce)
		{
			/*
			 * The channel was closed before it could be registered with the selector. No-op.
			 */
		}

	}

}
