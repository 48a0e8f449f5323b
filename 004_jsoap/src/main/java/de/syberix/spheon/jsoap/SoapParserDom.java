/*
 * Builds the library's Envelope tree from SOAP XML text with a JAXP DOM parser. read parses the
 * text and takes the root element's prefix as the envelope prefix. It then hands the first Header
 * and the first Body element with that prefix to readHeader and readBody, which copy attributes
 * and build children through the recursive readEntries. Attributes named xmlns or xmlns:p become
 * namespace declarations, and all other attributes are stored as plain attributes. Elements that
 * have element children get child entries, while leaf elements get their concatenated text as
 * value.
 */
package de.syberix.spheon.jsoap;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * SoapParser implementation in DOM.<br>
 */

public class SoapParserDom {
  /**
   * Skips text, comments and other node types, returning the first element child or null;
   * readEntries uses this to decide between child entries and a text value.
   */
  private static Node getFirstRealChild(Node n) {
    Node t = null;

    NodeList nl = n.getChildNodes();
    int len = nl.getLength();

    for (int i = 0; i < len; i++) {
      if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
        t = nl.item(i);
        break;
      }
    }

    return t;
  }

  /**
   * Get all character-data of a node.<br>
   *
   * @return the character-data.
   */
  private static String getNodeData(Node n) {
    // Concatenates only direct text and CDATA children in document order, e.g. "a" followed by a
    // CDATA "b" gives "ab". Text inside nested elements is not included, and an element without
    // text yields the empty string.
    String val = "";

    NodeList nl = n.getChildNodes();
    int len = nl.getLength();

    for (int i = 0; i < len; i++) {
      if (nl.item(i).getNodeType() == Node.TEXT_NODE || nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
        val += nl.item(i).getNodeValue();
      }
    }

    return val;
  }

  /**
   * Reads a List of Entry-objects from the given node.
   */
  private static List readEntries(Entry parent, Node n) throws SoapException {
    List entries = new ArrayList();

    NodeList nl = n.getChildNodes();
    int len = nl.getLength();

    for (int i = 0; i < len; i++) {
      Node no = nl.item(i);

      // Whitespace text and comments between elements are skipped, so only elements become
      // entries.
      if (no.getNodeType() != Node.ELEMENT_NODE)
        continue;

      Entry e = new Entry(parent, no.getNodeName());

      NamedNodeMap nnm = no.getAttributes();
      if (nnm != null) {
        for (int j = 0; j < nnm.getLength(); j++) {
          Node na = nnm.item(j);

          // substring(6) drops the "xmlns:" part, e.g. xmlns:ns1 declares the prefix ns1; a bare
          // xmlns sets the default namespace under the empty prefix.
          if (na.getNodeName().startsWith("xmlns")) {
            if (na.getNodeName().equals("xmlns"))
              e.addNamespace("", na.getNodeValue());
            else
              e.addNamespace(na.getNodeName().substring(6), na.getNodeValue());
          } else
            e.setAttribute(na.getNodeName(), na.getNodeValue());
        }
      }

      // In mixed content, an element that has any element child keeps only its children, and its
      // own text is not stored.
      if (getFirstRealChild(no) != null)
        e.setChildren(readEntries(e, no));
      else
        e.setValue(getNodeData(no));

      entries.add(e);
    }

    // A node with no element children gives null rather than an empty list.
    if (entries.size() < 1) return null;

    return entries;
  }

  private static Header readHeader(Envelope parent, Node n) throws SoapException {
    Header h = new Header(parent);

    NamedNodeMap nnm = n.getAttributes();
    if (nnm != null) {
      for (int j = 0; j < nnm.getLength(); j++) {
        Node na = nnm.item(j);

        if (na.getNodeName().startsWith("xmlns")) {
          if (na.getNodeName().equals("xmlns"))
            h.addNamespace("", na.getNodeValue());
          else
            h.addNamespace(na.getNodeName().substring(6), na.getNodeValue());
        } else
          h.setAttribute(na.getNodeName(), na.getNodeValue());
      }
    }

    h.setChildren(readEntries(h, n));

    return h;
  }

  private static Body readBody(Envelope parent, Node n) throws SoapException {
    Body b = new Body(parent);

    NamedNodeMap nnm = n.getAttributes();
    if (nnm != null) {
      for (int j = 0; j < nnm.getLength(); j++) {
        Node na = nnm.item(j);

        if (na.getNodeName().startsWith("xmlns")) {
          if (na.getNodeName().equals("xmlns"))
            b.addNamespace("", na.getNodeValue());
          else
            b.addNamespace(na.getNodeName().substring(6), na.getNodeValue());
        } else
          b.setAttribute(na.getNodeName(), na.getNodeValue());
      }
    }

    b.setChildren(readEntries(b, n));

    // A Fault element carrying the envelope's prefix stays among the body's children and is also
    // converted into the body's Fault object.
    Entry fault = b.getChild(parent.getSoapEnvNSPrefix() + "Fault");
    if (fault != null) {
      b.setFault(Fault.convert(fault));
    }

    return b;
  }

  public static Envelope read(String data) throws SoapException {
    Envelope soap = new Envelope();

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // SOAP messages must not contain a DTD; refuse DTDs and external entities.
    try {
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (Exception e) {
      // Feature not supported by this parser.
    }
    try {
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (Exception e) {
      // Feature not supported by this parser.
    }
    dbf.setExpandEntityReferences(false);
    DocumentBuilder db = null;
    Document d = null;

    try {
      db = dbf.newDocumentBuilder();
      // Leading whitespace is trimmed because an XML declaration must begin at the first character
      // of the document.
      d = db.parse(new InputSource(new StringReader(data.trim())));
    } catch (Exception e) {
      throw new SoapException("Parser-Exception: " + e);
    }

    if (d == null) {
      throw new SoapException("No document!");
    }

    // The root is accepted on its tag suffix alone, e.g. soap:Envelope or a bare Envelope.
    if (!d.getDocumentElement().getTagName().endsWith("Envelope")) {
      throw new SoapException("No envelope found!");
    }

    String tn = d.getDocumentElement().getTagName();
    if (tn.indexOf(":") != -1) {
      // The prefix before the colon becomes the envelope prefix used to find Header, Body and
      // Fault; an unprefixed root sets the empty prefix.
      soap.setSoapEnvNS(tn.substring(0, tn.indexOf(":")));
    } else
      soap.setSoapEnvNS("");

    NamedNodeMap nnm = d.getDocumentElement().getAttributes();
    if (nnm != null) {
      for (int i = 0; i < nnm.getLength(); i++) {
        Node n = nnm.item(i);

        if (n.getNodeName().startsWith("xmlns")) {
          if (n.getNodeName().equals("xmlns"))
            soap.addNamespace("", n.getNodeValue());
          else
            soap.addNamespace(n.getNodeName().substring(6), n.getNodeValue());
        } else
          soap.setAttribute(n.getNodeName(), n.getNodeValue());
      }
    }

    // getElementsByTagName matches qualified names among all descendants, so the first match in
    // document order is taken even if it is nested deeper.
    NodeList nl_header = d.getDocumentElement().getElementsByTagName(soap.getSoapEnvNSPrefix() + "Header");

    if (nl_header.getLength() > 0) {
      soap.setHeader(readHeader(soap, nl_header.item(0)));
    }

    NodeList nl_body = d.getDocumentElement().getElementsByTagName(soap.getSoapEnvNSPrefix() + "Body");

    if (nl_body.getLength() > 0) {
      soap.setBody(readBody(soap, nl_body.item(0)));
    } else throw new SoapException("No body found!");

    // The assembled envelope is validated before it is returned; a failed check is thrown as a
    // SoapException, not returned as a fault.
    if (soap.check())
      return soap;
    else
      throw new SoapException("Envelope not wellformed.");
  }
}
