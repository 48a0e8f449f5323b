/*
 * Maps float values to xsd float text. It handles the xsd spellings NaN, INF and -INF the same way
 * as the double encoding does. Parsing trims the text and returns null when it is missing or
 * unreadable. Writing starts from Float.toString and replaces it for non-finite values.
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
 * xsd:float encoding class
 */
public class xsdFloat extends AbstractEncoding {

    public Class getType() {
        return float.class;
    }

    public String getSoapType() {
        return "float";
    }

    public Object getValue(SoapConfig config, Parameter param, Entry entry, HashMap dataMap, List edges, String type2) throws SoapException {
        if (entry.hasValue()) {
            String value = entry.getValue().trim();

            // The xsd spellings are matched first, ignoring case, since Float's parser knows
            // "Infinity" but not "INF".
            if (value.equalsIgnoreCase("NaN")) {
                return new Float(Float.NaN);
            } else if (value.equalsIgnoreCase("INF")) {
                return new Float(Float.POSITIVE_INFINITY);
            } else if (value.equalsIgnoreCase("-INF")) {
                return new Float(Float.NEGATIVE_INFINITY);
            } else {
                try {
                    // Java's float parser also accepts a type suffix, so "1.5f" parses; anything
                    // it rejects yields null.
                    return new Float(value);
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

        Float x = (Float)obj;

        // Float.toString gives, for example, 3.0E-5 for small magnitudes; the checks below replace
        // the text only for infinity and NaN.
        oe.setValue(x.toString());

        if (x.isInfinite()) {
            // Auto-unboxing compares the float with zero, so negative infinity is written as -INF.
            if (x<0) {
                oe.setValue("-INF");
            } else {
                oe.setValue("INF");
            }
        }

        if (x.isNaN()) {
            oe.setValue("NaN");
        }

        return oe;
    }
    

}
