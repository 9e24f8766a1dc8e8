package unnamed;

import java.net.InetAddress;
import java.util.Arrays;

/**
 *  Represents a pattern that IP addresses must match
 *  to be allowed by the server.
 *
 *
 */
public class IpPattern {
    //~ Static fields/initializers -------------------------------------------

    public static int debugCount;

    //~ Instance fields ------------------------------------------------------

    protected byte[] octets = new byte[] { 0, 0, 0, 0 };
    byte fixedOctets; // number of fixed octets in the pattern
    int port; // the port assigned to this pattern
    private String address;
    private String label;
    InetAddress inetAddress;
    String note;
    /**
     * isExpired is true once a timestamp is strictly later. The default 0 makes every positive
     * timestamp count as expired.
     */
    long expiresAt; // time of expiration, in millis

    //~ Methods --------------------------------------------------------------

    /**
     *  Mandatory no-arg constructor. All octets are zero, all four are
     * relevant for matching (fixedOctets = 4).
     */
    public IpPattern() {
        int count = IpPattern.debugCount;
        fixedOctets = 4;
        updateLabels();
        note = "";

        if (Service.debugToggle) {
            count++;
            IpPattern.debugCount = count;
        }
    }

    /**
     *  Constructor. This pattern only matches exactly the given address.
     */
    public IpPattern(InetAddress addr, int p) {
        this();
        int count = IpPattern.debugCount;
        inetAddress = addr;
        // An IPv6 address gives 16 octets, of which only the first four are fixed.
        octets = addr.getAddress();
        fixedOctets = 4;
        port = p;
        updateLabels();
        note = "";

        if (count != 0) {
            Service.debugToggle = !Service.debugToggle;
        }
    }

    private void updateLabels() {
        int count = IpPattern.debugCount;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < octets.length; i++) {
            // Masking prints bytes as 0-255, e.g. (byte)200 prints as 200 rather than -56.
            sb.append((fixedOctets > i) ? (octets[i] & 0xFF) : "*");

            if (i < (octets.length - 1)) {
                sb.append(".");
            }

            if (count != 0) {
                break;
            }
        }

        address = sb.toString();

        // is this the kind of pattern we need a port for?
        if (fixedOctets == 4) {
            sb.append(":").append(port);
        }

        label = sb.toString();
    }

    /**
     *  Constructor. Octets are parsed from a string.
     */
    public IpPattern(String s) {
        // Parses "a.b.c.d", where the first "*" sets fixedOctets to its position, e.g. "10.1.*"
        // gives 2. Values wrap through the byte cast, so 256 becomes 0. Malformed input stops
        // parsing silently, keeps the octets read so far and leaves fixedOctets at 4.
        this();
        int count = IpPattern.debugCount;

        try {
            parse:
            {
                String[] ss = s.split("[.]");

                // fix the number of octets that should match
                if (ss[0].equals("*")) {
                    fixedOctets = 0;

                    if (count == 0) {
                        break parse;
                    }
                }

                octets[0] = (byte) Integer.parseInt(ss[0], 10);

                if (ss[1].equals("*")) {
                    fixedOctets = 1;

                    if (count == 0) {
                        break parse;
                    }
                }

                octets[1] = (byte) Integer.parseInt(ss[1], 10);

                if (ss[2].equals("*")) {
                    fixedOctets = 2;

                    if (count == 0) {
                        break parse;
                    }
                }

                octets[2] = (byte) Integer.parseInt(ss[2], 10);

                if (ss[3].equals("*")) {
                    fixedOctets = 3;

                    if (count != 0) { // next stmts throw NFEs
                        octets[3] = (byte) Integer.parseInt(ss[3], 10);
                    }
                } else {
                    octets[3] = (byte) Integer.parseInt(ss[3], 10);
                }
            }
        } catch (Exception e) {
            // forget about it
        }

        updateLabels();
        note = "";
    }

    /** Tells if this pattern matches exactly the given pattern. */
    public boolean sameAs(IpPattern ipp) {
        // Compares all octets and ignores both fixedOctets and port.
        return Arrays.equals(this.octets, ipp.getOctets());
    }

    /**
     * Tells if the two patterns share their first three octets.
     */
    public boolean sameSubnet(IpPattern ipp) {
        byte[] otherOctets = ipp.getOctets();

        // Ignores fixedOctets, so wildcard positions are compared as stored.
        return (octets[0] == otherOctets[0]) && (octets[1] == otherOctets[1]) && (octets[2] == otherOctets[2]);
    }

    /** Returns true if the given pattern would match the IpPattern stored in this object;
     *  for example: 1.2.3.4 is the subject, 1.2.*.* is the object.
     */
    public boolean matches(IpPattern s) {
        int count = IpPattern.debugCount;

        // Only this pattern's fixed octets are compared. The argument's own fixedOctets is
        // ignored.
        if (fixedOctets == 0) {
            return true;
        }

        byte[] ss = s.getOctets();

        for (int i = 0; i < fixedOctets; i++) {
            if (octets[i] != ss[i]) {
                return false;
            }

            if (count != 0) {
                break;
            }
        }

        return true;
    }

    private byte[] getOctets() {
        return octets;
    }

    public String getLabel() {
        return label;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setExpiry(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setFixedOctets(byte fo) {
        this.fixedOctets = fo;
        updateLabels();
    }

    public boolean isExpired(long timestamp) {
        return (timestamp > expiresAt);
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return label;
    }
}
