package de.syberix.spheon.jsoap.encoding;

import de.syberix.spheon.jsoap.AbstractEncoding;
import de.syberix.spheon.jsoap.Entry;
import de.syberix.spheon.jsoap.Fault;
import de.syberix.spheon.jsoap.Parameter;
import de.syberix.spheon.jsoap.SoapArray;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapException;
import de.syberix.spheon.jsoap.util.ObjectMap;
import de.syberix.spheon.jsoap.util.OffsetArray;
import de.syberix.spheon.jsoap.util.SparseArray;
import de.syberix.spheon.jsoap.util.Util;
import de.syberix.spheon.jsoap.wsdl.WSDL;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The encoding class for arrays.
 *
 * @see AbstractEncoding
 */
public class xsdArray extends AbstractEncoding
{
	private String encNSStr = "";
	private String encNSurn;
	private String encClassStr;
	private AbstractEncoding enc = null;
	private SoapConfig sc;
	private ObjectMap objMap;
	private String xsdNS;
	private String xsiNS;
	private String aryNS;

	/**
	 * Returns SoapArray.class
	 *
	 */
	public Class getType ()
	{
		return (SoapArray.class);
	}

	/**
	 * Returns "anyType"
	 *
	 */
	public String getSoapType ()
	{
		return ("anyType");
	}

	/**
	 * Get a schema-definition for an untyped array-class.
	 *
	 * @param indent The indention.
	 * @param wsdl The WSDL-class, used to search for schema-namespaces and store them there.
	 *
	 */
	public String getXSDdefArray (String indent, WSDL wsdl)
	{
		String xsd = "";

		xsd += indent + "<complexType name=\"ArrayOfanyType\">\n";
		xsd += indent + "\t<complexContent>\n";
		xsd += indent + "\t\t<restriction base=\"SOAP-ENC:Array\">\n";
		xsd += indent + "\t\t\t<attribute ref=\"SOAP-ENC:arrayType\" wsdl:arrayType=\"anyType[]\"/>\n";
		xsd += indent + "\t\t</restriction>\n";
		xsd += indent + "\t</complexContent>\n";
		xsd += indent + "</complexType>\n";

		return (xsd);
	}

	/**
	 * Get a schema-definition for a typed array-class.
	 *
	 * @param indent The indention.
	 * @param wsdl The WSDL-class, used to search for schema-namespaces and store them there.
	 * @param localName The name of the array, if possible the class's name without it's package.
	 * @param typeName The equivalent to the type of all the items being stored in the array.
	 * @param dimensions The arrays dimensions.
	 *
	 */
	public String getXSDdefArray (String indent, WSDL wsdl, String localName, String typeName, int dimensions)
	{
		String xsd = "";

		xsd += indent + "<complexType name=\"" + Util.normalize (localName) + "\">\n";
		xsd += indent + "\t<complexContent>\n";
		xsd += indent + "\t\t<restriction base=\"SOAP-ENC:Array\">\n";
		xsd += indent + "\t\t\t<attribute ref=\"SOAP-ENC:arrayType\" wsdl:arrayType=\"" + typeName;

		for (int i = 0; i < dimensions; i++)
			xsd += "[]";

		xsd += "\"/>\n";
		xsd += indent + "\t\t</restriction>\n";
		xsd += indent + "\t</complexContent>\n";
		xsd += indent + "</complexType>\n";

		return (xsd);
	}

