package de.syberix.spheon.jsoap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Handler for SOAP-Messages.
 * 
 * This class works with the SAXParser, for parsing a XML String which contains
 * a SOAP-Message.
 */
class SoapSaxHandler extends DefaultHandler {
	
	/**
	 * Stays null until startDocument. lastEntry is the parent of the element being opened.
	 */
	Envelope result;
	Entry lastEntry, thisEntry;
	
	public SoapSaxHandler () {
		super();
		result    = null;
		lastEntry = null;
		thisEntry = null;
	}
	
	/**
	 * Create an envelope
	 */
	public void startDocument () {
		result = new Envelope();
	}

	/**
	 * Create Fault Object in Body
	 */
	public void endDocument () {
		if (result != null) {
			// The Fault is looked up only after the whole document is read. It is a Body child
			// whose name uses the envelope's prefix.
			Entry fault = result.getBody().getChild(result.getSoapEnvNSPrefix()+"Fault");
			if (fault != null) {
				result.getBody().setFault(Fault.convert(fault));
			}
		}
	}

	/**
	 * Creates Soap-Objects
	 */
	public void startElement (String namespaceURI, String localName, String qName, Attributes atts) {
		// Envelope
		if (localName.equals("Envelope")) {
			// Envelope is matched by local name alone and never becomes thisEntry. Header and Body
			// take the envelope instead of a parent entry.
			colAttrEnv(result, atts);
			// Namespace of Soap-Env
			if(qName.indexOf(":") != -1) {
				// The part before the colon, e.g. "soapenv" in "soapenv:Envelope", is later used
				// to recognise Header, Body and Fault. It is empty under a default namespace.
				result.setSoapEnvNS(qName.substring(0, qName.indexOf(":")));
			} else {
				result.setSoapEnvNS("");
			}
			return;
		}
		// all other
		lastEntry = thisEntry;
		thisEntry = null;
		// The match is on the exact qualified name, so Header and Body must use the same prefix as
		// Envelope.
		if (qName.equals(result.getSoapEnvNSPrefix()+"Header")) {
			thisEntry = new Header(result);
		}
		if (qName.equals(result.getSoapEnvNSPrefix()+"Body")) {
			thisEntry = new Body(result);
		}
		// all other
		if (thisEntry == null) {
			// The element that is still open becomes the parent.
			thisEntry = new Entry(lastEntry, qName);
		}
		// add Attributes
		colAttrEntry(thisEntry, atts);
	}
	
	/**
	 * Moves back to the parent entry
	 */
	public void endElement (String namespaceURI, String localName, String qName) {
		if (thisEntry != null) {
			// An element without children or text gets "", as under the DOM parser.
			if (thisEntry.getChildren() == null && !thisEntry.hasValue())
				thisEntry.setValue("");
			thisEntry = thisEntry.getParent();
		}
	}
	
	/**
	 * Sets the content of the TextNodes
	 */
	public void characters (char [] ch, int start, int length) {
		if (thisEntry != null) {
			// Text is kept only while getChildren() is null, so text after the first child element
			// is dropped.
			if (thisEntry.getChildren() == null) {
				String tmp = "";
				if (thisEntry.hasValue()) {
					tmp = thisEntry.getValue();
				}
				// SAX may split one text node over several calls, so the pieces are appended.
				tmp += new String(ch, start, length);
				thisEntry.setValue(tmp);
			}
		}
	}
	
	/**
	 * Helper method.
	 * Writes XML attributes into the envelope object.
	 * @param env envelope object for adding attributes
	 * @param attrs attributes
	 */
	private void colAttrEnv (Envelope env, Attributes attrs) {
		for (int i=0, j=attrs.getLength(); i<j; i++) {
			String key = attrs.getQName(i);
			if (key.startsWith("xmlns")) {
				if (key.equals("xmlns")) {
					env.addNamespace("", attrs.getValue(i));
				} else {
					// For "xmlns:ns1", substring(6) yields "ns1". A plain "xmlns" registers the
					// default namespace under "".
					env.addNamespace(key.substring(6), attrs.getValue(i));
				}
			} else {
				env.setAttribute( key, attrs.getValue(i));
			}
		}
	}
	
	/**
	 * Helper method.
	 * Writes XML attributes into the entry object.
	 * @param e entry object for adding attributes
	 * @param attrs attributes
	 */
	private void colAttrEntry (Entry e, Attributes attrs) {
		for (int i=0, j=attrs.getLength(); i<j; i++) {
			String key = attrs.getQName(i);
			if (key.startsWith("xmlns")) {
				if (key.equals("xmlns")) {
					e.addNamespace("", attrs.getValue(i));
				} else {
					e.addNamespace(key.substring(6), attrs.getValue(i));
				}
			} else {
				e.setAttribute(key, attrs.getValue(i));
			}
		}
	}

	/**
	 * Returns the SOAP envelope.
	 * @return the Envelope object
	 * @throws SoapException throws an exception if not wellformed
	 */
	public Envelope getEnvelope () throws SoapException {
		// Reached only after a successful parse, because read throws before this on a parse error.
		if (!result.check()) {
			throw new SoapException("Envelope not wellformed.");
		}
		return result;
	}

}
