/*
 * Converts between boolean values and xsd boolean text. getValue wraps the result of Util.boolStr
 * on the entry text in a Boolean, and getEntry writes the value's toString, so true becomes
 * "true". Nulls pass through both ways: missing text gives null, and a null value leaves the
 * element without text.
 */
package de.syberix.spheon.jsoap.encoding;

import de.syberix.spheon.jsoap.AbstractEncoding;
import de.syberix.spheon.jsoap.Entry;
import de.syberix.spheon.jsoap.Parameter;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapException;
import de.syberix.spheon.jsoap.util.ObjectMap;
import de.syberix.spheon.jsoap.util.Util;

import java.util.HashMap;
import java.util.List;

/**
 * xsd:boolean encoding class
 */
public class xsdBoolean extends AbstractEncoding {

    public Class getType() {
        return boolean.class;
    }

    public String getSoapType() {
        return "boolean";
    }

    public Object getValue(SoapConfig config, Parameter param, Entry entry, HashMap dataMap, List edges, String type2) throws SoapException {
        if (entry.hasValue()) {
            // The raw text goes to Util.boolStr without the trim that the numeric encodings apply
            // first.
            return new Boolean(Util.boolStr(entry.getValue()));
        }

        return null;
    }

    public Entry getEntry(SoapConfig config, Entry entry, String name, Object obj, Class type, ObjectMap objectMap, String typeNsPrefix, String prefix) throws SoapException {
        Entry oe = super.getEntry(config, entry, name, obj, type, objectMap, typeNsPrefix, prefix);

        if (null==obj) return oe;

        // Any object is accepted here, because toString is called without a cast; Boolean.FALSE is
        // written as "false".
        oe.setValue(obj.toString());

        return oe;
    }
}
