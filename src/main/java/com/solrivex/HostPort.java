/*
 * Host and port pair that prints as host:port and orders by host string, then by ascending port,
 * as ServerPorts needs when collecting pairs in a TreeSet.
 */
package com.solrivex;

/**
 * Represents a host:port pair.
 *
 */
public class HostPort implements Comparable {

  public String host;

  public int port;

  public HostPort(String host, int port) {
    this.host = host;
    this.port = port;
  }

  @Override
  public String toString() {
    return host + ":" + port;
  }

  // sort by host first, then by port
  public int compareTo(Object other) {
    HostPort o = (HostPort)other;
    if (o.host.equals(host)) {
      if (o.port < port) {
        return 1;
      }
      if (o.port == port) {
        return 0;
      }
      if (o.port > port) {
        return -1;
      }
    }
    return host.compareTo(o.host);
  }

}
