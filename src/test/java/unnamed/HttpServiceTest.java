package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import com.solrivex.TestServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web server library on its own, as a caller would use it.
 */
public class HttpServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    HttpService service;
    int port;

    @After
    public void stop() {
        service.stop();
    }

    /**
     * The settings go into a Config that configure reads, and start comes only after configure.
     */
    void serve(File root, boolean indexes) throws Exception {
        port = TestServer.freePort();
        Config config = new Config();
        config.setString("documentRoot", root.getPath());
        config.setString("bindAddress", "127.0.0.1");
        config.setInt("listenPort", port);
        config.setBoolean("indexes", indexes);
        service = new HttpService("Web", new ServerHost());
        service.configure(config);
        service.start();
    }

    /** The status line of a raw request, and the body after a blank line. */
    String request(String method, String path, String... headers) throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        // "Connection: Close" makes the server end the connection after its answer. Without it,
        // the read below would not reach end of stream.
        String request = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: Close\r\n";
        for (String header : headers) {
            request += header + "\r\n";
        }
        s.getOutputStream().write((request + "\r\n").getBytes("UTF-8"));
        InputStream in = s.getInputStream();
        // The delimiter "\A" matches only at the start of input, so next() returns the whole
        // stream up to its end.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String answer = scanner.hasNext() ? scanner.next() : "";
        s.close();
        // Keeps the status line and the body and drops the headers. For example, "HTTP/1.1 200
        // OK\r\n…headers…\r\n\r\nfile a" becomes "HTTP/1.1 200 OK\nfile a".
        return answer.substring(0, answer.indexOf("\r\n")) + "\n" + answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void servesTheDocumentRoot() throws Exception {
        File root = folder.newFolder("root");
        Files.write(new File(root, "a.txt").toPath(), "file a".getBytes("UTF-8"));
        new File(root, "sub").mkdir();
        Files.write(new File(root, "sub/index.html").toPath(), "index".getBytes("UTF-8"));
        new File(root, "list").mkdir();
        Files.write(new File(root, "list/b.txt").toPath(), "b".getBytes("UTF-8"));
        // rootsecret.txt lies beside the root, not inside it. A path without a leading slash, if
        // appended directly to the root's path, would name that file.
        Files.write(new File(folder.getRoot(), "rootsecret.txt").toPath(), "outside".getBytes("UTF-8"));
        serve(root, true);

        assertEquals("HTTP/1.1 200 OK\nfile a", request("GET", "/a.txt"));
        assertEquals("HTTP/1.1 200 OK\nindex", request("GET", "/sub/"));
        assertTrue(request("GET", "/list/").contains("<a href = \"b.txt\">b.txt</a>"));
        // Redirects are turned off so the 301 itself and its Location "/sub/" can be read.
        HttpURLConnection moved = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/sub").openConnection();
        moved.setInstanceFollowRedirects(false);
        assertEquals(301, moved.getResponseCode());
        assertEquals("/sub/", moved.getHeaderField("Location"));
        HttpURLConnection file = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/a.txt").openConnection();
        String modified = file.getHeaderField("Last-Modified");
        assertTrue(request("GET", "/a.txt", "If-Modified-Since: " + modified).startsWith("HTTP/1.1 304 Not Modified\n"));
        assertTrue(request("GET", "/none.txt").startsWith("HTTP/1.1 404 Not Found\n"));
        // "secret.txt" has no leading slash, and the 404 shows it does not reach rootsecret.txt
        // outside the root.
        assertTrue(request("GET", "secret.txt").startsWith("HTTP/1.1 404 Not Found\n"));
        assertTrue(request("DELETE", "/a.txt").startsWith("HTTP/1.1 501 Not Implemented\n"));
    }

    @Test
    public void foldersAreNotListedWithoutIndexes() throws Exception {
        File root = folder.newFolder("root");
        new File(root, "list").mkdir();
        serve(root, false);
        // With indexes false, a folder without index.html is refused with 403 instead of being
        // listed.
        assertTrue(request("GET", "/list/").startsWith("HTTP/1.1 403 Forbidden\n"));
    }
}
