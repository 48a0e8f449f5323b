/*
 * Runs Java2WSDL.main in-process with System.out captured, parses the printed WSDL with a
 * namespace-aware DOM parser, and checks it against ProxyTestService. The port type, binding,
 * messages and schema types are compared with the class's public methods and the expected
 * parameter names and types. byName indexes elements by their name attribute, parts follows an
 * operation's input or output to its message parts, and elements lists a complexType's element
 * descendants. uri resolves a prefixed QName, so struct checks do not depend on the prefix the
 * generator chose. A second test runs Java2WSDL in a child JVM to read its exit codes.
 */
package de.syberix.spheon.jsoap.wsdl;

import static org.junit.Assert.*;

import de.syberix.spheon.jsoap.ProxyTestService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Java2WSDL on ProxyTestService, named in the test configuration.
 */
public class Java2WSDLTest
{
  static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
  static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
  static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

  /**
   * The namespace the checks expect for the generated struct types.
   */
  static final String TYPES_NS = "urn:proxy-test-types";

  /** A QName's namespace URI and local name, as "uri#local". */
  static String uri(Element ctx, String qname)
  {
    // Needs a prefix: with no colon, c is -1 and substring throws. For example, "tns:Point", with
    // tns bound to urn:proxy-test-types, gives "urn:proxy-test-types#Point".
    int c = qname.indexOf(':');
    return ctx.lookupNamespaceURI(qname.substring(0, c)) + "#" + qname.substring(c + 1);
  }

  static String config() throws Exception
  {
    // Converting through toURI decodes escaped characters such as spaces. This works only while
    // the resource is a plain file, not an entry inside a jar.
    return new File(Java2WSDLTest.class.getResource("/proxy-test-config.xml").toURI()).getPath();
  }

  static Map byName(Element parent, String ns, String tag)
  {
    Map m = new HashMap();
    // getElementsByTagNameNS searches all descendants, not only children. With duplicate names,
    // the later element wins in the map.
    NodeList l = parent.getElementsByTagNameNS(ns, tag);
    for (int i = 0; i < l.getLength(); i ++)
      m.put(((Element)l.item(i)).getAttribute("name"), l.item(i));
    return m;
  }

  /** part name -> type of the message an operation's input or output names. */
  static Map parts(Map messages, Element op, String io)
  {
    // Uses the first input or output child. The message QName's prefix is cut off and the message
    // is looked up by local name only. A missing child or message gives a NullPointerException.
    String msg = ((Element)op.getElementsByTagNameNS(WSDL_NS, io).item(0)).getAttribute("message");
    Element m = (Element)messages.get(msg.substring(msg.indexOf(':') + 1));
    Map parts = new HashMap();
    NodeList l = m.getElementsByTagNameNS(WSDL_NS, "part");
    for (int i = 0; i < l.getLength(); i ++)
      parts.put(((Element)l.item(i)).getAttribute("name"), ((Element)l.item(i)).getAttribute("type"));
    return parts;
  }

  /** element name -> type of a complexType's sequence. */
  static Map elements(Element complexType)
  {
    Map m = new HashMap();
    NodeList l = complexType.getElementsByTagNameNS(XSD_NS, "element");
    for (int i = 0; i < l.getLength(); i ++)
      m.put(((Element)l.item(i)).getAttribute("name"), ((Element)l.item(i)).getAttribute("type"));
    return m;
  }

