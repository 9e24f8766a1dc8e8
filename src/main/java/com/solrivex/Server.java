/*
 * Starts and stops the whole application. start reads the version info and the licence, and builds
 * the chat, chat web, control-center and control-center web services. It then loads their two
 * configurations and, on a first run, probes for free bind addresses and saves them. Next it
 * configures and starts the four services, writes a redirect page to the control center, and
 * schedules update checks at an interval chosen by licence size. stopServices shuts the services
 * down in reverse order of start, replaces the redirect page with a not-running page and cancels
 * the update checker; stop and reload both build on it.
 */
package com.solrivex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import unnamed.Config;
import unnamed.FileUtils;
import unnamed.IpPattern;
import unnamed.IpPatternList;
import unnamed.Logger;
import unnamed.NetworkUtils;
import unnamed.ServerHost;
import unnamed.Service;
import unnamed.SystemInfo;
import unnamed.Util;

public class Server extends ServerHost {
    public String productName = "SolriVex";
    /**
     * Filled from the version file by loadVersion, and start exits if any of the three stays null.
     */
    public String version = null;
    public String buildNumber = null;
    public String buildDate = null;
    public String systemInfo = SystemInfo.buildReport(true).replaceAll("\r\n", "_n");
    public License license;
    public boolean debugMode = false;
    public ChatProtocol chatService;
    public HttpRequestHandler wwwService;
    public Config config;
    public HttpProtocol controlCenterService;
    public HttpRequestHandler controlCenterWwwService;
    public Config controlCenterConfig;
    public UpdateChecker updateChecker;
    // Counter bumped by the constructor while Service.debugToggle is set.
    public static int guardCounter;
    /**
     * Object whose launch(String) method reload calls through reflection; null when started from
     * main.
     */
    Object launcher;

    public Server() {
        int counter = guardCounter;
        if (Service.debugToggle) {
            counter++;
            guardCounter = counter;
        }
    }