	/**
	 * Return an array as an SoapArray-object.
	 *
	 * @param sc the soap-configuration
	 * @param param the matching parameter-class
	 * @param element the element-entry in envelope to convert.
	 * @param idMap a hashmap for marking ids and hrefs
	 * @param hrefs a list to store hrefs in
	 * @param xsdNS the xsd-namespace
	 *
	 */
	public Object getValue (SoapConfig sc, Parameter param, Entry element, HashMap idMap, List hrefs, String xsdNS) throws SoapException
	{
		String arrayType = null;
		int dimensions[] = null, upper[], offset[] = null;
		int start = 0, end = 0;
		List children;
		SparseArray sparse;
		OffsetArray array;

		arrayType = element.getAttribute (element.getFullAttribute ("arrayType"));

		if (arrayType != null)
		{
			start = arrayType.lastIndexOf ("[");
			end = arrayType.lastIndexOf ("]");

			if (start < 0 || end < 0)
			{
				/* the arrayType-attribute has no array bounds */
				throw (new SoapException ("Parameter '" + element.getName () + "': could not find array bounds.", new Fault (null, "env:Server", "Parameter '" + element.getName () + "': could not find array bounds.", sc.getActor (), "Parameter '" + element.getName () + "': could not find array bounds.")));
			}
		}

		children = element.getChildren ();

		try
		{
			// Without an arrayType attribute, start and end stay 0, so this throws into the catch.
			// An empty "[]" and non-numeric bounds also end there, and the size is then taken from
			// the child count. Example: "xsd:int[2,3]" gives start 7, end 11 and dimensions {2,3}.
			if (start + 1 >= end)
				throw (new IndexOutOfBoundsException ());

			StringTokenizer st = new StringTokenizer (arrayType.substring (start + 1, end).trim (), ",");

			dimensions = new int[st.countTokens ()];

			for (int i = 0; i < dimensions.length; i++)
				dimensions[i] = Integer.parseInt (st.nextToken ());
		}
		catch (Exception e)
		{
			/* no arrayType specified, we have to look for the dimension of the array! */
			dimensions = new int[1];

			if (children != null)
				dimensions[0] = children.size ();
			else
				dimensions[0] = 0;
		}

		String encType, tmp;

		// An untyped array decodes its items as strings. The prefix comes from the element's
		// schema namespace, falls back to "xsi", and is left off when it is empty.
		if (arrayType == null)
		{
			/* we have an untyped array! */
			tmp = sc.getSchema (element.getNamespaces ());

			if (tmp == null)
				tmp = "xsi";

			if (tmp.length () > 0)
				tmp += ":";

			encType = tmp + "string";
		}
		else
			/* we have an typed array! */
			encType = arrayType.substring (0, start);

		// Each bound is at least 0 and the running product is checked after every step, so the
		// long product cannot overflow before the check catches it.
		long totalSize = 1;

		for (int i = 0; i < dimensions.length; i++)
		{
			if (dimensions[i] < 0)
				throw (new SoapException ("Parameter '" + element.getName () + "': invalid array bounds.", new Fault (null, "env:Server", "Parameter '" + element.getName () + "': invalid array bounds.", sc.getActor (), "Parameter '" + element.getName () + "': invalid array bounds.")));

			totalSize *= dimensions[i];

			if (totalSize > Integer.MAX_VALUE)
				throw (new SoapException ("Parameter '" + element.getName () + "': invalid array bounds.", new Fault (null, "env:Server", "Parameter '" + element.getName () + "': invalid array bounds.", sc.getActor (), "Parameter '" + element.getName () + "': invalid array bounds.")));
		}

		// Upper bounds are inclusive. A dimension of 0 gives -1, an empty range.
		upper = new int[dimensions.length];

		for (int i = 0; i < dimensions.length; i++)
			upper[i] = dimensions[i] - 1;

		String offsetStr = element.getFullAttribute ("offset");

		if (offsetStr == null)
		{
			/* offset is not specified, so we will set it to {0,0,...} */
			offset = new int [dimensions.length];

			for (int i = 0; i < offset.length; i++)
				offset[i] = 0;
		}
		else
		{	/* offset is specified! */
			offsetStr = element.getAttribute (offsetStr);

			try
			{
				// Only the first bracket group is read. For example, "[2]" gives offset {2}.
				StringTokenizer st = new StringTokenizer (offsetStr.substring (offsetStr.indexOf ("[") + 1, offsetStr.indexOf ("]")), ",");

				offset = new int[st.countTokens ()];

				for (int i = 0; i < offset.length; i++)
					offset[i] = Integer.parseInt (st.nextToken ());

				// This is thrown inside the try but rethrown below, so it keeps its own message
				// instead of becoming "invalid offset".
				if (dimensions.length != offset.length)
					throw (new SoapException ("Parameter '" + element.getName () + "': offset does not match dimensions.", new Fault (null, "env:Server", "Parameter '" + element.getName () + "': offset does not match dimensions.", sc.getActor (), "Parameter '" + element.getName () + "': offset does not match dimensions.")));
			}
			catch (SoapException re)
			{
				throw (re);
			}
			catch (Exception e)
			{
				throw (new SoapException ("Parameter '" + element.getName () + "': invalid offset.", new Fault (null, "env:Server", "Parameter '" + element.getName () + "': invalid offset.", sc.getActor (), "Parameter '" + element.getName () + "': invalid offset.")));
			}
		}

		// The search starts at index 1, so ctr counts the total nesting depth. "xsd:int[]" gives
		// 2, and plain "xsd:int" gives 1.
		int ctr, index;

		ctr = 1;
		index = 0;

		if (encType != null)
			while ((index = encType.indexOf ("[", index + 1)) > -1)
				ctr++;

		if (ctr > 1)
			/* get to the base-type of the m-dimensional array */
			encType = encType.substring (0, encType.indexOf ("["));

		// For anyType, the item type is taken from the first child's type attribute only. Without
		// children it stays anyType.
		if (Util.getLocal (encType).equals ("anyType"))
		{
			/* encoding type is anyType so look up the type! */
			Entry first = element.getFirstChild ();

			if (first != null)
			{
				/* got an entry for this, so get type-attribute of entry as type. */
				encType = first.getAttribute (first.getFullAttribute ("type"));
			}
		}

		Class encTypeClass;

		try
		{
			// The prefix is resolved through the element's own namespace declarations. Any failure
			// other than a SoapException, including a null lookup, is reported as a missing
			// encoding-class.
			encTypeClass = sc.getEncInstance (sc.getEncClass ((String) element.getNamespaces ().get (Util.getPrefix (encType)), Util.getLocal (encType))).getType ();
		}
		catch (SoapException re)
		{
			throw (re);
		}
		catch (Exception e)
		{
			throw (new SoapException ("Parameter '" + element.getName () + "': could not find encoding-class. ", new Fault (null, "env:Server", "Parameter '" + element.getName () + "': could not find encoding-class.", sc.getActor (), "Parameter '" + element.getName () + "': could not find encoding-class.")));
		}

		try
		{
			int len = 0;

			if (children != null)
				len = children.size ();

			Entry child = element.getFirstChild ();
			boolean createMultidim = false;

			// Only the first child decides the layout. No children, or a first child with a
			// position attribute, selects the sparse form.
			if (child == null || (child != null && child.getFullAttribute ("position") != null))
				createMultidim = true;

			if (!createMultidim)
			{
				// In the dense form, items fill the internal array in document order. Nested items
				// are decoded as untyped SoapArrays, and the rest use the item type.
				array = new OffsetArray (offset, upper);
				Parameter params[] = new Parameter[len];
				Object values[] = new Object[len];

				for (int i = 0; i < len; i++)
				{
					child = (Entry) children.get (i);

					if (ctr == 1)
						params[i] = new Parameter (sc, child, null, idMap, hrefs, encType);
					else
						params[i] = new Parameter (sc, child, (SoapArray.class), idMap, hrefs, null);

					values[i] = params[i].getValue ();
				}

				array.setInternalArray (values);

				if (ctr != 1)
					return (new SoapArray (ctr, encTypeClass, array));
				else
					return (new SoapArray (encTypeClass, array));
			}
			else
			{
				sparse = new SparseArray (upper);

				Parameter params;

				for (int i = 0; i < len; i++)
				{
					child = (Entry) children.get (i);
					String aPos = child.getAttribute (child.getFullAttribute ("position"));

					// In the sparse form, children without a position attribute are skipped.
					if (aPos != null)
					{
						StringTokenizer st = new StringTokenizer (aPos.substring (aPos.indexOf ("[") + 1, aPos.indexOf ("]")), ",");
						int[] pos = new int[st.countTokens ()];

						for (int j = 0; j < pos.length; j++)
							pos[j] = Integer.parseInt (st.nextToken ());

						if (ctr == 1)
							params = new Parameter (sc, child, null, idMap, hrefs, encType);
						else
							params = new Parameter (sc, child, (SoapArray.class), idMap, hrefs, null);

						sparse.set (pos, params.getValue (), false);
					}
				}

				if (ctr != 1)
					return (new SoapArray (ctr, encTypeClass, sparse));
				else
					return (new SoapArray (encTypeClass, sparse));
			}
		}
		catch (SoapException re)
		{
			// A nested failure gets one more fault per level before it is rethrown.
			re.addFault (new Fault (null, "env:Server", re.getMessage (), sc.getActor (), re.getMessage ()));
			throw (re);
		}
		catch (Exception e)
		{
			// Malformed position strings and cast errors also end here, under the encoding-class
			// message.
			throw (new SoapException ("Parameter '" + element.getName () + "': could not find encoding-class.", new Fault (null, "env:Server", "Parameter '" + element.getName () + "': could not find encoding-class.", sc.getActor (), "Parameter '" + element.getName () + "': could not find encoding-class.")));
		}
	}

