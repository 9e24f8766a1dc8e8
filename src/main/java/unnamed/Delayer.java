package unnamed;

public class Delayer
{

	public static void runAfter(Task task, long delay)
	{
		DelayedTask delayedTask = new DelayedTask(delay, task);
		delayedTask.start();
	}

}
