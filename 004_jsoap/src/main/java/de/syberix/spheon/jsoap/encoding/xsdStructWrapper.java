package de.syberix.spheon.jsoap.encoding;

import de.syberix.spheon.jsoap.EncodingWrapperInterface;

/**
 * This is a wrapper implementing WSDD Struct (xsdStruct).
 * It may be used to define user defined struct names and user defined classes (EncodingWrapperInterface).
 */


public class xsdStructWrapper extends xsdStruct implements EncodingWrapperInterface {
    /**
     * The type stays null until set is called, and getValue and getXSDdef need it to be set.
     */
    private Class type = null;
    private String soapType = "?";


    /**
     * Both values must be set before the wrapper is used for encoding or decoding.
     */
    public void set(Class type, String soapType) {
        setType(type);
        setSoapType(soapType);
    }

    public void setType(Class type) {
        this.type = type;
    }

    public void setSoapType(String soapType) {
        this.soapType = soapType;
    }

    public Class getType() {
        return type;
    }
    
    public String getSoapType() {
        return soapType;
    }

}
