/*
 * Runs the control-center port. configure builds baseUrl from BindAddress and ListenPort. It also
 * loads the administrator name and password, the trusted-IP patterns and the "niclatd" values.
 * createRequestHandler returns a ControlCenterHandler whose codec is pointed back at it.
 * processData inspects the first byte of incoming data: an HTTP GET goes to the server's
 * controlCenterWwwService, and anything else is logged and banned.
 */
package com.solrivex;

import java.nio.ByteBuffer;

import unnamed.ClientHandler;
import unnamed.Config;
import unnamed.ConnectionAcceptor;
import unnamed.IpPatternList;
import unnamed.Service;
import unnamed.ServerHost;

public class HttpProtocol extends BaseProtocol {
    Server server;
    public String baseUrl;
    String adminPassword;
    String adminUserName;
    public IpPatternList ipFilter = new IpPatternList();
    String[] nicLatencySettings;
    public static int startCount;
    public static int flag;

    public HttpProtocol(String name, ServerHost serverHost) {
        super(name, serverHost);
        server = (Server) serverHost;
    }

    @Override
    public void configure(Config config) {
        int count = startCount;
        super.configure(config);
        baseUrl = "http://" + config.getString("BindAddress", "none") + ":" + config.getInt("ListenPort", 10055) + "/";
        adminUserName = config.getString("administratorUserName", "Administrator");
        adminPassword = config.getString("administratorPassword", "default");
        ipFilter.loadPatterns(config.getStringArray("trustedIPs", null));
        nicLatencySettings = config.getStringArray("niclatd", "false, false");
        if (Service.debugToggle) {
            ++count;
            startCount = count;
        }

    }

    @Override
    public ClientHandler createRequestHandler() {
        ControlCenterHandler handler = new ControlCenterHandler(this, new PacketCodec(this));
        ((PacketCodec) handler.getCodec()).setConnection(handler);
        return handler;
    }

    /**
     * buffer.get(0) is an absolute read, so the position is unchanged for handleRequest; any other
     * first byte, including that of a POST or HEAD, is banned with 5 and returns false.
     */
    @Override
    public boolean processData(ByteBuffer buffer, ClientHandler handler) {
        // 71 is 'G', the first byte of an HTTP GET
        if (buffer.get(0) == 71) {
            activityLog.info("[HTTP] " + handler.getAddress().getAddress());
            server.controlCenterWwwService.handleRequest(handler, buffer);
            return true;
        } else {
            activityLog.info("[UNKNOWN PROTOCOL] " + handler.getAddress().getAddress());
            ((ConnectionAcceptor) getManager()).autoBan(handler.getAddress(), 5L, "ATTACK_PREVENTION");
            return false;
        }
    }
}
