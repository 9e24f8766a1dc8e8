/*
 * Runs one NIO selector loop in its own thread. register, cancel and the interest setters queue
 * Task objects in pending and wake the selector. The loop runs every queued task before each
 * select(), then dispatches each ready key to its attached Connection, reading first and then
 * writing. shutdown() sets stopped and wakes the loop, which then closes the selector.
 */
package unnamed;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class SelectorThread extends Thread
{

	private Selector selector;
	private volatile boolean stopped = false;
	final ArrayList pending = new ArrayList();
	private int maxPending = 100000;
	ErrorListener errorListener;
	boolean queueFull = false;

	public SelectorThread(ErrorListener errorListener)
	{
		this.errorListener = errorListener;
		try
		{
			selector = Selector.open();
		}
		catch (IOException ioe)
		{
			errorListener.onError(this, ioe);
			shutdown();
		}
	}

	public void startOnce()
	{
		// If the constructor failed to open the selector, it has already called shutdown(), so the
		// thread is not started.
		if (!stopped) start();
	}

	public void shutdown()
	{
		stopped = true;
		if (selector != null) selector.wakeup();
	}

	public void register(SocketChannel channel, Connection connection)
	{
		enqueue(new ChannelRegistration(this, channel, connection));
	}

	public void cancel(SelectionKey key)
	{
		if (key == null) return;
		enqueue(new KeyCanceller(this, key));
	}

	void setInterest(SelectionKey key, int ops)
	{
		if (key == null) return;
		enqueue(new InterestOpsUpdate(this, key, ops));
	}

	public void watchReadWrite(SelectionKey key)
	{
		setInterest(key, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	}

	public void watchRead(SelectionKey key)
	{
		setInterest(key, SelectionKey.OP_READ);
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{

				processPending();
				int selected = selector.select();

				if (stopped) break;
				if (selected == 0) continue;

				Set selectedKeys = selector.selectedKeys();
				Iterator it = selectedKeys.iterator();
				while (it.hasNext())
				{
					SelectionKey key = (SelectionKey) it.next();
					// Removed before dispatch because the selector never clears its selected-key
					// set itself.
					it.remove();
					dispatch(key);
				}

				yield();
			}
			catch (Exception exception)
			{
				errorListener.onError(this, exception);
			}
		}
		try
		{
			selector.close();
		}
		catch (IOException ioe)
		{
		}
	}

	void dispatch(SelectionKey key)
	{
		// isValid is checked again before the write step in case the read step left the key
		// cancelled.
		if (key.isValid() && key.isReadable()) ((Connection) key.attachment()).readAvailable();
		if (key.isValid() && key.isWritable()) ((Connection) key.attachment()).flushQueue();
	}

	void enqueue(Task task)
	{
		synchronized (pending)
		{
			// At maxPending (100000) tasks the queue is marked full, the error is reported once,
			// and later tasks are dropped until processPending empties the queue.
			if (!queueFull && pending.size() == maxPending)
			{
				queueFull = true;
				errorListener.onError(this, new Exception("Selector task queue full! (" + pending.size() + ")"));
			}
			if (!queueFull) pending.add(task);
		}
		// wakeup() makes a blocked select() return, so the new task runs without waiting for I/O.
		selector.wakeup();
	}

	void processPending()
	{
		synchronized (pending)
		{
			// Runs on the selector thread under the pending lock, so enqueuing threads wait until
			// the whole batch finishes.
			for (Object task : pending) ((Task) task).run();
			pending.clear();
			queueFull = false;
		}
	}

	static Selector selectorOf(SelectorThread t)
	{
		return t.selector;
	}

}
