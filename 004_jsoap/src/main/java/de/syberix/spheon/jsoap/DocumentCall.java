package de.syberix.spheon.jsoap;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A document/literal call: the request document becomes the body content as it is, without
 * xsi types, and the body content of the answer is returned as a Document.
 */
public class DocumentCall
{
  /**
   * Stays null until setDocument is called; getEnvelope then gives an empty body.
   */
  private Document document;

  /**
   * The configuration, namespace URI and method name are not used; the document carries its own
   * element names.
   */
  public DocumentCall(SoapConfig sc, String namespaceUri, String methodName)
  {
  }

  public void setDocument(Document document)
  {
    this.document = document;
  }

  /**
   * A new envelope whose body holds the document element as its root child.
   */
  public Envelope getEnvelope()
  {
    Envelope env = new Envelope();
    Body body = env.getBody();
    // Without a document the body has no child, and getRootChild on such a message gives null.
    if (document != null)
      readEntry(body, document.getDocumentElement());
    return env;
  }

  /**
   * The body's root child of the answer as a new Document, or null when the body is empty. The
   * namespaces in scope are declared on the root so that the document stands alone.
   */
  public Document getResults(Envelope response) throws Exception
  {
    Entry root = response.getBody().getRootChild();
    if (root == null)
      return null;
    // Inherited declarations are copied onto root, and root's own prefixes are kept, so
    // root.toString() parses with every prefix bound.
    root.addNamespace(root.getNamespaces());
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness lets the returned DOM report prefixes and URIs.
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(root.toString())));
  }

  /**
   * Copies element n and its subtree under parent, as the DOM parser reads a message: xmlns
   * attributes become namespace declarations, and only leaves keep their text.
   */
  private static void readEntry(Entry parent, Node n)
  {
    Entry e = new Entry(parent, n.getNodeName());
    // A document built with createElementNS has no xmlns attributes: declare its namespace here.
    String pre = n.getPrefix() == null ? "" : n.getPrefix();
    // A declaration is added only when the URI differs from the one in scope, so a child in its
    // parent's namespace does not repeat it.
    if (n.getNamespaceURI() != null && !n.getNamespaceURI().equals(e.getNamespace(pre)))
      e.addNamespace(pre, n.getNamespaceURI());
    NamedNodeMap nnm = n.getAttributes();
    for (int j = 0; nnm != null && j < nnm.getLength(); j ++)
    {
      Node na = nnm.item(j);
      // An xmlns or xmlns:p attribute becomes a declaration, so it is never written twice as a
      // plain attribute.
      if (na.getNodeName().equals("xmlns"))
        e.addNamespace("", na.getNodeValue());
      else if (na.getNodeName().startsWith("xmlns:"))
        e.addNamespace(na.getNodeName().substring(6), na.getNodeValue());
      else
        e.setAttribute(na.getNodeName(), na.getNodeValue());
    }
    NodeList nl = n.getChildNodes();
    boolean leaf = true;
    String text = "";
    for (int i = 0; i < nl.getLength(); i ++)
    {
      // Comments and processing instructions are dropped, and text next to child elements is lost.
      Node c = nl.item(i);
      if (c.getNodeType() == Node.ELEMENT_NODE)
      {
        leaf = false;
        readEntry(e, c);
      }
      else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
        text += c.getNodeValue();
    }
    // Adjacent text and CDATA nodes are joined, so "a" followed by a CDATA "b" gives "ab". An
    // empty leaf still gets "" as its value.
    if (leaf)
      e.setValue(text);
  }
}
