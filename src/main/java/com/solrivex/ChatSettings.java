package com.solrivex;

/**
 * A settings record of four fields, stored as one string with the fields separated
 * by record separator characters.
 *
 */
public class ChatSettings {

  public String name = "default";

  public String rights = "1111";

  public String features = "01110101001";

  public String mask = "11111111111111111111";

  /**
   * Missing fields keep their defaults. split drops trailing empty strings, so an empty last field
   * also keeps its default.
   */
  public ChatSettings(String data) {
    String parts[] = data.split("\036");
    try {
      name = parts[0];
      rights = parts[1];
      features = parts[2];
      mask = parts[3];
    } catch (Exception e) {
    }
  }

  @Override
  public String toString() {
    return name + '\036' + rights + '\036' + features + '\036' + mask;
  }

  public static int sharedCounter = 0;

}
