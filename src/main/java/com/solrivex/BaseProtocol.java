/*
 * Abstract base for Service subclasses that look at a client's raw bytes through processData; the
 * HTTP file handler reads the static cachingEnabled switch on every request.
 */
package com.solrivex;

import java.nio.ByteBuffer;

import unnamed.ClientHandler;
import unnamed.Service;
import unnamed.ServerHost;

public abstract class BaseProtocol extends Service {
    public static int cachingEnabled;

    public BaseProtocol(String name, ServerHost serverHost) {
        super(name, serverHost);
    }

    public abstract boolean processData(ByteBuffer buffer, ClientHandler handler);
}
