package de.syberix.spheon.jsoap;

import static org.junit.Assert.*;

import de.syberix.spheon.jsoap.encoding.base64;
import de.syberix.spheon.jsoap.transport.Attachment;
import de.syberix.spheon.jsoap.transport.Dime;
import de.syberix.spheon.jsoap.util.Util;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** Rules of the message model and the MIME/DIME/base64 formats that the SOAP calls rest on. */
public class CoreFormatsTest {

    private static final String ENV="http://schemas.xmlsoap.org/soap/envelope/";

    @Test
    public void mimeHeadersAndBoundary() {
        // The library's own multipart header: the value holds '=', '*', '.' and '-'.
        assertEquals("_=_SpHeOn-JsOaP.-.42.21BOuN_DaRY5*y_", Util.getBoundary(
                "Multipart/Related; boundary=\"_=_SpHeOn-JsOaP.-.42.21BOuN_DaRY5*y_\"; type=text/xml; start=\"<soap@x>\""));
        assertEquals("abc", Util.getBoundary("multipart/related; type=text/xml; BOUNDARY=abc; start=x"));
        assertNull(Util.getBoundary("text/xml; charset=utf-8"));

        // An attachment's MIME part reads back through readHeader; the Content-ID loses its brackets.
        Attachment a=new Attachment("image/png","<img1@d>","loc/a.png");
        byte[] data={0,1,2,(byte)255,13,10,45,45};
        a.setInputData(data,null);
        byte[] part=a.getMime();
        HashMap h=new HashMap();
        int body=Util.readHeader(part,0,part.length-1,h);
        assertEquals("image/png",h.get("content-type"));
        assertEquals("<img1@d>",h.get("content-id"));
        assertEquals("loc/a.png",h.get("content-location"));
        Attachment b=new Attachment((String)h.get("content-type"),(String)h.get("content-id"),null);
        b.setInputData(part,body,part.length-2-body,(String)h.get("content-transfer-encoding"));
        assertEquals("img1@d",b.getContentID());
        assertArrayEquals(data,b.getData());

        // LF-only headers, and an HTTP caller that passes the exclusive byte count as end.
        byte[] http=Util.toUTF8("Content-Type: text/xml\nSet-Cookie: a=1\nSet-Cookie: b=2\n\n<x/>");
        h.clear();
        int start=Util.readHeader(http,0,http.length,h);
        assertEquals("<x/>",new String(http,start,http.length-start));
        assertEquals("a=1; b=2",h.get("set-cookie"));

        // base64 attachments sent wrapped, as other stacks do.
        String wrapped="AAEC/w0K\r\nLS0=\r\n";
        Attachment c=new Attachment("x/y",null,null);
        c.setInputData(Util.toUTF8(wrapped),"BASE64");
        assertArrayEquals(data,c.getData());
        assertEquals("AAEC/w0KLS0=",base64.encode(data));
    }

    @Test
    public void dimeRoundTrip() throws Exception {
        Dime d=new Dime();
        Dime.DimeRecord r=d.newRecord();
        r.mb=true; r.cf=true; r.typeT=2; r.options="";
        r.id="soap@d"; r.type=ENV; r.data=Util.toUTF8("<a/>x");
        d.addRecord(r);
        r=d.newRecord();
        r.me=true; r.typeT=0; r.options=""; r.id=""; r.type=""; r.data=new byte[] {7,8,9};
        d.addRecord(r);
        byte[] wire=d.toBytes();
        // 12-byte headers, fields padded to 4: 12+0+8+44+8 + 12+4.
        assertEquals(88,wire.length);
        assertEquals(0x0D,wire[0]&0xff);

        Dime e=new Dime();
        e.read(wire);
        List l=e.getRecords();
        assertEquals(2,l.size());
        Dime.DimeRecord a=(Dime.DimeRecord)l.get(0);
        Dime.DimeRecord b=(Dime.DimeRecord)l.get(1);
        assertTrue(a.mb && a.cf && !a.me && b.me && !b.cf);
        assertEquals(2,a.typeT);
        assertEquals("soap@d",a.id);
        assertEquals(ENV,a.type);
        assertEquals("<a/>x",Util.fromUTF8(a.data));
        assertEquals(3,b.data_length());
        try {
            new Dime().read(new byte[] {0x0E,0,0,0,0,0,0,0,0,0,0,9});
            fail("truncated record read");
        } catch (SoapException x) {}
    }

    @Test
    public void parsedTreeResolvesAndWritesBack() throws Exception {
        String xml="<SOAP-ENV:Envelope xmlns:SOAP-ENV=\""+ENV+"\" xmlns:xsi=\"urn:xsi\">"
                +"<SOAP-ENV:Body><m:add xmlns:m=\"urn:calc\"><a href=\"#id1\"/><b xsi:type=\"xsd:int\">2 &amp; &lt;</b></m:add>"
                +"<multiRef id=\"id1\">5</multiRef></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        Envelope env=SoapParserDom.read(xml);
        Entry call=env.getBody().getRootChild();
        assertEquals("add",call.getLocal());
        assertEquals("urn:calc",call.getNamespace(call.getPrefix()));
        Entry b=(Entry)call.getChildren().get(1);
        // Envelope declarations reach body descendants; the attribute is found by local name.
        assertEquals("urn:xsi",b.getNamespace(Util.getPrefix(b.getFullAttribute("type"))));
        assertEquals("2 & <",b.getValue());
        Entry ref=((Entry)call.getChildren().get(0)).getHref("#id1");
        assertEquals("5",ref.getValue());
        assertNull(call.getHref("#nope"));

        // Written back, the message parses again to the same tree.
        Envelope again=SoapParserDom.read(env.toString());
        assertEquals("2 & <",((Entry)again.getBody().getRootChild().getChildren().get(1)).getValue());

        // An undeclared element prefix is not wellformed.
        try {
            SoapParserDom.read(xml.replace(" xmlns:m=\"urn:calc\"",""));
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

        // A fault carried by a SoapException is attached once; a later one does not replace it.
        Fault first=new Fault(null,"env:Server","first",null,"d1");
        SoapException se=new SoapException("x",first);
        se.addFault(new Fault(null,"env:Server","second",null,"d2"));
        assertSame(first,se.getFault());
    }
}
