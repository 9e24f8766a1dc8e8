/*
 * Starts a server with one guard option at a time and checks the effect on new chat connections. A
 * read that returns null means the server closed the connection without answering.
 */
package com.solrivex;

import static org.junit.Assert.assertNull;

import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;

/**
 * The connection guard of the chat port.
 */
public class GuardTest {

    TestServer t;

    @After
    public void stop() {
        t.stop();
    }

    @Test
    public void deniedAddressesAreRefused() throws Exception {
        t = TestServer.start("-csIP-DENIED=127.0.0.*");
        // A denied pattern covering 127.0.0.* refuses the loopback client outright.
        assertNull(new Wire(t.chatPort).read());
    }

    @Test
    public void perAddressLimitRefusesAndBans() throws Exception {
        t = TestServer.start("-csmaxConnectionsPerIP=2");
        Wire first = new Wire(t.chatPort).handshake();
        Wire second = new Wire(t.chatPort).handshake();
        // With a limit of 2, a third connection from the same address is closed.
        assertNull(new Wire(t.chatPort).read());
        first.close();
        second.close();
        Thread.sleep(200);
        // Going over the limit also leaves a ban, so even after both connections close the address
        // is still refused.
        assertNull("the address is banned for a while", new Wire(t.chatPort).read());
    }

    @Test(expected = SocketTimeoutException.class)
    public void acceptorsPauseAtTheConnectionLimit() throws Exception {
        // With one connection allowed, the second is not served: its read waits past the 1 s
        // timeout and throws.
        t = TestServer.start("-csmaxConnections=1");
        new Wire(t.chatPort).handshake();
        Wire waiting = new Wire(t.chatPort);
        waiting.socket.setSoTimeout(1000);
        waiting.send(80, 81);
        waiting.read();
    }

    @Test
    public void idleConnectionsAreClosed() throws Exception {
        t = TestServer.start("-csconnectionTimeout=1");
        // A one-unit connection timeout closes a connection that sends nothing.
        assertNull(new Wire(t.chatPort).read());
    }
}
