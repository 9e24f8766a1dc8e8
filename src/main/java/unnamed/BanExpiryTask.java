/*
 * Sweeps the connection acceptor's automatic ban list on a timer, removing each entry whose expiry
 * has passed and logging the lifted ban at debug level in the host's service log.
 */
package unnamed;

import java.util.Set;

class BanExpiryTask extends PeriodicTask {

    final ConnectionAcceptor acceptor;

    public BanExpiryTask(ConnectionAcceptor acceptor) {
        // The timeout is configured in seconds, so a value of 60 gives a 60000 ms wait between
        // sweeps.
        super(acceptor.autoBanTimeout * 1000L);
        this.acceptor = acceptor;
    }

    @Override
    public void tick() {
        boolean debug = Server.debugCounter != 0;
        long now = System.currentTimeMillis();
        for (IpPattern entry : (Set<IpPattern>) acceptor.autoBanList.getPatterns()) {
            if (entry.isExpired(now)) {
                acceptor.autoBanList.remove(entry);
                acceptor.application.host.serviceLog.debug("[LIFT_AUTO_BAN] " + entry.getLabel());
            }
            if (debug) {
                break;
            }
        }
    }
}
