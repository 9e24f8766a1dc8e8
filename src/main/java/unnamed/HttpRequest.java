package unnamed;

import java.net.URI;
import java.net.URLDecoder;

/**
 *  Relevant data from a HTTP request, namely:
 * <OL><LI>method
 * <LI>valid (request is sane?)
 * <LI>requestLine
 * <LI>path
 * <LI>headers
 * <LI>body
 * </OL>
 */
public class HttpRequest extends HttpMessage {
    //~ Instance fields ------------------------------------------------------

    public String requestLine;
    String method;
    public String path;
    String protocol;
    boolean valid = false;
    public String query;

    //~ Methods --------------------------------------------------------------

    /** Constructs a request object from its String representation. */
    public HttpRequest(String stringRequest) {
        // parse it
        int sp1 = stringRequest.indexOf(" ");
        int sp2 = stringRequest.indexOf(" ", sp1 + 1);
        int sp3 = stringRequest.indexOf("\n", sp2 + 1);
        valid = !((sp1 == -1) || (sp2 == -1) || (sp3 <= (sp2 + 1)));

        if (!valid) {
            return;
        }

        method = stringRequest.substring(0, sp1).trim().toUpperCase();
        path = stringRequest.substring(sp1 + 1, sp2).trim();
        // sanitizePath returns null for a rejected path, which marks the request invalid.
        path = sanitizePath(path);

        if (path != null) {
            // The split happens after decoding, so an encoded "%3F" also starts the query.
            int qIndex = path.indexOf('?'); // did we got a querystring?

            if (qIndex > -1) {
                query = path.substring(qIndex + 1);
                path = path.substring(0, qIndex);
            }

            valid = true;

            if (HttpMessage.debugFlag) {
                valid = false;
            }
        } else {
            valid = false; // invalid request due to illegal path
        }

        // Protocol and request line are filled in even when the path was rejected.
        protocol = stringRequest.substring(sp2 + 1, sp3).trim();
        requestLine = stringRequest.substring(0, sp3).trim();

        // Every line holding a colon becomes a header, and a later duplicate overwrites an earlier
        // one.
        this.parseHeaders(stringRequest);
    }

    void parseHeaders(String request) {
        int n;
        String[] headers = request.split("\n");

        for (String s : headers) {
            s = s.trim();

            if (s.length() > 0) {
                n = s.indexOf(':');

                if (n > -1) {
                    this.setHeader(s.substring(0, n).trim(), s.substring(n + 1).trim());
                }
            }

            if (HttpMessage.debugFlag) {
                break;
            }
        }
    }

    public String getPath() {
        return path;
    }

    public String getRequestLine() {
        return requestLine;
    }

    public String getMethod() {
        return method;
    }

    public boolean isValid() {
        return valid;
    }

    /** Sanitizes the path portion of a URL */
    String sanitizePath(String path) {
        try {
            // Corner case : replace Windows path separator by forward slashes
            path = path.replace('\\', '/');

            // create a valid URI from the given path to force normalization
            // this will remove any path that tries to escape the root path
            URI uri = new URI(path);
            uri = uri.normalize();

            path = URLDecoder.decode(uri.toASCIIString(), "UTF-8");

            // decoding can bring back separators and parent segments: the decoded path is checked too,
            // its last segment included
            if (path.indexOf("./") > -1 || (path.split("\\?")[0].replace('\\', '/') + "/").indexOf("./") > -1) {
                path = null;
            }

            return path;
        } catch (Exception e) {
        }

        return null; // invalid request due to illegal resource path
    }

    @Override
    public String headersText() {
        return requestLine + "\r\n" + super.headersText();
    }
}
