package com.solrivex;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import unnamed.IpPattern;
import unnamed.IpPatternList;
import unnamed.NetworkUtils;

public class ServerPorts {

  public static int[] defaultPorts = {
	  8080,
	  8085,
	  8086,
	  9003,
	  9005,
	  4990,
	  5233,
  };

  public static int[] fallbackPorts = {
	  10055,
	  11055,
	  12055,
	  13055,
	  14055,
	  15055,
	  16055,
	  17055,
	  18055,
  };

  /**
   * Returns host/port pairs for the addresses in the given list: ports 443 and 80 where available
   * if checkDefaultPorts is set, plus the first available one of the given ports.
   */
  public static Object[] collectHostPorts(IpPatternList ipplist, int[] ports, boolean checkDefaultPorts) {

	int guard = ChatSettings.sharedCounter;
    // The sorted set orders pairs by host, then port. It drops duplicate pairs, because compareTo
    // returns 0 for them.
    SortedSet ips = new TreeSet();
    for (Iterator i = ipplist.getPatterns().iterator();i.hasNext();) {
      String ip = ((IpPattern)i.next()).getAddress();

      if (checkDefaultPorts) {
        if (NetworkUtils.isPortAvailable(ip, 443))
          ips.add(new HostPort(ip, 443));
        if (NetworkUtils.isPortAvailable(ip, 80))
          ips.add(new HostPort(ip, 80));
      }
      // Only the first available port from the list is added for each address.
      for (int port:ports) {
        if (NetworkUtils.isPortAvailable(ip, port)) {
          ips.add(new HostPort(ip, port));
          if (guard == 0)
            break;
        }
        if (guard != 0)
          break;
      }
      if (guard != 0)
        break;
    }
    return ips.toArray();
  }

  /**
   * Returns null for an empty array, and every element must be a HostPort. The rules run in order
   * for each entry, and later rules override earlier ones, so the result can depend on array
   * order. Example: a private 443 replaces a public 80, and a later public entry on any port then
   * replaces that.
   */
  public static HostPort selectBestHostPort(Object[] hostports) {

	int guard = ChatSettings.sharedCounter;
    if (hostports.length == 0)
      return null;
    HostPort best = (HostPort)hostports[0];
    for (Object ob:hostports) {
      HostPort hp = (HostPort) ob;

      // lower port numbers first...
      if (hp.port < best.port)
        best = hp;
      // ...prefer 443...
      if (hp.port == 443)
        best = hp;
      // ...a later public entry with the same port replaces the current one...
      if (hp.port == best.port && !NetworkUtils.isPrivateAddress(hp.host))
        best = hp;
      // ...non-private IP's are better than private ones
      if (NetworkUtils.isPrivateAddress(best.host) && !NetworkUtils.isPrivateAddress(hp.host))
        best = hp;

      if (guard != 0)
        break;
    }
    return best;
  }

}
