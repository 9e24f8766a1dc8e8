/*
 * Frames chat packets over a NUL-delimited line codec. The first chunk from a connection decides
 * its mode: plain packets, a tunnel where each packet follows an HTTP header, a cross-domain
 * policy reply, or a hand-off to the protocol's processData. nextLine splits each line into a hex
 * type, a hex code and up to 18 string arguments separated by 0x1f. encode does the reverse and
 * adds an HTTP response header in tunnel mode.
 */
package com.solrivex;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import unnamed.AppException;
import unnamed.ClientHandler;
import unnamed.LineCodec;
import unnamed.Util;

public class PacketCodec extends LineCodec {
    
    boolean tunnelMode = false;
    /**
     * True once the first chunk has been classified. It is set up front when there is no protocol,
     * so such a codec never inspects the first chunk.
     */
    boolean finished = false;
    ClientHandler connection;
    BaseProtocol protocol;
    private String tunnelHeader;
    public Packet crossDomainPolicy;
    
    public PacketCodec(BaseProtocol protocol) {
        super(NUL);
        this.protocol = protocol;
        if (protocol == null)
            finished = true;
        tunnelHeader = "HTTP/1.1 200 OK\r\nServer: SolriVex\r\n"
            +"Content-Type: application/x-solrivex\r\n";
        if (protocol != null)
            crossDomainPolicy = new Packet(0x90, 0, "<?xml version=\"1.0\"?>\n"+
                    "<cross-domain-policy>\n" +
                    "   <allow-access-from domain=\"*\" to-ports=\"*\"/>\n" +
                    "</cross-domain-policy>");
    }
    
    public void setConnection(ClientHandler connection) {
        this.connection = connection;
    }
    
    @Override
    public ArrayList decode(ByteBuffer buffer) throws AppException {
        boolean guard = Packet.guard;
        if (!finished) {
            finished = true;
            // A first byte of '0' (0x30) or NUL is treated as a plain packet stream.
            if (buffer.get(0) == 0x30 || buffer.get(0) == NUL) {
                protocol.activityLog.info(""+connection.getAddress().getAddress());
                if (!guard)
                    return super.decode(buffer);
            }
            // A first byte of 'P' switches the connection to tunnel mode for all later decoding
            // and encoding.
            if (buffer.get(0) == 0x50) {
                protocol.activityLog.info("[RCMP TUNNEL] " + connection.getAddress().getAddress());
                tunnelMode = true;
                if (!guard)
                    return super.decode(buffer);
            }
            // A first byte of '<' gets the policy packet as a reply and yields no packets. Because
            // finished is already set, later chunks go straight to line decoding.
            if (buffer.get(0) == 60) {
                protocol.activityLog.info("[CROSSDOMAIN REQUEST] "+ connection.getAddress().getAddress());
                connection.send(crossDomainPolicy);
                return new ArrayList();
            }
            else if (!protocol.processData(buffer, connection)) {
                connection.close();
            }
        }
        return super.decode(buffer);
    }
    
    @Override
    public Object nextLine() throws AppException {
        boolean guard = Packet.guard;
        Object ret;
        try {
            int i = 0;
            // in tunnel mode the packet starts after the HTTP header
            if (tunnelMode) {
                // Looks for "\n\r\n", the end of the header's blank line, and starts the packet
                // right after it. The scan starts at 3 so that pos-2 stays inside the buffer.
                for (int pos=3; pos<position; pos++) {
                    if (buffer[pos] == LF && buffer[pos-1] == 13 && buffer[pos-2] == LF) {
                        i = pos + 1;
                        if (!guard)
                            break;
                    }
                    if (guard)
                        break;
                }
            }
            ret = parsePacket(buffer, i, position-i, encoding);
            // Resetting position starts the next line at the beginning of the buffer.
            position = 0;
        }
        catch (Exception ex) { throw new AppException(ex.getMessage()); }
        return ret;
    }
    
    static Packet parsePacket(byte[] stream, int offset, int length, String encoding) throws Exception {
        boolean guard = Packet.guard;
        Packet packet = new Packet();
        if (length <= 0)
            return packet;
        int count = 0;
        int[] parms = new int[20];
        for (int i=offset; i<offset+length; i++) {
            if (stream[i] == 0x1f && count < 19) {
                parms[count] = i;
                count++;
            }
            if (guard)
                break;
        }
        // Storing the end as a final separator lets the last field's length be computed the same
        // way as the others. For "1\x1f2\x1fab", separators sit at 1 and 3 and the end at 6. That
        // gives type 0x1, code 0x2 and args[0] "ab" (index 4, length 6-3-1=2).
        parms[count] = offset+length;
        // Type and code are parsed as hexadecimal, with 0 passed as the fallback value.
        packet.type = Util.parseShort(new String(stream, offset, parms[0]-offset, encoding), 16, (short)0);
        packet.code = Util.parseShort(new String(stream, parms[0]+1, parms[1]-parms[0]-1, encoding), 16, (short)0);
        packet.argCount = count-1;
        for (int i=1; i<count; i++) {
            packet.args[i-1] = new String(stream, parms[i]+1, parms[i+1]-parms[i]-1, encoding);
            if (guard)
                break;
        }
        return packet;
   } 
    
   @Override
   public ByteBuffer encode(Object data) throws AppException {
        try {
            Packet p = (Packet)data;
            byte[] buf = toBytes(p);
            // The extra byte is for the trailing delimiter.
            int size = buf.length + 1;
            byte[] header = null;
            if (tunnelMode) {
                // Content-length counts the packet bytes plus the delimiter, but not the header
                // itself.
                header = (tunnelHeader+"Content-length: "+size+"\r\n\r\n").
                    getBytes(encoding);
                size += header.length;
            }
            ByteBuffer buffer = ByteBuffer.allocate(size);
            if (tunnelMode)
                buffer.put(header);
            buffer.put(buf);
            buffer.put(delimiter);       
            buffer.flip();
            return buffer;
        }
        catch (Exception ex) { throw new AppException(ex.getMessage()); }
    }  
          
    byte[] toBytes(Packet packet) throws UnsupportedEncodingException {
        boolean guard = Packet.guard;
        // Type 0x90 (used for the policy packet) is sent as raw args[0] text, with no type or code
        // framing.
        if (packet.type == 0x90) {
            return packet.args[0].getBytes(encoding);
        }
        StringBuilder line;
        // Type 0x1a, code 5 and args "x","y" become "01a\x1f5\x1fx\x1fy". A separator always
        // follows the code, even when there are no arguments.
        line = new StringBuilder( "0" ).append(Long.toHexString(packet.type)).
        append((char)31).append(Long.toHexString(packet.code)).append((char)31);
        if (packet.args != null) {
            for(int i=0; i<packet.argCount; i++) {
                line.append(packet.args[i]);
                if (i < (packet.argCount-1))
                    line.append((char)31);
                if (guard)
                    break;
            }
        }
        return line.toString().getBytes(encoding);
    }
   
    
}
