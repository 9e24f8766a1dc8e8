package com.solrivex;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * A test client of the chat and Control Center protocols, on 127.0.0.1.
 */
class Wire implements Closeable {

    final Socket socket;
    final InputStream in;
    /** What the last expect() read before the packet it waited for. */
    final List<Packet> skipped = new ArrayList<Packet>();

    Wire(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // expect() treats this 5-second read timeout the same as a closed connection.
        socket.setSoTimeout(5000);
        in = socket.getInputStream();
    }

    /** Connects once the port answers, waiting up to 20 seconds for a starting server. */
    static Wire connect(int port) throws Exception {
        // Up to 200 retries 100 ms apart, about 20 seconds. Only ConnectException is retried;
        // other errors propagate at once.
        for (int i = 0; ; i++) {
            try {
                return new Wire(port);
            } catch (ConnectException e) {
                if (i == 200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    void send(int type, int code, String... fields) throws IOException {
        // Wire form: "0", the type in hex, US, the code in hex, then US and each field, ended by
        // NUL. send(0x200, 0x201, "a") gives "0200␟201␟a\0".
        StringBuilder s = new StringBuilder("0").append(Integer.toHexString(type)).append('\u001f').append(Integer.toHexString(code));
        for (String field : fields) {
            s.append('\u001f').append(field);
        }
        socket.getOutputStream().write((s + "\0").getBytes("UTF-8"));
    }

    /** The next packet, or null when the server has closed the connection. */
    Packet read() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 0 byte ends the packet. End of stream before it drops the partial bytes and reports
        // the connection closed.
        for (int b = in.read(); b != 0; b = in.read()) {
            if (b == -1) {
                return null;
            }
            bytes.write(b);
        }
        return PacketCodec.parsePacket(bytes.toByteArray(), 0, bytes.size(), "UTF-8");
    }

    /** Reads until the given packet arrives and returns it; fails when it doesn't. */
    Packet expect(int type, int code) throws Exception {
        // skipped covers only the current call.
        skipped.clear();
        try {
            for (Packet p = read(); p != null; p = read()) {
                if (p.getType() == type && p.getCode() == code) {
                    return p;
                }
                skipped.add(p);
            }
        } catch (SocketTimeoutException e) {
        }
        fail("no " + type + "/" + code);
        return null;
    }

    /** Reads until the server closes the connection; fails when it doesn't. */
    void expectClosed() throws Exception {
        // A server that keeps the connection open without sending ends this with
        // SocketTimeoutException after 5 seconds.
        while (read() != null) {
        }
    }

    /** Joins a room: 768/771 with its id and password; returns the 768/772 answer. */
    Packet join(String roomId, String password) throws Exception {
        send(768, 771, roomId, password);
        return expect(768, 772);
    }

    Wire handshake() throws Exception {
        send(80, 81);
        send(80, 82);
        expect(80, 83);
        return this;
    }

    /** A chat login on the default server: handshake, then 512/513; returns the 512/515 answer. */
    Packet login(String name) throws Exception {
        handshake().send(512, 513, name, "0", "", "", "0", "", "test");
        return expect(512, 515);
    }

    /** A Control Center login with the default account; returns the 512/515 answer. */
    Packet adminLogin() throws Exception {
        // 0x200/0x201 is 512/513, the same login packet the chat login sends.
        handshake().send(0x200, 0x201, "Administrator", "default");
        return expect(512, 515);
    }

    public void close() throws IOException {
        socket.close();
    }
}
