/*
 * Serves web requests that arrive on an already open client connection. Each call builds a new
 * HttpFileHandler, attaches it to that connection in place of the current handler, and feeds it
 * the bytes already read so the request is processed without waiting for more input.
 */
package com.solrivex;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.AppException;
import unnamed.ClientHandler;
import unnamed.ConnectionAcceptor;
import unnamed.FileRequestHandler;
import unnamed.HttpCodec;
import unnamed.HttpService;
import unnamed.ServerHost;

public class HttpRequestHandler extends HttpService {

    String timestamp;
    boolean initialized = true;
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.US);
    
    public HttpRequestHandler(String id, ServerHost server) {
        super(id, server);
        initManager(2);
        refreshTimestamp();
    }
    
    public void refreshTimestamp() {
        // The timestamp is taken once at construction and again only when this method is called.
        timestamp = dateFormat.format(System.currentTimeMillis());
    }
    
    public FileRequestHandler handleRequest(ClientHandler connection, ByteBuffer byteBuffer) {
        HttpFileHandler httpHandler = new HttpFileHandler(this, this, new HttpCodec(), (ConnectionAcceptor)connection.getServer().getManager());
        connection.getConnection().attach(httpHandler);
        try {
            httpHandler.getConnection().processIncoming(byteBuffer);
        } catch (AppException ex) { httpHandler.close(); }
        return httpHandler;
    }

    /**
     * Gives package code access to the protected host field.
     */
    static ServerHost getOwnerServer(HttpRequestHandler handler) {
        return handler.host;
    }
    
}
