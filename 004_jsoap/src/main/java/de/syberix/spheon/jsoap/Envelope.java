package de.syberix.spheon.jsoap;

import de.syberix.spheon.jsoap.transport.Attachment;
import de.syberix.spheon.jsoap.transport.Dime;
import de.syberix.spheon.jsoap.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one SOAP message. Every namespace added through addNamespace is kept twice: in the
 * namespaces map and as an xmlns attribute in attr. toString() and supported() read only attr.
 */
public class Envelope {

    /** The soapEnv prefix. */
    private String soapEnvNS="SOAP-ENV";

    /** The Soap Header entry. */
    private Header header=null;
    /** The SOAP Body entry. */
    private Body body=null;
    /** All XML attributes defined in the Envelope element */
    private HashMap attr=new HashMap();
    /** A list of all namespaces prefixes in the Envelope element. */
    private HashMap namespaces=new HashMap();

    /** A list of Attachments. */
    private List attachments=null;

    /** The SoapAction HTTP header. */
    private String soapAction=null;

    /** The media type of the message. */
    private int contentType=0;

    /**
     * Creates a new Evelope object.
     * Gives the "SOAP-ENV" prefix the namespace name "http://schemas.xmlsoap.org/soap/envelope/".
     */
    public Envelope() {
        // The default prefix is bound to the SOAP 1.1 envelope URI, which is the only URI
        // supported() accepts.
        this("SOAP-ENV","http://schemas.xmlsoap.org/soap/envelope/");
    }

    /** Creates a new Evelope object.
     * Gives the respected URI the "SOAP-ENV" prefix. */
    public Envelope(String uri) {
        this("SOAP-ENV",uri);
    }

    /**
     * Creates a new Evelope object.
     * Gives the respected URI the given prefix.
     * The xmlns:prefix attribute name will be changed to the given prefix name.
     */
    public Envelope(String prefix,String uri) {
        // The prefix is set before addNamespace so that the xmlns attribute is written under the
        // given prefix, e.g. "soapenv" gives "xmlns:soapenv".
        setSoapEnvNS(prefix);
        addNamespace(getSoapEnvNS(),uri);
    }

    /** Returns the soapEnv namespace prefix. */
    public String getSoapEnvNS() {
        return soapEnvNS;
    }

    /** Returns the Namespace prefix of the SOAP namespace. */
    public String getSoapEnvNSPrefix() {
        // A null or empty prefix means the envelope namespace is the default namespace, so element
        // names are written without a prefix.
        if (soapEnvNS==null || soapEnvNS.length()==0) return "";
        return soapEnvNS+":";
    }

    /**
     * Sets the namespace prefix of the SOAP envelope namespace.
     * @param envNS New prefix (Example: soapenv prefix will result in: "soapenv:Envelope").
     */
    public void setSoapEnvNS(String envNS) {soapEnvNS=envNS;}


    /** Returns all XML attribute key/value pairs in the envelope, including namespace prefixes. */
    public HashMap getAttributes() {
        return attr;
    }

    /** Returns an XML attribute in the Envelope element. */
    public String getAttribute(String key) {
        if (attr!=null) return (String)attr.get(key);
        else return null;
    }

    /** Sets the XML key/value attributes of the envelope.
     * Namespace prefixes (for example: xmlns:prefix) may be overwritten by addNamespace(prefix,uri).
     * */
    public void setAttributes(HashMap attr) {
        // Replaces the whole map, including xmlns entries from addNamespace, and leaves the
        // namespaces map unchanged. Null is accepted: setAttribute recreates the map and toString
        // skips it.
        this.attr=attr;
    }
    /** Adds an XML attribute to the Envelope element. */
    public void setAttribute(String key,String value){
        if (attr==null) attr=new HashMap();
        attr.put(key,value);}


    /** Returns all namespace prefixes defined in the XML Envelope. */
    public HashMap getNamespaces() {
        return namespaces;
    }

    /** Sets the namespace prefixes used in the XML envelope. */
    public void setNamespaces(HashMap namespaces) {
        // Only the namespaces map is replaced; the xmlns attributes in attr stay as they were.
        this.namespaces=namespaces;
    }