    /**
     * The order matters: version info comes before the banner, the services are created before the
     * configs are applied to them, and each service is configured before it starts.
     */
    public void start(String[] args, Object launcher) {
        this.launcher = launcher;
        loadVersion();

        System.out.println(productName + " " + version + ", Build: " + buildNumber + " (" + buildDate + ")");

        chatService = new ChatProtocol("ChatServer", this);
        wwwService = new HttpRequestHandler("ChatServerWWW", this);
        controlCenterService = new HttpProtocol("ControlCenter", this);
        controlCenterWwwService = new HttpRequestHandler("ControlCenterWWW", this);

        license = new License();
        license.loadFile("reginfo");
        System.out.println(license);

        // Defaults are set first, then ChatServer.conf is loaded and the cs arguments are parsed
        // after them. The control center repeats this with ControlCenter.conf and the cc
        // arguments.
        config = new Config();
        config.setString("DocumentRoot", "www/pub");
        config.setString("activityLog.file", "chatserver, 10, 0");
        config.setString("activityLog.level", "info");
        config.load("ChatServer.conf");
        config.parseArgs(args, "cs");

        controlCenterConfig = new Config();
        controlCenterConfig.setString("DocumentRoot", "www/cc");
        controlCenterConfig.setString("ConnectionTimeout", "50");
        controlCenterConfig.setString("activityLog.file", "controlserver, 1, 0");
        controlCenterConfig.setString("activityLog.level", "info");
        controlCenterConfig.load("ControlCenter.conf");
        controlCenterConfig.parseArgs(args, "cc");

        //
        // First run: detect bind configuration
        //
        int isDebug = guardCounter;

        // A ListenPort that is missing or set to probe marks a first run. The chosen address and
        // port are stored and saved, so a later start that reads the saved file skips probing.
        if (config.getString("ListenPort", "probe").equals("probe")) {
            serviceLog.debug("First run? Probing bind options ... ");

            IpPatternList ipList = NetworkUtils.getLocalAddresses();
            // Chat service candidates come from the local addresses and the default port list. The
            // control center is then probed on the same host using the fallback ports.
            Object[] availableOptions = ServerPorts.collectHostPorts(ipList, ServerPorts.defaultPorts, true);
            HostPort chatServiceOptions = ServerPorts.selectBestHostPort(availableOptions);
            if (chatServiceOptions != null) {
                serviceLog.debug("Found suitable bind addres for chat service: " + chatServiceOptions);
                config.setString("BindAddress", chatServiceOptions.host);
                config.setInt("ListenPort", chatServiceOptions.port);
                if (isDebug != 0) {
                    Service.debugToggle = !Service.debugToggle;
                    onServiceError(chatService, "Could not find suitable bind address for chat service.");
                    stop();
                }
            } else {
                // With no usable address, start reports the error and stop ends the process with
                // exit code 0.
                onServiceError(chatService, "Could not find suitable bind address for chat service.");
                stop();
            }

            if (chatServiceOptions != null) {
                IpPatternList commonIps = new IpPatternList();
                commonIps.add(new IpPattern(chatServiceOptions.host));
                HostPort ccOptions = ServerPorts.selectBestHostPort(ServerPorts.collectHostPorts(commonIps, ServerPorts.fallbackPorts, false));
                if (ccOptions != null) {
                    serviceLog.info("Found suitable bind addres for control center service: " + ccOptions);
                    controlCenterConfig.setString("BindAddress", ccOptions.host);
                    controlCenterConfig.setInt("ListenPort", ccOptions.port);
                    if (isDebug != 0) {
                        onServiceError(controlCenterService, "Could not find suitable bind address for control center service.");
                        stop();
                    }
                } else {
                    onServiceError(controlCenterService, "Could not find suitable bind address for control center service.");
                    stop();
                }
            }

            saveConfig();
            serviceLog.debug("Configuration saved.");
        }

        chatService.configure(config);
        wwwService.configure(config);
        controlCenterService.configure(controlCenterConfig);
        controlCenterWwwService.configure(controlCenterConfig);

        // Only args[0] is checked for -console, -debug and -cc, so at most one of them takes
        // effect per run. -debug also lowers both logs to the debug level.
        if (args.length > 0 && args[0] != null && args[0].equals("-console")) {
            System.out.println("--- Console output ---");
            chatService.activityLog.setEnabled(true);
            controlCenterService.activityLog.setEnabled(true);
        }

        if (args.length > 0 && args[0] != null && args[0].equals("-debug")) {
            System.out.println("--- Debug mode ---");
            debugMode = true;
            chatService.activityLog.setEnabled(true);
            chatService.activityLog.setLevel(Logger.levelFromName("debug"));
            controlCenterService.activityLog.setEnabled(true);
            controlCenterService.activityLog.setLevel(Logger.levelFromName("debug"));
        }

        // Each web service logs to the log of the service on its port.
        wwwService.activityLog = chatService.activityLog;
        controlCenterWwwService.activityLog = controlCenterService.activityLog;

        System.out.println(SystemInfo.buildReport(false));

        System.out.println("Point your browser to: " + controlCenterService.baseUrl);
        // With -cc the process exits right after printing the control-center URL, before the
        // redirect page is written or any service starts.
        if (args.length > 0 && args[0] != null && args[0].equals("-cc")) {
            stop();
        }
        // Written before the services start; stopServices overwrites it with the not-running page.
        writeRedirectPage(controlCenterService.baseUrl);

        chatService.start();
        wwwService.start();
        controlCenterService.start();
        controlCenterWwwService.start();

        // One day in milliseconds
        long universalUpdateCheckIntervalMs = 86400000L;
        // Example: 30 days gives 86400000 * 30 = 2592000000 ms, and a large licence's 7 days gives
        // 604800000 ms. The product is computed as a long, so it does not overflow int.
        int updateCheckIntervalDays = 30;
        if (license.isLargeLicense()) {
            updateCheckIntervalDays = 7;
        }
        // An UpdateURL setting replaces the checker's default URL before the checker is built.
        UpdateChecker.updateUrl = config.getString("UpdateURL", UpdateChecker.updateUrl);
        // A build number that is not a base-10 integer is passed as -1.
        updateChecker = new UpdateChecker(
            version,
            Util.parseInt(buildNumber, 10, -1),
            license.getId(),
            chatService.domain,
            universalUpdateCheckIntervalMs * updateCheckIntervalDays);
        updateChecker.begin();
    }

