/*
 * Round-trips values through RPCCall and SoapHttpClient to an echo service that
 * SoapParser.executeRPC runs behind the JDK HTTP server. serve starts a fresh server on a free
 * loopback port for each configuration and replaces any earlier one, and stop closes the last one
 * after each test. The main test runs every case in four scenarios: the service named in a config
 * file or passed as an instance, each read by DOM and by SAX. The other tests decode fixed
 * response envelopes for dateTime offsets, nil arrays, dangling references and decimals, and check
 * the code, string and actor of service faults.
 */
package de.syberix.spheon.jsoap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import de.syberix.spheon.jsoap.encoding.xsdMap;
import de.syberix.spheon.jsoap.transport.http.SoapHttpClient;
import de.syberix.spheon.jsoap.util.SparseArray;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RPCCall over SoapHttpClient against SoapParser.executeRPC behind the JDK's HTTP server, with the
 * service found through an addToConfig file or passed as an instance, read by DOM and by SAX.
 */
public class RPCCallTest {
    static final String URN = "urn:test-echo";
    static final String TYPES = "urn:test-types";
    /**
     * Prefixes for the binary names of nested classes, where $ separates the outer class from the
     * inner one.
     */
    static final String T = "de.syberix.spheon.jsoap.RPCCallTest$";
    static final String P = "de.syberix.spheon.jsoap.ProxyTestService$";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;

    /** One echo per encoding; the overload is chosen by the decoded parameter type. */
    public static class EchoService {
        public String echo(String v) { return v; }
        public int echo(int v) { return v; }
        public short echo(short v) { return v; }
        public long echo(long v) { return v; }
        public byte echo(byte v) { return v; }
        public boolean echo(boolean v) { return v; }
        public float echo(float v) { return v; }
        public double echo(double v) { return v; }
        public BigDecimal echo(BigDecimal v) { return v; }
        public GregorianCalendar echo(GregorianCalendar v) { return v; }
        public Date echo(Date v) { return v; }
        public byte[] echo(byte[] v) { return v; }
        public Byte[] echo(Byte[] v) { return v; }
        public ProxyTestService.Point echo(ProxyTestService.Point v) { return v; }
        public ProxyTestService.Person echo(ProxyTestService.Person v) { return v; }
        public Tagged echo(Tagged v) { return v; }
        public SoapArray echo(SoapArray v) { return v; }
        public Hashtable echo(Hashtable v) { return v; }
        public Vector echo(Vector v) { return v; }
        /**
         * echoArray and join are the methods the file config declares with parameter types; the
         * instance scenarios reach them without that declaration.
         */
        public int[] echoArray(int[] v) { return v; }
        public String join(String a, String b) { return a + "+" + b; }

        public void fail() throws SoapFaultException {
            // The code, string and detail given here come back in the fault; the actor comes from
            // the config's actor attribute, as the fault test checks.
            throw new SoapFaultException("env:Client", "bad input", null, "why");
        }
    }