    /** Returns the Namespace URI of the the given prefix in the Envelope element. */
    public String getNamespace(String prefix) {
        return (String)getNamespaces().get(prefix);
    }

    /**
     * Adds a namespace prefix/uri pair to the Envelope.
     * The prefix "" defines the default namespace (xmlns="uri"),
     * any other prefix is written as xmlns:prefix="uri".
     */
    public void addNamespace(String prefix,String uri) {
        // The prefix must not be null. For example, ("ns1", uri) stores ns1 -> uri and the
        // attribute "xmlns:ns1" = uri.
        namespaces.put(prefix,uri);
        if (prefix.equals("")) attr.put("xmlns",uri);
        else attr.put("xmlns:"+prefix,uri);
    }


    /** Removes a namespace prefix from the Envelope. */
    public void removeNamespace(String prefix) {
        namespaces.remove(prefix);
        if (prefix.equals("")) attr.remove("xmlns");
        else attr.remove("xmlns:"+prefix);
    }


    /** Checks if the SOAP namespace is supported (only SOAP 1.1 is supported). */
    public boolean supported() {
        String result;
        // Checks the xmlns attribute for the current prefix rather than the namespaces map. For
        // prefix "SOAP-ENV" the key read is "xmlns:SOAP-ENV".
        if (soapEnvNS==null || soapEnvNS.length()<1) result=(String)attr.get("xmlns");
        else result=(String)attr.get("xmlns:"+soapEnvNS);
        if (result==null) return false;
        if (!result.equals("http://schemas.xmlsoap.org/soap/envelope/")) return false;
        return true;
    }

    /**
     * Adds a MIME attachment to the Soap Envelope.
     */
    public void addAttachment(Attachment attachment) {
        // The list stays null until the first attachment is added, so getAttachments() returns
        // null before that.
        if (attachments==null) attachments=new ArrayList();
        attachments.add(attachment);
    }

    /**
     * Removes an attachment from the Envelope.
     */
    public void removeAttachment(int pos) {
        if (attachments==null) return;
        // A position outside the list throws IndexOutOfBoundsException.
        attachments.remove(pos);
    }

    /**
     * Returns an Mime Attachment from the MIME Envelopes.
     */
    public Attachment getAttachment(int pos) {
        if (attachments==null) return null;
        return (Attachment)attachments.get(pos);
    }

    /**
     * Returns a List of all Attachments.
     */
    public List getAttachments() {
        return attachments;
    }

    /**
     * Checks if the Envelope contains Mime Attachments.
     */
    public boolean hasAttachments() {
        if (attachments==null) return false;
        if (attachments.size()==0) return false;
        return true;
    }

    /** Defines the header of the envelope.
     * Note: If a header was defined twice in the Envelope, the last header is used.
     */
    public void setHeader(Header header) {
        this.header=header;
        // Gives the header a back reference to this envelope, replacing any earlier header.
        if (header!=null) header.setEnvelope(this);
    }
    /** Returns the header of the envelope. */
    public Header getHeader() {
        return header;
    }

    /** Defines the body of the envelope.
     * Note: If a body was defined twice in the Envelope, the last body is used.
     */
    public void setBody(Body body) {
        this.body=body;
        if (body!=null) body.setEnvelope(this);
    }
    /** Returns the body of the envelope. */
    public Body getBody() {
        // Creates an empty body on first access, so check() no longer fails on a missing body once
        // this has been called.
        if (body==null) body=new Body(this);
        return body;
    }


