/*
 * Runs a proxy made by ProxyHelper from the Calc interface against ProxyTestService, which
 * SoapParser.executeRPC serves behind the JDK HTTP server. The port is picked when the class
 * loads, so Calc can hold SERVER_URL as a constant. start then binds the server to that port and
 * creates the proxy, and all tests share both. Each test calls one proxy method and checks the
 * decoded value or the exception.
 */
package de.syberix.spheon.jsoap;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import de.syberix.spheon.jsoap.ProxyTestService.Person;
import de.syberix.spheon.jsoap.ProxyTestService.Point;

/**
 * ProxyHelper against ProxyTestService, run by SoapParser.executeRPC behind the JDK's HTTP server.
 */
public class ProxyHelperTest
{
  /**
   * Computed once at class load; SERVER_URL in Calc reads it, so the port must be known before the
   * server exists.
   */
  static final int PORT = freePort();
  static final String URN = "urn:proxy-test";
  static final String TNS = "urn:proxy-test-types";

  /** The interface the proxy implements; it names the service as ProxyHelper reads it. */
  public interface Calc
  {
    String SERVER_URL = "http://127.0.0.1:" + PORT + "/soap";
    /**
     * Each row gives a namespace, an XML type name and the Java class mapped to it; Point is
     * listed as a type with public fields, Person as a bean with getters and setters.
     */
    String[][] TYPES = { { TNS, "Point", Point.class.getName() } };
    String[][] BEANS = { { TNS, "Person", Person.class.getName() } };
    String add_NAMESPACE = URN;
    String[] add_PARAMETER = { "a", "b" };
    String move_NAMESPACE = URN;
    String older_NAMESPACE = URN;
    String twice_NAMESPACE = URN;
    String tally_NAMESPACE = URN;
    String fail_NAMESPACE = URN;
    String shout_NAMESPACE = URN;

    int add(int a, int b);
    Point move(Point p, int dx);
    Person older(Person p, int years);
    int[] twice(int[] v);
    Hashtable tally(String[] words);
    /**
     * The throws clause lets the checked SoapException for a fault pass through the proxy to the
     * caller, where the fault test catches it.
     */
    String fail(String why) throws Exception;
    Document shout(Document d);
  }

  static HttpServer server;
  static Calc calc;

  static int freePort()
  {
    // Opening a socket on port 0 lets the system pick a free port; the socket is closed again
    // before the server binds that port.
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  static String config() throws Exception
  {
    // addToConfig takes a file path, so the classpath resource is turned into a File; this works
    // only while the resource sits in a directory, not inside a jar.
    return new File(ProxyHelperTest.class.getResource("/proxy-test-config.xml").toURI()).getPath();
  }

  @BeforeClass
  public static void start() throws Exception
  {
    final SoapConfig sc = new SoapConfig();
    sc.addToConfig(config());
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    server.createContext("/soap", ex -> {
      byte[] req = ex.getRequestBody().readAllBytes();
      // No service instance is passed, so the service comes from the config loaded above; the
      // request's Content-Type goes along with the bytes.
      Envelope env = SoapParser.executeRPC(sc, req, ex.getRequestHeaders().getFirst("Content-Type"));
      byte[] b = env.toString().getBytes("UTF-8");
      ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      ex.sendResponseHeaders(200, b.length);
      try (OutputStream out = ex.getResponseBody())
      {
        out.write(b);
      }
    });
    server.start();
    calc = (Calc)new ProxyHelper(Calc.class).bind();
  }

  @AfterClass
  public static void stop()
  {
    server.stop(0);
  }

  @Test
  public void simpleParametersAndResult()
  {
    assertEquals(42, calc.add(40, 2));
  }

  @Test
  public void structParameterAndResult()
  {
    Point p = new Point();
    p.x = 3;
    p.y = 7;
    Point q = calc.move(p, 10);
    assertEquals(13, q.x);
    assertEquals(7, q.y);
  }

  @Test
  public void beanParameterAndResult()
  {
    Person p = new Person();
    p.setName("Ada");
    p.setAge(36);
    Person q = calc.older(p, 1);
    // The service uppercases the name and adds the years, so Ada at 36 plus 1 comes back as ADA at
    // 37.
    assertEquals("ADA", q.getName());
    assertEquals(37, q.getAge());
  }

  @Test
  public void arrayParametersAndResults()
  {
    assertArrayEquals(new int[] { 2, 4, 6 }, calc.twice(new int[] { 1, 2, 3 }));
    Hashtable t = calc.tally(new String[] { "a", "b", "a" });
    // The words a, b, a give the counts a=2 and b=1, so two keys.
    assertEquals(2, t.size());
    assertEquals(2, ((Number)t.get("a")).intValue());
  }

  @Test
  public void faultBecomesException() throws Exception
  {
    try
    {
      calc.fail("no coffee");
      fail("no exception");
    }
    catch (SoapException e)
    {
      String fs = e.getFault().getFaultstring();
      // The service throws IllegalStateException with the given text, which reaches the caller as
      // a SoapException whose fault string contains that text.
      assertTrue(fs, fs.contains("no coffee"));
    }
  }

  @Test
  public void documentStyle() throws Exception
  {
    // the document is the request body as it is: here an element the service reads as a call
    Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element call = d.createElementNS(URN, "t:shout");
    call.appendChild(d.createElement("text")).appendChild(d.createTextNode("hello"));
    d.appendChild(call);
    Element answer = calc.shout(d).getDocumentElement();
    assertEquals("shoutResponse", answer.getLocalName());
    assertEquals(URN, answer.getNamespaceURI());
    assertEquals("HELLO", answer.getElementsByTagName("result").item(0).getTextContent());
  }

  @Test
  public void objectMethodsAreNotSent()
  {
    Object other = new ProxyHelper(Calc.class).bind();
    // equals and hashCode are answered without a call: calc matches itself, while a second proxy
    // on the same interface stays distinct, so the set holds two.
    assertEquals(2, new HashSet(Arrays.asList(calc, calc, other)).size());
    assertTrue(calc.toString(), calc.toString().contains(Calc.SERVER_URL));
  }
}
