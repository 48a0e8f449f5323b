/*
 * Converts between java.util.Vector and a SOAP Vector made of item children. Reading decodes each
 * item through Parameter and appends the result in document order. Writing accepts either a Vector
 * or an Enumeration and encodes each element as an item, writing an explicit null marker for each
 * null element.
 */
package de.syberix.spheon.jsoap.encoding;

import de.syberix.spheon.jsoap.AbstractEncoding;
import de.syberix.spheon.jsoap.Entry;
import de.syberix.spheon.jsoap.Parameter;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapException;
import de.syberix.spheon.jsoap.util.ObjectMap;
import de.syberix.spheon.jsoap.wsdl.WSDL;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Implements <b>java.util.Vector</b>.
 */

public class xsdVecEnum extends AbstractEncoding {

    /**
     * Java type handled by this encoding.
     */

    public Class getType() {

	return Vector.class;

    }


    /**
     * SOAP type handled by this encoding.
     */

    public String getSoapType() {

	return "Vector";

    }


    /**
     * Gets the XML Schema definition or <b>null</b> if no definition exists.
     */

    public String getXSDdef(String ind, String nspace, WSDL wsdl) {

	String s = "";
	  
	// Emits a single self-closing complexType that points at Vector in the given namespace.
	s += ind + "<complexType name=\"Vector\" base=\"" + nspace + ":Vector\" />\n";
	

	return s;

    }


    /**
     * Builds the value.
     */

    public Object getValue(SoapConfig cfg, Parameter pm, Entry val, HashMap refs, List edges, String type2) throws SoapException {
      
	// A Vector is returned even without children, so an empty entry decodes to an empty Vector.
	Vector v = new Vector();

	List items = val.getChildren();
      
	Parameter p = null;

	if(items != null){  
	    
	    for(int i=0; i < items.size(); i++){
		Entry e = (Entry)items.get(i);
		// Items are matched on getName, unlike xsdMap, which matches on getLocal.
		if(!e.getName().equals("item"))
		  continue;
	
		// An item whose parameter cannot be built is dropped, as in xsdMap.
		try{
		    p = new Parameter(cfg, e, null, refs, edges, null);
		} catch(Exception ex){
		    continue;
		}

		// Vector accepts null, so an item that decodes to null keeps its position.
		v.add(p.getValue());
	    }

	}

	return v;

    }


    /**
     * Gets an <b>Entry</b> object.
     */

    public Entry getEntry(SoapConfig cfg, Entry pmsEntry, String name, Object pm, Class exactType, ObjectMap objRefs, String xmlns, String xsiPrefix) throws SoapException {

	Entry val = super.getEntry(cfg, pmsEntry, name, pm, exactType, objRefs, xmlns, xsiPrefix);
	if(pm == null)
	  return val;
	
	Vector v = null;
	
	// The Enumeration is read to its end here, so the caller's Enumeration is used up after
	// encoding.
	if(pm instanceof Enumeration){
	    v = new Vector();

	    while(((Enumeration)pm).hasMoreElements())
	      v.add(((Enumeration)pm).nextElement());		  
	}

	if(pm instanceof Vector)
	  v = (Vector)pm;

	// A value that is neither a Vector nor an Enumeration gets no item children.
	if(v == null)
	  return val;
	
	for(int i=0; i < v.size(); i++){

	    // A null element gets an explicit null item, so the decoded Vector keeps the same length
	    // and order.
	    if(v.get(i) == null)
	      setNull(new Entry(val, "item"), xsiPrefix);
	    else
	      cfg.getEncEntry(val, "item", v.get(i), v.get(i).getClass(), objRefs, null, xsiPrefix);
	}

	return val;
	
    }
   
}
