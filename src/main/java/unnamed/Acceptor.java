/*
 * Listens on one TCP address in its own thread. open() binds a blocking server channel and starts
 * the thread. The loop then accepts each connection, makes it non-blocking with the configured
 * buffer sizes, and passes it to the listener's onReceived; failures go to onError. pause() and
 * unpause() share the paused flag and this object's monitor with the loop. close() sets stopped
 * before closing the channel, so the exception that the close raises in accept() ends the loop
 * instead of being reported.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class Acceptor extends Thread
{

	private int port;
	private SocketAddress address;
	private ServerSocketChannel channel;
	private int backlog;
	private int socketBufferSize;
	ChannelListener listener;
	private volatile boolean stopped = false;
	private volatile boolean paused = false;

	public Acceptor(InetAddress ip, int port, int backlog, int socketBufferSize, ChannelListener listener)
	{
		this.port = port;
		this.address = new InetSocketAddress(ip, port);
		this.backlog = backlog;
		this.listener = listener;
		this.socketBufferSize = socketBufferSize;
	}

	public void open()
	{
		try
		{
			channel = ServerSocketChannel.open();
			// Blocking mode lets run() sleep inside accept() instead of polling.
			channel.configureBlocking(true);
			channel.socket().setReceiveBufferSize(socketBufferSize);
			channel.socket().bind(address, backlog);
			start();
		}
		catch (Exception exception)
		{
			if (channel != null) close();
			listener.onError(this, exception);
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				// A pause only takes effect between accepts. While paused, wait(1000) re-checks
				// the flag at least once a second, and unpause() wakes it sooner.
				if (paused) synchronized (this)
				{
					try
					{
						wait(1000);
					}
					catch (InterruptedException ie)
					{
					}
					continue;
				}

				SocketChannel accepted = channel.accept();
				accepted.configureBlocking(false);
				accepted.socket().setReceiveBufferSize(socketBufferSize);
				accepted.socket().setSendBufferSize(socketBufferSize);
				listener.onReceived(this, accepted);
			}
			catch (Exception exception)
			{
				// Set by close(), so the exception it causes in accept() ends the thread quietly.
				if (stopped) break;
				listener.onError(this, exception);
			}
		}
	}

	public void close()
	{
		stopped = true;
		try
		{
			channel.close();
		}
		catch (IOException ioe)
		{
		}
	}

	public void pause()
	{
		paused = true;
	}

	public void unpause()
	{
		paused = false;
		synchronized (this)
		{
			notify();
		}
	}

	public SocketAddress getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}

}
