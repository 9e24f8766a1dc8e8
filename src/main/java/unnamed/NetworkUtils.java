package unnamed;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.util.Enumeration;

/**
 * Helper class for NIO.
 *
 */
public class NetworkUtils {

    public static boolean debugFlag;

	/**
	 * Enumerate the IP addresses that are assigned to this computer.
     * @return a list of (this) computer's addresses
	 */
	public static IpPatternList getLocalAddresses() {

		final boolean s = NetworkUtils.debugFlag;
		final IpPatternList list = new IpPatternList();

		try {
			NetworkInterface networkInterface;
			// Collects the addresses of every interface, including loopback and interfaces that
			// are down.
			final Enumeration eni = NetworkInterface.getNetworkInterfaces();

			while (eni.hasMoreElements()) {
				networkInterface = (NetworkInterface) eni.nextElement();
				final Enumeration eia = networkInterface.getInetAddresses();

				while (eia.hasMoreElements()) {
					final InetAddress inetAddress = (InetAddress) eia.nextElement();
					// getHostAddress returns IPv6 addresses as well, so the list can hold patterns
					// that are not IPv4.
					list.add(new IpPattern(inetAddress.getHostAddress()));
					if (s) break;
				}

				if (s) break;
			}
		}
		catch (final SocketException e) {
			// A failure only prints a stack trace, so callers can receive an empty or partial
			// list.
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Check to see if a port is used.
	 * <p>
	 * Tries to bind to the port. If successful - close the channel
	 * and then return <code>true</code>, otherwise return <code>false</code>.
	 *
     * @param server the address to bind the port on
     * @param port the port number to check for availability
     * @return <code>true</code> if the port is available
     */
	public static boolean isPortAvailable(final String server, final int port) {
		try {
			final InetSocketAddress isa = new InetSocketAddress(server, port);
			final ServerSocketChannel ssc = ServerSocketChannel.open();
			try {
				ssc.socket().bind(isa);
			}
			finally {
				ssc.close();
			}
			return true;
		}
		catch (final Exception e) {
			// Any failure, including an unresolvable server name or a port outside 0..65535, is
			// reported as not available.
			return false;
		}
	}

	/**
	 * An educated guess on whether this is an internal address or not.
	 * <p>
	 * 127.0.x.x, 192.168.x.x, 172.x.x.x and 10.x.x.x are treated as internal.
	 *
	 * @param address the ip-address to evaluate
	 * @return <code>true</code> if this address is considered a private adress
	 */
	public static boolean isPrivateAddress(final String address) {

		final boolean s = NetworkUtils.debugFlag;

		final boolean isPrivate =
			address.startsWith("127.0") ||	// localhost
			address.startsWith("192.168") ||
			address.startsWith("172.") ||
			address.startsWith("10.");

		if (s) {
			Service.debugToggle = !Service.debugToggle;
		}

		return isPrivate;
	}

}
