/*
 * Samples the server's running traffic counters on a timer. Each tick records the connection count
 * and turns the growth of each byte and packet counter since the previous tick into a per-second
 * rate for the matching stats object. Every thirtieth tick saves the stats.
 */
package unnamed;

class TrafficSampler extends PeriodicTask {

    long intervalSeconds;
    /**
     * These fields hold the counter values from the previous tick. Because they start at 0, the
     * first sample includes everything counted before the sampler began.
     */
    long lastBytesReceived = 0;
    long lastBytesSent = 0;
    long lastPacketsReceived = 0;
    long lastPacketsSent = 0;
    long lastPacketsLost = 0;
    int samplesTaken;
    final Server server;

    TrafficSampler(Server server) {
        super(Server.getStatsInterval(server));
        this.server = server;
        // The stats interval must be at least 1000 ms: a smaller value makes this 0, and the
        // divisions in tick then throw ArithmeticException.
        intervalSeconds = interval / 1000;
        samplesTaken = 0;
    }

    @Override
    public void tick() {
        boolean debug = Server.debugCounter != 0;
        server.connectionStats.update(server.connections.size());
        // Example: 600000 bytes received since the last tick with a 60-second interval records
        // 10000 bytes per second; integer division drops any remainder.
        long bytesChange = server.bytesReceived - lastBytesReceived;
        lastBytesReceived = server.bytesReceived;
        server.incomingByteStats.update(bytesChange / intervalSeconds);
        bytesChange = server.bytesSent - lastBytesSent;
        lastBytesSent = server.bytesSent;
        server.outgoingByteStats.update(bytesChange / intervalSeconds);
        long packetsChange = server.packetsReceived - lastPacketsReceived;
        lastPacketsReceived = server.packetsReceived;
        server.incomingPacketStats.update(packetsChange / intervalSeconds);
        packetsChange = server.packetsSent - lastPacketsSent;
        lastPacketsSent = server.packetsSent;
        server.outgoingPacketStats.update(packetsChange / intervalSeconds);
        packetsChange = server.packetsLost - lastPacketsLost;
        lastPacketsLost = server.packetsLost;
        server.lostPacketStats.update(packetsChange / intervalSeconds);

        // Save the stats every 30 samples
        samplesTaken++;
        // The count runs to 30 and resets, so with a 60-second interval the stats are saved every
        // 30 minutes.
        if (samplesTaken > 29) {
            server.saveStats();
            samplesTaken = 0;
        }
        if (debug) {
            Service.debugToggle = !Service.debugToggle;
        }
    }
}
