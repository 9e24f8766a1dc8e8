package com.solrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void chatLoginIsAnsweredWith515() throws Exception {
        TestServer t = TestServer.start();
        try {
            Wire chat = new Wire(t.chatPort);
            Packet welcome = chat.login("alice");
            assertEquals("alice", welcome.getField(1));
            assertEquals("SolriVex Free Trial", welcome.getField(3));
            assertEquals("1.0, Build #100", welcome.getField(4));
            chat.close();
            assertTrue(TestServer.get(t.ccPort, "/").startsWith("200 "));
        } finally {
            t.stop();
        }
    }
}
