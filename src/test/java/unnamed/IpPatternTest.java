/*
 * Checks IpPattern matching with "*" octets and IpPatternList loading and matching. It also checks
 * how the ConnectionAcceptor behind an HttpService combines its denied, allowed and trusted lists
 * with automatic bans. It reconfigures that acceptor to show that a new IP-DENIED value replaces
 * the old one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class IpPatternTest {

    @Test
    public void wildcardsMatchTheirFixedOctets() {
        IpPattern subnet = new IpPattern("10.1.*.*");
        assertEquals("10.1.*.*", subnet.getAddress());
        assertTrue(subnet.matches(new IpPattern("10.1.200.3")));
        assertFalse(subnet.matches(new IpPattern("10.2.1.3")));
        // A lone "*" matches any address.
        assertTrue(new IpPattern("*").matches(new IpPattern("192.0.2.1")));
        assertTrue(new IpPattern("1.2.3.4").matches(new IpPattern("1.2.3.4")));
        assertFalse(new IpPattern("1.2.3.4").matches(new IpPattern("1.2.3.5")));
        assertTrue(new IpPattern("1.2.3.4").sameSubnet(new IpPattern("1.2.3.99")));
    }

    @Test
    public void listsMatchAnyOrAll() {
        IpPatternList list = new IpPatternList();
        // Loading three patterns leaves a list of two.
        list.loadPatterns(new String[] {"10.1.*.*", "10.1.2.3", "172.16.0.1"});
        assertEquals(2, list.getPatterns().size());
        assertTrue(list.matchesAny(new IpPattern("172.16.0.1")));
        assertFalse(list.matchesAny(new IpPattern("172.16.0.2")));
        assertFalse(list.matchesAll());
        // Loading null leaves the list as it was, and matchesAll only becomes true once "*" is
        // added.
        list.loadPatterns(null);
        assertEquals(2, list.getPatterns().size());
        list.add(new IpPattern("*"));
        assertTrue(list.matchesAll());
    }

    @Test
    public void guardListsDecideWhoIsBlocked() throws Exception {
        HttpService service = new HttpService("Guard", new ServerHost());
        ConnectionAcceptor acceptor = (ConnectionAcceptor) service.getManager();
        Config config = new Config();
        config.setString("IP-DENIED", "*");
        config.setString("IP-ALLOWED", "10.1.*.*");
        config.setString("IP-TRUSTED", "10.9.9.9");
        acceptor.configure(config);
        assertFalse(acceptor.isBlocked(new IpPattern("10.1.2.3")));
        assertTrue(acceptor.isBlocked(new IpPattern("10.2.2.3")));
        acceptor.autoBan(new IpPattern("10.1.2.3"), 5, "TEST");
        acceptor.autoBan(new IpPattern("10.9.9.9"), 5, "TEST");
        assertTrue(acceptor.isBlocked(new IpPattern("10.1.2.3")));
        assertFalse(acceptor.isBlocked(new IpPattern("10.9.9.9")));

        config.setString("IP-DENIED", "10.3.*.*");
        acceptor.configure(config);
        assertTrue(acceptor.isBlocked(new IpPattern("10.3.0.1")));
        assertFalse(acceptor.isBlocked(new IpPattern("10.4.0.1")));
        assertFalse(acceptor.isBlocked(new IpPattern(InetAddress.getByName("::1"), 80)));
    }
}
