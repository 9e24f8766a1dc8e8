package com.solrivex;

/**
 * One message of the chat and Control Center protocols: a type, a code and up to 19 text fields.
 */
public class Packet {

    public static boolean guard;

    short type;
    short code;
    int argCount;
    String[] args;

    /**
     * An empty packet for PacketCodec.parsePacket to fill.
     */
    public Packet() {
        // Room for the most fields a packet carries, 19; argCount stays 0 until the parser fills
        // them.
        args = new String[19];
    }

    public Packet(int type, int code, String... fields) {
        this.type = (short) type;
        this.code = (short) code;
        // The caller's array is kept as is, not copied, so changes to it show in the packet.
        args = fields;
        argCount = fields.length;
    }

    public short getType() {
        return type;
    }

    public short getGroup() {
        // Same value as getType: the group is the type.
        return type;
    }

    public short getCode() {
        return code;
    }

    /**
     * Returns null for a field that the packet does not hold.
     */
    public String getField(int i) {
        // A negative index, or one past argCount, gives null even where the 19-slot array has
        // room.
        return i >= 0 && i < argCount ? args[i] : null;
    }

    public String getString(int i) {
        return getField(i);
    }

    @Override
    public String toString() {
        // Example: type 512, code 513 with fields alice and 0 gives "512/513 [alice] [0]".
        StringBuilder s = new StringBuilder().append(type).append('/').append(code);
        for (int i = 0; i < argCount; i++) {
            s.append(" [").append(args[i]).append(']');
        }
        return s.toString();
    }
}
