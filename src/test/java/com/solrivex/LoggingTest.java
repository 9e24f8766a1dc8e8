package com.solrivex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoggingTest {

    @Test
    public void activityAndChatLogsAreWritten() throws Exception {
        TestServer t = TestServer.start("-csactivityLog.file=chatactivity, 1, 1");
        try {
            new Wire(t.chatPort).login("logger1");
            assertTrue(ControlCenterTest.read("logs/chatactivity.log").contains("[CONNECT: " + t.chatPort + "] 127.0.0.1:"));

            t.stop();
            String channels = ControlCenterTest.read("conf/Channels.xml");
            java.nio.file.Files.write(java.nio.file.Paths.get("conf/Channels.xml"),
                    channels.replace("logServiceMessages=\"false\"", "logServiceMessages=\"true\"").getBytes("UTF-8"));
            t.restart();
            new Wire(t.chatPort).login("logger2");
            assertTrue(ControlCenterTest.read("logs/0-chat.log").contains("[LOGIN: logger2] 127.0.0.1"));
        } finally {
            t.stop();
        }
    }
}
