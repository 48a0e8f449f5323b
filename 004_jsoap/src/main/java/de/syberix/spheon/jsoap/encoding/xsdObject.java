/*
 * Maps xsd:anyType to java.lang.Object by passing text through unchanged. Reading returns the
 * entry's raw text as a String, and writing stores the value's toString result, so a decoded value
 * is always a String or null, whatever object was sent.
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
 * Implements <b>xsd:anyType</b>.
 */

public class xsdObject extends AbstractEncoding {

    /**
     * Java type handled by this encoding.
     */

    public Class getType() {

	return Object.class;

    }
    

    /**
     * SOAP type handled by this encoding.
     */

    public String getSoapType() {

	return "anyType";

    }
    

    /**
     * Builds the value.
     */

    public Object getValue(SoapConfig cfg, Parameter pm, Entry val, HashMap refs, List edges, String type2) throws SoapException {

	if(val.hasValue()){
	    try{
		// The text is returned as is, with no trimming and no conversion, so a sent Integer 5
		// comes back as the String "5".
		return val.getValue();
	    } catch(Exception ex){

	    }
	}
	    
	return null;

    }


    /**
     * Gets an <b>Entry</b> object.
     */

    public Entry getEntry(SoapConfig cfg, Entry pmsEntry, String name, Object pm, Class exactType, ObjectMap objRefs, String xmlns, String xsiPrefix) throws SoapException {

	Entry val = super.getEntry(cfg, pmsEntry, name, pm, exactType, objRefs, xmlns, xsiPrefix);
	if(pm == null)
	  return val;
	
	// Any object is written through its toString, and a null value leaves the entry built by the
	// base class unchanged.
	val.setValue(pm.toString());
	
	return val;
	
    }


}
