package com.velrador.erez.soap.client;

/**
 * One IPTC field of a file: the dataset number (as IPTCWriter numbers them, e.g. 5 for the
 * object name) and its value. A SOAP struct: its public fields are read and written by
 * element name.
 */
public class IPTCField {
    /**
     * The field names are the element names; renaming one breaks the exchange.
     */
    public int dataset;
    public String value;

    public IPTCField() {
    }
}
