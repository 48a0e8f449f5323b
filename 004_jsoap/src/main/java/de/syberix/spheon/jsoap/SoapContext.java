package de.syberix.spheon.jsoap;

/**
 * Handed to the optional pre&lt;method&gt; and post&lt;method&gt; methods of a service. The
 * output envelope is set before the post-method runs, which may replace it.
 */
public class SoapContext {
    /**
     * The request envelope and configuration are fixed for the whole call; only the output
     * envelope can change.
     */
    private Envelope input;
    /**
     * Stays null until setOutputEnvelope is called, and the last value set is the one returned.
     */
    private Envelope output=null;
    private SoapConfig config;

    public SoapContext(Envelope input,SoapConfig config) {
        this.input=input;
        this.config=config;
    }

    /** Returns the request envelope. */
    public Envelope getInputEnvelope() {return input; }
    /** Returns the configuration of the call. */
    public SoapConfig getSoapConfig() {return config; }

    /** Sets the response envelope. */
    public void setOutputEnvelope(Envelope output) {this.output=output; }
    /** Returns the response envelope, null before the service method ran. */
    public Envelope getOutputEnvelope() {return output; }
}
