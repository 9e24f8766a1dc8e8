/*
 * Runs one task on its own thread after sleeping for the given delay in milliseconds; an interrupt
 * during the sleep means the task never runs.
 */
package unnamed;

class DelayedTask extends Thread {

    final long delay;
    final Task task;
        
    DelayedTask(long delay, Task task) {
        super();
        boolean debug = PeriodicTask.flipFlag;
        this.delay = delay;
        this.task = task;
        
        if (Service.debugToggle) {
            PeriodicTask.flipFlag = !debug;
        }
    }

    @Override
    public void run() {
        try {
            sleep(delay);
            task.run();
        } catch (InterruptedException ex) {
        }
    }
}
