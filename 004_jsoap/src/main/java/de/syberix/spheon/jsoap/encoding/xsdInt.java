/*
 * Converts between Java int values and xsd:int SOAP entries. getValue parses the entry's trimmed
 * text into an Integer when reading, getEntry writes the value's decimal text into the entry built
 * by the base class when writing, and unparsable text yields null instead of an exception.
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
 * Implements <b>xsd:int</b>.
 */

public class xsdInt extends AbstractEncoding {

    /**
     * Java type handled by this encoding.
     */

    public Class getType() {

	return int.class;

    }


    /**
     * SOAP type handled by this encoding.
     */

    public String getSoapType() {

	return "int";

    }
    

    /**
     * Builds the value.
     */

    public Object getValue(SoapConfig cfg, Parameter pm, Entry val, HashMap refs, List edges, String type2) throws SoapException {

	if(val.hasValue()){
	    try{
		// Text " 42 " gives 42, while "4.2" or any number outside the int range throws and ends in
		// the null return below.
		return new Integer(val.getValue().trim());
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
	// A null value leaves the entry without text, and concatenation turns Integer 7 into "7".
	if(pm != null)
	    val.setValue(""+pm); 

	return val;
	
    }


 
}
