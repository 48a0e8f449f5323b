/*
 * Maps double values to xsd double text, including the special values xsd spells NaN, INF and
 * -INF. getValue compares the trimmed text with those spellings, ignoring case, before falling
 * back to Double's parser. getEntry writes Double.toString and then overwrites the text for
 * infinities and NaN.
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
 * xsd:double encoding class
 */
public class xsdDouble extends AbstractEncoding {

    public Class getType() {
        return double.class;
    }

    public String getSoapType() {
        return "double";
    }

    public Object getValue(SoapConfig config, Parameter param, Entry entry, HashMap dataMap, List edges, String type2) throws SoapException {
        if (entry.hasValue()) {
            String value = entry.getValue().trim();

            // These are checked first because Java's parser accepts "Infinity" but not "INF";
            // ignoring case also lets "inf" and "nan" through.
            if (value.equalsIgnoreCase("NaN")) {
                return new Double(Double.NaN);
            } else if (value.equalsIgnoreCase("INF")) {
                return new Double(Double.POSITIVE_INFINITY);
            } else if (value.equalsIgnoreCase("-INF")) {
                return new Double(Double.NEGATIVE_INFINITY);
            } else {
                try {
                    // Text that Double rejects, such as "1,5", is caught and returned as null
                    // instead of raising an error.
                    return new Double(value);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return null;
    }

    public Entry getEntry(SoapConfig config, Entry entry, String name, Object obj, Class type, ObjectMap objectMap, String typeNsPrefix, String prefix) throws SoapException {
        Entry oe = super.getEntry(config, entry, name, obj, type, objectMap, typeNsPrefix, prefix);

        if (null==obj) return oe;

        Double d = (Double) obj;

        // toString uses exponent form for very large or small magnitudes, such as 1.0E10, which is
        // still valid xsd double text.
        oe.setValue(d.toString());

        if (d.isInfinite()) {
            // The float view of an infinite double keeps its sign, so this comparison tells -INF
            // from INF.
            if (d.floatValue() < 0) {
                oe.setValue("-INF");
            } else {                oe.setValue("INF");}
        }

        if (d.isNaN()) {
            oe.setValue("NaN");
        }

        return oe;
    }
    

}