	/**
	 * Return a "null" value of this parameter's type in this encoding.
	 *
	 * @param sc the soap-configuration
	 * @param param the matching parameter-class
	 * @param element the element-entry in envelope to convert.
	 * @param idMap a hashmap for marking ids and hrefs
	 * @param hrefs a list to store hrefs in
	 * @param xsdNS the xsd-namespace
	 *
	 */
	public Object getNullValue (SoapConfig sc, Parameter param, Entry element, HashMap idMap, List hrefs, String xsdNS) throws SoapException
	{
		String arrayType = null;

		arrayType = element.getAttribute (element.getFullAttribute ("arrayType"));

		if (arrayType == null)
			/* we have an untyped array, its items are strings as in getValue */
			return (new SoapArray (String.class));

		// Here ctr starts at 0 and counts every "[" after position 0. That matches getValue's
		// count: "xsd:int[][3]" gives 2.
		int ctr = 0, index = 0;

		while ((index = arrayType.indexOf ("[", index + 1)) > -1)
			ctr++;

		// Cutting at the first "[" strips all bracket groups and leaves the leaf type.
		String encType = arrayType.substring (0, arrayType.indexOf ("["));
		Class encTypeClass;

		try
		{
			encTypeClass = sc.getEncInstance (sc.getEncClass ((String) element.getNamespaces ().get (Util.getPrefix (encType)), Util.getLocal (encType))).getType ();
		}
		catch (SoapException re)
		{
			throw (re);
		}
		catch (Exception e)
		{
			throw (new SoapException ("Parameter '" + element.getName () + "': could not find encoding-class. ", new Fault (null, "env:Server", "Parameter '" + element.getName () + "': could not find encoding-class.", sc.getActor (), "Parameter '" + element.getName () + "': could not find encoding-class.")));
		}

		SoapArray value;

		if (ctr == 1)
			value = new SoapArray (encTypeClass);
		else
			value = new SoapArray (ctr, encTypeClass);

		return (value);
	}

