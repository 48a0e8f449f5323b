/*
 * Checks rules of the message model: an undeclared prefix is rejected, and a fault is written once
 * under the envelope's own prefix and survives a DOM and a SAX round trip. It also checks that a
 * pre-method fault blocks the call, that a self-referencing array raises an error, and that a
 * multipart preamble may contain hyphens. Each test builds or parses its own envelope, so no state
 * passes between them.
 */
package de.syberix.spheon.jsoap;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of the message model that the SOAP calls rest on. */
public class CoreFormatsTest {

    private static final String ENV="http://schemas.xmlsoap.org/soap/envelope/";

    @Test
    public void undeclaredElementPrefixIsNotWellformed() throws Exception {
        // The m prefix on the add element has no xmlns declaration, so the DOM reader must throw
        // SoapException rather than return an envelope.
        String xml="<SOAP-ENV:Envelope xmlns:SOAP-ENV=\""+ENV+"\"><SOAP-ENV:Body><m:add><a>5</a></m:add></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        try {
            SoapParserDom.read(xml);
            fail("undeclared prefix accepted");
        } catch (SoapException x) {}
    }

    @Test
    public void faultIsWrittenOnceUnderTheEnvelopePrefix() throws Exception {
        Envelope env=new Envelope("soapenv",ENV);
        // The code is given with the prefix env, but the assertion below expects it rewritten to
        // the envelope's prefix as soapenv:Client; the last argument becomes the description child
        // of the detail entry, read back below.
        new Fault(env.getBody(),"env:Client","bad <input>","actor","why");
        String xml=env.toString();
        assertTrue(xml,xml.indexOf("<soapenv:Body><soapenv:Fault><faultcode>soapenv:Client</faultcode>")>0);

        // Read back with both parsers, the fault is found and written only once.
        Envelope[] read={SoapParserDom.read(xml),SoapParserSax.read(xml)};
        for (int i=0;i<read.length;i++) {
            Fault f=read[i].getFault();
            assertEquals("bad <input>",f.getFaultstring());
            assertEquals("why",f.getDetailEntry().getChild("description").getValue());
            String out=read[i].toString();
            // The first "Fault>" in the output must fall inside the last opening soapenv:Fault
            // tag, nine characters past its start, which holds only if a single Fault element is
            // written and no earlier text ends in Fault>.
            assertEquals(out.indexOf("Fault>"),out.lastIndexOf("<soapenv:Fault>")+"<soapenv:".length());
        }
    }

    /** Its pre-method rejects every call. */
    public static class Guarded {
        public boolean ran;
        /**
         * Carries the name of hit with a pre prefix; the test checks through ran that throwing
         * here keeps hit from running.
         */
        public void prehit(SoapContext ctx) throws SoapFaultException {
            throw new SoapFaultException("env:Client","rejected",null,"no");
        }
        public int hit(int v) {ran=true; return v; }
    }

    @Test
    public void preMethodFaultStopsTheCallAndStylesOnlyTheResponse() throws Exception {
        Envelope in=SoapParser.read(new SoapConfig(),"<E:Envelope xmlns:E=\""+ENV+"\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            +"<E:Body><m:hit xmlns:m=\"urn:x\"><v xsi:type=\"xsd:int\">1</v></m:hit></E:Body></E:Envelope>");
        Guarded g=new Guarded();
        Envelope out=SoapParser.execute(new SoapConfig(),in,g);
        // The response carries the SOAP encoding style under the request's prefix E, while the
        // parsed request itself stays without one.
        assertEquals("http://schemas.xmlsoap.org/soap/encoding/",out.getAttribute("E:encodingStyle"));
        assertNull(in.getAttribute("E:encodingStyle"));
        assertFalse(g.ran);
        assertEquals("rejected",out.getFault().getFaultstring());
    }

    @Test
    public void arrayHoldingItselfIsNotDroppedSilently() throws Exception {
        Envelope env=SoapParser.read(new SoapConfig(),"<E:Envelope xmlns:E=\""+ENV+"\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:enc=\"http://schemas.xmlsoap.org/soap/encoding/\">"
            +"<E:Body><m:hitResponse xmlns:m=\"urn:x\"><r id=\"r\" xsi:type=\"enc:Array\" enc:arrayType=\"xsd:anyType[2]\"><item xsi:type=\"xsd:int\">4</item><item href=\"#r\"/></r></m:hitResponse></E:Body></E:Envelope>");
        try {
            // The second item refers by href to the array r that contains it; getResults must
            // throw RingException instead of leaving that item out.
            new RPCCall(new SoapConfig(),"urn:x","hit").getResults(env);
            fail("result dropped");
        } catch (RingException x) {}
    }

    @Test
    public void multipartPreambleMayHoldHyphens() throws Exception {
        // The preamble before the first --B1 line contains a hyphen; the parser must still find
        // the boundary, take the text/xml part as the envelope and the text/plain part as the
        // single attachment.
        String mime="A MIME-encoded message.\r\n--B1\r\nContent-Type: text/xml\r\n\r\n<E:Envelope xmlns:E=\""+ENV+"\"><E:Body/></E:Envelope>"
            +"\r\n--B1\r\nContent-Type: text/plain\r\nContent-ID: <a1>\r\n\r\nhello\r\n--B1--\r\n";
        Envelope env=SoapParser.read(new SoapConfig(),mime.getBytes("UTF-8"),"multipart/related; boundary=B1");
        assertEquals(1,env.getAttachments().size());
    }
}
