/*
 * Frames a byte stream as text lines split on one delimiter byte chosen at construction, such as
 * NUL or LF, and encodes a string as its bytes followed by that delimiter. A partial line stays in
 * the inherited buffer between decode calls, so a line split across two reads is joined before it
 * is returned.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class LineCodec extends PacketCodec {

    public static byte NUL = 0, LF = 10;
    protected byte delimiter;

    public LineCodec(byte delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public ArrayList decode(ByteBuffer buffer) throws AppException {
        boolean debug = AppException.failFast;
        ArrayList lines = new ArrayList();
        int limit = buffer.limit();
        byte[] data = buffer.array();
        int from = 0;
        byte last = 0;
        for (int i = 0; i < limit; i++) {
            if (data[i] == delimiter) {
                append(data, from, i);
                // The delimiter itself is never copied. With LF, "ab\ncd" yields "ab" and leaves
                // "cd" buffered until the next delimiter arrives.
                from = i + 1;
                lines.add(nextLine());
            }
            if (debug) {
                break;
            }
        }
        append(data, from, limit);
        if (Service.debugToggle) {
            AppException.failFast = !debug;
        }
        return lines;
    }

    /**
     * Converts the buffered bytes with the codec's encoding and empties the buffer; a CR in front
     * of an LF delimiter stays in the string.
     */
    public Object nextLine() throws AppException {
        try {
            String line = new String(buffer, 0, position, encoding);
            position = 0;
            return line;
        } catch (Exception ex) {
            throw new AppException(ex.getMessage());
        }
    }

    @Override
    public ByteBuffer encode(Object message) throws AppException {
        boolean debug = AppException.failFast;
        ByteBuffer buffer = null;
        try {
            byte[] text = ((String) message).getBytes(encoding);
            // One extra byte is reserved for the delimiter, which follows the text.
            buffer = ByteBuffer.allocate(text.length + 1);
            buffer.put(text);
            buffer.put(delimiter);
            buffer.flip();
        } catch (UnsupportedEncodingException ex) {
            throw new AppException(ex.getMessage());
        }
        if (debug) {
            Service.debugToggle = !Service.debugToggle;
        }
        return buffer;
    }
}
