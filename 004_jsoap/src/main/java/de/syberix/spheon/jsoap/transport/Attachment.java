package de.syberix.spheon.jsoap.transport;

import de.syberix.spheon.jsoap.encoding.base64;
import de.syberix.spheon.jsoap.encoding.quotedPrintable;
import de.syberix.spheon.jsoap.util.Util;

/**
 * A MIME or DIME attachment of a SOAP message. The data is held decoded; getMime() writes it as a
 * binary MIME part.
 */
public class Attachment {
    private String contentType;
    private String contentID;
    private String contentLocation;
    /** The decoded data. */
    private byte[] data=null;

    /**
     * Creates a new Attachment. Each value may be null.
     * @param contentId The content id, a MIME form "&lt;id&gt;" is stored without the angle brackets.
     */
    public Attachment(String contentType,String contentId,String contentLocation) {
        this.contentType=contentType;
        setContentID(contentId);
        this.contentLocation=contentLocation;
    }

    /**
     * Sets the data from length bytes at offset, decoded by the Content-Transfer-Encoding.
     * @param contentTransferEncoding "base64", "quoted-printable", or null/other for raw bytes.
     */
    public void setInputData(byte[] data,int offset,int length,String contentTransferEncoding) {
        // Copies the range so later changes to the caller's buffer do not reach this attachment; a
        // length of 0 gives empty data.
        byte[] b=new byte[length];
        System.arraycopy(data,offset,b,0,length);
        // The encoding name is matched trimmed and in any case, so " Base64 " decodes too; null or
        // unknown names keep the bytes raw.
        String cte=contentTransferEncoding==null ? "" : contentTransferEncoding.trim().toLowerCase();
        // Encoded text is plain ASCII, so reading it as UTF-8 keeps every character.
        if (cte.equals("base64")) b=base64.decode(Util.fromUTF8(b));
        else if (cte.equals("quoted-printable")) b=quotedPrintable.decode(Util.fromUTF8(b));
        this.data=b;
    }

    /** Sets the data from the whole array, decoded by the Content-Transfer-Encoding. */
    public void setInputData(byte[] data,String contentTransferEncoding) {
        setInputData(data,0,data.length,contentTransferEncoding);
    }

    /** Returns the decoded data. */
    public byte[] getData() {
        return data;
    }

    /** Returns the content id without angle brackets. */
    public String getContentID() {
        return contentID;
    }

    /** Sets the content id; surrounding angle brackets are dropped. */
    public void setContentID(String id) {
        if (id!=null) id=id.trim();
        // Only a matching pair is dropped: "<a@b>" becomes "a@b", while "<a@b" stays as it is.
        // getMime adds the brackets back.
        if (id!=null && id.startsWith("<") && id.endsWith(">")) id=id.substring(1,id.length()-1);
        contentID=id;
    }

    /** Returns the Content-Location, or null. */
    public String getContentLocation() {
        return contentLocation;
    }

    /** Returns the media type, e.g. "image/jpeg". */
    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the MIME body part without the boundary line: the header lines, an empty line, the
     * binary data and a CRLF.
     */
    public byte[] getMime() {
        StringBuffer h=new StringBuffer();
        if (contentType!=null) h.append("Content-Type: ").append(contentType).append("\r\n");
        // Always "binary" whatever encoding the data arrived in, because the data is held decoded.
        h.append("Content-Transfer-Encoding: binary\r\n");
        if (contentID!=null) h.append("Content-ID: <").append(contentID).append(">\r\n");
        if (contentLocation!=null) h.append("Content-Location: ").append(contentLocation).append("\r\n");
        h.append("\r\n");
        byte[] header=Util.toUTF8(h.toString());
        int len=data==null ? 0 : data.length;
        // Room for the header, the data and the closing CRLF; null data gives a part with an empty
        // body.
        byte[] result=new byte[header.length+len+2];
        System.arraycopy(header,0,result,0,header.length);
        if (data!=null) System.arraycopy(data,0,result,header.length,len);
        // 13 and 10 are CR and LF.
        result[result.length-2]=13;result[result.length-1]=10;
        return result;
    }
}
