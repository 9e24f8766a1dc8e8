package com.solrivex;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * Starts the real program on free loopback ports, in the copy of the install folder that the
 * build makes the tests' working directory.
 */
public class TestServer {

    static {
        // each request on a connection of its own, as the auto-bans are per connection
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * The ports are chosen once per instance and kept across restarts.
     */
    final int chatPort = freePort();
    final int ccPort = freePort();
    Server server;

    /** Starts with the settings and rooms of the first run. */
    static TestServer start(String... args) throws IOException {
        // Deleting the saved settings makes the next start behave as a first run.
        for (String name : new String[] {"Channels.xml", "ChatServer.conf", "ControlCenter.conf", "UpdateChecker.conf"}) {
            new File("conf", name).delete();
        }
        return new TestServer().restart(args);
    }

    /** Starts again on the same ports with what the last run saved. */
    TestServer restart(String... args) {
        // The old services stop first, so the new server can bind the same ports.
        if (server != null) {
            server.stopServices();
        }
        server = new Server();
        // No launcher is passed.
        server.start(args(args), null);
        return this;
    }

    String[] args(String... extra) {
        // Both services bind to loopback only, on this instance's ports.
        List<String> args = new ArrayList<String>(Arrays.asList("-console", "-csBindAddress=127.0.0.1", "-csListenPort=" + chatPort,
                "-ccBindAddress=127.0.0.1", "-ccListenPort=" + ccPort));
        args.addAll(Arrays.asList(extra));
        return args.toArray(new String[0]);
    }

    void stop() {
        server.stopServices();
    }

    /** Starts the program as the README does, with java -jar server.jar, from a new copy of the install folder. */
    Process launch(File dir, String... extraArgs) throws Exception {
        install(dir);
        Process process = java(dir, args(extraArgs));
        Wire.connect(ccPort).close();
        // the update checker, which a Control Center login reads, is made just after the services start
        Thread.sleep(1000);
        return process;
    }

    /** Copies the install folder, as the build makes it, to dir. */
    static void install(File dir) throws IOException {
        // Files.copy throws if the target exists, so dir must not already hold these files.
        for (String name : new String[] {"version", "server.jar", "log4j-1.2.17.jar", "conf/.gitkeep", "www/pub/solrivex.js", "www/pub/lang/en.js", "www/cc/cc.html"}) {
            Path copy = dir.toPath().resolve(name);
            Files.createDirectories(copy.getParent());
            Files.copy(Paths.get(name), copy);
        }
    }

    /** Runs java -jar server.jar with the arguments in dir; its output goes to out.txt. */
    static Process java(File dir, String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-jar", "server.jar"));
        command.addAll(Arrays.asList(args));
        // Output and errors both go to out.txt.
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
    }

    /** The ports given so far in this run: the kernel may give a closed port back on the next call. */
    private static final Set<Integer> givenPorts = new HashSet<Integer>();

    public static synchronized int freePort() {
        try {
            while (true) {
                // Port 0 asks the system for any free port. It is closed at once, so another
                // process may take it before use.
                ServerSocket s = new ServerSocket(0);
                s.close();
                // Skips a port already handed out in this run.
                if (givenPorts.add(s.getLocalPort())) {
                    return s.getLocalPort();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    static HttpURLConnection open(int port, String path, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Headers come as name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        return c;
    }

    /** Status code and body of an HTTP GET on the loopback port, e.g. "200 Lobby, Staff Only". */
    static String get(int port, String path, String... headers) throws IOException {
        HttpURLConnection c = open(port, path, headers);
        int code = c.getResponseCode();
        // For codes of 400 and above, getInputStream throws, so the error stream is read instead.
        // The \A delimiter reads the whole body as one token.
        Scanner s = new Scanner(code < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A");
        return code + " " + (s.hasNext() ? s.next() : "");
    }
}
