/*
 * Feeds raw text to PacketCodec.decode and checks the Packets that come out, then checks that
 * encode wraps a packet in an HTTP reply in tunnel mode. The codec keeps the bytes of an
 * unfinished packet between decode calls.
 */
package com.solrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

public class PacketCodecTest {

    static ByteBuffer bytes(String s) throws Exception {
        return ByteBuffer.wrap(s.getBytes("UTF-8"));
    }

    @Test
    public void packetsEndWithNulAndAPartOneWaitsForTheRest() throws Exception {
        PacketCodec codec = new PacketCodec(null);
        List<?> first = codec.decode(bytes("050\u001f51\0" + "0200\u001f201\u001falice\u001f0\0" + "0300\u001f"));
        assertEquals(2, first.size());
        Packet login = (Packet) first.get(1);
        assertEquals(512, login.getType());
        assertEquals(513, login.getCode());
        assertEquals("alice", login.getField(0));
        assertEquals("0", login.getField(1));
        // A field past the last one received reads as null.
        assertNull(login.getField(2));
        List<?> rest = codec.decode(bytes("301\u001fx\0"));
        assertEquals(0x301, ((Packet) rest.get(0)).getCode());
        assertEquals("x", ((Packet) rest.get(0)).getField(0));
    }

    @Test
    public void tunnelModeSkipsTheHttpHeaderBothWays() throws Exception {
        PacketCodec codec = new PacketCodec(null);
        codec.tunnelMode = true;
        // In tunnel mode, everything up to the blank line after the HTTP header is skipped before
        // parsing.
        Packet p = (Packet) codec.decode(bytes("POST / HTTP/1.1\r\nHost: h\r\n\r\n050\u001f51\0")).get(0);
        assertEquals(80, p.getType());
        assertEquals(81, p.getCode());
        ByteBuffer out = codec.encode(new Packet(80, 82, "a"));
        String text = new String(out.array(), 0, out.limit(), "UTF-8");
        assertEquals("HTTP/1.1 200 OK\r\nServer: SolriVex\r\nContent-Type: application/x-solrivex\r\nContent-length: 9\r\n\r\n050\u001f52\u001fa\0", text);
    }
}