    /** Builds the respective soap response Envelope */
    public Envelope response() throws SoapException {
        // The request must pass check(), which includes the SOAP 1.1 namespace test.
        if (!check()) throw new SoapException("Envelope is not wellformed.");
        // The response keeps the request's envelope prefix and URI.
        Envelope response=new Envelope(soapEnvNS,getNamespace(soapEnvNS));
        if (getAttributes()!=null) {
            // Shallow copies, so the response's maps can change without touching this envelope's
            // maps.
            response.setAttributes(new HashMap(getAttributes()));
        }
        if (getNamespaces()!=null) {
            response.setNamespaces(new HashMap(getNamespaces()));
        }
        Body body=new Body(response);
        if (this.body.getAttributes()!=null) {
            body.setAttributes(new HashMap(this.body.getAttributes()));
        }
        if (this.body.getEntryNamespaces()!=null) {
            body.setEntryNamespaces(new HashMap(this.body.getEntryNamespaces()));
        }
        Entry rootEntry=this.body.getRootChild();
        if (rootEntry==null) throw new SoapException("No method found.");
        // The method name gets "Response" appended, e.g. "m:add" becomes "m:addResponse". The
        // entry is created with the new body as its parent.
        Entry entry=new Entry(body,rootEntry.getName()+"Response");
        response.setAttribute(soapEnvNS+":encodingStyle","http://schemas.xmlsoap.org/soap/encoding/");
        if (rootEntry.getAttributes()!=null) {
            entry.setAttributes(new HashMap(rootEntry.getAttributes()));
        }
        if (rootEntry.getEntryNamespaces()!=null) {
            entry.setEntryNamespaces(new HashMap(rootEntry.getEntryNamespaces()));
        }
        // The response uses the same media type as the request.
        response.setContentType(getContentType());
        return response;
    }

    /** Adds an return value to the SOAP envelope. */
    public void addResponse(Entry entry) {
        // The return value goes under the body's root child and is silently dropped if there is
        // none.
        Entry rootentry=body.getRootChild();
        if (rootentry==null) return;
        rootentry.addChild(entry);
    }

    /** Adds a SOAP fault to the envelope. */
    public void addFault(Fault fault) {
        // setFault replaces any earlier fault in the body.
        if (body==null) body=new Body(this);
        body.setFault(fault);
    }
    /** Check if the body contains a SOAP Fault. */
    public boolean hasFault() {
        if (body==null) return false;
        return body.hasFault();
    }
    /** Returns the Body Fault of the Envelope. If no SOAP fault is defined <code>null</code> is returned. */
    public Fault getFault() {
        if (body==null) return null;
        return body.getFault();
    }


    /** Checks if the Envelope is wellformed. */
    public boolean check() {
        // The body is required, the header is optional, and the namespace is checked last.
        if (body==null) return false;
        if (!body.check(true)) return false;
        if (header!=null) if (!header.check(true)) return false;
        if (!supported()) return false;
        return true;
    }

    /**
     * Defines the soapAction HTTP header.
     */
    public void setSoapAction(String soapaction) {
        soapAction=soapaction;
    }

    /**
     * Returns the soapAction HTTP header.
     */
    public String getSoapAction() {
        return soapAction;
    }

    /**
     * Returns the SOAP XML media type.
     */
    public int getContentType() {
        return contentType;
    }

    /**
     * Defines the SOAP XML media type.
     */
    public void setContentType(int contentType) {
        this.contentType=contentType;
    }


