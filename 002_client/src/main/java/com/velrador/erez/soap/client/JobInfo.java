package com.velrador.erez.soap.client;

/**
 * The state of a job as wsGetJobStatus answers it. status is one of SOAPClient.kJobStatus*.
 * A SOAP struct: its public fields are read and written by element name.
 */
public class JobInfo {
    /**
     * The field names are the element names; renaming one breaks the exchange.
     */
    public long jobid;
    public int status;

    public JobInfo() {
    }
}
