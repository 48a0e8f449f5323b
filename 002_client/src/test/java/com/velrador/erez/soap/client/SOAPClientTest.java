package com.velrador.erez.soap.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.velrador.erez.soap.server.ErezWebService;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SOAPClient against the web service stand-in, over a temp folder, on a free loopback port. */
public class SOAPClientTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private HttpServer server;
    private SOAPClient client;

    @Before
    public void setUp() throws Exception {
        root = tmp.getRoot();
        new File(root, "pics/sub").mkdirs();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pics/it's&.png"));
        Files.write(new File(root, "pics/notes.txt").toPath(), "some notes".getBytes("UTF-8"));
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pics/sub/beach.png"));
        Map users = new HashMap();
        users.put("anna", "secret");
        server = ErezWebService.start(0, root, users);
        client = new SOAPClient(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/soap"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String names(FileInfo[] files) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < files.length; i++)
            sb.append(i > 0 ? "," : "").append(files[i].name).append(files[i].folder ? "/" : "");
        return sb.toString();
    }

    @Test
    public void everyCallWorksOnTheServedFolder() throws Exception {
        assertTrue(client.login("anna", "secret"));

        File png = new File(root, "pics/it's&.png");
        FileInfo[] all = client.fileList("pics", false);
        assertEquals("it's&.png,notes.txt,sub/", names(all));
        assertEquals(png.length(), all[0].size);
        assertEquals(png.lastModified() / 1000, all[0].modified.getTime() / 1000);
        assertEquals("it's&.png", names(client.fileList("pics", true)));

        String template = "$name|$size|$format|${width}x$height";
        assertEquals("it's&.png|" + png.length() + "|png|4x3",
            new String(client.fileGetMetadata("pics/it's&.png", template, SOAPClient.kEscapeNone), "UTF-8"));
        assertEquals("it's&amp;.png", new String(client.fileGetMetadata("pics/it's&.png", "$name", SOAPClient.kEscapeHTML), "UTF-8"));
        assertEquals("it&apos;s&amp;.png", new String(client.fileGetMetadata("pics/it's&.png", "$name", SOAPClient.kEscapeXML), "UTF-8"));

        assertTrue(client.fileCopy("pics/notes.txt", "pics/sub/notes-copy.txt"));
        assertArrayEquals(Files.readAllBytes(new File(root, "pics/notes.txt").toPath()),
            Files.readAllBytes(new File(root, "pics/sub/notes-copy.txt").toPath()));
        assertFalse(client.fileCopy("pics/missing.txt", "pics/other.txt"));
        assertTrue(client.fileMove("pics/sub/notes-copy.txt", "moved.txt"));
        assertFalse(new File(root, "pics/sub/notes-copy.txt").exists());
        assertTrue(new File(root, "moved.txt").isFile());
        assertFalse(client.fileMove("pics/sub/notes-copy.txt", "again.txt"));
        assertTrue(client.fileDelete("moved.txt"));
        assertFalse(new File(root, "moved.txt").exists());
        assertFalse(client.fileDelete("moved.txt"));

        long job1 = client.jobAdd("pics/it's&.png", "out/a.jpg", "jpeg");
        long job2 = client.jobAdd("pics/sub/beach.png", "out/b.jpg", "jpeg", 0.1f, 0.2f, 0.9f, 0.8f, 90f);
        long job3 = client.jobAdd("pics/none.png", "out/c.jpg", "jpeg", 0f, 0f, 1f, 1f, 0f, 200, 100, "path1");
        assertNotEquals(job1, job2);
        assertNotEquals(job2, job3);
        JobInfo status = client.jobGetStatus(job2);
        assertEquals(job2, status.jobid);
        assertEquals(SOAPClient.kJobStatusDone, status.status);
        assertEquals(SOAPClient.kJobStatusDone, client.jobGetStatus(job1).status);
        assertEquals(SOAPClient.kJobStatusFailed, client.jobGetStatus(job3).status);

        IPTCField title = new IPTCField();
        title.dataset = 5;
        title.value = "Beach <at> dusk & more";
        IPTCField keyword = new IPTCField();
        keyword.dataset = 25;
        keyword.value = "sea";
        assertEquals(0, client.fileGetIPTCFields("pics/sub/beach.png").length);
        assertTrue(client.fileUpdateIPTCFields("pics/sub/beach.png", new IPTCField[] { title, keyword }));
        IPTCField[] back = client.fileGetIPTCFields("pics/sub/beach.png");
        assertEquals(2, back.length);
        assertEquals(5, back[0].dataset);
        assertEquals("Beach <at> dusk & more", back[0].value);
        assertEquals(25, back[1].dataset);
        assertEquals("sea", back[1].value);
        assertFalse(client.fileUpdateIPTCFields("pics/none.png", new IPTCField[] { title }));

        assertEquals("png", client.getExtension("png"));
        assertEquals("jpg", client.getExtension("jpeg"));
        try {
            client.getExtension("no-such-format");
            fail("an unknown format must fault");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no-such-format"));
        }

        assertEquals("pics/it's&.png,pics/sub/beach.png", names(client.search(".png", 10)));
        assertEquals("pics/it's&.png", names(client.search(".png", 1)));
        assertEquals("pics/sub/", names(client.search("sub", 10)));

        client.logout();
    }

    @Test
    public void wrongPasswordGivesNoSession() throws Exception {
        // A failed login also drops the session of an earlier one.
        assertTrue(client.login("anna", "secret"));
        assertFalse(client.login("anna", "wrong"));
        assertFalse(client.login("nobody", "secret"));
        try {
            client.fileList("pics", false);
            fail("a call without a session must fault");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unknown handle"));
        }
    }

    @Test
    public void callAfterLogoutThrowsTheFaultMessage() throws Exception {
        assertTrue(client.login("anna", "secret"));
        assertEquals(3, client.fileList("pics", false).length);
        client.logout();
        try {
            client.fileDelete("pics/notes.txt");
            fail("a call after logout must fault");
        } catch (Exception e) {
            assertEquals("Unknown handle: null", e.getMessage());
        }
        assertTrue(new File(root, "pics/notes.txt").exists());
    }
}
