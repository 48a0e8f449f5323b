package de.syberix.spheon.jsoap;

import java.util.HashMap;

/**
 * A class implementing the SOAP-ENV:Header entry.
 * Make sure the receiving SOAP client can handle Header elements correctly first.
 */
public class Header extends Entry {
    /** The parent Envelope. */
    private Envelope env;
    
    /** 
     * Creates a new Header attached to the Envelope.
     * You can create a Header object and set it to the Envelope, or 
     * just create a Header object with the reference to the target Envelope as parameter.
     */
    public Header(Envelope env) {
        // As with Fault, the element name comes from getName(), not from this string.
        super(null,"SOAP-ENV:Header"); 
        this.env=env;
        // Registers with the envelope, replacing any earlier header.
        if (env!=null) env.setHeader(this);
    }
    
    /** Defines the parent Envelope. */
    public void setEnvelope(Envelope env) {
        this.env=env;
    }

    /** Returns the parent Envelope. */
    public Envelope getEnvelope() {
        return env;
    }

    /** Returns the Entry name of this entry in the ObjectTree. */
    public String getName() {
        return getSoapEnvNSPrefix()+"Header";
    }

    /** Clears an old value. */
    public void setValue(String value) {
        // The argument is ignored, so a Header never keeps a text value.
        hasValue=false;
    }

    /** Returns all XML namespaces/prefix pairs of the Header element. */
    public HashMap getNamespaces() {
        // Returns a new merged map. Envelope namespaces go in first, so the header's own
        // declarations win on a shared prefix; neither source map is changed.
        HashMap h=new HashMap();
        if (env!=null) h.putAll(env.getNamespaces());
        h.putAll(super.getNamespaces());
        return h;
    }
}
