/*
 * Maps BigDecimal to xsd decimal text. getValue parses the trimmed entry text and returns null for
 * missing or unparsable text, and getEntry writes the plain decimal form. The scale is kept in
 * both directions, so "1.50" is read as 1.50 and written back as "1.50".
 */
package de.syberix.spheon.jsoap.encoding;

import de.syberix.spheon.jsoap.AbstractEncoding;
import de.syberix.spheon.jsoap.Entry;
import de.syberix.spheon.jsoap.Parameter;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapException;
import de.syberix.spheon.jsoap.util.ObjectMap;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

/**
 * xsd:decimal encoding class
 */
public class xsdDecimal extends AbstractEncoding {

    public Class getType() {
        return BigDecimal.class;
    }

    public String getSoapType() {
        return "decimal";
    }

    /**
     * The trimmed text is passed to BigDecimal, so any other invalid text yields null.
     */
    public Object getValue(SoapConfig config, Parameter param, Entry entry, HashMap dataMap, List edges, String type2) throws SoapException {
        if (entry.hasValue()) {
            try {
                // BigDecimal also accepts exponent forms such as "1E+3", which has unscaled value
                // 1 and scale -3; on output it becomes "1000".
                return new BigDecimal(entry.getValue().trim());
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Written with BigDecimal.toPlainString, so never in exponent notation, e.g. "1000".
     */
    public Entry getEntry(SoapConfig config, Entry entry, String name, Object obj, Class type, ObjectMap objectMap, String typeNsPrefix, String prefix) throws SoapException {
        Entry oe = super.getEntry(config, entry, name, obj, type, objectMap, typeNsPrefix, prefix);

        if (null==obj) return oe;

        // obj must be a BigDecimal or a ClassCastException propagates; the "" concatenation leaves
        // the toPlainString text unchanged.
        oe.setValue(""+((BigDecimal) obj).toPlainString());

        return oe;
    }
    
}
