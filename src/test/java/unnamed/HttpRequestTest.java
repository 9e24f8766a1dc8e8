package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        assertEquals("u: v", r.getHeader("User-Agent"));
        assertEquals("/a/b.txt", new HttpRequest("GET \\a\\b.txt HTTP/1.1\r\nHost: h").getPath());
    }

    @Test
    public void pathsLeavingTheRootAndBrokenRequestsAreInvalid() {
        assertFalse(new HttpRequest("GET /a/../../etc/passwd HTTP/1.1\r\nHost: h").isValid());
        assertFalse(new HttpRequest("GET /%2e%2e/etc/passwd HTTP/1.1\r\nHost: h").isValid());
        assertFalse(new HttpRequest("GET / HTTP/1.1").isValid());
        assertFalse(new HttpRequest("nonsense").isValid());
    }
}