  @Test
  public void printsTheWsdlOfAConfiguredClass() throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Captures the output as UTF-8 with autoflush. The finally block restores the real stream even
    // when main throws, so later output is not swallowed.
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try
    {
      // The arguments are the configuration file, class, service name, location, target namespace
      // and SOAPAction. The assertions below read each back: CalcPortType, soap:address,
      // targetNamespace and soapAction.
      Java2WSDL.main(new String[] { config(), ProxyTestService.class.getName(), "Calc",
        "http://127.0.0.1:8080/soap", "urn:calc-wsdl", "urn:calc#act" });
    }
    finally
    {
      System.setOut(old);
    }
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(buf.toByteArray()));
    Element def = doc.getDocumentElement();
    assertEquals("urn:calc-wsdl", def.getAttribute("targetNamespace"));

    // one operation for each public method, in the port type and in the binding
    TreeSet expected = new TreeSet();
    // getDeclaredMethods covers only methods declared in the class itself, not inherited ones.
    Method[] ms = ProxyTestService.class.getDeclaredMethods();
    for (int i = 0; i < ms.length; i ++)
      if (Modifier.isPublic(ms[i].getModifiers()))
        expected.add(ms[i].getName());
    Element portType = (Element)def.getElementsByTagNameNS(WSDL_NS, "portType").item(0);
    Element binding = (Element)def.getElementsByTagNameNS(WSDL_NS, "binding").item(0);
    assertEquals("CalcPortType", portType.getAttribute("name"));
    assertEquals("tns:CalcPortType", binding.getAttribute("type"));
    Map ops = byName(portType, WSDL_NS, "operation");
    assertEquals(expected, new TreeSet(ops.keySet()));
    // Checks separately that no operation named hidden appears.
    assertFalse(ops.containsKey("hidden"));
    Map bops = byName(binding, WSDL_NS, "operation");
    assertEquals(expected, new TreeSet(bops.keySet()));
    Element bop = (Element)bops.get("add");
    assertEquals("urn:calc#act", ((Element)bop.getElementsByTagNameNS(SOAP_NS, "operation").item(0)).getAttribute("soapAction"));
    // The body namespace is urn:proxy-test, not the target namespace given on the command line.
    assertEquals("urn:proxy-test", ((Element)bop.getElementsByTagNameNS(SOAP_NS, "body").item(0)).getAttribute("namespace"));

    // the messages: configured parameter names for add, in1, in2 ... otherwise
    Map messages = byName(def, WSDL_NS, "message");
    // add has configured parameter names a and b. The other operations fall back to positional
    // names in1, in2 and so on, and every output part is named result.
    Map add = parts(messages, (Element)ops.get("add"), "input");
    assertEquals("xsd:int", add.get("a"));
    assertEquals("xsd:int", add.get("b"));
    assertEquals("xsd:int", parts(messages, (Element)ops.get("add"), "output").get("result"));
    Map move = parts(messages, (Element)ops.get("move"), "input");
    // Structs are compared through uri, so their prefix is free. Built-in types are compared as
    // literal text, so those checks require the prefix xsd.
    assertEquals(TYPES_NS + "#Point", uri(def, (String)move.get("in1")));
    assertEquals("xsd:int", move.get("in2"));
    assertEquals(TYPES_NS + "#Person", uri(def, (String)parts(messages, (Element)ops.get("older"), "output").get("result")));
    assertEquals("xsd:ArrayOfint", parts(messages, (Element)ops.get("twice"), "input").get("in1"));
    assertEquals("xsd:ArrayOfstring", parts(messages, (Element)ops.get("tally"), "input").get("in1"));
    // Only the local name Map is checked; its namespace may be any.
    assertTrue(uri(def, (String)parts(messages, (Element)ops.get("tally"), "output").get("result")).endsWith("#Map"));
    // ping has no parameters and no result, but its messages must still exist, or parts throws.
    assertEquals(0, parts(messages, (Element)ops.get("ping"), "input").size());
    assertEquals(0, parts(messages, (Element)ops.get("ping"), "output").size());

    // the types
    Map types = byName(def, XSD_NS, "complexType");
    // Point's complexType must sit directly in a schema whose targetNamespace is the types
    // namespace.
    assertEquals(TYPES_NS, ((Element)((Element)types.get("Point")).getParentNode()).getAttribute("targetNamespace"));
    Map pt = elements((Element)types.get("Point"));
    assertEquals(2, pt.size());
    assertEquals("xsd:int", pt.get("x"));
    assertEquals("xsd:int", pt.get("y"));
    Map pe = elements((Element)types.get("Person"));
    assertEquals(2, pe.size());
    assertEquals("xsd:string", pe.get("name"));
    assertEquals("xsd:int", pe.get("age"));
    assertNotNull(types.get("Map"));
    Element aint = (Element)((Element)types.get("ArrayOfint")).getElementsByTagNameNS(XSD_NS, "attribute").item(0);
    // A SOAP-encoded array: an xsd:attribute carrying wsdl:arrayType with the value "xsd:int[]".
    assertEquals("xsd:int[]", aint.getAttributeNS(WSDL_NS, "arrayType"));
    assertNotNull(types.get("ArrayOfstring"));
    Element address = (Element)def.getElementsByTagNameNS(SOAP_NS, "address").item(0);
    assertEquals("http://127.0.0.1:8080/soap", address.getAttribute("location"));
  }

  static int java2wsdl(String... args) throws Exception
  {
    // Four extra slots hold the java executable, -cp, the class path and the main class.
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = Java2WSDL.class.getName();
    System.arraycopy(args, 0, cmd, 4, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Drains the child's output so it cannot block on a full pipe; the text itself is ignored.
    p.getInputStream().readAllBytes();
    return p.waitFor();
  }

  @Test
  public void exitCodes() throws Exception
  {
    // java.lang.String with all six arguments must exit with 1, and only two arguments must exit
    // with 2.
    assertEquals(1, java2wsdl(config(), "java.lang.String", "S", "http://x/", "urn:t", ""));
    assertEquals(2, java2wsdl(config(), ProxyTestService.class.getName()));
  }
}
