/*
 * Converts between hexBinary text and boxed Byte arrays, two hex digits per byte. getValue reads
 * the text in character pairs as base-16 numbers and narrows each to a byte. getEntry writes each
 * byte as two uppercase hex digits, so an empty array gives an empty value.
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
 * xsd:hex encoding class
 */
public class xsdHex extends AbstractEncoding {

    public Class getType() {
        return Byte[].class;
    }

    public String getSoapType() {
        return "hexBinary";
    }

    public Object getValue(SoapConfig config, Parameter param, Entry entry, HashMap dataMap, List edges, String type2) throws SoapException {
        if (entry.hasValue()) {
						String text = entry.getValue();
						// Integer division halves the length, so an odd trailing character is
						// ignored: "ABC" gives one byte.
						Byte[] b = new Byte[ text.length()/2 ];

						for (int i=0; i<text.length()/2; i++) {
  						// "FF" parses to 255 and the cast wraps it to -1; a non-hex pair throws
  						// NumberFormatException, which is not caught here, and the text is not
  						// trimmed.
  						b[i] = new Byte( (byte)Integer.parseInt( text.substring(i*2, i*2+2), 16) );
						}

						return b;
        }

        return null;
    }

    public Entry getEntry(SoapConfig config, Entry entry, String name, Object obj, Class type, ObjectMap objectMap, String typeNsPrefix, String prefix) throws SoapException {
        Entry oe = super.getEntry(config, entry, name, obj, type, objectMap, typeNsPrefix, prefix);

        if (null==obj) return oe;
				String sb = new String();

				Byte[] b = (Byte[]) obj;
				String x;

				for (int i=0; i<b.length; i++) {
		  		// Masking with 0xFF turns -1 into 255, so it prints as "FF" rather than the
		  		// sign-extended "ffffffff"; the zero pad keeps two digits, so 10 becomes "0A".
		  		x = Integer.toHexString(b[i].byteValue() & 0xFF).toUpperCase();
		  		if (x.length() < 2) x = "0"+x;
		  		sb = sb + x;
				}

        oe.setValue(sb);

        return oe;
    }
    
}
