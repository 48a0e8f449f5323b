import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * Starts the launcher as a user does, in its own JVM on a private Xvfb display, with Tomcat's base in the
 * server folder the build assembles (target/server), and free ports for HTTP and shutdown.
 */
public class eRez_Imaging_ServerTest {
  static final String TITLE = "eRez Imaging Server 3.0 Console";

  /**
   * The launcher's JVM: runs the launcher's main, then, on a line from the test, prints the console
   * window's text to the real standard output and closes the window.
   */
  public static void main(String[] args) throws Exception {
    // Kept so the console text reaches the parent's pipe even if System.out is replaced meanwhile.
    final PrintStream out = System.out;
    eRez_Imaging_Server.main(args);
    new Thread(() -> {
      try {
        // Any line from the parent on standard input is the signal to report and close.
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        // Swing components are read and closed on the event thread.
        SwingUtilities.invokeAndWait(() -> {
          for (Frame frame : Frame.getFrames())
            if (TITLE.equals(frame.getTitle())) {
              // Relies on the content pane's first component being a scroll pane whose view is a
              // text component; otherwise a ClassCastException is printed.
              JScrollPane console = (JScrollPane) ((JFrame) frame).getContentPane().getComponent(0);
              out.println(((JTextComponent) console.getViewport().getView()).getText());
              out.flush();
              // Closing as a user would; the test then expects the process to end with exit value
              // 0.
              frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        });
      } catch (Exception e) {
        e.printStackTrace(out);
      }
    }).start();
  }

  @Test
  public void launcherShowsTheConsoleAndServesTheManagementConsole() throws Exception {
    // -displayfd: Xvfb takes the first free display and writes its number to its standard output
    Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    Process launcher = null;
    try {
      // With -displayfd 1 the display number arrives as one line on Xvfb's standard output.
      String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
      // Free ports are found by binding port 0 and closing again; another process could take one
      // before the launcher binds it.
      ServerSocket s1 = new ServerSocket(0), s2 = new ServerSocket(0);
      int http = s1.getLocalPort(), shutdown = s2.getLocalPort();
      s1.close();
      s2.close();
      ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
          "-cp", System.getProperty("java.class.path"),
          "-Dcatalina.base=" + new File("target/server").getAbsolutePath(),
          "-Dport.http=" + http, "-Dport.shutdown=" + shutdown, eRez_Imaging_ServerTest.class.getName());
      pb.environment().put("DISPLAY", ":" + display);
      pb.redirectErrorStream(true);
      launcher = pb.start();
      final StringBuffer output = new StringBuffer();
      final Process child = launcher;
      // Drains the child's output so it never blocks on a full pipe, and keeps it for the
      // assertions; StringBuffer is synchronized.
      Thread reader = new Thread(() -> {
        try {
          BufferedReader in = new BufferedReader(new InputStreamReader(child.getInputStream()));
          for (String line; (line = in.readLine()) != null;)
            output.append(line).append('\n');
        } catch (IOException e) {
        }
      });
      reader.start();

      URL login = new URL("http://localhost:" + http + "/erezadmin/login.html");
      // One 60-second deadline covers both startup and shutdown.
      long deadline = System.currentTimeMillis() + 60000;
      while (status(login) != 200) {
        if (!launcher.isAlive() || System.currentTimeMillis() > deadline)
          fail("login page never answered; launcher said:\n" + output);
        Thread.sleep(250);
      }

      // Tomcat stops on its shutdown port
      try (Socket socket = new Socket("localhost", shutdown)) {
        OutputStream o = socket.getOutputStream();
        // SHUTDOWN is Tomcat's default shutdown command.
        o.write("SHUTDOWN".getBytes("US-ASCII"));
        o.flush();
      }
      // -1 means nothing answers any more.
      while (status(login) != -1) {
        if (System.currentTimeMillis() > deadline)
          fail("Tomcat did not stop");
        Thread.sleep(250);
      }

      // closing the window ends the process
      launcher.getOutputStream().write('\n');
      launcher.getOutputStream().flush();
      assertTrue("launcher still running after its window closed", launcher.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, launcher.exitValue());
      reader.join(5000);
      String text = output.toString();
      assertTrue(text, text.contains("eRez Imaging Server Launcher 3.0"));
      assertTrue(text, text.contains("Starting Tomcat:"));
      assertTrue(text, text.contains("Server startup in"));
    } finally {
      // Forcible ends here cover failed runs; after a normal exit they do nothing.
      if (launcher != null)
        launcher.destroyForcibly();
      xvfb.destroy();
    }
  }

  /** The HTTP status of a GET, or -1 when nothing answers. */
  static int status(URL url) {
    try {
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      // Timeouts keep a hung server from holding a poll much past the deadline.
      c.setConnectTimeout(2000);
      c.setReadTimeout(5000);
      int code = c.getResponseCode();
      c.disconnect();
      return code;
    } catch (IOException e) {
      return -1;
    }
  }
}
