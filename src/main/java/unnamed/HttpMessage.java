package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Set;

/**
 *  Helper class that contains common code for HTTP request and response objects.
 *
 */
public class HttpMessage {
    //~ Static fields/initializers -------------------------------------------

    public static boolean debugFlag;

    //~ Instance fields ------------------------------------------------------

    private Hashtable headers = new Hashtable();
    /**
     * Header names are case-sensitive keys, and setting a name again replaces its value.
     * headersText emits them in hash order, not insertion order.
     */
    private int contentLength;
    private byte[] body;

    //~ Methods --------------------------------------------------------------

    /**  Sets one value in the headers */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**  Gets a value from the headers */
    public String getHeader(String name) {
        return (String) headers.get(name);
    }

    /**  Generates a string from <code>headers</code> */
    public String headersText() {
        String s = "";

        for (String key : (Set<String>) headers.keySet()) {
            s += key + ": " + headers.get(key) + "\r\n";

            if (debugFlag) {
                break;
            }
        }

        // The blank line ends the header block.
        return s + "\r\n";
    }

    /**
     * Keeps Content-Length in step with the body. A null array throws here.
     */
    public void setBody(byte[] buff) {
        body = buff;
        contentLength = buff.length;
        this.setHeader("Content-Length", "" + buff.length);
    }

    public void setBodyText(String bodyText) {
        try {
            this.setBody(bodyText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            // Falls back to the platform default charset.
            this.setBody(bodyText.getBytes());
        }
    }

    public byte[] getBody() {
        return body;
    }

    public int getContentLength() {
        return contentLength;
    }
}
