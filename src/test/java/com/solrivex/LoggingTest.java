/*
 * Starts the server with an activity log option, checks the connect line, then turns on
 * service-message logging in the saved rooms file and restarts to check the login line.
 */
package com.solrivex;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LoggingTest {

    @Test
    public void activityAndChatLogsAreWritten() throws Exception {
        // Names the activity log file chatactivity, which is written as logs/chatactivity.log.
        TestServer t = TestServer.start("-csactivityLog.file=chatactivity, 1, 1");
        try {
            new Wire(t.chatPort).login("logger1");
            // the acceptor logs a connection before it takes the next: a second handshake's answer follows the line
            new Wire(t.chatPort).handshake();
            assertTrue(TestServer.read("logs/chatactivity.log").contains("[CONNECT: " + t.chatPort + "] 127.0.0.1:"));

            t.stop();
            String channels = TestServer.read("conf/Channels.xml");
            // Changed while the server is stopped, so the restart reads the flag from the file.
            Files.write(Paths.get("conf/Channels.xml"),
                    channels.replace("logServiceMessages=\"false\"", "logServiceMessages=\"true\"").getBytes("UTF-8"));
            t.restart();
            new Wire(t.chatPort).login("logger2");
            // Room 0's chat log is logs/0-chat.log, and it records the login with the address.
            assertTrue(TestServer.read("logs/0-chat.log").contains("[LOGIN: logger2] 127.0.0.1"));
        } finally {
            t.stop();
        }
    }
}