	/**
	 * Create an element-entry in the body of an envolope
	 * based on this class in a specified encoding-namespace
	 * and containing an array as value.
	 *
	 * @param sc the soap-configuration
	 * @param baseElement the entry to create the new entry as a subentry.
	 * @param name the name of the new element
	 * @param value the value of the new element
	 * @param type the class of the value as an object
	 * @param objMap a map for marking ids and hrefs
	 * @param xsdNS the xsd-namespace to use (denotation for the schema)
	 * @param xsiNS the xsi-namespace to use (denotation for the instance)
	 *
	 * @return The entry in the body of the envelope containing the encoded parameter
	 */
	public Entry getEntry (SoapConfig sc, Entry baseElement, String name, Object value, Class type, ObjectMap objMap, String xsdNS, String xsiNS) throws SoapException
	{
		Entry arrayEntry;

		// Byte arrays go to dedicated encodings before any of this instance's fields are touched.
		if ((byte[].class).equals (type))
			return (sc.getEncEntry (baseElement, name, value, type, objMap, xsdNS, xsiNS, new xsdBase64 ()));

		if ((Byte[].class).equals (type))
			return (sc.getEncEntry (baseElement, name, value, type, objMap, xsdNS, xsiNS, new xsdHex ()));

		// These fields pass this call's context to setEntryType, writeArray and writeSoapArray.
		// They must be set before those run.
		this.sc = sc;
		this.objMap = objMap;
		this.xsdNS = xsdNS;
		this.xsiNS = xsiNS;

		arrayEntry = new Entry (baseElement, name);

		// An existing SOAP-ENC prefix is reused. Otherwise a new one is declared on this entry.
		aryNS = arrayEntry.getNamespacePrefix ("http://schemas.xmlsoap.org/soap/encoding/");

		if (aryNS == null)
		{
			aryNS = sc.getNextNamespace (arrayEntry.getNamespaces ());

			arrayEntry.addNamespace (aryNS, "http://schemas.xmlsoap.org/soap/encoding/");
		}

		arrayEntry.setAttribute (xsiNS + ":type", aryNS + ":Array");
		// This placeholder stays only when type is null. setEntryType replaces it in every other
		// path.
		arrayEntry.setAttribute (aryNS + ":arrayType", xsdNS + ":string[0]");

		// A null value with a known type is still marked nil and still gets its type attributes
		// written below.
		if (value == null || type == null)
		{
			setNull (arrayEntry, xsiNS);

			if (type == null)
				return (arrayEntry);
		}

		if (!(SoapArray.class).equals (type))
		{
			/* array is not a SoapArray-class! */
			/* so we create an entry from it, using reflection */
			writeArray (arrayEntry, value, type);
		}
		else
		{
			// A null SoapArray is marked nil but still writes its declared type.
			if (value != null && ((SoapArray) value).isNull ())
				setNull (arrayEntry, xsiNS);

			writeSoapArray (arrayEntry, (SoapArray) value);
		}

		return (arrayEntry);
	}

