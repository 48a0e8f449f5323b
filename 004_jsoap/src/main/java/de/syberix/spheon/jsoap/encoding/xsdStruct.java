/*
 * Maps a Java class with public fields to a SOAP struct whose child elements are named after those
 * fields. Subclasses supply the Java class and the SOAP type name. getXSDdef lists each public
 * field as a sequence element. getValue creates an instance and fills fields from matching child
 * entries, recording a deferred edge when a child refers to an object that is still being built.
 * getEntry encodes each public field of the value as a child element, and setEdges later fills
 * such deferred fields.
 */
package de.syberix.spheon.jsoap.encoding;

import de.syberix.spheon.jsoap.AbstractEncoding;
import de.syberix.spheon.jsoap.Entry;
import de.syberix.spheon.jsoap.ParamBag;
import de.syberix.spheon.jsoap.Parameter;
import de.syberix.spheon.jsoap.RingException;
import de.syberix.spheon.jsoap.SoapArray;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapException;
import de.syberix.spheon.jsoap.util.ObjectMap;
import de.syberix.spheon.jsoap.util.Util;
import de.syberix.spheon.jsoap.wsdl.WSDL;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/**
 * Implements WSDD Struct and may be extended to implement additional Structs.
 */

public abstract class xsdStruct extends AbstractEncoding {


    /**
     * Java type handled by this encoding.
     */

    public abstract Class getType();


    /**
     * SOAP type handled by this encoding.
     */

    public abstract String getSoapType();
    
   
    /**
     * Gets the XML Schema definition or <b>null</b> if no definition exists.
     */

    public String getXSDdef(String ind, String nspace, WSDL wsdl) {

	String s = "";
	
	// The type name and element names pass through Util.normalize before they are placed in the
	// schema text.
	s += ind + "<complexType name=\"" + Util.normalize(getSoapType()) + "\">\n";
	s += ind + "\t<sequence>\n";	
	    
	// getFields returns only public fields, inherited ones included, so non-public fields never
	// appear in the schema or on the wire.
	Field flds[] = getType().getFields();
	
	for(int i=0; i < flds.length; i++){
	    
	    String t;
	    try{
		t = wsdl.getSoapType(flds[i].getType());
	    } catch(Exception ex){
		// A field type that the WSDL cannot map still produces an element, with "???" as its type.
		t = "???";
	    }

	    s += ind + "\t\t<element name=\"" +  Util.normalize(flds[i].getName()) + "\" type=\"" + Util.normalize(t) + "\"/>\n";
	}
	    
	s += ind + "\t</sequence>\n";
	s += ind + "</complexType>\n";	


	return s;

    }


    /**
     * Builds the value.
     */

    public Object getValue(SoapConfig cfg, Parameter pm, Entry val, HashMap refs, List edges, String type2) throws SoapException {
	
	Object value;

	try{
	    // The class needs an accessible no-argument constructor, and if it has none the whole
	    // value fails with a SoapException.
	    value = getType().newInstance();
	} catch(Exception ex){
	    throw new SoapException("Cannot create object of '" + getType().getName() + "': " + ex);
	}

	List elements = val.getChildren();
	      
	Parameter p = null;

	for(int i=0, count = elements.size(); i < count; i++){
	    Entry e = (Entry) elements.get(i);
	    String fieldName = e.getLocal();
	      
	    try{
		// Each child's local name must match a public field. A child with no matching field throws
		// and is passed over.
		Class fieldType = getType().getField(e.getLocal()).getType();
		p = new Parameter(cfg, e, fieldType, refs, edges, type2);
		getType().getField(fieldName).set(value, p.getValue());

	    } catch(RingException ex){
		// A RingException means the child refers to an object that is not finished yet, so an edge
		// from this struct to that target field is recorded and the field is filled later through
		// setEdges.
		edges.add(new ParamBag.Edge(pm, ex.to(), ex.field()));

	    } catch(Exception ex){

		// When the child decoded to a SoapArray, which the field cannot take directly, the array
		// is converted with toArray and assigned instead.
		try{
		    if(SoapArray.class == p.getType() && p.getValue() != null)
			getType().getField(fieldName).set(value, ((SoapArray) p.getValue()).toArray());

		} catch(Exception ex2){
		}

	    }

	}

	return value;

    }


    /**
     * Sets the edges (for multi-ref <b>Entry</b>s).
     */

    public void setEdges(Parameter pm, Parameter edge, String name) throws Exception{
	
	// Reflectively assigns the resolved edge value to the named public field of the struct
	// instance held by pm.
	pm.getType().getField(name).set(pm.getValue(), edge.getValue());

    }


    /**
     * Gets an <b>Entry</b> object.
     */

    public Entry getEntry(SoapConfig cfg, Entry pmsEntry, String name, Object pm, Class exactType, ObjectMap objRefs, String xmlns, String xsiPrefix) throws SoapException {

	Entry val = super.getEntry(cfg, pmsEntry, name, pm, exactType, objRefs, xmlns, xsiPrefix);
	if(pm == null)
	  return val;

	// Fields come from exactType rather than getType, so an instance of a subclass also has its
	// extra public fields written.
	Field[] flds = exactType.getFields();

	try{

	    // Each field is encoded under its own name with its declared type, and a null field value
	    // is still passed on to the config.
	    for(int i=0; i < flds.length; i++)
		cfg.getEncEntry(val, flds[i].getName(), flds[i].get(pm), flds[i].getType(), objRefs, null, xsiPrefix);
	     
	} catch(Exception ex){
	    throw new SoapException(ex.toString());
	}
	
	return val;

    }

}
