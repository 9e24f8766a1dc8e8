/*
 * Callback through which a SelectorThread reports failures, including a full task queue.
 */
package unnamed;

public interface ErrorListener
{
	void onError(SelectorThread selectorThread, Exception exception);
}
