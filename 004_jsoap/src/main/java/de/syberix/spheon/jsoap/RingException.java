package de.syberix.spheon.jsoap;

/**
 * Thrown while decoding when a reference points to a parameter that is still being decoded, so
 * the references form a ring. The catcher links the value later (ParamBag.Edge).
 */
public class RingException extends SoapException {
    /** The referenced parameter that is still being decoded. */
    private Parameter to;
    /** The element name that holds the reference. */
    private String field;

    /**
     * Both values are kept so the catcher can build an edge once to is complete.
     */
    public RingException(Parameter to,String field) {
        // Only the field appears in the message, so field "next" gives "Ring reference: next".
        super("Ring reference: "+field);
        this.to=to;
        this.field=field;
    }

    /** Returns the referenced parameter. */
    public Parameter to() {return to; }
    /** Returns the element name that holds the reference. */
    public String field() {return field; }
}
