/*
 * Converts between GregorianCalendar and xsd date text in the form yyyy-MM-dd. getValue parses the
 * trimmed text and loads the resulting Date into a new calendar, and getEntry formats the
 * calendar's time with the same pattern. Neither direction sets a time zone, so both use the JVM
 * default zone.
 */
package de.syberix.spheon.jsoap.encoding;

import de.syberix.spheon.jsoap.AbstractEncoding;
import de.syberix.spheon.jsoap.Entry;
import de.syberix.spheon.jsoap.Parameter;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapException;
import de.syberix.spheon.jsoap.util.ObjectMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * xsd:date encoding class
 */
public class xsdDate extends AbstractEncoding {

    public Class getType() {
        // The Java type for xsd:date is GregorianCalendar.
        return GregorianCalendar.class;
    }

    public String getSoapType() {
        return "date";
    }

    public Object getValue(SoapConfig config, Parameter param, Entry entry, HashMap dataMap, List edges, String type2) throws SoapException {
        // A formatter is made on each call, so concurrent calls share no SimpleDateFormat, which
        // is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        GregorianCalendar c = new GregorianCalendar();

        if (entry.hasValue()) {
            Date date;

            try {
                // parse(String) reads only the leading yyyy-MM-dd and ignores any trailing text
                // such as a zone suffix, giving midnight local time; text that fails to parse
                // returns null.
                date = formatter.parse(entry.getValue().trim());
            } catch (Exception e) {
                return null;
            }

            c.setTime(date);

            return c;
        }

        return null;
    }

    public Entry getEntry(SoapConfig config, Entry entry, String name, Object obj, Class type, ObjectMap objectMap, String typeNsPrefix, String prefix) throws SoapException {
        Entry oe = super.getEntry(config, entry, name, obj, type, objectMap, typeNsPrefix, prefix);

        if (obj == null) return oe;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        // obj must be a GregorianCalendar or a ClassCastException is thrown; the time of day is
        // dropped from the output.
        oe.setValue(formatter.format(((GregorianCalendar) obj).getTime()));
	
        return oe;
    }
    
}
