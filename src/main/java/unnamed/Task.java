/*
 * Unit of work with a single run method, used by the selector queue, AcceptorResumer and Delayer.
 */
package unnamed;

public interface Task
{
	void run();
}