    /**
     * Returns the SOAP Envelope as XML String.
     */
    public String toString() {
        // Attributes are written in HashMap iteration order, so their order in the output is
        // unspecified. Keys and values pass through Util.normalize.
        StringBuffer buf=new StringBuffer();
        // envelope
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><"+getSoapEnvNSPrefix()+"Envelope");
        if (attr!=null) {
            Iterator iter=attr.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry=(Map.Entry)iter.next();
                buf.append(" "+Util.normalize((String)entry.getKey())+"=\""+Util.normalize((String)entry.getValue())+"\"");
            }
        }
        buf.append(">");
        // header
        if (header!=null) {header.toStringBuffer(buf);}
        // body
        if (body!=null) {body.toStringBuffer(buf);}
        // envelope
        buf.append("</"+getSoapEnvNSPrefix()+"Envelope>");
        return buf.toString();
    }

    /**
     * Builds a MIME message with the default boundary.
     * @return Returns a complete MIME Message as binary data. If the MIME Envelope does not contain any Attachment it will return
     * the SOAP XML Envelope as UTF8 binary data.
     */
    public byte[] toMime(SoapConfig config) {
        return toMime(config,"_=_SpHeOn-JsOaP.-.42.21BOuN_DaRY5*y_");
    }
    /**
     * Defines the MIME boundary of a MIME message.
     * @return Returns a complete MIME Message as binary data. If the MIME Envelope does not contain any Attachment it will return
     * the SOAP XML Envelope as UTF8 binary data.
     */
    public byte[] toMime(SoapConfig config, String boundary) {
        byte[] utf8=Util.toUTF8(toString());
        // Without attachments the result is the bare UTF-8 XML with no MIME framing.
        if (!hasAttachments()) return utf8;
        // Layout: "--boundary" CRLF, then the SOAP part; "--boundary" CRLF before each attachment;
        // "--boundary--" CRLF at the end.
        byte[] bBoundary=new StringBuffer().append("--").append(boundary).append("\r\n").toString().getBytes();
        byte[] bEnd=new StringBuffer().append("--").append(boundary).append("--\r\n").toString().getBytes();
        byte[] bHeader=new StringBuffer().
                append("Content-Type: text/xml; charset=UTF-8\r\n").
                append("Content-Transfer-Encoding: 8bit\r\n").
                append("Content-ID: <soap@").
                append(config.getCidDomain()).
                append(">\r\n\r\n").
                toString().getBytes();
        // The 2 extra bytes hold the CRLF after the XML.
        byte[] body=new byte[utf8.length+bHeader.length+2];

        System.arraycopy(bHeader,0,body,0,bHeader.length);
        System.arraycopy(utf8,0,body,bHeader.length,utf8.length);
        // 13 and 10 are CR and LF.
        body[body.length-2]=13;body[body.length-1]=10;

        // Example: with a 10-character boundary, bBoundary is 14 bytes and bEnd is 16. A 500-byte
        // SOAP part plus attachments of 100 and 200 bytes gives 16+14+500 + (14+100) + (14+200) =
        // 858.
        int size=bEnd.length+bBoundary.length+body.length;
        int cnt=attachments.size();
        // Each attachment's getMime() result is fetched once and kept, so the size computed here
        // matches the bytes copied below.
        byte[][] mimeData=new byte[cnt][];
        for (int i=0;i<cnt;i++) {
            mimeData[i]=((Attachment)attachments.get(i)).getMime();
            size+=bBoundary.length+mimeData[i].length;
        }

        byte[] result=new byte[size];
        int pos=0;
        System.arraycopy(bBoundary,0,result,pos,bBoundary.length);
        pos+=bBoundary.length;
        System.arraycopy(body,0,result,pos,body.length);
        pos+=body.length;
        int i;
        for (i=0;i<cnt;i++) {
            System.arraycopy(bBoundary,0,result,pos,bBoundary.length);
            pos+=bBoundary.length;
            System.arraycopy(mimeData[i],0,result,pos,mimeData[i].length);
            pos+=mimeData[i].length;
        }
        System.arraycopy(bEnd,0,result,pos,bEnd.length);
        return result;
    }


    /** Returns the message as a binary DIME stream.
     * The SOAP XML envelope will be the DIME body,
     * All Mime attachments will follow after the SOAP XML body.
     */
    public byte[] toDime(SoapConfig config) {
        // The first record carries the SOAP XML. mb is set only on the first record and me only on
        // the last; with no attachments the SOAP record is both.
        Dime dime=new Dime();

        Dime.DimeRecord rec=dime.newRecord();
        rec.mb=true;
        rec.me=!hasAttachments();
        rec.cf=false;
        // The SOAP record uses type format 2 with the envelope URI as its type; attachment records
        // use 1 with their content type.
        rec.typeT=2;
        rec.options="";
        // Same id as the Content-ID used in toMime, without the angle brackets.
        rec.id="soap@"+config.getCidDomain();
        rec.type="http://schemas.xmlsoap.org/soap/envelope/";
        rec.data=Util.toUTF8(toString());
        dime.addRecord(rec);
        int cnt=0;
        // The hasAttachments() check protects against a null attachment list.
        if (hasAttachments()) cnt=attachments.size();
        for (int i=0;i<cnt;i++) {
            Attachment att=(Attachment)attachments.get(i);
            rec=dime.newRecord();
            rec.mb=false;
            rec.me=(i==cnt-1);
            rec.cf=false;
            rec.typeT=1;
            rec.options="";
            // Attachment ids always get a "cid:" prefix, even if the content ID already has one.
            rec.id="cid:"+att.getContentID();
            rec.type=att.getContentType();
            rec.data=att.getData();
            dime.addRecord(rec);
        }
        return dime.toBytes();
    }
}
