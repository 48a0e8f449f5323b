/*
 * Converts between Java Strings and xsd:string SOAP entries. Reading returns the entry's text, and
 * writing stores the given String as the entry's text. An entry without a value decodes to null.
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
 * Implements <b>xsd:string</b>.
 */

public class xsdString extends AbstractEncoding {

    /**
     * Java type handled by this encoding.
     */

    public Class getType() {

	return String.class;

    }


    /**
     * SOAP type handled by this encoding.
     */

    public String getSoapType() {

	return "string";

    }
    

    /**
     * Builds the value.
     */

    public Object getValue(SoapConfig cfg, Parameter pm, Entry val, HashMap refs, List edges, String type2) throws SoapException {

	// Unlike the numeric encodings, the text is not trimmed, so surrounding whitespace is kept.
	if(val.hasValue())
	    return val.getValue();

	return null;

    }
    

    /**
     * Gets an <b>Entry</b> object.
     */

    public Entry getEntry(SoapConfig cfg, Entry pmsEntry, String name, Object pm, Class exactType, ObjectMap objRefs, String xmlns, String xsiPrefix) throws SoapException {

	Entry val = super.getEntry(cfg, pmsEntry, name, pm, exactType, objRefs, xmlns, xsiPrefix);
	// The value is cast rather than converted, so a non-String object passed here throws
	// ClassCastException.
	if(pm != null)
	    val.setValue((String) pm); 
	  	
	return val;
	
    }
   

}