    /** A bean with an array property and an indexed getter. */
    public static class Tagged {
        private String name;
        private String[] tags;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String[] getTags() { return tags; }
        public void setTags(String[] tags) { this.tags = tags; }
        /**
         * An indexed getter beside the array getter, so bean handling must cope with a property
         * offered in both forms.
         */
        public String getTag(int i) { return tags[i]; }
        public boolean equals(Object o) { return o instanceof Tagged && name.equals(((Tagged) o).name) && Arrays.equals(tags, ((Tagged) o).tags); }
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    private URL serve(final SoapConfig sc, final Object instance) throws Exception {
        // Stopping the old server first lets one test serve several configs in turn; port 0 lets
        // the system pick a free port, read back below for the URL.
        if (server != null) server.stop(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/soap", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            // With a null instance executeRPC finds the service through the config; the SOAPAction
            // header is passed along as sent.
            Envelope out = SoapParser.executeRPC(sc, in, ex.getRequestHeaders().getFirst("Content-Type"),
                instance, ex.getRequestHeaders().getFirst("SOAPAction"));
            byte[] b = out.toMime(sc);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/soap");
    }

    private SoapConfig fileConfig(int parser, boolean withService) throws Exception {
        File f = tmp.newFile();
        FileWriter w = new FileWriter(f);
        // The parser attribute picks the reader, 1 for DOM and 2 for SAX as the scenario labels
        // show; withService adds the service with its two declared methods and the Point, Person
        // and Tagged mappings under TYPES.
        w.write("<soapconfig actor=\"urn:test-actor\" cid-domain=\"test.local\" parser=\"" + parser + "\">"
            + (withService ? "<service urn=\"" + URN + "\" jclass=\"" + T + "EchoService\">"
                + "<method name=\"echoArray\"><param type=\"int[]\"/></method>"
                + "<method name=\"join\" paramnames=\"true\"><param type=\"java.lang.String\" name=\"a\"/>"
                + "<param type=\"java.lang.String\" name=\"b\"/></method></service>"
                + "<struct namespace=\"" + TYPES + "\" name=\"Point\" jclass=\"" + P + "Point\"/>"
                + "<bean namespace=\"" + TYPES + "\" name=\"Person\" jclass=\"" + P + "Person\"/>"
                + "<bean namespace=\"" + TYPES + "\" name=\"Tagged\" jclass=\"" + T + "Tagged\"/>" : "")
            + "</soapconfig>");
        w.close();
        SoapConfig sc = new SoapConfig();
        sc.addToConfig(f.getPath());
        return sc;
    }

    private static Object norm(Object o) {
        // Arrays and calendars become plain arrays and Dates, so deepEquals compares contents and
        // instants rather than wrapper objects or calendar fields.
        if (o instanceof SoapArray) return ((SoapArray) o).toArray();
        if (o instanceof Calendar) return ((Calendar) o).getTime();
        return o;
    }

    private static ParamBag call(SoapConfig sc, URL url, String urn, String method, Object[][] params) throws Exception {
        RPCCall call = new RPCCall(sc, urn, method);
        // Each row holds a parameter name, its value and its declared class.
        for (int i = 0; i < params.length; i++) call.setParameter((String) params[i][0], params[i][1], (Class) params[i][2]);
        Envelope ret = new SoapHttpClient(sc).invokeHTTP(url, "", call.getEnvelope());
        // The server's fault string goes into the failure message, so a failing case shows the
        // reason.
        assertFalse(method + ": " + (ret.hasFault() ? ret.getFault().getFaultstring() : ""), ret.hasFault());
        return call.getResults(ret);
    }

    private static Envelope fault(SoapConfig sc, URL url, String urn, String method) throws Exception {
        // Sends a call with no parameters, for methods that must answer with a fault.
        Envelope ret = new SoapHttpClient(sc).invokeHTTP(url, "", new RPCCall(sc, urn, method).getEnvelope());
        assertTrue(method, ret.hasFault());
        return ret;
    }

    @Test
    public void everyEncodingComesBackEqual() throws Exception {
        // A one-dimensional array of length 9 in which only indexes 2 and 7 are set, later sent as
        // a SoapArray of String.
        SparseArray sparse = new SparseArray(new int[] {9});
        sparse.set(new int[] {2}, "two");
        sparse.set(new int[] {7}, "seven");
        ProxyTestService.Point p = new ProxyTestService.Point();
        p.x = -3;
        p.y = 5;
        ProxyTestService.Person person = new ProxyTestService.Person();
        person.setName("Ann");
        person.setAge(41);
        Tagged tagged = new Tagged();
        tagged.setName("t");
        tagged.setTags(new String[] {"a", "b"});
        Hashtable map = new Hashtable();
        map.put("one", Integer.valueOf(1));
        map.put("name", "x");
        Vector vec = new Vector(Arrays.asList(new Object[] {"s", Integer.valueOf(2), Double.valueOf(2.5)}));
        // Each case pairs a value with the class it is declared as: XML escaping in strings, boxed
        // and primitive numbers, dates, byte arrays, a struct, beans, a ragged int[][], a sparse
        // array, a map, a vector and the empty string.
        Object[][] cases = {
            {"a<b & \"c\" \u00fc", String.class}, {Integer.valueOf(-42), Integer.class}, {Integer.valueOf(7), int.class},
            {Short.valueOf((short) -7), Short.class}, {Long.valueOf(1L << 40), long.class},
            {Byte.valueOf((byte) -3), Byte.class}, {Boolean.TRUE, Boolean.class}, {Float.valueOf(1.5f), Float.class},
            {Double.valueOf(-2.25), double.class}, {new BigDecimal("12345.678"), BigDecimal.class},
            {new GregorianCalendar(2024, 1, 29), GregorianCalendar.class}, {new Date(1700000000000L), Date.class},
            {new byte[] {0, -1, 65, 10}, byte[].class}, {new Byte[] {Byte.valueOf((byte) 10), Byte.valueOf((byte) -1)}, Byte[].class},
            {p, ProxyTestService.Point.class}, {person, ProxyTestService.Person.class}, {new int[][] {{1, 2}, {3, 4, 5}}, int[][].class},
            {new SoapArray(String.class, sparse), SoapArray.class}, {map, Hashtable.class}, {vec, Vector.class},
            {"", String.class}, {tagged, Tagged.class}};

        for (int scenario = 0; scenario < 4; scenario++) {
            // Scenarios 0 and 1 take the service from the file config and 2 and 3 pass an
            // instance; odd scenarios read with SAX, even ones with DOM.
            boolean sax = scenario % 2 == 1, byFile = scenario < 2;
            SoapConfig sc;
            if (byFile) sc = fileConfig(sax ? 2 : 1, true);
            else {
                // the instance case: SAX still needs a file for the parser choice, DOM uses no XML at all
                sc = sax ? fileConfig(2, false) : new SoapConfig();
                // Without the file's service section the three types are registered in code under
                // TYPES, so client and server still map them.
                SoapConfig.Xsd xsd = sc.addNamespace(TYPES);
                sc.addStructType(xsd, "Point", P + "Point");
                sc.addBeanType(xsd, "Person", P + "Person");
                sc.addBeanType(xsd, "Tagged", T + "Tagged");
            }
            assertEquals(sax ? 2 : 1, sc.getSoapParser());
            URL url = serve(sc, byFile ? null : new EchoService());
            String at = (byFile ? "file" : "instance") + (sax ? "/SAX: " : "/DOM: ");

            for (int i = 0; i < cases.length; i++) {
                Object r = call(sc, url, URN, "echo", new Object[][] {{"v", cases[i][0], cases[i][1]}}).getValue(0);
                // Wrapping each side in a one-element array lets deepEquals compare primitive and
                // nested arrays by content.
                assertTrue(at + cases[i][1] + " gave " + r,
                    Arrays.deepEquals(new Object[] {norm(cases[i][0])}, new Object[] {norm(r)}));
            }
            // cases[17] is the sparse SoapArray, sent again to check the array type it reports
            // after the round trip.
            SoapArray back = (SoapArray) call(sc, url, URN, "echo", new Object[][] {{"v", cases[17][0], SoapArray.class}}).getValue(0);
            assertEquals(at + "sparse", 3, back.getArrayType());
            // a declared int[] (config) and an untyped SoapArray (instance) both reach echoArray(int[])
            Object r = call(sc, url, URN, "echoArray", new Object[][] {{"v", new int[] {4, 5, 6}, int[].class}}).getValue(0);
            assertTrue(at + "int[]", Arrays.equals(new int[] {4, 5, 6}, (int[]) norm(r)));
            // with paramnames the arguments are bound by name, whatever their order
            r = call(sc, url, URN, "join", new Object[][] {{"b", "B", String.class}, {"a", "A", String.class}}).getValue(0);
            // The file config sets paramnames, so b and a reach their named parameters and give
            // A+B; the instance binds by position and gives B+A.
            assertEquals(at + "join", byFile ? "A+B" : "B+A", r);
        }
    }

    @Test
    public void dateTimeIsReadWithItsOffsetAndWrittenInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A default zone away from UTC makes a reader that ignored the offset, or a writer that
        // used local time, give a different result.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            SoapConfig sc = new SoapConfig();
            // All four texts name the same instant, 06:13:20 UTC on 10 June 2024, which is
            // 1718000000000 ms: 08:13:20+02:00 and 01:13:20-05:00 shift to it, and the extra 0.1
            // ms in the last is finer than a Date holds.
            String[] texts = {"2024-06-10T06:13:20Z", "2024-06-10T08:13:20+02:00", "2024-06-10T01:13:20-05:00",
                "2024-06-10T06:13:20.0001000Z"};
            StringBuffer xml = new StringBuffer("<E:Envelope xmlns:E=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<E:Body><m:echoResponse xmlns:m=\"" + URN + "\">");
            for (int i = 0; i < texts.length; i++)
                xml.append("<r xsi:type=\"xsd:dateTime\">" + texts[i] + "</r>");
            xml.append("</m:echoResponse></E:Body></E:Envelope>");
            RPCCall call = new RPCCall(sc, URN, "echo");
            // The reply-shaped envelope is decoded without any server, so only result decoding is
            // tested here.
            ParamBag bag = call.getResults(SoapParser.read(sc, xml.toString().getBytes("UTF-8"), "text/xml"));
            for (int i = 0; i < texts.length; i++)
                assertEquals(texts[i], 1718000000000L, ((Date) bag.getValue(i)).getTime());
            call.setParameter("v", new Date(0), Date.class);
            String written = call.getEnvelope().toString();
            // Date(0) is the epoch, which must be written in UTC with a Z even though the default
            // zone is Tokyo.
            assertTrue(written, written.contains(">1970-01-01T00:00:00Z<"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void rawResultsKeepTheirValues() throws Exception {
        SoapConfig sc = new SoapConfig();
        String xml = "<E:Envelope xmlns:E=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:A=\"http://xml.apache.org/xml-soap\""
            + " xmlns:C=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><E:Body><m:echoResponse xmlns:m=\"" + URN + "\">"
            + "<r xsi:type=\"C:Array\" xsi:nil=\"true\"/><r xsi:type=\"A:Vector\"><item xsi:type=\"xsd:string\">a</item>"
            + "<item href=\"#none\"/><item xsi:type=\"xsd:string\">c</item></r><r xsi:type=\"xsd:decimal\"> 1.5 </r>"
            + "</m:echoResponse></E:Body></E:Envelope>";
        // The nil array must come back as a null SoapArray, the Vector item that points to a
        // missing id is left out, and the spaces around the decimal are trimmed.
        ParamBag bag = new RPCCall(sc, URN, "echo").getResults(SoapParser.read(sc, xml.getBytes("UTF-8"), "text/xml"));
        assertTrue(((SoapArray) bag.getValue(0)).isNull());
        assertEquals(new Vector(Arrays.asList(new Object[] {"a", "c"})), bag.getValue(1));
        assertEquals(new BigDecimal("1.5"), bag.getValue(2));
        // a ring reference resolved into a map
        Parameter map = new Parameter(sc, "m", new Hashtable(), Hashtable.class);
        // setEdges stores the second parameter's value in the map parameter under the key k.
        new xsdMap().setEdges(map, new Parameter(sc, "v", "x", String.class), "k");
        assertEquals("x", ((Hashtable) map.getValue()).get("k"));
    }

    @Test
    public void faultsComeBackWithCodeAndString() throws Exception {
        for (int parser = 1; parser <= 2; parser++) {
            // Each parser gets its own file config and server.
            SoapConfig sc = fileConfig(parser, true);
            URL url = serve(sc, null);

            Fault f = fault(sc, url, URN, "fail").getFault();
            // Only the code's suffix is checked, so the prefix it is written under does not
            // matter.
            assertTrue(f.getFaultcode(), f.getFaultcode().endsWith(":Client"));
            assertEquals("bad input", f.getFaultstring());
            assertEquals("urn:test-actor", f.getFaultactor());

            // An unknown method and an unknown service both give Server faults with fixed
            // messages.
            f = fault(sc, url, URN, "nope").getFault();
            assertTrue(f.getFaultcode(), f.getFaultcode().endsWith(":Server"));
            assertEquals("Method 'nope()' is not supported.", f.getFaultstring());

            f = fault(sc, url, "urn:nobody", "echo").getFault();
            assertTrue(f.getFaultcode(), f.getFaultcode().endsWith(":Server"));
            assertEquals("Service 'urn:nobody' unknown.", f.getFaultstring());

            SoapHttpClient client = new SoapHttpClient(sc);
            // The raw body stops after the Body start tag; the server's failure to read it comes
            // back as a Client fault whose string starts with "Exception: ".
            byte[] raw = client.invokeHTTP(url, "", false,
                "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>".getBytes("UTF-8"));
            // The reply is read with the content type the client recorded from the response.
            f = SoapParser.read(sc, raw, client.getContentType()).getFault();
            assertTrue(f.getFaultcode(), f.getFaultcode().endsWith(":Client"));
            assertTrue(f.getFaultstring(), f.getFaultstring().startsWith("Exception: "));
        }
    }
}
