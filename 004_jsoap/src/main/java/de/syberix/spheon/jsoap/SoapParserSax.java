package de.syberix.spheon.jsoap;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parser for SOAP-Messages with SAXParser.
 * 
 * This class offers a static method to parse a XML String which contains
 * a SOAP-Message.
 * <p>The resulting SOAP-Message is output as a <code>de.syberix.spheon.jsoap.Envelope</code>  
 * object.</p>
 */
public class SoapParserSax {
    
	/**
	 * Reads a XML String and returns a <code>de.syberix.spheon.jsoap.Envelope</code> object.
	 * The SAX Driver, which implements the SAX2-API must be transmitted.
	 * @param in The XML String
	 * @param driver The Class Name of the SAX Parser Driver
	 * @return a SOAP-Message as Envelope
	 * @throws SoapException Error, wben a SOAP message isn't wellformed.
	 */
    static public Envelope read (String in, String driver) throws SoapException{
    	// The handler both builds the envelope and receives parse errors; its envelope is read
    	// only after parsing ends.
    	SoapSaxHandler mySoapHandler = new SoapSaxHandler();
    	try {
    		XMLReader poParser = null;
    		if (driver == null) {
    			poParser = XMLReaderFactory.createXMLReader();
    		} else {
    			poParser = XMLReaderFactory.createXMLReader(driver);
    		}
    		// The handler matches qualified names and reads xmlns declarations from the attribute
    		// list, which SAX reports only with this feature on.
    		poParser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
    		poParser.setContentHandler(mySoapHandler);
    		poParser.setErrorHandler(mySoapHandler);
    		// External entities are resolved to nothing
    		poParser.setEntityResolver(new EntityResolver() {
    			public InputSource resolveEntity(String publicId, String systemId) {
    				// Every external entity or DTD reference gets empty input, so nothing outside
    				// the given string is read.
    				return new InputSource(new StringReader(""));
    			}
    		});
    		// Whitespace before an XML declaration would make the parse fail, hence the trim. A
    		// null input also ends up as a SoapException.
    		poParser.parse(new InputSource(new StringReader(in.trim())));
    	} catch (Exception e) {
    		// Any failure, including an unknown driver class, becomes a SoapException that keeps
    		// only the text of the original exception.
    		throw new SoapException("Parser-Exception: " + e);
    	}
    	return mySoapHandler.getEnvelope();
    }
	
    /**
	 * Reads a XML String and returns a <code>de.syberix.spheon.jsoap.Envelope</code> object.
	 * The DEFAULT SAX Driver is used.
	 * @param in The XML String
	 * @return a SOAP-Message as Envelope
	 * @throws SoapException Error, wben a SOAP message isn't wellformed.
	 */    
    static public Envelope read (String in) throws SoapException{
    	return read(in, null);
    }
   
    
}