	/**
	 * Set the type of an element's entry.
	 *
	 * @param sc the soap-configuration
	 * @param entry the element where the type has to be set on
	 * @param type the type
	 * @param baseType the type's base-type
	 * @param arrayDepth the arraydepth of the baseType
	 * @param arraySize the arraysize of the baseType
	 *
	 */
	private AbstractEncoding setEntryType (SoapConfig sc, Entry entry, Class type, Class baseType, int arrayDepth, int[] arraySize) throws SoapException
	{
		AbstractEncoding enc = null;

		try
		{
			// If no prefix maps to the base type's encoding namespace, a fresh prefix is declared
			// for it.
			encNSStr = sc.getEncNamespace (entry.getNamespaces (), baseType);

			if (encNSStr == null)
			{
				encNSStr = sc.getNextNamespace (entry.getNamespaces ());
				encNSurn = sc.searchEncClassNS (baseType);
				entry.addNamespace (encNSStr, encNSurn);
			}

			encClassStr = sc.getEncClass (entry.getNamespace (encNSStr), baseType);
			enc = sc.getEncInstance (encClassStr);

			// Inner levels are written as "[]" and the sizes go in the last group. For example,
			// depth 2 with size {3} gives "[][3]", and depth 1 with {2,3} gives "[2,3]".
			String areaStr = "";

			for (int i = 0; i < arrayDepth - 1; i++)
				areaStr += "[]";

			areaStr += "[";

			for (int i = 0; i < arraySize.length; i++)
				areaStr += arraySize[i] + ",";

			areaStr = areaStr.substring (0, areaStr.length () - 1) + "]";

			entry.setAttribute (aryNS + ":arrayType", encNSStr + ":" + enc.getSoapType () + areaStr);

			// The attribute names the leaf type, but the returned encoding and the encNSStr field
			// end up describing the direct item type. Callers use both for the items.
			if (!type.equals (baseType))
			{
				encNSStr = sc.getEncNamespace (entry.getNamespaces (), type);

				if (encNSStr == null)
				{
					encNSStr = sc.getNextNamespace (entry.getNamespaces ());
					encNSurn = sc.searchEncClassNS (type);
					entry.addNamespace (encNSStr, encNSurn);
					xsdNS = encNSStr;
				}

				encClassStr = sc.getEncClass (entry.getNamespace (encNSStr), type);
				enc = sc.getEncInstance (encClassStr);
			}

			return (enc);
		}
		catch (Exception e)
		{
			// Every failure, including one from encoding lookup, comes back with only its toString
			// text.
			throw (new SoapException (e.toString ()));
		}
	}

