/*
 * Runs the Control Center protocol against a started server. The tests check login, the status and
 * room commands, the limits of the trial licence, and the saving of settings to conf files. The
 * last test checks that rooms, profiles and themes survive a restart on the same ports. Each
 * expect also orders the file reads: the answer that comes after a saving command shows the save
 * is done.
 */
package com.solrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/**
 * The Control Center protocol: login, commands, statistics, and what a restart keeps.
 */
public class ControlCenterTest {

    TestServer t;

    @After
    public void stop() {
        t.stop();
    }

    @Test
    public void commandsAnswerAndSave() throws Exception {
        t = TestServer.start();
        Wire wrong = new Wire(t.ccPort);
        // A wrong administrator password is answered with 517, and then the connection closes.
        wrong.handshake().send(0x200, 0x201, "Administrator", "guess");
        wrong.expect(512, 517);
        wrong.expectClosed();

        Wire cc = new Wire(t.ccPort);
        cc.adminLogin();
        cc.send(0x400, 0x402, "1");
        assertTrue(cc.expect(0x400, 0x402).getField(3).matches("\\d+"));
        cc.send(0x400, 0x408, "1");
        // The room record starts with the id, then the name with its user count in brackets.
        assertTrue(cc.expect(0x400, 0x408).getField(0).startsWith("1\u001eStaff Only [0]\u001e"));

        cc.send(0x300, 0x310, "not a key", "example.org");
        // A key that cannot be read is refused with 0x100/0x101 and the text "Invalid key block".
        assertEquals("Invalid key block", cc.expect(0x100, 0x101).getField(0));
        cc.send(0x300, 0x332);
        // The trial licence allows no virtual servers, so 0x332 is refused.
        assertEquals("Virtual server limit reached.", cc.expect(0x100, 0x101).getField(0));

        cc.send(0x300, 0x336);
        // 0x336 adds a room with the next id, 2, named "untitled", and returns the whole room list
        // as 0x334.
        assertTrue(cc.expect(0x300, 0x334).getField(0).endsWith("2\u001euntitled\u001d"));
        // 0x336 saves after its answer: the next answer on this connection comes after the save
        cc.send(0x400, 0x405);
        assertTrue(cc.expect(0x400, 0x407).getField(0).startsWith("0\u001eLobby [0]\u001eGeneral chat\u001e"));
        assertTrue(TestServer.read("conf/Channels.xml").contains("name=\"untitled\""));
        cc.send(0x300, 0x337, "2");
        // 0x337 removes room 2 by id, leaving only the two first-run rooms.
        assertEquals("0\u001eLobby\u001d1\u001eStaff Only\u001d", cc.expect(0x300, 0x334).getField(0));

        cc.send(0x300, 0x301, "secret", "127.0.0.1, 10.0.0.*");
        // The trusted list comes back with a trailing comma, but the file stores it as it was
        // sent, under lowercase keys.
        assertEquals("127.0.0.1, 10.0.0.*,", cc.expect(0x300, 0x301).getField(1));
        String saved = TestServer.read("conf/ControlCenter.conf");
        assertTrue(saved.contains("administratorpassword secret\n") && saved.contains("trustedips 127.0.0.1, 10.0.0.*\n"));
    }

    @Test
    public void statisticsAreLoadedAtStart() throws Exception {
        Files.createDirectories(Paths.get("logs/stats"));
        // Written before the start, so the statistics load when the server starts.
        Files.write(Paths.get("logs/stats/usercount.sts"), "userCount.maxValueEver=150\n".getBytes("UTF-8"));
        t = TestServer.start();
        Wire cc = new Wire(t.ccPort);
        // The login answer 0x401 is the first packet read, and field 2 is checked.
        cc.handshake().send(0x200, 0x201, "Administrator", "default");
        assertEquals("200", cc.expect(0x400, 0x401).getField(2));
    }

    @Test
    public void roomsProfilesAndThemesOutliveARestart() throws Exception {
        t = TestServer.start();
        Wire cc = new Wire(t.ccPort);
        cc.adminLogin();
        // Changes room 0 to "Hall"; the list after the restart shows Hall in place of Lobby.
        cc.send(0x300, 0x345, "Hall", "Everyone", "", "false");
        cc.expect(0x300, 0x334);
        cc.send(0x300, 0x348, "Guests", "0111", "01110101001", "11111111111111111111");
        cc.expect(0x300, 0x346);
        cc.send(0x300, 0x352, "Dark", "dark.css");
        cc.expect(0x300, 0x350);
        // 0x352 saves after its answer: the next answer on this connection comes after the save
        cc.send(0x400, 0x402, "1");
        cc.expect(0x400, 0x402);
        cc.close();

        // restart runs a new server on the same ports with the files the last one saved.
        t.restart();
        assertEquals("200 Hall, Staff Only", TestServer.get(t.chatPort, "/?api.RoomList"));
        cc = new Wire(t.ccPort);
        cc.handshake().send(0x200, 0x201, "Administrator", "default");
        // After login, the saved profile and theme lists arrive without being asked for.
        assertEquals("0\u001eGuests\u001d", cc.expect(0x300, 0x346).getField(0));
        assertEquals("0\u001eDark\u001d", cc.expect(0x300, 0x350).getField(0));
        Wire guest = new Wire(t.chatPort);
        guest.login("guest");
        guest.join("0", "");
        guest.send(768, 787, "Den", "", "");
        // A plain user, under the restored settings, gets a 257 refusal when trying to create a
        // room.
        assertEquals("You are not allowed to create rooms.", guest.expect(256, 257).getField(0));
    }
}
