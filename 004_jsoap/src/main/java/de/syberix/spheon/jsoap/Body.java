package de.syberix.spheon.jsoap;

import java.util.HashMap;

/**
 * A class implementing the SOAP-ENV:Body entry. Its first child is the RPC call or response
 * element; a Fault is held apart from the children.
 */
public class Body extends Entry {
    /** The parent Envelope. */
    private Envelope env;
    /** The Fault of the body, null if there is none. */
    private Fault fault=null;

    /**
     * Creates a new Body and registers it as the body of the Envelope.
     */
    public Body(Envelope env) {
        // As with Header, the element name comes from getName(), not from this string.
        super(null,"SOAP-ENV:Body");
        this.env=env;
        // A null envelope is accepted; the body then uses the default "SOAP-ENV:" prefix through
        // Entry.getSoapEnvNSPrefix.
        if (env!=null) env.setBody(this);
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
        // The prefix keeps its colon, so "SOAP-ENV:" gives "SOAP-ENV:Body", and the name follows
        // whatever prefix the envelope uses.
        return getSoapEnvNSPrefix()+"Body";
    }

    /** Clears an old value. */
    public void setValue(String value) {
        // The argument is ignored, so a Body never keeps a text value.
        hasValue=false;
    }

    /** Returns all XML namespaces/prefix pairs of the Body element. */
    public HashMap getNamespaces() {
        // Envelope namespaces go in first, so the body's own declarations win on a shared prefix.
        HashMap h=new HashMap();
        if (env!=null) h.putAll(env.getNamespaces());
        h.putAll(super.getNamespaces());
        return h;
    }

    /** Sets the Fault of the body, replacing any fault it already holds. */
    public void setFault(Fault fault) {
        // A null argument removes the current fault, and hasFault then returns false.
        this.fault=fault;
        // The fault is linked to the body, so its prefix follows this envelope.
        if (fault!=null) fault.setParent(this);
    }

    /** Returns the Fault of the body, or null. */
    public Fault getFault() {
        return fault;
    }

    /** Checks if the body holds a Fault. */
    public boolean hasFault() {
        return fault!=null;
    }

    /** Returns the RPC call or response element (the first child), or null. */
    public Entry getRootChild() {
        return getFirstChild();
    }

    /** Builds a XML String of the body; with a Fault only the Fault is written. */
    StringBuffer toStringBuffer(StringBuffer sb) {
        // A null buffer starts a new one, which is how toString calls it.
        if (sb==null) sb=new StringBuffer();
        // Without a fault the plain Entry form is written, children included.
        if (fault==null) return super.toStringBuffer(sb);
        // A parsed fault element stays among the children, so the children are not written.
        sb.append("<"+getName()+attrToString()+">");
        // The fault appends into the same buffer, between the body's start and end tags.
        fault.toStringBuffer(sb);
        sb.append("</"+getName()+">");
        return sb;
    }
}
