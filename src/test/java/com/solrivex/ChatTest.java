/*
 * Drives the chat port of a running server through Wire clients, with Control Center connections
 * changing settings in between. Each test starts its own TestServer, and stop closes it after
 * every test. The refusal helper sends a bare login and returns the refusal packet after checking
 * that the connection closes. The tests check packets by type and code, and the order of expect
 * calls follows the order in which the server writes.
 */
package com.solrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The chat service through the running program: login, rooms, talking, staff commands, protection.
 */
public class ChatTest {

    TestServer t;

    @After
    public void stop() {
        t.stop();
    }

    /**
     * Returns a client that has already had its chat login accepted.
     */
    Wire loggedIn(String name) throws Exception {
        Wire w = new Wire(t.chatPort);
        w.login(name);
        return w;
    }

    /**
     * Returns a Control Center client logged in as administrator, so later setting commands are
     * accepted.
     */
    Wire admin() throws Exception {
        Wire cc = new Wire(t.ccPort);
        cc.adminLogin();
        return cc;
    }

    /** Control Center 0x340: the default server's settings, then waits for their echo, sent once the settings are set. */
    static void serverSettings(Wire cc, String userLimit, String usersPerChannel, String closed, String authenticationKey) throws Exception {
        // Field order: user limit third, users per room fifth, closed flag sixth, closed message
        // seventh, authentication key eighth.
        cc.send(0x300, 0x340, "Default server", "", userLimit, "", usersPerChannel, closed, "Closed for now", authenticationKey, "0", "Hi", "");
        cc.expect(0x300, 0x340);
    }

    /**
     * The login 512/513 carries the name and then the server id; the refusal code comes back as
     * 512/code, and the socket must close after it.
     */
    Packet refusal(String name, String serverId, int code) throws Exception {
        Wire w = new Wire(t.chatPort);
        w.handshake().send(512, 513, name, serverId, "", "", "0", "", "test");
        Packet p = w.expect(512, code);
        w.expectClosed();
        return p;
    }

    @Test
    public void loginRefusals() throws Exception {
        t = TestServer.start();
        // 520 refuses a name with markup characters, 531 an unknown server id, and 518 a name
        // already in use.
        refusal("<b>", "0", 520);
        refusal("carol", "99", 531);
        Wire alice = loggedIn("alice");
        refusal("alice", "0", 518);

        Wire cc = admin();
        serverSettings(cc, "", "50", "true", "");
        // While the server is closed, 530 carries the closed message from the settings in field 0.
        assertEquals("Closed for now", refusal("bob", "0", 530).getField(0));
        serverSettings(cc, "", "50", "false", "key");
        // Once a key is set, a login with no signature gets 517.
        refusal("bob", "0", 517);
        serverSettings(cc, "0", "50", "false", "");
        alice.join("0", "");
        // With a user limit of 0 and alice already in a room, bob's login is refused with 529.
        refusal("bob", "0", 529);
    }

    @Test
    public void roomsListJoinCreateAndOverflow() throws Exception {
        t = TestServer.start("-csrunningInTestMode=yes");
        Wire alice = loggedIn("alice");
        assertEquals("Lobby", alice.join("0", "").getField(1));
        Wire bob = loggedIn("bob");
        bob.join("0", "");
        // The newcomer gets 800 listing the members already present, and those members get 801
        // naming the newcomer.
        assertTrue(bob.expect(768, 800).getField(0).contains("alice"));
        assertTrue(alice.expect(768, 801).getField(0).contains("bob"));

        bob.send(768, 769);
        String rooms = bob.expect(768, 770).getField(0);
        assertTrue(rooms.contains("Lobby") && rooms.contains("Staff Only"));
        bob.send(768, 785);
        assertTrue(bob.expect(768, 786).getField(0).startsWith("0\u001e2\u001d"));

        // A wrong room password is answered with 777 and leaves bob where he was.
        bob.send(768, 771, "1", "wrong");
        bob.expect(768, 777);
        // Reads the password attribute of the Staff Only room straight from the saved
        // Channels.xml.
        String staffPassword = TestServer.read("conf/Channels.xml").replaceAll("(?s).*name=\"Staff Only\"[^>]* password=\"([^\"]*)\".*", "$1");
        assertFalse("the first start gives the restricted room a password of its own", staffPassword.equals("top-secret"));
        assertEquals("Staff Only", bob.join("1", staffPassword).getField(1));
        // alice, still in the Lobby, gets 802 naming the room bob moved to.
        assertEquals("Staff Only", alice.expect(768, 802).getField(1));
        // 787 creates a room named in field 0 and answers 772, with the room name in field 1.
        bob.send(768, 787, "Den", "Quiet", "");
        assertEquals("Den", bob.expect(768, 772).getField(1));

        // With one user per room, carol fills the Lobby and dave is placed in the overflow room
        // "Lobby #01".
        serverSettings(admin(), "", "1", "false", "");
        loggedIn("carol").join("0", "");
        assertEquals("Lobby #01", loggedIn("dave").join("0", "").getField(1));
    }

