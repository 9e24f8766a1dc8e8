/*
 * Holds one ban of a channel group: address pattern, nick, creation and expiry times in epoch
 * milliseconds (-1 for no expiry), reason and issuer, and renders it as one text record.
 */
package com.solrivex;

import unnamed.DurationFormat;
import unnamed.IpPattern;

class BanEntry {

  IpPattern address;
  String name;
  long createdAt;
  public long expiresAt;
  String reason;
  String source;

  final ChannelGroup channelGroup;

  public BanEntry(ChannelGroup channelGroup, IpPattern address, String name, long createdAt, long expiresAt, String reason, String source) {
    this.channelGroup = channelGroup;
    this.address = address;
    this.name = name;
    this.createdAt = createdAt;
    this.expiresAt = expiresAt;
    this.reason = reason;
    this.source = source;
  }

  public String toRecord() {
    long delta = expiresAt - System.currentTimeMillis();
    // Remaining time under one minute, including bans already past expiry, is shown as one minute.
    if (delta < 60000)
      delta = 1000 * 60;

    return address.getAddress()
      + '\036' + (expiresAt==-1 ? "never" : DurationFormat.formatUptime(delta))
      + '\036' + name
      + '\036' + source
      + '\036' + reason
      + '\035';
  }

}
