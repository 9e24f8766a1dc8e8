/*
 * Parses request texts with HttpRequest and splits a byte stream into requests with HttpCodec. The
 * method is upper-cased, the path is percent-decoded with backslashes turned into slashes, the
 * query is split off, and each header value is taken after its first colon. Paths that decode to
 * above the root, requests with no Host header and unreadable lines are all invalid.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Test;

public class HttpRequestTest {

    @Test
    public void requestLineQueryAndHeaders() {
        HttpRequest r = new HttpRequest("get /a/%20b.txt?x=1 HTTP/1.1\r\nHost: h\r\nUser-Agent: u: v");
        assertTrue(r.isValid());
        assertEquals("GET", r.getMethod());
        assertEquals("/a/ b.txt", r.getPath());
        assertEquals("x=1", r.query);
        assertEquals("h", r.getHeader("Host"));
        // Only the first colon separates name from value, so "u: v" stays whole.
        assertEquals("u: v", r.getHeader("User-Agent"));
        assertEquals("/a/b.txt", new HttpRequest("GET \\a\\b.txt HTTP/1.1\r\nHost: h").getPath());
    }

    @Test
    public void pathsLeavingTheRootAndBrokenRequestsAreInvalid() {
        // Each case climbs above the root, either directly, through %2e%2e, or through an encoded
        // backslash %5C. The check therefore has to apply after decoding.
        assertFalse(new HttpRequest("GET /a/../../etc/passwd HTTP/1.1\r\nHost: h").isValid());
        assertFalse(new HttpRequest("GET /%2e%2e/etc/passwd HTTP/1.1\r\nHost: h").isValid());
        assertFalse(new HttpRequest("GET /a/%2e%2e HTTP/1.1\r\nHost: h").isValid());
        assertFalse(new HttpRequest("GET /a/..%5Cb.txt HTTP/1.1\r\nHost: h").isValid());
        // A request line with no Host header is invalid.
        assertFalse(new HttpRequest("GET / HTTP/1.1").isValid());
        assertFalse(new HttpRequest("nonsense").isValid());
    }

    @Test
    public void codecSplitsRequestsWhoseDelimiterSpansTwoReads() throws Exception {
        HttpCodec codec = new HttpCodec();
        ByteBuffer read = ByteBuffer.allocate(256);
        // The first buffer ends after "\r\n\r", one byte short of the blank line, so decode
        // returns nothing yet. The codec must carry that partial delimiter into the next call,
        // whose first byte "\n" completes request a before b and c.
        read.put("GET /a HTTP/1.1\r\nHost: h\r\n\r".getBytes("UTF-8")).flip();
        assertEquals(0, codec.decode(read).size());
        ArrayList requests = codec.decode(ByteBuffer.wrap(
                "\nGET /b HTTP/1.1\r\nHost: h\r\n\r\nGET /c HTTP/1.1\r\nHost: h\r\n\r\n".getBytes("UTF-8")));
        assertEquals(3, requests.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("GET /" + "abc".charAt(i) + " HTTP/1.1", ((HttpRequest) requests.get(i)).getRequestLine());
        }
        // position 0 means the codec holds no leftover bytes once the three complete requests are
        // taken out.
        assertEquals("no delimiter bytes are left over for the next request", 0, codec.position);
    }
}