    @Test
    public void publicWhisperIgnoreAndProfanity() throws Exception {
        t = TestServer.start("-csrunningInTestMode=yes");
        Wire alice = new Wire(t.chatPort);
        String aliceId = alice.login("alice").getField(0);
        alice.join("0", "");
        Wire bob = new Wire(t.chatPort);
        String bobId = bob.login("bob").getField(0);
        bob.join("0", "");

        // An empty first field sends to the whole room; listeners get the sender's id in field 0.
        alice.send(1280, 1282, "", "hi all");
        Packet heard = bob.expect(1280, 1282);
        assertEquals(aliceId, heard.getField(0));
        assertEquals("hi all", heard.getField(1));
        alice.send(1280, 1283, bobId, "psst");
        assertEquals("psst", bob.expect(1280, 1283).getField(1));
        // A whisper to an id that is not present is answered with 1285 to the sender.
        alice.send(1280, 1283, "ff", "lost");
        alice.expect(1280, 1285);

        // Both 1539, which names alice, and 1538, which names no one, are passed on to alice with
        // bob's id in field 0.
        bob.send(1280, 1539, aliceId);
        assertEquals(bobId, alice.expect(1280, 1539).getField(0));
        bob.send(1280, 1538);
        assertEquals(bobId, alice.expect(1280, 1538).getField(0));

        bob.send(1280, 263);
        bob.expect(256, 263);
        // The 264 exchange is the last one: the socket closes after its answer.
        bob.send(1280, 264);
        bob.expect(256, 264);
        bob.expectClosed();
    }

    @Test
    public void staffPasswordKickBanAndTrialModeration() throws Exception {
        t = TestServer.start("-csrunningInTestMode=yes");
        Wire cc = admin();
        // Sets the admin password to "adminpw" and the op password to "oppw"; 0x900 confirms the
        // change.
        cc.send(0x300, 0x342, "true", "adminpw", "oppw", "false", "", "");
        cc.expect(0x300, 0x900);
        Wire alice = loggedIn("alice");
        alice.join("0", "");
        Wire bob = new Wire(t.chatPort);
        String bobId = bob.login("bob").getField(0);
        bob.join("0", "");

        // The op password gives level 1, announced to the whole room with 803.
        alice.send(1792, 1793, "oppw");
        assertEquals("1", alice.expect(768, 803).getField(1));
        bob.expect(768, 803); // the kick closes bob once a write to him completes: none may still be in flight
        // 1810 sends bob 256/265 and closes him; alice then sees 802 for his departure.
        alice.send(1792, 1810, bobId);
        bob.expect(256, 265);
        bob.expectClosed();
        alice.expect(768, 802);
        // The remaining staff commands target an id that has left; the exchanges below show
        // alice's session still works afterwards.
        for (int command : new int[] {1808, 1810, 1812, 1815}) {
            alice.send(1792, command, bobId); // bob has left the room
        }
        cc.send(0x400, 0x420);
        // A ban on the loopback address now leads the ban list, so carol's login from there is
        // refused with 528.
        assertTrue(cc.expect(0x400, 0x420).getField(0).startsWith("127.0.0.1\u001e"));
        refusal("carol", "0", 528);

        alice.send(1792, 1793, "adminpw");
        // The admin password gives level 0.
        assertEquals("0", alice.expect(768, 803).getField(1));
        // 1817 goes to everyone, the sender included.
        alice.send(1792, 1817, "to everyone");
        assertEquals("to everyone", alice.expect(1792, 1817).getField(0));
        alice.send(1792, 1888);
        alice.send(1792, 1872);
        alice.expect(1792, 1872);
        // Under the trial licence, no 768/789 packet may arrive before the 1872 answer.
        for (Packet p : alice.skipped) {
            assertFalse("moderation needs a licence option", p.getType() == 768 && p.getCode() == 789);
        }
    }

    @Test
    public void floodForbiddenCharactersLengthAndInactivity() throws Exception {
        t = TestServer.start();
        Wire alice = loggedIn("alice");
        alice.join("0", "");
        alice.send(1280, 1282, "", "one");
        // Under the default limits, a second quick message turns the 258 warning into 259 and a
        // disconnect.
        alice.expect(256, 258);
        alice.send(1280, 1282, "", "two");
        alice.expect(256, 259);
        alice.expectClosed();

        Wire cc = admin();
        // The "5" in these settings later cuts "hello world" down to its first five characters,
        // and the "30" is the inactivity limit that the 31-minute shift below passes.
        cc.send(0x300, 0x343, "false", "1", "true", "30", "false", "", "5", "false", "10", "");
        cc.expect(0x300, 0x900);
        cc.send(0x400, 0x421);
        cc.expect(0x400, 0x420);
        Wire bob = loggedIn("bob");
        bob.join("0", "");
        Wire carol = loggedIn("carol");
        carol.join("0", "");
        carol.send(1280, 1282, "", "hello world");
        // The sender is told about the cut with 257, and listeners get only "hello".
        assertEquals("Message too long, truncated.", carol.expect(256, 257).getField(0));
        assertEquals("hello", bob.expect(1280, 1282).getField(1));
        carol.send(1280, 1282, "", "a<b");
        // A "<" in a message ends the session with 520, just as it does in a name.
        carol.expect(512, 520);
        carol.expectClosed();

        ChannelGroup group = t.server.chatService.getDefaultChannel();
        // Polls for up to 100 × 20 ms, which is 2 s, until only bob is left in the room.
        for (int i = 0; i < 100 && group.getDefaultChannel().members.size() > 1; i++) {
            Thread.sleep(20); // carol leaves the room just after her connection closes
        }
        ChatSession idle = (ChatSession) group.getDefaultChannel().members.get(0);
        // Moves bob's last activity 31 minutes into the past, beyond the limit set above.
        idle.lastActivity -= 31 * 60000;
        // expiresAt = 1 puts the new ban long past its expiry, so the next tick must remove it.
        group.addBan(idle.getAddress(), "old", 1, "", "test", false);
        ((BanEntry) group.banList.get(0)).expiresAt = 1;
        // The first tick removes the expired ban and sends bob the 260 warning; the second tick
        // sends 261 and closes him.
        group.scheduler.tick();
        bob.expect(256, 260);
        assertTrue(group.banList.isEmpty());
        Thread.sleep(200); // the ticks are a minute apart: the warning's write is done before the next
        group.scheduler.tick();
        bob.expect(256, 261);
        assertNull(bob.read());
    }
}
