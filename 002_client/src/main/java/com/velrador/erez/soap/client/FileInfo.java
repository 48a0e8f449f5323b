package com.velrador.erez.soap.client;

import java.util.Date;

/**
 * One file or folder as the web service lists it (wsListFiles, wsSearch). A SOAP struct: its
 * public fields are read and written by element name.
 */
public class FileInfo {
    /**
     * The field names are the element names; renaming one breaks the exchange.
     */
    public String name;
    public long size;
    public Date modified;
    public boolean folder;

    public FileInfo() {
    }
}
