/*
 * On each tick, asks every connection the server tracks to check itself against the connection
 * timeout. That timeout also sets the tick interval, and both are converted from seconds to
 * milliseconds.
 */
package unnamed;

import java.util.Set;

class SessionCleanupTask extends PeriodicTask {

    final Server server;

    public SessionCleanupTask(Server server) {
        super(Server.getConnectionTimeout(server) * 1000);
        this.server = server;
    }

    @Override
    public void tick() {
        boolean debug = Server.debugCounter != 0;
        long now = System.currentTimeMillis();
        for (Connection connection : (Set<Connection>) server.connections) {
            connection.checkTimeout(now, Server.getConnectionTimeout(server) * 1000);
            if (debug) {
                break;
            }
        }
    }
}
