/*
 * Task queued on a SelectorThread that cancels a selection key when the selector thread runs its
 * pending tasks.
 */
package unnamed;

import java.nio.channels.SelectionKey;

class KeyCanceller implements Task
{

	final SelectionKey key;
	final SelectorThread selectorThread;

	KeyCanceller(SelectorThread selectorThread, SelectionKey key)
	{
		this.selectorThread = selectorThread;
		this.key = key;
	}

	public void run()
	{
		key.cancel();
	}

}
