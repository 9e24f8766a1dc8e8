package com.solrivex;

/**
 * Just a pair of related strings, for key-value pairs.
 *
 */
public class KeyValue {

  public String name;

  public String value;

  /**
   * Without a separator, name takes the whole string and value stays null.
   */
  public KeyValue(String data) {
    String parts[] = data.split("\036");

    try {
     name = parts[0];
     value = parts[1];
    } catch (Exception e) {}
  }

  @Override
  public String toString() {
    return name + '\036' + value;
  }

}
