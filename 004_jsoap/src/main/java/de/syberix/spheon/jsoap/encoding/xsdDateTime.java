/*
 * Turns xsd dateTime text into java.util.Date and back. getValue trims the text, cuts or pads any
 * fractional seconds to three digits, and tries the patterns below in UTC until one parses. It
 * then shifts the result by a trailing hh:mm offset after a '-' or '+'. getEntry always writes UTC
 * with a literal Z and no fraction, so offsets and milliseconds do not round-trip.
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
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * xsd:datetime encoding class
 */
public class xsdDateTime extends AbstractEncoding {

    public Class getType() {
        return Date.class;
    }

    public String getSoapType() {
        return "dateTime";
    }

    public Object getValue(SoapConfig config, Parameter param, Entry entry, HashMap dataMap, List edges, String type2) throws SoapException {
        String template1 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        String template2 = "yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'";
        String template3 = "yyyy-MM-dd'T'HH:mm:ss'.'SSSSSSS'Z'";
        String template4 = "yyyy-MM-dd'T'HH:mm:ss";
        String template5 = "yyyy-MM-dd'T'HH:mm:sszzz";
        String template6 = "yyyy-MM-dd'T'HH:mm:ss'.'SSS";
        String template7 = "yyyy-MM-dd'T'HH:mm:ss'.'SSSzzz";
        String template8 = "yyyy-MM-dd'T'HH:mm:ss'.'SSSSSSS";
        String template9 = "yyyy-MM-dd'T'HH:mm:ss'.'SSSSSSSzzz";       
        String value;
        
        // Tried in this order and the first successful pattern wins. Lenient parsing means an
        // earlier, shorter pattern may accept input meant for a later one, so a fraction is tried
        // before the seconds-only pattern.
        String[] templates = new String[]
        {
            template1,
            template2,
            template3,
            template6,
            template4,
            template5,
            template7,
            template8,
            template9,
        };

        Date date = null;

        if (entry.hasValue()) {
            value = entry.getValue().trim();

            // SSS reads a count of milliseconds, so the fraction is cut or padded to three digits.
            int dot = value.indexOf('.'), end = dot + 1;
            if (dot > -1) {
                while (end < value.length() && Character.isDigit(value.charAt(end))) end++;
                // For example ":00.5Z" becomes ":00.500Z" and ":00.1234567Z" becomes ":00.123Z";
                // extra digits are dropped, not rounded, and a bare '.' gets "000".
                value = value.substring(0, dot + 1) + (value.substring(dot + 1, end) + "000").substring(0, 3) + value.substring(end);
            }

				    int i = 0;
					  boolean parseOK = false;

				    // Each pattern gets a new formatter set to UTC, so text without an offset is
				    // read as UTC. parse(String) may stop before the end of the text, so trailing
				    // characters such as an offset do not make a pattern fail.
				    while (!parseOK && i < templates.length) {
			    			SimpleDateFormat formatter = new SimpleDateFormat(templates[i]);
			    			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

						    try {
						       date = null;
					         date = formatter.parse(value);

				    			 parseOK = true;
					    } catch (Exception e) {}

					     i++;
					}

      	int pos;
					
				// apply a trailing time zone offset
				if ((pos = value.lastIndexOf("-")) > -1) {
      			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
      			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

				    try {
			         Date date2 = formatter.parse(value.substring(pos+1));
			         // Parsed in UTC, "05:00" is 18000000 ms. A value ending T10:00:00-05:00 is
			         // first read as 10:00 by the seconds-only pattern and then moved to 15:00
			         // UTC.
			         date = new Date(date.getTime() + date2.getTime());
			    } catch (Exception e) {}
				}						

				if ((pos = value.lastIndexOf("+")) > -1) {
      			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
      			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

				    try {
			         Date date2 = formatter.parse(value.substring(pos+1));
			         // A positive offset is subtracted, so T10:00:00+01:00 becomes 09:00 UTC.
			         date = new Date(date.getTime() - date2.getTime());
			    } catch (Exception e) {}
				}						
				
      	return date;
     }

     return null;
  }

    /**
     * The value must be a java.util.Date. It is formatted as "yyyy-MM-dd'T'HH:mm:ss" with a
     * literal Z, in UTC.
     */
    public Entry getEntry(SoapConfig config, Entry entry, String name, Object obj, Class type, ObjectMap objectMap, String typeNsPrefix, String prefix) throws SoapException {
        Entry oe = super.getEntry(config, entry, name, obj, type, objectMap, typeNsPrefix, prefix);

        if (null==obj) return oe;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Milliseconds are dropped, so a Date read from ":00.500Z" is written back as ":00Z".
        oe.setValue(formatter.format((Date) obj));

        return oe;
    }
    
}
