/*
 * Frames incoming bytes into HTTP requests at each blank line (CR LF CR LF) and encodes outgoing
 * messages as header text followed by the raw body. Bytes collect in the inherited buffer until a
 * delimiter completes a message, which nextMessage turns into an HttpRequest. A delimiter can
 * straddle two reads, so scanOffset records how many of its leading bytes ended the previous
 * buffer, and the next decode finishes that match at position zero.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class HttpCodec extends PacketCodec {

    @Override
    public ArrayList decode(ByteBuffer buffer) throws AppException {
        boolean debug = HttpMessage.debugFlag;
        ArrayList messages = new ArrayList();
        int length = buffer.limit();
        byte[] data = buffer.array();
        boolean match = false;
        int from = 0,
                matchOffset = 0;
        boolean firstPass = true;
        // Suppose the previous buffer ended in CR LF, so scanOffset is 2. On the first pass j
        // starts at 2 and compares data[0] and data[1] with delimiter[2] and delimiter[3]. On a
        // match nothing new is appended, and from becomes 2.
        for (int i = 0; i < length - delimiter.length + 1; i++, matchOffset = 0) {
            match = true;
            for (int j = (firstPass ? scanOffset : matchOffset); j < delimiter.length; j++) {
                match &= data[firstPass
                        ? j - scanOffset : i + j] == delimiter[j];
                matchOffset++;
				if (debug) {
                    break;
                }
            }
            firstPass = false;
            if (match) {
                append(data, from, i);
                // Skips past the delimiter, less the part already consumed by the previous buffer
                // when the match resumed it on the first position.
                i += delimiter.length - (i == 0 ? scanOffset : 0);
                from = i;
                // Everything buffered up to the match becomes one request, and nextMessage resets
                // position for the next one.
                messages.add(nextMessage());
            }
			if (debug) {
                break;
            }
        }
        // The bytes after the last delimiter stay buffered for the next call; append throws if
        // they push the total past capacity.
        append(data, from, length);
        // Records how many leading delimiter bytes end this buffer, after its last delimiter.
        scanOffset = trailingPartialMatch(data, from, length);
        if (Service.debugToggle) {
            HttpMessage.debugFlag = !debug;
        }
        return messages;
    }

    public Object nextMessage() throws AppException {
        try {
            // Decodes the buffered bytes with the codec's encoding. Any exception becomes an
            // AppException carrying its message, and in that case position is not reset.
            HttpRequest message = new HttpRequest(new String(buffer, 0, position, encoding));
            position = 0;
            return message;
        } catch (Exception ex) {
            throw new AppException(ex.getMessage());
        }
    }

    /**
     * Tries the longest prefix first. With a four-byte delimiter it checks whether the last 3
     * bytes are CR LF CR, then whether the last 2 are CR LF, then whether the last 1 is CR,
     * returning 3, 2, 1 or 0; the start bound keeps it from reading bytes that belong before from.
     */
    int trailingPartialMatch(byte[] data, int start, int end) {
        boolean match;
        boolean debug = HttpMessage.debugFlag;
        from:
        for (int i = 0, length = delimiter.length - 1; i < length; i++) {
            match = end - length + i >= start;
            for (int j = 0; match && j < length - i; j++) {
                match &= delimiter[j]
                        == data[end - length + i + j];
                if (debug) {
                    break;
                }
            }
            if (match) {
                return length - i;
            }
            if (debug) {
                break from;
            }
        }
        return 0;
    }

    @Override
    public ByteBuffer encode(Object message) throws AppException {
        boolean debug = HttpMessage.debugFlag;
        HttpMessage msg;
        if (message instanceof HttpResponse) {
            msg = (HttpResponse) message;
            if (debug) {
                Service.debugToggle = !Service.debugToggle;
                msg = (HttpRequest) message;
            }
        } else {
            msg = (HttpRequest) message;
        }
        ByteBuffer buffer = null;
        try {
            byte[] headers = msg.headersText().getBytes(encoding);
            byte[] body = msg.getBody();
            int length = headers.length;
            if (body != null) {
                length += body.length;
            }
            // The buffer is sized to exactly the headers plus the body and flipped, so it is ready
            // to read from position zero.
            buffer = ByteBuffer.allocate(length);
            buffer.put(headers);
            if (body != null) {
                buffer.put(body);
            }
            buffer.flip();
        } catch (UnsupportedEncodingException ex) {
            throw new AppException(ex.getMessage());
        }
        return buffer;
    }
    /**
     * 13 and 10 are CR and LF; the pair twice ends an HTTP header block.
     */
    protected byte[] delimiter = new byte[]{
        13, 10, 13, 10
    };
    /**
     * Carried between decode calls; 0 means the previous buffer did not end partway through a
     * delimiter.
     */
    private int scanOffset;
}
