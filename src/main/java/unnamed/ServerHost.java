package unnamed;

/**
 * Gets service lifecycle events. Any service error ends the whole process.
 */
public class ServerHost {

    public Logger serviceLog;

    public ServerHost() {
        SystemInfo.writeEnvironment();
        serviceLog = Logger.create("net.rcsoft.server.serviceLog");
        serviceLog.setEnabled(true);
        serviceLog.setLevel(Logger.levelFromName("warn"));
        // The hook stops the services; its own line is at debug level, and the level here is warn,
        // so by default it prints nothing.
        Runtime.getRuntime().addShutdownHook(new ShutdownThread(this));
    }

    public void shutdown() {
        serviceLog.debug("Shutting down!");
        stopServices();
    }

    public void stopServices() {
    }

    public void onConfigured(Service service) {
        serviceLog.debug("Service [" + service.name + "] configured.");
    }

    public void onStarted(Service service) {
        serviceLog.debug("Service [" + service.name + "] started.");
    }

    public void onStopped(Service service) {
        serviceLog.debug("Service [" + service.name + "] stoppped.");
    }

    public void onServiceError(Service service, String message) {
        serviceLog.warn("Service [" + service.name + "] error, exitting: " + message);
        System.out.println(message);
        // Exits with status 0 even on error.
        System.exit(0);
    }
}
