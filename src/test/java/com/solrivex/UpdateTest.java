/*
 * Checks that the server under test downloads a newer build and unpacks it when it stops. It zips
 * one text file and starts the stub update server as a separate JVM, offering build 101 and that
 * archive. It then launches the server with its update URL aimed at the stub and polls the Control
 * Center until a readiness field reads "1". Finally it stops the server and checks that the
 * archive's file now sits in the install folder and that tmp.zip has been removed.
 */
package com.solrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void newerBuildIsDownloadedAndExtractedOnStop() throws Exception {
        File zip = folder.newFile("update.zip");
        // The entry name "new/extracted.txt" holds a folder part, so the check at the end also
        // shows that extraction creates subfolders under the install folder.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("new/extracted.txt"));
        out.write("build 101".getBytes("UTF-8"));
        out.close();
        int updatePort = TestServer.freePort();
        Process updateServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                System.getProperty("basedir") + "/stubs/UpdateServer.java", "" + updatePort, "101", zip.getPath()).inheritIO().start();
        TestServer t = new TestServer();
        File dir = folder.newFolder("install");
        Process process = null;
        try {
            // Wire.connect retries for up to 20 seconds until the stub's port accepts. This keeps
            // the launch from racing the stub JVM's startup; the connection itself is closed at
            // once.
            Wire.connect(updatePort).close();
            process = t.launch(dir, "-csUpdateURL=http://127.0.0.1:" + updatePort + "/update/");
            String ready = "0";
            // Polls at most 50 times, 200 ms apart, so about 10 seconds in all. Each round logs in
            // anew and reads field 0 of the 0x300/0x314 packet, and the loop ends as soon as that
            // field is no longer "0".
            for (int i = 0; i < 50 && ready.equals("0"); i++) {
                Thread.sleep(200);
                Wire cc = Wire.connect(t.ccPort);
                cc.handshake().send(0x200, 0x201, "Administrator", "default");
                ready = cc.expect(0x300, 0x314).getField(0);
                cc.close();
            }
            assertEquals("1", ready);
            // While the server is still running, the downloaded archive is expected as tmp.zip in
            // the install folder.
            assertTrue(new File(dir, "tmp.zip").exists());
        } finally {
            // process stays null when launch throws, so only a started server is destroyed.
            // waitFor makes the final checks run only after it has fully exited.
            if (process != null) {
                process.destroy();
                process.waitFor();
            }
            updateServer.destroy();
        }
        // These checks sit after the finally block because the extraction is expected to happen as
        // the server stops.
        assertEquals("build 101", new String(Files.readAllBytes(new File(dir, "new/extracted.txt").toPath()), "UTF-8"));
        assertFalse(new File(dir, "tmp.zip").exists());
    }
}
