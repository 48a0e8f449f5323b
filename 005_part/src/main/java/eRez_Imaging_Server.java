/*
 * Opens a Swing window holding a BeanShell console, points standard output and error at it, then
 * starts Tomcat on its own thread so launcher and server messages show there.
 */
import bsh.ConsoleInterface;
import bsh.util.JConsole;

import java.awt.Component;

import javax.swing.JFrame;

import org.apache.catalina.startup.Bootstrap;

public class eRez_Imaging_Server {
  static class Runner implements Runnable {
    @Override
    public void run() {
      System.out.println("\nStarting Tomcat:\n\n");
      Bootstrap.main(new String[] { "start" });
    }
  }

  public static void main(String[] args) {
    ConsoleInterface console = new JConsole();
    // Streams are swapped before the banner and before Tomcat starts, so their prints go to the
    // window.
    System.setOut(console.getOut());
    System.setErr(console.getErr());
    JFrame frame = new JFrame();
    // Closing the window exits the JVM, which also stops Tomcat.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setTitle("eRez Imaging Server 3.0 Console");
    frame.setSize(700, 500);
    frame.getContentPane().add("Center", (Component) console);
    frame.show();
    System.out.println("eRez Imaging Server Launcher 3.0 ");
    System.out.println("Copyright 2001-2004 vendor.example. All rights reserved.");

    try {
      // Tomcat runs on a new thread, so main returns while the window stays open.
      new Thread(new Runner()).start();
    } catch (Throwable e) {
      e.printStackTrace(System.err);
    }
  }
}
