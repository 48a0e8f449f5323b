/*
 * Starts ErezWebService on a free loopback port over a temporary folder of sample files, then
 * drives each SOAPClient call against it. setUp writes two PNG images and a text file under pics,
 * registers one user, and starts the server; tearDown stops it. One test walks through listing,
 * metadata, copy, move, delete, jobs, IPTC fields and search in a single session. The other two
 * check a wrong password and a call made after logout.
 */
package com.velrador.erez.soap.client;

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
        // The name holds an apostrophe and an ampersand, both of which XML must escape, so it
        // checks that names survive the SOAP round trip unchanged.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pics/it's&.png"));
        Files.write(new File(root, "pics/notes.txt").toPath(), "some notes".getBytes("UTF-8"));
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(root, "pics/sub/beach.png"));
        Map users = new HashMap();
        users.put("anna", "secret");
        // Port 0 lets the system choose a free port. The users map holds login to password.
        server = ErezWebService.start(0, root, users);
        // The client is pointed at whatever port the server actually bound.
        client = new SOAPClient(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/soap"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Joins the names with commas and marks folders with a trailing "/", e.g.
     * "it's&.png,notes.txt,sub/".
     */
    private static String names(FileInfo[] files) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < files.length; i++)
            sb.append(i > 0 ? "," : "").append(files[i].name).append(files[i].folder ? "/" : "");
        return sb.toString();
    }

    @Test
    public void everyCallWorksOnTheServedFolder() throws Exception {
        assertTrue(client.login("anna", "secret"));

        // Only the direct children of pics are listed, with the sub folder marked by "/".
        assertEquals("it's&.png,notes.txt,sub/", names(client.fileList("pics", false)));
        // The width placeholder is braced so the "x" after it stays literal; the 4 x 3 image
        // yields "png|4x3".
        assertEquals("it's&.png|" + new File(root, "pics/it's&.png").length() + "|png|4x3", new String(client.fileGetMetadata(
            "pics/it's&.png", "$name|$size|$format|${width}x$height", SOAPClient.kEscapeNone), "UTF-8"));
        assertTrue(client.fileCopy("pics/notes.txt", "pics/sub/notes-copy.txt"));
        assertTrue(client.fileMove("pics/sub/notes-copy.txt", "moved.txt"));
        assertTrue(client.fileDelete("moved.txt"));

        long job1 = client.jobAdd("pics/it's&.png", "out/a.jpg", "jpeg");
        long job2 = client.jobAdd("pics/sub/beach.png", "out/b.jpg", "jpeg", 0.1f, 0.2f, 0.9f, 0.8f, 90f);
        // A job for a file that does not exist still returns an id, distinct from the others.
        long job3 = client.jobAdd("pics/none.png", "out/c.jpg", "jpeg", 0f, 0f, 1f, 1f, 0f, 200, 100, "path1");
        assertNotEquals(job1, job2);
        assertNotEquals(job2, job3);
        assertEquals(job2, client.jobGetStatus(job2).jobid);

        IPTCField title = new IPTCField();
        title.dataset = 5;
        // The value holds "<", ">" and "&", so it must come back unchanged through XML in both
        // directions.
        title.value = "Beach <at> dusk & more";
        assertTrue(client.fileUpdateIPTCFields("pics/sub/beach.png", new IPTCField[] { title }));
        IPTCField[] back = client.fileGetIPTCFields("pics/sub/beach.png");
        assertEquals(1, back.length);
        assertEquals(5, back[0].dataset);
        assertEquals("Beach <at> dusk & more", back[0].value);

        assertEquals("png", client.getExtension("png"));
        // Search descends into subfolders and gives paths relative to the served root.
        assertEquals("pics/it's&.png,pics/sub/beach.png", names(client.search(".png", 10)));

        client.logout();
    }

    @Test
    public void wrongPasswordGivesNoSession() throws Exception {
        assertTrue(client.login("anna", "secret"));
        // A wrong password returns false rather than throwing, even right after a good login.
        assertFalse(client.login("anna", "wrong"));
    }

    @Test
    public void callAfterLogoutThrowsTheFaultMessage() throws Exception {
        assertTrue(client.login("anna", "secret"));
        client.logout();
        try {
            client.fileDelete("pics/notes.txt");
            fail("a call after logout must fault");
        } catch (Exception e) {
            // After logout the client no longer holds a handle, so the server's fault names a null
            // handle, and the client throws with that fault's message.
            assertEquals("Unknown handle: null", e.getMessage());
        }
        // The refused delete left the file in place.
        assertTrue(new File(root, "pics/notes.txt").exists());
    }
}
