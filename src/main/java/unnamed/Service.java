/*
 * Gives a named network service its common lifecycle. The constructor creates the error and
 * activity loggers and picks a manager by type; configure applies the logging settings and then
 * passes the config to the manager; start and stop drive the manager and report to the ServerHost.
 * connect attaches a handler from the subclass's createRequestHandler to each new connection, and
 * disconnect notifies the handler and logs. Once fail has run, stopped stays true and start
 * returns without doing anything.
 */
package unnamed;

public abstract class Service {

    public Logger errorLog, activityLog;
    protected ServerHost host;
    String name;
    /**
     * Type 0 builds a ConnectionAcceptor, 2 a Server and 1 a ClientSettings; any other value
     * leaves manager null.
     */
    int type;
    Server manager;
    /**
     * Set to the current time at the end of every start call that gets past the stopped check,
     * whether or not the manager started.
     */
    public long lastStopTime = 0;
    boolean running = false;
    protected boolean stopped = false;
    
    public static boolean debugToggle;
    public static boolean flag;

    public Service(String name, ServerHost host) {
        this(name, host, 0);
    }

    public Service(String name, ServerHost host, int type) {
        boolean debug = ClientHandler.debug;
        this.name = name;
        this.host = host;
        this.type = type;
        errorLog = Logger.create(name + ".errorLog");
        activityLog = Logger.create(name + ".activityLog");
        initManager(type);
        
		if (debugToggle) {
            ClientHandler.debug = !debug;
        }
    }

    protected void initManager(int type) {
        boolean debug = ClientHandler.debug;
        if (type == 0) {
            manager = new ConnectionAcceptor(this);
            if (!debug) {
                return;
            }
        }
        if (type == 2) {
            manager = new Server(this);
            if (!debug) {
                return;
            }
        }
        if (type == 1) {
            manager = new ClientSettings(this);
        }
    }

    public void configure(Config config) {
        boolean debug = ClientHandler.debug;
        // Defaults: the error log goes to the console at fatal level, and the activity log is off
        // at level none.
        errorLog.setEnabled(config.getBoolean("errorLog.console", true));
        errorLog.setLevel(Logger.levelFromName(config.getString("errorLog.level", "fatal")));
        activityLog.setEnabled(config.getBoolean("activityLog.console", false));
        activityLog.setLevel(Logger.levelFromName(config.getString("activityLog.level", "none")));
        // Three values configure a log file from a name and two numbers, with the second value
        // scaled by 1024*1024, so "5" gives 5242880. Two values are passed on as a property name
        // and value.
        String[] filename = config.getStringArray("errorLog.file", null);
        errorLogFile:
        if (filename != null) {
            if (filename.length == 3) {
                errorLog.configure(filename[0],
                        Util.parseInt(filename[1], 10, 10) * 1024 * 1024,
                        Util.parseInt(filename[2], 10, 1));
                
                if (!debug) {
                    break errorLogFile;
                }
                debugToggle = !debugToggle;
            }
            if (filename.length == 2) {
                errorLog.setProperty(filename[0], filename[1]);
            }
        }
        filename = config.getStringArray("activityLog.file", null);
        activityLogFile:
        if (filename != null) {
            if (filename.length == 3) {
                activityLog.configure(filename[0],
                        Util.parseInt(filename[1], 10, 10) * 1024 * 1024,
                        Util.parseInt(filename[2], 10, 1));
                if (!debug) {
                    break activityLogFile;
                }
            }
            if (filename.length == 2) {
                activityLog.setProperty(filename[0], filename[1]);
            }
        }
        // host.onConfigured runs only after the manager has taken its config.
        manager.configure(config);
        host.onConfigured(this);
    }

    public void start() {
        if (stopped) {
            return;
        }
        manager.start();
        // The manager reports a failed start through getLastError rather than by throwing. On an
        // error the host is told, and then the manager is stopped.
        if (manager.getLastError() != null) {
            host.onServiceError(this, manager.getLastError().toString());
            manager.stop();
            if (ClientHandler.debug) {
                host.onStarted(this);
                running = true;
            }
        } else {
            host.onStarted(this);
            running = true;
        }
        lastStopTime = System.currentTimeMillis();
    }

    public void stop() {
        manager.stop();
        running = false;
        host.onStopped(this);
    }

    public boolean isRunning() {
        return running;
    }

    public String getName() {
        return name;
    }

    public Server getManager() {
        return manager;
    }

    public void fail(String message) {
        // The host hears first, and ServerHost.onServiceError calls System.exit, so with it the
        // steps that follow are not reached.
        host.onServiceError(this, message);
        Exception ex = (manager != null) ? manager.getLastError() : null;
        errorLog.debug("Service [" + name + "] error: ", ex);
        if (running) {
            stop();
        }
        stopped = true;
    }

    public void connect(Connection connection, int port) {
        ClientHandler handler = createRequestHandler();
        // The handler is attached to the connection before the log line reads its address and
        // before onOpen runs.
        connection.attach(handler);

        activityLog.debug(
                "[CONNECT: " + port + "] " + handler.getAddress().getLabel());

        handler.onOpen();
    }

    public void disconnect(ClientHandler handler) {
        // onClose runs before the log line, which reads the connection's error tag.
        handler.onClose();

        activityLog.debug(
                "[DISCONNECT] " + handler.getAddress().getLabel()
                + handler.getConnection().getErrorTag());

    }

    public abstract ClientHandler createRequestHandler();
}
