/*
 * Converts between Java short values and xsd:short SOAP entries. getValue parses the entry's
 * trimmed text into a Short when reading, getEntry writes the value's decimal text into the entry
 * built by the base class when writing, and unparsable text yields null instead of an exception.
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
 * Implements <b>xsd:short</b>.
 */

public class xsdShort extends AbstractEncoding {

    /**
     * Java type handled by this encoding.
     */

    public Class getType() {

	return short.class;

    }


    /**
     * SOAP type handled by this encoding.
     */

    public String getSoapType() {

	return "short";

    }
    

    /**
     * Builds the value.
     */

    public Object getValue(SoapConfig cfg, Parameter pm, Entry val, HashMap refs, List edges, String type2) throws SoapException {

	if(val.hasValue()){
	    try{
		// Only -32768 through 32767 parse, so "40000" throws and ends in null, as does non-numeric
		// text.
		return new Short(val.getValue().trim());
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
	// A null value leaves the entry without text, and concatenation turns Short 3 into "3".
	if(pm != null)
	    val.setValue(""+pm); 
	          
	return val;
	
    }


 
}
