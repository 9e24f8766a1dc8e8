/*
 * Installs the program in a temporary folder and runs it as a separate java process through the
 * launcher. It changes the advanced settings over the Control Center and checks that the server
 * comes back on the same ports with the new value, both in the running server and in the saved
 * file.
 */
package com.solrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RestartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void advancedSettingsRestartThroughTheLauncherAndStay() throws Exception {
        TestServer t = new TestServer();
        File dir = folder.getRoot();
        Process process = t.launch(dir);
        try {
            Wire cc = Wire.connect(t.ccPort);
            cc.adminLogin();
            // 0x315 carries the advanced settings; its sixth field, 600, is the send queue size
            // checked below.
            cc.send(0x300, 0x315, "3000", "10", "100", "500", "2048", "600", "false");
            // Applying these settings restarts the server, so this connection is closed.
            cc.expectClosed();
            // the old acceptors close just after the connections, and the new server starts in the same call
            Thread.sleep(2000);

            Wire again = Wire.connect(t.ccPort);
            again.handshake().send(0x200, 0x201, "Administrator", "default");
            // After the restart, the login answer includes the advanced settings, where field 5 is
            // the queue size sent earlier.
            assertEquals("600", again.expect(0x300, 0x315).getField(5));
            again.close();
            assertEquals("bob", Wire.connect(t.chatPort).login("bob").getField(1));
            assertTrue(new String(Files.readAllBytes(new File(dir, "conf/ChatServer.conf").toPath()), "UTF-8").contains("clientsendqueuesize 600"));
        } finally {
            // destroy and then waitFor make sure the process has ended before the temporary folder
            // is removed.
            process.destroy();
            process.waitFor();
        }
    }
}
