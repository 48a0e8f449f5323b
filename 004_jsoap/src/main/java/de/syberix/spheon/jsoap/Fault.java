package de.syberix.spheon.jsoap;

import de.syberix.spheon.jsoap.util.Util;

/**
 * A SOAP Fault entry with its own serialisation. faultcode, faultstring and faultactor are always
 * written, even when empty; detail is written only when present.
 */
public class Fault extends Entry {

    /**
     * Creates a new empty Fault Entry.
     * @param bodyEntry Parent Body of this Fault.
     */
    public Fault(Body bodyEntry) {
        // The name passed here is not used for output, because getName() builds it from the
        // envelope prefix.
        super(null,"SOAP-ENV:Fault");
        // Registers with the body, which replaces any fault it already holds.
        if (bodyEntry!=null) bodyEntry.setFault(this);
    }

    /**
     * Creates a new Fault Entry.
     * @param bodyEntry Parent Entry of this Fault.
     * @param faultcode Message Code. Only the local part is written, with the "rpc" prefix if that was given, otherwise with the SOAP envelope prefix.
     * @param faultstring Message String
     * @param faultactor Error source
     * @param errorMessage Error Message describing the reason for the failure.
     */
    public Fault(Body bodyEntry,String faultcode,String faultstring,String faultactor,String errorMessage) {
        this(bodyEntry,faultcode,faultstring,faultactor,(Entry[])null);
        if (errorMessage!=null) {
            new Entry(this,"detail");
            new Entry(getDetailEntry(),"description",null,errorMessage);
        }
    }

    /**
     * Creates a new Fault Entry.
     * @param bodyEntry Parent Entry of this Fault.
     * @param faultcode Message Code. Only the local part is written, with the "rpc" prefix if that was given, otherwise with the SOAP envelope prefix.
     * @param faultstring Message String
     * @param faultactor Error source
     * @param details Array of sub entries in the error detail. May be null.
     */
    public Fault(Body bodyEntry,String faultcode,String faultstring,String faultactor,Entry[] details) {
        this(bodyEntry);
        // All three fields are created even when the argument is null; getEntryValue reads a null
        // value as "".
        new Entry(this,"faultcode",null,faultcode);
        new Entry(this,"faultstring",null,faultstring);
        new Entry(this,"faultactor",null,faultactor);
        if (details!=null) {
            Entry detail=new Entry(this,"detail");
            for (int i=0;i<details.length;i++) detail.addChild(details[i]);
        }
    }


    /** Returns the Entry name of this entry in the ObjektTree. */
    public String getName() {
        return getSoapEnvNSPrefix()+"Fault";
    }

    /**
     * Converts a normal Entry to a Fault Entry.
     * Fault entries will be directly added to a SOAP Body and not to the SOAP Envelope.
     */
    public static Fault convert(Entry errorEntry) {
        // The parent must be a Body, otherwise this throws ClassCastException. The children,
        // attributes and namespaces are handed over as the same objects, and noValue() drops any
        // text.
        Fault newEntry=new Fault((Body)errorEntry.getParent());
        newEntry.setChildren(errorEntry.getChildren());
        newEntry.setAttributes(errorEntry.getAttributes());
        newEntry.setEntryNamespaces(errorEntry.getEntryNamespaces());
        newEntry.noValue();
        return newEntry;
    }

    /** Returns the value of a Fault-field. */
    private String getEntryValue(String name) {
        // A missing child and a null value both read as "".
        Entry e=getChild(name);
        if (e==null) return "";
        if (e.getValue()==null) return "";
        return e.getValue();
    }
    /** Returns the faultcode information in the Envelope. */
    public String getFaultcode() {return getEntryValue("faultcode"); }
    /** Returns the faultcode namespace prefix information. */
    private String getFaultcodePrefix() {
        String code=getEntryValue("faultcode");
        // A fault without a faultcode is written with the local name "Server".
        if (code.equals("")) return "env";
        return Util.getPrefix(code);
    }
    /** Returns the faultcode local name. */
    private String getFaultcodeLocal() {
        String code=getEntryValue("faultcode");
        if (code.equals("")) return "Server";
        return Util.getLocal(code);
    }

    /** Returns the faultstring information in the Envelope. */
    public String getFaultstring() {return getEntryValue("faultstring"); }
    /** Returns the faultactor information in the Envelope. */
    public String getFaultactor() {return getEntryValue("faultactor"); }
    /** Returns the general detail error elements in the envelope. */
    public Entry getDetailEntry() {return getChild("detail"); }
    /** Returns the faultcode entry. */
    public Entry getFaultcodeEntry() {return getChild("faultcode"); }
    /** Returns the faultstring entry. */
    public Entry getFaultstringEntry() {return getChild("faultstring"); }
    /** Returns the faultactor entry. */
    public Entry getFaultactorEntry() {return getChild("faultactor"); }

    /** Returns the XML form of the entry and all child entries. */
    public String toString() {return toStringBuffer(null).toString(); }

    /** Builds a XML String of all ObjektTree elements. */
    StringBuffer toStringBuffer(StringBuffer sb) {
        if (sb==null) sb=new StringBuffer();

        // normal entry
        boolean oldSoap=getFaultcodePrefix().trim().equalsIgnoreCase("rpc");
        // The check ignores case and surrounding spaces. The rpc namespace is added again on every
        // serialisation, before the start tag is written.
        if (oldSoap) {
            // if the old SOAP prefix ("rpc") is used, declare its namespace
            addNamespace("rpc","http://www.w3.org/2001/12/soap-rpc");
        }
        sb.append("<"+getName()+attrToString()+">");
        // faultcode
        if (oldSoap) sb.append("<faultcode>"+Util.normalize("rpc:"+getFaultcodeLocal())+"</faultcode>");
        else sb.append("<faultcode>"+Util.normalize(getSoapEnvNSPrefix()+getFaultcodeLocal())+"</faultcode>");
        // faultstring
        sb.append("<faultstring>"+Util.normalize(getFaultstring())+"</faultstring>");
        // faultactor
        sb.append("<faultactor>"+Util.normalize(getFaultactor())+"</faultactor>");

        // detail code
        Entry detail=getDetailEntry();
        // Besides detail, any other children of the fault are not written.
        if (detail!=null) {
            detail.toStringBuffer(sb);
        }

        sb.append("</"+getName()+">");

        return sb;
    }
}
