/*
 * Checks the start of the program: the welcome packet of a chat login, the Control Center page it
 * writes, the ports probed and saved on a first run from a new install, the host choice, the port
 * probe's closing of its channel, and ending the start when the version file or a language file is
 * missing.
 */
package com.solrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.NetworkUtils;

public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void chatLoginIsAnsweredWith515() throws Exception {
        TestServer t = TestServer.start();
        try {
            Wire chat = new Wire(t.chatPort);
            // The welcome packet holds the name in field 1, the product and licence in field 3 and
            // the build in field 4.
            Packet welcome = chat.login("alice");
            assertEquals("alice", welcome.getField(1));
            assertEquals("SolriVex Free Trial", welcome.getField(3));
            assertEquals("1.0, Build #100", welcome.getField(4));
            chat.close();
            // The start writes bin/cc.html, which redirects to the Control Center port.
            assertTrue(TestServer.read("bin/cc.html").contains("url=http://127.0.0.1:" + t.ccPort + "/"));
        } finally {
            t.stop();
        }
    }

    /**
     * Runs the jar in dir, waits up to 60 s for it to exit, and returns what it wrote to out.txt.
     */
    String run(File dir, String... args) throws Exception {
        Process process = TestServer.java(dir, args);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return TestServer.read(dir + "/out.txt");
    }

    @Test
    public void firstRunProbesPortsAndSavesThem() throws Exception {
        File dir = folder.getRoot();
        TestServer.install(dir);
        // In a new install with no ports given, the chosen chat and Control Center ports are saved
        // in their conf files.
        String out = run(dir, "-cc");
        assertTrue(out.contains("SolriVex 1.0, Build: 100 (2026-12-12)\nFree Trial, 5 users license, ID: n/a\n"));
        assertTrue(out.contains("Point your browser to: http://"));
        assertTrue(TestServer.read(dir + "/conf/ChatServer.conf").contains("listenport "));
        assertTrue(TestServer.read(dir + "/conf/ControlCenter.conf").contains("listenport "));
    }

    @Test
    public void aPublicAddressIsPreferredOnTheSamePort() {
        Object[] options = {new HostPort("203.0.113.5", 10055), new HostPort("127.0.0.1", 10055)};
        // With the same port on both, the public address wins over loopback.
        assertEquals("203.0.113.5", ServerPorts.selectBestHostPort(options).host);
    }

    @Test
    public void portProbeClosesItsChannelWhenThePortIsTaken() throws Exception {
        ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Counts this process's open descriptors under /proc, so this test needs Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            assertFalse(NetworkUtils.isPortAvailable("127.0.0.1", taken.getLocalPort()));
        }
        taken.close();
        // 100 failed probes may add fewer than 50 descriptors; without each closing its channel,
        // the count would grow by about 100.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    @Test
    public void missingVersionOrLanguagesEndTheStart() throws Exception {
        File dir = folder.getRoot();
        TestServer.install(dir);
        // Without the language file, the start ends with "Error loading languages".
        new File(dir, "www/pub/lang/en.js").delete();
        assertTrue(run(dir, "-csListenPort=" + TestServer.freePort()).contains("Error loading languages"));
        new File(dir, "version").delete();
        // Without the version file, the start ends with "Invalid version info.".
        assertTrue(run(dir).contains("Invalid version info."));
    }
}
