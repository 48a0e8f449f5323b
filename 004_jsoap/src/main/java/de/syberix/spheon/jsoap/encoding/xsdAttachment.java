package de.syberix.spheon.jsoap.encoding;

import de.syberix.spheon.jsoap.AbstractEncoding;
import de.syberix.spheon.jsoap.Entry;
import de.syberix.spheon.jsoap.ParamBag;
import de.syberix.spheon.jsoap.Parameter;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapException;
import de.syberix.spheon.jsoap.transport.Attachment;
import de.syberix.spheon.jsoap.util.ObjectMap;

import java.util.HashMap;
import java.util.List;

/**
 * The encoding class for attachments.
 *
 * @see AbstractEncoding
 */
public class xsdAttachment extends AbstractEncoding
{
	/**
	 * Returns Attachment.class
	 *
	 */
	public Class getType ()
	{
		return (Attachment.class);
	}

	/**
	 * Returns ""
	 *
	 */
	public String getSoapType ()
	{
		return ("");
	}

	/**
	 * Returns null
	 *
	 * @param sc The soap-configuration.
	 * @param param The parameter-class containing the entry in subEntry.
	 * @param element The entry to convert.
	 * @param idMap HashMap for ids and hrefs.
	 * @param hrefs List for hrefs
	 * @param xsdNS The xsd-namespace to use
	 *
	 */
	public Object getValue (SoapConfig sc, Parameter param, Entry element, HashMap idMap, List hrefs, String xsdNS) throws SoapException
	{
		// Attachments are not decoded from an element here, so this always yields null.
		return (null);
	}

	/**
	 * Create an element-entry in the body of an envolope
	 * based on this class in a specified encoding-namespace
	 * and containing a referenced attachment as value.
	 *
	 * @param sc the soap-configuration
	 * @param baseElement the entry to create the new entry as a subentry.
	 * @param name the name of the new element
	 * @param value the value of the new element
	 * @param type the class of the value as an object
	 * @param idMap a map for marking ids and hrefs
	 * @param xsdNS the xsd-namespace to use (denotation for the schema)
	 * @param xsiNS the xsi-namespace to use (denotation for the instance)
	 *
	 * @return The entry in the body of the envelope containing the encoded parameter
	 */
	public Entry getEntry (SoapConfig sc, Entry baseElement, String name, Object value, Class type, ObjectMap idMap, String xsdNS, String xsiNS) throws SoapException
	{
		Entry element = new Entry (baseElement, name);
		// The element carries only the href and no text value.
		element.noValue ();

		if (value != null)
		{
			Attachment attach = (Attachment) value;
			// Precondition: idMap must already hold an ObjectCount for this attachment.
			ParamBag.ObjectCount oc = (ParamBag.ObjectCount) idMap.get (value);

			// The content ID is assigned and the attachment added to the envelope only when the
			// count is 1. Otherwise the id and prefix already stored are reused.
			if (oc.count == 1)
			{
				// The id is the map id joined to the configured domain. Id 5 gives "5@" plus the
				// domain, and the href then reads "cid:5@" plus the domain.
				oc.id = idMap.getId (value) + "@" + sc.getCidDomain ();
				oc.prefix = "cid:";

				attach.setContentID (oc.id);
				element.getEnvelope ().addAttachment (attach);
			}

			element.setAttribute ("href", oc.prefix + oc.id);
		}
		else
			setNull (element, xsiNS);

		return (element);
	}
}
