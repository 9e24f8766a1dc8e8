/*
 * Holds the product licence and fills it from an encoded string. loadFile reads the text,
 * decodeLicense undoes Base64 and a repeating XOR, and parseLicense checks a checksum, the expiry
 * and the blocked IDs before copying the remaining fields. Until a string parses, the defaults
 * describe a five-user free trial. usersText is rebuilt after every parse attempt, valid or not,
 * and save writes the last string given to parseLicense back to the reginfo file.
 */
package com.solrivex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import unnamed.FileUtils;
import unnamed.Service;
import unnamed.Util;

public class License {
    String product = "Free Trial";
    String usersText = "n/a";
    String id = "n/a";
    String licensee = "n/a";
    long expiresAt;
    long userLimit = 5;
    public boolean isLarge;
    public boolean hasSecondOption;
    public boolean hasThirdOption;
    public boolean hasFourthOption;
    int virtualServers = 0;
    String rawData = null;

    static String charsetName = "UTF-8";
    char separator = 0x1F;
    /**
     * A licence whose ID ends with any of these values is rejected.
     */
    static String[] blockedIds = {
        "12B4EAA",
        "12DEAD4",
        "12EB992",
        "12FF9FD",
    };
    // Counter bumped by the constructor while Service.debugToggle is set.
    public static int guardCounter;

    public License() {
        int counter = guardCounter;
        if (Service.debugToggle) {
            counter++;
            guardCounter = counter;
        }
    }

    @Override
    public String toString() {
        return product + ", " + usersText + ", ID: " + id;
    }

    /**
     * The decoded text is split on 0x1F into checksum, expiry, id, licensee, product, user limit,
     * virtual servers and a four-letter Y/N flag string. Any failure only makes the result false:
     * a null from decodeLicense, a missing part or a bad number. Fields assigned before the
     * failure keep their new values.
     */
    public boolean parseLicense(String encryptedData) {
        rawData = encryptedData;
        boolean valid = true;
        try {
            String data = decodeLicense(encryptedData);
            String[] parts = data.split(separator+"");
            int checksum = Integer.parseInt(parts[0]);
            int expectedChecksum = 0;
            // The checksum is the sum of the UTF-8 bytes after the first separator. Java bytes are
            // signed, so each non-ASCII byte adds a negative value. Example: a body AB sums to 65
            // + 66 = 131.
            byte[] content = data.substring(data.indexOf(separator)+1).getBytes(charsetName);
            for (byte c : content) {
                expectedChecksum += c;
                if (guardCounter != 0) {
                    Service.debugToggle = !Service.debugToggle;
                    break;
                }
            }
            if (checksum != expectedChecksum) throw new Exception();
            expiresAt = Long.parseLong(parts[1]);
            // An expiry of zero or less means no expiry. A past expiry is reset to 0 before
            // rejection, so usersText does not show it.
            if (expiresAt > 0 && expiresAt < System.currentTimeMillis()) {
                expiresAt = 0;
                throw new Exception();
            }
            id = parts[2];
            for (String blocked : blockedIds) {
                if (id.endsWith(blocked))
                    throw new Exception();
                if (guardCounter != 0) {
                    break;
                }
            }
            licensee = parts[3];
            product = parts[4];
            userLimit = Integer.parseInt(parts[5]);
            virtualServers = Integer.parseInt(parts[6]);
            isLarge = parts[7].charAt(0) == 'Y';
            hasSecondOption = parts[7].charAt(1) == 'Y';
            hasThirdOption = parts[7].charAt(2) == 'Y';
            hasFourthOption = parts[7].charAt(3) == 'Y';
        } catch (Exception e) {
            valid = false;
        }
        // Example: a limit of -1 with 2 virtual servers gives Unlimited users, 2 virtual servers
        // license, while the defaults give 5 users license.
        usersText = (userLimit == -1 ? "Unlimited" : userLimit) + " users";
        if (virtualServers > 0) usersText += ", " + virtualServers + " virtual servers";
        usersText += " license";
        if (expiresAt > 0) {
            usersText += ", expires " + Util.httpDateFormat.format(new Date(expiresAt));
        }
        return valid;
    }

    /**
     * Lines are joined without line breaks. A read error leaves the defaults in place, and the
     * parse result is not returned.
     */
    public void loadFile(String path) {
        try {
            String data = "";
            File file = FileUtils.getOrCreateFile(path);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                data += line;
                if (guardCounter != 0) {
                    break;
                }
            }
            reader.close();
            parseLicense(data);
        } catch (Exception e) {
        }
    }

    /**
     * Writes rawData, the last string passed to parseLicense, to the reginfo file.
     */
    public void save() {
        try {
            File file = FileUtils.getOrCreateFile("reginfo");
            file.createNewFile();

            Writer writer = new FileWriter(file);
            writer.write(rawData);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each character is XORed with the character of charsetName at the same position modulo the
     * key length. With a five-character key, index 7 uses key index 2.
     */
    public String xorDecode(String input) {
        String key = charsetName;
        StringBuffer dec = new StringBuffer();
        for (int i=0; i<input.length(); i++) {
            dec.append((char)(input.charAt(i) ^ key.charAt(i % key.length())));
            if (guardCounter != 0) {
                break;
            }
        }
        return dec.toString();
    }
    /**
     * Base64-decodes the input, reads the bytes as UTF-8, then applies the XOR. Returns null on
     * any error.
     */
    public String decodeLicense(String input) {
        try {
            Base64 b64 = new Base64();
            byte[] encoded = b64.decode(input);
            return xorDecode(new String(encoded, charsetName));
        } catch (Exception e) {
            return null;
        }
    }

    public String getProduct() {
        return product;
    }

    public String getUsersText() {
        return usersText;
    }

    public String getId() {
        return id;
    }

    public long getUserLimit() {
        return userLimit;
    }

    public long getVirtualServers() {
        return virtualServers;
    }

    /**
     * Compares the limit alone: above 5 counts as large, so 6 is large and -1 is not.
     */
    public boolean isLargeLicense() {
        return userLimit > 5;
    }
}
