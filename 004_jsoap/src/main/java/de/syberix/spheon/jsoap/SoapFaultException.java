package de.syberix.spheon.jsoap;

/**
 * Thrown by a service method to answer with a SOAP Fault of its own. Empty fields are filled in
 * by SoapParser (env:Server, "unkown" and the configured actor).
 */
public class SoapFaultException extends Exception {
    private String faultCode;
    private String faultString;
    private String faultActor;
    private String details;

    /**
     * Creates a new SoapFaultException.
     * @param faultCode Qualified fault code, e.g. "env:Client".
     * @param faultString Message String
     * @param faultActor Error source
     * @param details Error Message written as the detail description.
     */
    public SoapFaultException(String faultCode,String faultString,String faultActor,String details) {
        // The fault string doubles as the exception message, so getMessage matches getFaultString.
        super(faultString);
        // No defaults are set here: null or empty values are stored exactly as given.
        this.faultCode=faultCode;
        this.faultString=faultString;
        this.faultActor=faultActor;
        this.details=details;
    }

    public String getFaultCode() {return faultCode; }
    public String getFaultString() {return faultString; }
    public String getFaultActor() {return faultActor; }
    public String getDetails() {return details; }
}
