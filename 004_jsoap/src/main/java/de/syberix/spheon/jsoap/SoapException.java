package de.syberix.spheon.jsoap;

/**
 * Thrown when a SOAP message can not be read, built or executed. It may carry a ready-made Fault
 * that is sent back instead of a generic one.
 */
public class SoapException extends Exception {
    /** The Fault to answer with, null if there is none. */
    private Fault fault=null;

    /** Creates a SoapException without a Fault. */
    public SoapException(String message) {
        super(message);
    }

    /** Creates a SoapException with the Fault to answer with. */
    public SoapException(String message,Fault fault) {
        super(message);
        this.fault=fault;
    }

    /** Checks if a Fault is attached. */
    public boolean containsFault() {
        // When this is false, getFault returns null.
        return fault!=null;
    }

    /** Returns the attached Fault, or null. */
    public Fault getFault() {
        return fault;
    }

    /** Attaches a Fault; a Fault that is already attached is kept. */
    public void addFault(Fault fault) {
        // The first Fault wins, so a later call cannot overwrite it, and passing null never clears
        // one that is attached.
        if (this.fault==null) this.fault=fault;
    }
}
