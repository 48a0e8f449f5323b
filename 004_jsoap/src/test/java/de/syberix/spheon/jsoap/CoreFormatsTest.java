package de.syberix.spheon.jsoap;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of the message model that the SOAP calls rest on. */
public class CoreFormatsTest {

    private static final String ENV="http://schemas.xmlsoap.org/soap/envelope/";

    @Test
    public void undeclaredElementPrefixIsNotWellformed() throws Exception {
        String xml="<SOAP-ENV:Envelope xmlns:SOAP-ENV=\""+ENV+"\"><SOAP-ENV:Body><m:add><a>5</a></m:add></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        try {
            SoapParserDom.read(xml);
            fail("undeclared prefix accepted");
        } catch (SoapException x) {}
    }

    @Test
    public void faultIsWrittenOnceUnderTheEnvelopePrefix() throws Exception {
        Envelope env=new Envelope("soapenv",ENV);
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
            assertEquals(out.indexOf("Fault>"),out.lastIndexOf("<soapenv:Fault>")+"<soapenv:".length());
        }
    }
}
