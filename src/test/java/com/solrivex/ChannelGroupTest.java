/*
 * Exercises one ChannelGroup, numbered 7 and named "Test", directly and with no server running.
 * The tests cover address, subnet and name bans and their listing, the XML round trip of the
 * settings, the staff levels given by passwords and name lists, the signed login check, and
 * profanity replacement.
 */
package com.solrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import unnamed.IpPattern;
import unnamed.Util;

public class ChannelGroupTest {

    ChannelGroup group = new ChannelGroup(7, "Test");

    @Test
    public void bansMatchAddressSubnetOrName() {
        // The last argument false bans only this address. The 5 appears in the listing as a count
        // of minutes.
        group.addBan(new IpPattern("10.0.0.5"), "mallory", 5, "spam", "op", false);
        // With true, the ban covers the whole subnet, which lists as 10.0.1.*, and a duration of 0
        // lists as never.
        group.addBan(new IpPattern("10.0.1.5"), "trudy", 0, "", "op", true);
        assertTrue(group.isBanned(new IpPattern("10.0.0.5"), "someone"));
        // A ban also matches by name, so mallory is refused from an address the group has never
        // seen.
        assertTrue(group.isBanned(new IpPattern("10.0.9.9"), "mallory"));
        assertTrue(group.isBanned(new IpPattern("10.0.1.77"), "someone"));
        assertFalse(group.isBanned(new IpPattern("10.0.0.6"), "someone"));
        String bans = group.listBans();
        assertTrue(bans.startsWith("10.0.0.5\u001e") && bans.contains(" minutes \u001emallory\u001eop\u001espam\u001d10.0.1.*\u001enever\u001e"));
        group.removeBansFor("10.0.0.5");
        assertFalse(group.isBanned(new IpPattern("10.0.0.5"), "someone"));
        group.addBan(new IpPattern("10.0.2.5"), "eve", 40000, "", "op", false);
        // 40000 minutes is 27 whole days, since 27 × 1440 = 38880 with 1120 minutes left over, so
        // the expiry starts with "27 days ".
        assertTrue(group.listBans().contains("10.0.2.5\u001e27 days "));
    }

    @Test
    public void savedSettingsAreReadBack() throws Exception {
        group.logFormatXml = true;
        InputSource xml = new InputSource(new StringReader(group.toXml()));
        // A flag set before toXml must come back when a new group is built from the parsed root
        // element.
        assertTrue(new ChannelGroup(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement()).logFormatXml);
    }

    @Test
    public void passwordsAndNamesGiveLevels() {
        group.adminPasswords = new String[] {"ad1"};
        group.opPasswords = new String[] {"op1"};
        group.adminNames = new String[] {"boss"};
        group.opNames = new String[] {"helper"};
        // Until sharedPasswords and predefinedLists are set, the passwords and names give level 3
        // even when they match, so 3 means no staff level here.
        assertEquals(3, group.getPasswordLevel("op1"));
        assertEquals(3, group.getNamesLevel("boss"));
        group.sharedPasswords = true;
        group.predefinedLists = true;
        // Lower is stronger: the op password gives 1, the admin password gives 0, and an unknown
        // password stays at 3.
        assertEquals(1, group.getPasswordLevel("op1"));
        assertEquals(0, group.getPasswordLevel("ad1"));
        assertEquals(3, group.getPasswordLevel("other"));
        assertEquals(0, group.getNamesLevel("boss"));
        assertEquals(1, group.getNamesLevel("helper"));
    }

    @Test
    public void authenticationKeySignsTheLoginFields() {
        // With no authenticationKey set, a null signature is accepted.
        assertTrue(group.checkPassword("0", "alice", "", "", null));
        group.authenticationKey = "key";
        // The signature is the MD5 of the login fields, then the key, then today's stamp, joined
        // in that order, so it is good for one day only.
        String signed = Util.md5("0" + "alice" + "" + "" + "key" + Util.todayStamp());
        assertTrue(group.checkPassword("0", "alice", "", "", signed));
        // Changing any signed field, here the name, makes the same signature fail.
        assertFalse(group.checkPassword("0", "mallory", "", "", signed));
    }

    @Test
    public void profaneWordsAreReplaced() {
        // The list is split on commas and each entry acts as a pattern, so he+ck matches HEECK;
        // compileProfanityPatterns must run after the list changes.
        group.profaneWords = "darn, he+ck";
        group.compileProfanityPatterns();
        // Matching ignores case, and every match becomes "---" whatever its length.
        assertEquals("--- it, ---!", group.filterProfanity("Darn it, HEECK!"));
    }
}