	/**
	 * Create an element-entry in the body of an envolope
	 * based on this class in a specified encoding-namespace
	 * and containing an array as value.
	 *
	 * @param baseElement the entry to create the new entry as a subentry.
	 * @param value the java-array to be encoded
	 * @param type the class of the javaarray
	 *
	 */
	private void writeArray (Entry baseElement, Object value, Class type) throws SoapException
	{
		int arrayLength;

		if (value != null)
			arrayLength = Array.getLength (value);
		else
			arrayLength = 0;

		int arrayDepth;
		Class baseType = Util.baseType (sc, type);

		arrayDepth = Util.arrayDepth (type);

		// Only the outer length is known here. An int[][] of length 3 is declared as int "[][3]".
		AbstractEncoding enc = setEntryType (sc, baseElement, baseType, baseType, arrayDepth, new int[]{arrayLength});

		// A null array still gets its arrayType declared, with size 0.
		if (value == null)
			return;

		for (int i = 0; i < arrayLength; i++)
		{
			Object item = Array.get (value, i);

			if (arrayDepth > 1)
			{
				/* class of the sub-array with one dimension less */
				Class classType = Array.newInstance (baseType, new int [arrayDepth - 1]).getClass ();
				sc.getEncEntry (baseElement, "item", item, classType, objMap, null, xsiNS);
			}
			else
				sc.getEncEntry (baseElement, "item", item, baseType, objMap, encNSStr, xsiNS, enc);
		}
	}

	/**
	 * Create an element-entry in the body of an envolope
	 * based on this class in a specified encoding-namespace
	 * and containing an soaparray as value.
	 *
	 * @param baseElement the entry to create the new entry as a subentry.
	 * @param soapArray the soaparray to be encoded
	 *
	 */
	private void writeSoapArray (Entry baseElement, SoapArray soapArray) throws SoapException
	{
		int upper[] = {0};
		Class classType = String.class;
		Class baseType = String.class;
		int arrayDepth = 0;

		// A missing or null SoapArray is declared as a string array of size 0.
		if (soapArray != null)
		{
			if (!soapArray.isNull ())
			{
				// getUpper holds inclusive bounds, so adding 1 to a copy gives the sizes. For
				// example, {1,2} becomes "[2,3]".
				upper = new int[soapArray.getUpper ().length];

				System.arraycopy (soapArray.getUpper (), 0, upper, 0, soapArray.getUpper ().length);

				for (int i = 0; i < upper.length; i++)
					upper[i]++;
			}

			classType = soapArray.getType ();
			baseType = soapArray.getLeafType ();
			arrayDepth = soapArray.getDepth ();
		}

		AbstractEncoding enc = setEntryType (sc, baseElement, classType, baseType, arrayDepth, upper);

		if (soapArray == null)
			return;

		if (soapArray.isNull ())
			return;

		// Types 1 and 2 are written densely. The offset attribute appears only when some lower
		// bound is nonzero, so {0,2} writes "[0,2]" and {0,0} writes nothing.
		if (soapArray.getArrayType () == 2 || soapArray.getArrayType () == 1)
		{
			int[] lower = new int[soapArray.getLower ().length];

			System.arraycopy (soapArray.getLower (), 0, lower, 0, soapArray.getLower ().length);

			boolean nonZero = false;
			String posStr = "";

			for (int i = 0; i < lower.length; i++)
			{
				if (lower[i] != 0)
					nonZero = true;

				posStr += "," + lower[i];
			}

			if (nonZero)
			{
				posStr = "[" + posStr.substring (1) + "]";
				baseElement.setAttribute (aryNS + ":offset", posStr);
			}

			Object[] values = soapArray.getOffsetArray ().getInternalArray ();

			for (int i = 0; i < values.length; i++)
				sc.getEncEntry (baseElement, "item", values[i], soapArray.getType (), objMap, encNSStr, xsiNS, enc);
		}

		// In type 3, each stored item is written with its key as position. For example, {1,4}
		// gives "[1,4]".
		if (soapArray.getArrayType () == 3)
		{
			Set set = soapArray.getSparseArray ().entrySet ();

			for (Iterator i = set.iterator (); i.hasNext ();)
			{
				SparseArray.IteratorEntry entry = (SparseArray.IteratorEntry) i.next ();
				Entry e = sc.getEncEntry (baseElement, "item", entry.getValue (), soapArray.getType (), objMap, encNSStr, xsiNS, enc);
				int[] key = (int[]) entry.getKey ();
				String posStr = "";

				for (int j = 0; j < key.length; j++)
					posStr += "," + key[j];

				posStr = "[" + posStr.substring (1) + "]";

				e.setAttribute (aryNS + ":position", posStr);
			}
		}
	}
}