    /**
     * The exit code is 0 whether stop follows a normal shutdown or a startup error.
     */
    public void stop() {
        stopServices();
        System.exit(0);
    }

    /**
     * Reads ../version; a missing version, buildNumber or buildDate ends the process.
     */
    private void loadVersion() {
        Config versionConf = new Config("../version");
        version = versionConf.getString("version", version);
        buildNumber = versionConf.getString("buildNumber", buildNumber);
        buildDate = versionConf.getString("buildDate", buildDate);
        if (version == null || buildNumber == null || buildDate == null) {
            System.out.println("Invalid version info.");
            stop();
        }
    }

    /**
     * Writes ./bin/cc.html in UTF-8. A non-null URL gives a page that refreshes to it at once,
     * with a fallback link. Null gives a page saying the server is not running.
     */
    private void writeRedirectPage(String ccBaseRef) {
        File f = FileUtils.getOrCreateFile("./bin/cc.html");
        Charset utf8 = Charset.forName("UTF-8");
        try {
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), utf8));
            if (ccBaseRef != null) {
                w.write(
                    "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n" +
                        "        \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "    <title>Redirect</title>\n" +
                        "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n" +
                        "    <meta http-equiv=\"refresh\" content=\"0;url=" + ccBaseRef + "\"/>\n" +
                        "</head>\n" +
                        "\n" +
                        "<body>\n" +
                        "If you are not redirected immediately, click <a href=\"" + ccBaseRef + "\">here</a>.\n" +
                        "</body>\n" +
                        "</html>");
                if (guardCounter != 0) {
                    w.write(
                        "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n" +
                            "        \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                            "<html>\n" +
                            "<head>\n" +
                            "    <title>SolriVex not running</title>\n" +
                            "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n" +
                            "</head>\n" +
                            "\n" +
                            "<body>\n" +
                            "<h3>SolriVex not running</h3>\n" +
                            "Please start SolriVex first.\n" +
                            "</body>\n" +
                            "</html>");
                }
            } else {
                w.write(
                    "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n" +
                        "        \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "    <title>SolriVex not running</title>\n" +
                        "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n" +
                        "</head>\n" +
                        "\n" +
                        "<body>\n" +
                        "<h3>SolriVex not running</h3>\n" +
                        "Please start SolriVex first.\n" +
                        "</body>\n" +
                        "</html>");
            }
            w.flush();
            w.close();
        } catch (IOException e) {
            // Write failures are only printed, and start or stop carries on.
            e.printStackTrace();
        }
    }

    /**
     * Saves both configurations; start calls it after first-run probing.
     */
    public void saveConfig() {
        config.save();
        controlCenterConfig.save();
    }

    @Override
    public void stopServices() {
        // Services are stopped in reverse of their start order, each only when it has been created
        // and is running. So this can run before start has created them or after a failed start.
        if (controlCenterWwwService != null && controlCenterWwwService.isRunning()) {
            controlCenterWwwService.stop();
        }
        if (controlCenterService != null && controlCenterService.isRunning()) {
            controlCenterService.stop();
        }
        if (wwwService != null && wwwService.isRunning()) {
            wwwService.stop();
        }
        if (chatService != null && chatService.isRunning()) {
            chatService.stop();
        }
        // Replaces the redirect page, so a browser opening it after shutdown sees the not-running
        // notice.
        writeRedirectPage(null);
        if (updateChecker != null) {
            updateChecker.cancel();
            // The checker is cancelled first, then asked to extract its update.
            updateChecker.extractUpdate();
        }
    }

    /**
     * Stops the services, then asks the launcher to launch server.jar again. Without a launcher
     * the services just stay stopped, and a failed relaunch is printed to standard error.
     */
    public void reload() {
        stopServices();
        if (launcher != null) {
            try {
                Method launchMethod = launcher.getClass().getMethod("launch", String.class);
                launchMethod.invoke(launcher, "server.jar");
            } catch (Exception e) {
                System.err.println("Failed to reload: " + e);
            }
        }
    }

    /**
     * Runs without a launcher, so reload only stops the services.
     */
    public static void main(String[] args) {
        Server s = new Server();
        s.start(args, null);
    }
}
