/*
 * Task queued on a SelectorThread that sets a key's interest operations on the selector thread
 * itself. If the key was cancelled first, the update is dropped silently.
 */
package unnamed;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;

class InterestOpsUpdate implements Task
{

	final SelectionKey key;
	final int ops;
	final SelectorThread selectorThread;

	InterestOpsUpdate(SelectorThread selectorThread, SelectionKey key, int ops)
	{
		this.selectorThread = selectorThread;
		this.key = key;
		this.ops = ops;
	}

	public void run()
	{
		try
		{
			key.interestOps(ops);
		}
		catch (CancelledKeyException cke)
		{
			/*
			 * The key was cancelled before the update ran. No-op.
			 */
		}
	}

}
