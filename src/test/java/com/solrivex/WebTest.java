/*
 * Exercises the chat port's non-chat protocols and web service, and the Control Center page, each
 * test against its own TestServer. Raw socket requests cover the policy-file answer and an
 * HTTP-tunnelled packet; TestServer.get covers pages, the script, static files and the api query
 * commands. Address checks cover the Referer list and the trusted-IP list, including a Control
 * Center login that is refused. Every test must assign t before anything can fail, since the
 * @After method calls t.stop().
 */
package com.solrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/**
 * The chat port's other protocols and web service, and the Control Center's web page.
 */
public class WebTest {

    TestServer t;

    @After
    public void stop() {
        t.stop();
    }

    /** Sends raw bytes to the chat port and returns what comes back up to the first NUL. */
    String raw(String request) throws IOException {
        Socket s = new Socket("127.0.0.1", t.chatPort);
        s.setSoTimeout(5000);
        OutputStream out = s.getOutputStream();
        out.write(request.getBytes("UTF-8"));
        InputStream in = s.getInputStream();
        StringBuilder answer = new StringBuilder();
        // The loop runs only while b > 0, so it ends at the first NUL (0) or at end of stream
        // (-1). Each byte becomes a char on its own, so multi-byte UTF-8 in an answer is not
        // decoded.
        for (int b = in.read(); b > 0; b = in.read()) {
            answer.append((char) b);
        }
        s.close();
        return answer.toString();
    }

    @Test
    public void policyFileAndTunnel() throws Exception {
        t = TestServer.start();
        assertTrue(raw("<policy-file-request/>\0").contains("<allow-access-from domain=\"*\" to-ports=\"*\"/>"));
        // Content-length 7 counts "050", the unit separator, "51" and the closing NUL of the
        // tunnelled packet.
        String tunnelled = raw("POST / HTTP/1.1\r\nContent-length: 7\r\n\r\n050\u001f51\0");
        assertTrue(tunnelled.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(tunnelled.endsWith("Content-length: 8\r\n\r\n050\u001f51\u001f"));
    }

    @Test
    public void pagesScriptFilesAndApi() throws Exception {
        t = TestServer.start("-cstrustedHosts=good.example");
        // Without a Referer the index page is served and points at the script. Referers from
        // good.example over http or https get 200. evil.example and good.example.net get 403, so a
        // host that merely begins with a trusted name is not accepted.
        assertTrue(TestServer.get(t.chatPort, "/").contains("src=\"solrivex.js$!"));
        assertTrue(TestServer.get(t.chatPort, "/", "Referer", "http://good.example/chat").startsWith("200 "));
        assertTrue(TestServer.get(t.chatPort, "/", "Referer", "https://good.example/chat").startsWith("200 "));
        assertTrue(TestServer.get(t.chatPort, "/", "Referer", "http://evil.example/").startsWith("403 "));
        assertTrue(TestServer.get(t.chatPort, "/", "Referer", "http://good.example.net/").startsWith("403 "));
        // TestServer.get prefixes the body with the status code and a space, which is why the
        // script text is checked after "200 ".
        String script = TestServer.get(t.chatPort, "/solrivex.js$0,1,0,0,0!1");
        assertTrue(script.startsWith("200 // Placeholder language file."));
        assertTrue(script.contains("var BL = {}"));
        assertTrue(script.endsWith("BL.sID='0';BL.rID='1';BL.pID='0';BL.ur='1111';SD.s='01110101001';L.v='11111111111111111111';\n"));

        // The path is relative to the working directory; a file written under www/pub is served
        // from the chat port's root as /hello.txt.
        Files.write(Paths.get("www/pub/hello.txt"), "hello".getBytes("UTF-8"));
        assertEquals("200 hello", TestServer.get(t.chatPort, "/hello.txt"));
        // The Last-Modified value from the gzip response is sent back as If-Modified-Since, and
        // the unchanged file yields 304 with no body.
        HttpURLConnection gzip = TestServer.open(t.chatPort, "/hello.txt", "Accept-Encoding", "gzip");
        assertEquals("gzip", gzip.getHeaderField("Content-Encoding"));
        String modified = gzip.getHeaderField("Last-Modified");
        HttpURLConnection again = TestServer.open(t.chatPort, "/hello.txt", "If-Modified-Since", modified);
        assertEquals(304, again.getResponseCode());

        // Api commands travel in the query after "/?api.". The two listed rooms plus the one added
        // as ID 2 give a count of 3. Errors such as an unknown virtual server or command still
        // come back with status 200 and an "ERR:" text.
        assertEquals("200 Lobby, Staff Only", TestServer.get(t.chatPort, "/?api.RoomList"));
        assertEquals("200 ID: 2", TestServer.get(t.chatPort, "/?api.AddRoom=Den,Quiet"));
        assertEquals("200 3", TestServer.get(t.chatPort, "/?api.RoomCount"));
        assertEquals("200 0", TestServer.get(t.chatPort, "/?api.vs=0,UserCount"));
        assertEquals("200 ERR: Virtual server does not exist.", TestServer.get(t.chatPort, "/?api.vs=7,UserCount"));
        assertTrue(TestServer.get(t.chatPort, "/?api.InMPS").matches("200 \\d+"));
        assertEquals("200 ERR: Unknown command: Nothing", TestServer.get(t.chatPort, "/?api.Nothing"));

        assertTrue(TestServer.get(t.ccPort, "/").contains("Control Center"));

        assertTrue(TestServer.get(t.chatPort, "/missing.txt").startsWith("404 "));
        try {
            TestServer.get(t.chatPort, "/hello.txt");
            fail("a request for a missing file bans its address for a minute");
        } catch (IOException expected) {
        }
    }

    @Test
    public void untrustedAddressesAreRefused() throws Exception {
        t = TestServer.start("-cctrustedIPs=10.9.9.9");
        assertTrue(TestServer.get(t.chatPort, "/?api.RoomList").startsWith("403 "));
        assertTrue(TestServer.get(t.ccPort, "/").startsWith("403 "));
        Wire cc = new Wire(t.ccPort);
        cc.handshake().send(0x200, 0x201, "Administrator", "default");
        // The protocol login is answered with 512/518 carrying the caller's address in field 0,
        // and then the server closes the connection, so read returns null.
        assertEquals("127.0.0.1", cc.expect(512, 518).getField(0));
        assertNull(cc.read());
    }
}
