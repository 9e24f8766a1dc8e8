/*
 * Schedules a task to run after a delay by starting a new DelayedTask for it.
 */
package unnamed;

public class Delayer
{

	public static void runAfter(Task task, long delay)
	{
		new DelayedTask(delay, task).start();
	}

}
