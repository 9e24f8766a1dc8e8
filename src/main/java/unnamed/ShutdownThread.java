/*
 * JVM shutdown hook that asks its ServerHost to shut down and stop its services.
 */
package unnamed;

class ShutdownThread extends Thread {

    final ServerHost host;

    ShutdownThread(ServerHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.shutdown();
    }
}
