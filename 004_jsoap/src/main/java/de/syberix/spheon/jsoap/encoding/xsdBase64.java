/*
 * Maps byte arrays to the xsd base64Binary type. getValue hands the entry's text to base64.decode,
 * and getEntry lets the superclass build the element before storing base64.encode of the array as
 * its text. An entry without text decodes to null rather than to an empty array.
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
 * xsd:base64 encoding class
 */
public class xsdBase64 extends AbstractEncoding {

    public Class getType() {
        return byte[].class;
    }

    public String getSoapType() {
        return "base64Binary";
    }

    public Object getValue(SoapConfig config, Parameter param, Entry entry, HashMap dataMap, List edges, String type2) throws SoapException {
        if (entry.hasValue()) {
            return base64.decode(entry.getValue());
        }

        return null;
    }

    public Entry getEntry(SoapConfig config, Entry entry, String name, Object obj, Class type, ObjectMap objectMap, String typeNsPrefix, String prefix) throws SoapException {
        Entry oe = super.getEntry(config, entry, name, obj, type, objectMap, typeNsPrefix, prefix);

        // A null array returns the element exactly as super.getEntry built it, with no value set.
        if (null==obj) return oe;

        // The cast means obj must be a primitive byte array; any other type throws
        // ClassCastException.
        oe.setValue(base64.encode((byte[]) obj));

        return oe;
    }
    

    
}
