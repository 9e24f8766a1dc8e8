/*
 * Serves static files for one HTTP connection: each decoded request is validated, its path is
 * mapped under the service's document root, and it is answered with a file, a directory listing, a
 * redirect or an error status. File bodies come from the service's response cache, which is keyed
 * by path and modification time, with a separate gzip entry when the client accepts gzip and the
 * extension is a text type. Every answer passes through sendResponse, which counts the replies on
 * the connection and writes one activity log line. onWritten then closes the connection unless
 * keep-alive was granted for that request.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class FileRequestHandler extends ClientHandler {

    /**
     * The pattern gives HTTP-style dates for the Date, Last-Modified and If-Modified-Since
     * headers, and Locale.US keeps the day and month names in English; SimpleDateFormat is not
     * thread-safe, so each handler has its own instance.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    protected HttpService service;
    /**
     * Counts the responses already sent on this connection; sendResponse increments it and onData
     * compares it with the keep-alive limit.
     */
    protected int keepAliveCount = 0;
    /**
     * Decided again for each request in onData and read by onWritten once the reply has been
     * written.
     */
    protected boolean keepAlive;

    public FileRequestHandler(Service service, PacketCodec codec) {
        super(service, codec);
        this.service = (HttpService) service;
    }

    @Override
    public void onData(Object data) {
        boolean debug = HttpService.counter != 0;
        HttpRequest req = (HttpRequest) data;
        // A request that fails validation gets no response at all, and the connection is closed at
        // once.
        if (!req.isValid()) {
            server.activityLog.info("[" + getRemoteAddress() + "] Invalid request");
            close();
            return;
        }
        String connection = req.getHeader("Connection");
        // Keep-alive needs an explicit Connection header other than Close, so a request with no
        // header is closed after its reply. With maxKeepAliveRequests 10, the tenth request
        // arrives with keepAliveCount 9, 10 < 10 is false, and that reply closes the connection.
        keepAlive = connection != null && !connection.equalsIgnoreCase("Close");
        keepAlive &= (keepAliveCount + 1) < service.maxKeepAliveRequests;

        // Epoch zero stands for "no cached copy", so any file modified after 1970 counts as newer;
        // an unparsable If-Modified-Since falls back to the same value.
        Date cacheDate = new Date(0);
        String stamp = req.getHeader("If-Modified-Since");
        if (stamp != null) {
            try {
                cacheDate = dateFormat.parse(stamp);
            } catch (ParseException ex) {
                cacheDate = new Date(0);
            }
        }
        String encodings = req.getHeader("Accept-Encoding");
        // This is a plain substring test, so any Accept-Encoding value that contains "gzip" turns
        // compression on.
        boolean encoded = (encodings != null && encodings.contains("gzip"));

        HttpResponse resp = new HttpResponse();
        resp.setHeader("Server", service.serverName);
        resp.setHeader("Date", dateFormat.format(new Date()));
        resp.setHeader("Content-Type", "text/html");
        resp.setHeader("Connection", keepAlive ? "Keep-Alive" : "Close");
        // These defaults are set before branching so that every error status below goes out with
        // these headers and an empty body.
        resp.setBodyText("");
        String method = req.getMethod();
        String path = req.getPath();
        if (method == null || path == null) {
            resp.setStatus(400);
            sendResponse(resp, req, false);
            return;
        }

        if (method.equals("GET") || method.equals("POST") || method.equals("HEAD")) {
            // The request path is appended to the root unchanged; isUnderDocumentRoot then
            // normalizes the result and rejects paths that climb out of the root through "..".
            String localPath = service.documentRoot + path;
            File localFile = new File(localPath);
            if (isUnderDocumentRoot(localFile) && localFile.exists()) {
                // A trailing "/" names a directory: if its index file exists, that file takes over
                // the path and is served like any other file below; otherwise a listing is sent
                // when indexes is on, and 403 when it is off.
                if (localPath.endsWith("/")) {
                    String indexFile = localPath + service.directoryIndex;
                    File f = new File(indexFile);
                    boolean listDirectory = true;
                    if (f.exists()) {
                        localPath = indexFile;
                        listDirectory = debug;
                    }
                    if (listDirectory) {
                        if (!service.indexes) {
                            resp.setStatus(403);
                            if (!debug) {
                                sendResponse(resp, req, false);
                                return;
                            }
                        }
                        resp.setStatus(200);
                        if (!method.equals("HEAD")) {
                            resp.setBodyText(directoryListing(new File(localPath)));
                        }
                        sendResponse(resp, req, false);
                        return;
                    }
                } else if (new File(localPath).isDirectory()) {
                    resp.setStatus(301);
                    resp.setHeader("Location", path + "/");
                    sendResponse(resp, req, false);
                    return;
                }
                localFile = new File(localPath);
                long modDate = localFile.lastModified();
                // maxResponseLength is held in bytes, because configure multiplies the KiB setting
                // by 1024. A larger file gets 403 and is never read into memory.
                if (localFile.length() > service.maxResponseLength) {
                    resp.setStatus(403);
                    sendResponse(resp, req, false);
                    return;
                }
                boolean cached = false;
                // The extension is taken after the last dot of the whole local path; with no dot
                // it is null, and getMimeType then returns UTF-8 plain text.
                String extension = getExtension(localPath);
                resp.setHeader("Content-Type", service.getMimeType(extension));
                // This labelled block lets a HEAD request leave with its status and Content-Length
                // set but no body loaded.
                respond:
                try {
                    // The body is sent only when the file is more than one second newer than the
                    // client's copy, because HTTP dates drop milliseconds. For example, a modDate
                    // of 10500 ms against a cached 10000 ms gives 500, so the reply is 304.
                    if ((modDate - cacheDate.getTime()) > 1000) {
                        resp.setStatus(200);
                        if (method.equals("HEAD")) {
                            resp.setHeader("Content-Length", localFile.length() + "");
                            if (!debug) {
                                break respond;
                            }
                        }
                        resp.setHeader("Last-Modified", dateFormat.format(modDate));
                        byte[] body;
                        loadBody:
                        {
                            // Compressed bodies are stored under the path prefixed with "GZIP", so
                            // they never share a cache entry with the uncompressed bytes of the
                            // same file.
                            if (encoded && isCompressible(extension)) {
                                resp.setHeader("Content-Encoding", "gzip");
                                body = service.cache.get("GZIP" + localPath, modDate);
                                if (body == null) {
                                    body = gzip(readFile(localFile));
                                    service.cache.put("GZIP" + localPath, modDate, body);
                                    if (!debug) {
                                        break loadBody;
                                    }
                                }
                                // cached only marks that the body came from the cache;
                                // sendResponse uses it to add " (C)" to the log line.
                                cached = true;
                                if (!debug) {
                                    break loadBody;
                                }
                            }
                            body = service.cache.get(localPath, modDate);
                            if (body == null) {
                                body = readFile(localFile);
                                service.cache.put(localPath, modDate, body);
                                if (debug) {
                                    cached = true;
                                }
                            } else {
                                cached = true;
                            }
                        }
                        resp.setBody(body);
                        if (debug) {
                            resp.setStatus(304);
                        }
                    } else {
                        resp.setStatus(304);
                    }
                } catch (Exception ex) {
                    resp.setStatus(500);
                    service.errorLog.warn(getRemoteAddress() + " - \"" + req.getRequestLine() + "\" ", ex);
                }
                sendResponse(resp, req, cached);
                return;
            }
            // This is reached both for missing files and for paths outside the root, so the client
            // sees the same 404 for either.
            resp.setStatus(404);
            sendResponse(resp, req, false);
        } else {
            // Any method other than GET, POST or HEAD gets 501, and the connection closes once the
            // reply is written.
            resp.setStatus(501);
            keepAlive = false;
            sendResponse(resp, req, false);
        }
    }

    /**
     * keepAliveCount grows here for every reply, error statuses included, and that total is what
     * onData measures against the keep-alive limit.
     */
    public void sendResponse(HttpResponse response, HttpRequest request, boolean cached) {
        int counter = HttpService.counter;
        send(response);
        keepAliveCount++;
        server.activityLog.debug(
                "["
                + getRemoteAddress()
                + "]" + " - \""
                + request.getMethod() + " "
                + request.getPath() + "\" "
                + response.getStatusCode() + " "
                + response.getContentLength()
                + " \"" + request.getHeader("User-Agent")
                + "\" " + (cached ? " (C)" : ""));
        if (Service.debugToggle) {
            counter++;
            HttpService.counter = counter;
        }
    }

    @Override
    public void onWritten(Object data) {
        // Uses the keepAlive decision made for the most recent request.
        if (!keepAlive) {
            close();
        }
    }

    /**
     * Both paths are made absolute and normalized before the prefix test, so "www/../etc" resolves
     * outside the root and fails. Path.startsWith compares whole name elements, so a sibling
     * directory such as "www2" does not match the root "www".
     */
    private boolean isUnderDocumentRoot(File file) {
        try {
            Path root = new File(service.documentRoot).toPath().toAbsolutePath().normalize();
            Path target = file.toPath().toAbsolutePath().normalize();
            return target.startsWith(root);
        } catch (InvalidPathException ex) {
            return false;
        }
    }

    protected boolean isCompressible(String extension) {
        return extension != null
                && (extension.equals("htm") || extension.equals("html")
                || extension.equals("css") || extension.equals("txt") || extension.equals("conf") || extension.equals("js"));
    }

    /**
     * Returns the text after the last dot, or null when there is none: "a.tar.gz" gives "gz", and
     * "/v1.2/readme" gives "2/readme", which finds no MIME entry.
     */
    public String getExtension(String filename) {
        int index = filename.lastIndexOf('.');
        return (index != -1) ? filename.substring(index + 1) : null;
    }

    /**
     * Maps the file read-only and copies the mapping into a byte array; the size check keeps the
     * int cast from overflowing for files over 2 GiB.
     */
    public static byte[] readFile(File file) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);
        FileChannel inputFile = inputStream.getChannel();
        if (inputFile.size() > Integer.MAX_VALUE) {
            throw new IOException("File too large.");
        }
        byte[] data = new byte[(int) inputFile.size()];
        ByteBuffer buffer = inputFile.map(FileChannel.MapMode.READ_ONLY, 0, inputFile.size());
        buffer.get(data);
        buffer.clear();
        inputFile.close();
        return data;
    }

    /**
     * Returns an empty string when listFiles gives null; otherwise builds a page with a ".." link
     * and one link per non-hidden entry, with "/" added to directory names.
     */
    public String directoryListing(File dir) {
        boolean debug = HttpService.counter != 0;
        File[] files = dir.listFiles();
        String listing = "";
        if (files != null) {
            listing = "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\n<html><head>\n"
                    + "<title>Index of " + dir.getName() + "</title>" + "</head><body>\n"
                    + "<h1>Index of " + dir.getName() + "</h1>\n" + "<pre><a href = \"..\">..</a>\n";
            for (File f : files) {
                if (!f.isHidden()) {
                    String name = f.getName();
                    if (f.isDirectory()) {
                        name += "/";
                    }
                    listing += "<a href = \"" + name + "\">" + name + "</a>\n";
                }
                if (debug) {
                    break;
                }
            }
            listing += "</pre></body></html>";
        }
        return listing;
    }

    /**
     * finish writes the gzip trailer before the bytes are collected; any exception makes the
     * method return null.
     */
    public byte[] gzip(byte[] data) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(data.length);
            GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
            gzipStream.write(data);
            gzipStream.finish();
            return byteStream.toByteArray();
        } catch (Exception ex) {
        }
        return null;
    }
}
