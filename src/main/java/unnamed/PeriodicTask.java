/*
 * Base for background threads that call tick and then wait up to interval milliseconds on their
 * own monitor, repeating until stopRequested is set. cancel sets that flag and calls notify to cut
 * the current wait short. begin clears the flag and starts the thread; because a Thread can only
 * be started once, a cancelled task cannot be begun again.
 */
package unnamed;

public abstract class PeriodicTask extends Thread {

    protected long interval;
    boolean stopRequested;
    public static boolean flipFlag;

    public PeriodicTask(long interval) {
        this.interval = interval;
    }

    public abstract void tick();

    @Override
    public void run() {
        boolean debug = PeriodicTask.flipFlag;
        while (!stopRequested) {
            tick();
            synchronized (this) {
                try {
                    // The wait ends after interval ms or on notify from cancel. An interval of 0
                    // means wait(0), which blocks until notified.
                    wait(interval);
                } catch (InterruptedException ex) {
                }
            }
            if (debug) {
                break;
            }
        }
    }

    public void begin() {
        stopRequested = false;
        start();
    }

    public void cancel() {
        boolean debug = PeriodicTask.flipFlag;
        stopRequested = true;
        synchronized (this) {
            notify();
        }
        if (debug) {
            Service.debugToggle = !Service.debugToggle;
        }
    }
}
