package de.syberix.spheon.jsoap.encoding;

import de.syberix.spheon.jsoap.EncodingWrapperInterface;

/**
 * xsdBeanWrapper base encoding class
 */
public class xsdBeanWrapper extends xsdBean implements EncodingWrapperInterface {

    /** the type of this enoding class */
    private Class type = null;

    /** the soap type of this enoding class */
    private String soapType = "?";

    /**
     * Sets both the Java class and the SOAP type name this wrapper reports.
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

    /**
     * Null until set or setType is called. getValue and getXSDdef in xsdBean depend on it.
     */
    public Class getType() {

        return type;
    }

    /**
     * Defaults to "?" until a SOAP type is set.
     */
    public String getSoapType() {

        return soapType;
    }
}
