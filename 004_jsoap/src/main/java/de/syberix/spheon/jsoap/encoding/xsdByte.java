/*
 * Maps byte values to xsd byte text. getValue trims the entry text and parses it as a decimal
 * Byte, and getEntry writes the value through string concatenation, so a Byte of 7 becomes "7".
 */
package de.syberix.spheon.jsoap.encoding;

import de.syberix.spheon.jsoap.AbstractEncoding;
import de.syberix.spheon.jsoap.Entry;
import de.syberix.spheon.jsoap.Parameter;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapException;
import de.syberix.spheon.jsoap.util.ObjectMap;

import java.util.HashMap;
import java.util.List;

/**
 * xsd:byte encoding class
 */
public class xsdByte extends AbstractEncoding {

    public Class getType() {
        return byte.class;
    }

    public String getSoapType() {
        return "byte";
    }

    public Object getValue(SoapConfig config, Parameter param, Entry entry, HashMap dataMap, List edges, String type2) throws SoapException {
        if (entry.hasValue()) {
            try {
                // new Byte reads base 10 within -128 to 127, so "200" or "abc" throws
                // NumberFormatException; that is caught and returned as null rather than reported.
                return new Byte(entry.getValue().trim());
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public Entry getEntry(SoapConfig config, Entry entry, String name, Object obj, Class type, ObjectMap objectMap, String typeNsPrefix, String prefix) throws SoapException {
        Entry oe = super.getEntry(config, entry, name, obj, type, objectMap, typeNsPrefix, prefix);

        if (null==obj) return oe;

        // Concatenating with "" calls toString, so a Byte of -5 is written as "-5".
        oe.setValue(""+obj);

        return oe;
    }    
}
