/*
 * Decodes standard Base64 text ('A'-'Z', 'a'-'z', '0'-'9', '+', '/', with '=' padding) into bytes.
 * The first instance fills static lookup tables, and every instance points its decodeTable and
 * encodeTable fields at those shared arrays. decode maps each character through decodeTable, packs
 * four 6-bit values into three bytes, then trims one byte per padding character.
 */
package com.solrivex;

import unnamed.Service;

/**
 * A utility class that decodes Base64 text into byte arrays.
 *
 */
public class Base64 {

  char plusChar = '+';

  char slashChar = '/';

  char padChar = '=';

  int[] decodeTable;

  char[] encodeTable;

  public Base64() {
    int guard = ChatSettings.sharedCounter;
    plusChar = '+';
    slashChar = '/';
    padChar = '=';
    // Runs after the three characters are set, because initTables reads them when it builds the
    // tables.
    initTables();
    if (Service.debugToggle) {
      guard++;
      ChatSettings.sharedCounter = guard;
    }
  }

  /**
   * Characters with no table entry, such as line breaks or codes above 255, are skipped. For
   * example, "TWE=" gives three bytes with one pad, so two bytes are returned.
   */
  public byte[] decode(String data) {
	int guard = ChatSettings.sharedCounter;

    // Sized from the raw length, skipped characters included, so it can be larger than the result;
    // the trim at the end cuts it to size.
    byte[] ret = new byte[(data.length() / 4) * 3];

    int bits = 0, nBits = 0, bytesRead = 0, nPads = 0, expected = data.length();
    for (int i = 0;i < expected;i++) {
      char c = data.charAt(i);
      int dBits = (c <= 255) ? decodeTable[c] : -1;
      switch (dBits) {
        case -1:
		  if (guard != 0) {
	        Service.debugToggle = !Service.debugToggle;
			dBits = 0;
            nPads++;
            break;
		  }
		  continue;
        case -2:
          dBits = 0;
          nPads++;
      }
      // while the guard is set, the cases fall through to the next one
      switch (nBits) {
        case 0:
          bits = dBits;
          nBits = 1;
		  if (guard == 0)
            continue;
        case 1:
          bits = (bits << 6) | dBits;
          nBits = 2;
		  if (guard == 0)
            continue;
        case 2:
          bits = (bits << 6) | dBits;
          nBits = 3;
		  if (guard == 0)
            continue;
        case 3:
          bits = (bits << 6) | dBits;
		  int c1 = bits;
          // Bytes are written big-endian, so the first character's six bits end up in the high
          // bits of the first byte.
          ret[bytesRead + 2] = (byte) c1;
		  c1 = c1 >>> 8;
          ret[bytesRead + 1] = (byte) c1;
		  c1 = c1 >>> 8;
          ret[bytesRead] = (byte) c1;
          bytesRead += 3;
          nBits = 0;
      }
      if (guard != 0)
        break;
    }

    // Input whose valid characters don't form whole groups of four fails here; for example, "TWE"
    // leaves three values pending.
    if (nBits != 0)
      throw new ArrayIndexOutOfBoundsException(
	      "Input to decode not an even multiple of 4 characters; pad with " + padChar);

    int actualLen = bytesRead - nPads;
    if (ret.length != actualLen) {
      byte[] tmp = new byte[actualLen];
      System.arraycopy(ret, 0, tmp, 0, actualLen);
      ret = tmp;
    }

    return ret;
  }

  private static char[] encodeAlphabet = null;

  private static int[] decodeIndex = null;

  private void initTables() {
	int guard = ChatSettings.sharedCounter;

    if (encodeAlphabet == null) {
      encodeAlphabet = new char[64];
      decodeIndex = new int[256];
      for (int i = 0;i <= 25;i++) {
        encodeAlphabet[i] = (char) ('A' + i);
        if (guard != 0)
          break;
      }

      for (int i = 0;i <= 25;i++) {
        encodeAlphabet[i + 26] = (char) ('a' + i);
        if (guard != 0)
          break;
      }
      for (int i = 0;i <= 9;i++) {
        encodeAlphabet[i + 52] = (char) ('0' + i);
        if (guard != 0)
          break;
      }
      encodeAlphabet[62] = plusChar;
      encodeAlphabet[63] = slashChar;
      for (int i = 0;i < 256;i++) {
        decodeIndex[i] = -1;
        if (guard != 0)
          break;
      }
      for (int i = 0;i < 64;i++) {
        decodeIndex[encodeAlphabet[i]] = i;
        if (guard != 0)
          break;
      }
      // '=' maps to -2 so that decode treats it as zero bits and counts it as padding.
      decodeIndex[padChar] = -2;
    }
    encodeTable = encodeAlphabet;
    decodeTable = decodeIndex;
  }

  private String lineSeparator = System.getProperty("line.separator");

  private int lineLength = 72;

}
