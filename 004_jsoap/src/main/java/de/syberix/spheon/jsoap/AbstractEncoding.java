package de.syberix.spheon.jsoap;

import de.syberix.spheon.jsoap.util.ObjectMap;
import de.syberix.spheon.jsoap.wsdl.WSDL;

import java.util.HashMap;
import java.util.List;

/**
 * Base class of all encoders. An encoder turns one Java type into an Entry and back, and names
 * the SOAP type it writes as xsi:type.
 */
public abstract class AbstractEncoding
{
  /**
   * The Java class this encoder produces and consumes.
   */
  public abstract Class getType();

  /**
   * The XSD local type name, without a prefix.
   */
  public abstract String getSoapType();

  /**
   * Decodes entry. idMap maps "#id" to Parameters, edges collects ring references and type2 is the
   * element type inherited from an array, e.g. "xsd:int".
   */
  public abstract Object getValue(SoapConfig sc, Parameter param, Entry entry,
    HashMap idMap, List edges, String type2) throws SoapException;

  /**
   * Called for an entry marked null or nil. The default value is null.
   */
  public Object getNullValue(SoapConfig sc, Parameter param, Entry entry,
    HashMap idMap, List edges, String type2) throws SoapException
  {
    return null;
  }

  /**
   * Creates the child entry name under parent with xsi:type set to this encoder's SOAP type in
   * the typeNsPrefix namespace. A null value is marked nil. Subclasses add the text or children.
   */
  public Entry getEntry(SoapConfig sc, Entry parent, String name, Object value,
    Class type, ObjectMap objMap, String typeNsPrefix, String xsiPrefix)
    throws SoapException
  {
    // The Entry constructor appends the new entry to parent, so even a nil value leaves an element
    // in the tree.
    Entry entry = new Entry(parent, name);
    // A default namespace ("") gives an unprefixed type name.
    if (typeNsPrefix == null || typeNsPrefix.length() == 0)
      entry.setAttribute(xsiPrefix + ":type", getSoapType());
    else
      entry.setAttribute(xsiPrefix + ":type", typeNsPrefix + ":" + getSoapType());
    // The type is set before the nil mark, so a null value is still written with its xsi:type
    // beside xsi:nil="true".
    if (value == null)
      setNull(entry, xsiPrefix);
    return entry;
  }

  /**
   * Patches a ring reference after decoding. Encoders without references do nothing.
   */
  public void setEdges(Parameter from, Parameter to, String field) throws Exception
  {
  }

  /**
   * Gets the XML Schema definition or <b>null</b> if no definition exists.
   */
  public String getXSDdef(String indent, String nsPrefix, WSDL wsdl)
  {
    return null;
  }

  /**
   * Marks entry as nil and drops any text.
   */
  protected void setNull(Entry entry, String xsiPrefix)
  {
    // xsiPrefix comes from the caller, so "xsi" gives xsi:nil="true".
    entry.setAttribute(xsiPrefix + ":nil", "true");
    // This clears hasValue, so any text a subclass set earlier is not written.
    entry.noValue();
  }
}
