/*
 * Holds the settings for the static-file web service. configure reads the server name, document
 * root, index file name, keep-alive limit, listing switch and size limit, fills a fixed
 * extension-to-MIME table, and fails the service if the root is not an existing directory. Each
 * new connection gets a FileRequestHandler with its own HttpCodec, and while serving it reads
 * these public fields and the shared response cache.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;

public class HttpService extends Service {

    public String documentRoot;
    public String directoryIndex;
    public String serverName;
    public ResponseCache cache = new ResponseCache(this);
    public int maxKeepAliveRequests;
    public boolean indexes;
    public int maxResponseLength;

    private HashMap mimeTypes;
    public static int counter;

    public HttpService(String name, ServerHost host) {
        super(name, host);
    }

    @Override
    public void configure(Config config) {
        boolean debug = counter != 0;
        super.configure(config);

        String sep = System.getProperty("file.separator");
        String defaultRoot = System.getProperty("user.dir") + sep + "www" + sep;

        serverName = config.getString("serverName", "RCWebServer/v1.0");
        documentRoot = config.getString("documentRoot", defaultRoot);
        // Only a root that starts with "." gets the working directory prepended: "./site" under
        // "/srv" becomes "/srv/./site", which the handler's normalization collapses later. Other
        // relative forms such as "site" are left as they are.
        if (documentRoot.startsWith(".")) {
            documentRoot = System.getProperty("user.dir") + sep + documentRoot;
        }
        directoryIndex = config.getString("directoryIndex", "index.html");
        maxKeepAliveRequests = config.getInt("maxKeepAliveRequests", 10);
        indexes = config.getBoolean("indexes", false);
        // The setting is in KiB, so the default 128 becomes 131072 bytes.
        maxResponseLength = config.getInt("maxResponseLength", 128);
        maxResponseLength *= 1024;

        // The table is rebuilt on every configure call, and lookups are case-sensitive, so "PNG"
        // falls back to plain text.
        mimeTypes = new HashMap();
        mimeTypes.put("jnlp", "application/x-java-jnlp-file");
        mimeTypes.put("jar", "application/x-java-archive");
        mimeTypes.put("class", "application/x-java-applet;version=1.1.4");
        mimeTypes.put("swf", "application/x-shockwave-flash");
        mimeTypes.put("js", "application/x-javascript; charset=utf-8");
        mimeTypes.put("gif", "image/gif");
        mimeTypes.put("jpeg", "image/jpeg");
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("jpe", "image/jpeg");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("ico", "image/x-icon");
        mimeTypes.put("mp3", "audio/mpeg");
        mimeTypes.put("zip", "application/zip");
        mimeTypes.put("txt", "text/plain; charset=utf-8");
        mimeTypes.put("conf", "text/plain; charset=utf-8");
        mimeTypes.put("html", "text/html; charset=utf-8");
        mimeTypes.put("htm", "text/html; charset=utf-8");
        mimeTypes.put("css", "text/css");

        File file = new File(documentRoot);
        if (!file.exists()
                || !file.isDirectory()) {
            // fail hands the message to the host; ServerHost.onServiceError logs it and calls
            // System.exit.
            fail("Invalid document root set: " + documentRoot);
        }
        
        if (debug) {
            Service.debugToggle = !Service.debugToggle;
        }
    }

    @Override
    public ClientHandler createRequestHandler() {
        // Each connection gets a fresh codec because the codec holds partly received message
        // bytes.
        return new FileRequestHandler(this, new HttpCodec());
    }

    /**
     * A null or unknown extension gets UTF-8 plain text.
     */
    public String getMimeType(String extension) {
        String type = (String) mimeTypes.get(extension);
        return (type != null) ? type : "text/plain; charset=utf-8";
    }
}
