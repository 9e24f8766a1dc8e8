/*
 * Base for the codecs. It keeps a fixed-size byte buffer where decode gathers an incomplete
 * message across reads, together with the character encoding that subclasses use for text.
 * Subclasses append slices of each input buffer and reset position once a message is complete.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public abstract class PacketCodec {

    protected byte[] buffer;
    protected int position = 0;
    protected int capacity;
    protected String encoding;

    public PacketCodec() {
        // By default no single message may exceed 2048 bytes, and text is read and written as
        // UTF-8.
        this("UTF-8", 2048);
    }

    public PacketCodec(String encoding, int capacity) {
        setEncoding(encoding);
        setCapacity(capacity);
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
        // Allocates a new, empty array, so any bytes gathered before the call are gone.
        buffer = new byte[capacity];
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void append(byte[] data, int from, int to)
            throws AppException {
        int length = to - from;
        // Example: with 2000 bytes held and 100 more arriving, 2100 > 2048 throws, and nothing is
        // copied.
        if (position + length > capacity) {
            throw new AppException("Packet too big, (" + (position + length) + " bytes).");
        }
        System.arraycopy(data, from, buffer, position, length);
        position += length;
    }

    public abstract ArrayList decode(ByteBuffer buffer) throws AppException;

    public abstract ByteBuffer encode(Object message) throws AppException;
}
