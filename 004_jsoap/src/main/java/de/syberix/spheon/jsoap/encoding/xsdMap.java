/*
 * Converts between Hashtable values and a SOAP Map whose children are item elements, each holding
 * a key element followed by a value element. Reading walks the items, decodes the key and the
 * value through Parameter, and puts them into a new Hashtable. Writing enumerates the table and
 * asks the config to encode each key and value under a fresh item. Malformed items, and any pair
 * whose decoding or encoding throws, are skipped, so the result can hold fewer pairs than the
 * input.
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
import java.util.Hashtable;
import java.util.List;

/**
 * Implements <b>xsd:Map</b>.
 */

public class xsdMap extends AbstractEncoding {

    /**
     * Java type handled by this encoding.
     */

    public Class getType() {

	return Hashtable.class;

    }


    /**
     * SOAP type handled by this encoding.
     */

    public String getSoapType() {

	return "Map";

    }


    /**
     * Gets the XML Schema definition or <b>null</b> if no definition exists.
     */

    public String getXSDdef(String ind, String nspace, WSDL wsdl) {

	String s = "";
	  
	// Emits a single self-closing complexType that points at Map in the given namespace, with no
	// element list.
	s += ind + "<complexType name=\"Map\" base=\"" + nspace + ":Map\" />\n";
	

	return s;

    }

   

    /**
     * Builds the value.
     */

    public Object getValue(SoapConfig cfg, Parameter pm, Entry val, HashMap refs, List edges, String type2) throws SoapException {

	// A fresh table is returned even when the entry has no children, so a map without items
	// decodes to an empty Hashtable, not null.
	Hashtable ht = new Hashtable();

	List items = val.getChildren();
      
	if(items != null){  

	    for(int i=0; i < items.size(); i++){
		Entry e = (Entry)items.get(i);
		// Children that are not named item are ignored.
		if(!e.getLocal().equals("item"))
		  continue;
	
		List l = e.getChildren();
		// Only the first two children of an item count, and they must be named key and value in
		// that order, so <item><value/><key/></item> is skipped.
		if(l.size() < 2)
		  continue;
		
		Entry ek = (Entry)l.get(0);
		if(!ek.getLocal().equals("key"))
		    continue;

		Entry ev = (Entry)l.get(1);
		if(!ev.getLocal().equals("value"))
		    continue;

		try{		 
		    // Both halves are decoded with no expected type, so each one's type comes from its own
		    // entry.
		    Parameter pk = new Parameter(cfg, ek, null, refs, edges, null);
		    Parameter pv = new Parameter(cfg, ev, null, refs, edges, null);

		    // Hashtable rejects null keys and values, so a pair that decodes to null throws here
		    // and is dropped by the catch.
		    ht.put(pk.getValue(), pv.getValue());

		} catch(Exception ex){
		   
		}
	    }

	}

	return ht;

    }


    /**
     * Sets the edges (for multi-ref <b>Entry</b>s).
     */

    public void setEdges(Parameter pm, Parameter edge, String name) throws Exception{

	((Hashtable)pm.getValue()).put(name, edge.getValue());
	
    }


    /**
     * Gets an <b>Entry</b> object.
     */

    public Entry getEntry(SoapConfig cfg, Entry pmsEntry, String name, Object pm, Class exactType, ObjectMap objRefs, String xmlns, String xsiPrefix) throws SoapException {

	Entry val = super.getEntry(cfg, pmsEntry, name, pm, exactType, objRefs, xmlns, xsiPrefix);

	if(pm == null)
	  return val;

	Hashtable ht = (Hashtable)pm;
	// Each pair becomes a new item child of val, with key first and value second, which is the
	// order getValue requires.
	Enumeration ke = ht.keys();
	while(ke.hasMoreElements()){
	    Object key = ke.nextElement();
	    Object value = ht.get(key);
	
	    try{
		Entry item = new Entry(val, "item");

		// A null key or value gets an explicit null marker in place of an encoded element, so the
		// item still has both children.
		if(key == null)
		  setNull(new Entry(item, "key"), xsiPrefix);
		else
		  cfg.getEncEntry(item, "key", key, key.getClass(), objRefs, null, xsiPrefix);
		
		if(value == null)
		  setNull(new Entry(item, "value"), xsiPrefix);
		else
		  cfg.getEncEntry(item, "value", value, value.getClass(), objRefs, null, xsiPrefix);
		
	    } catch(Exception ex){

	    }
	}

	return val;

    }


}
