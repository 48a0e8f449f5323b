/*
 * Holds one named SOAP value together with its Java type, either built directly from a Java value
 * or decoded from an XML Entry. Decoding first registers the entry's id in the shared idHM map,
 * then follows an href to another Parameter if there is one. Otherwise it picks an encoding class
 * name from the expected Java type or from the entry's XML type attributes, and asks that encoding
 * instance for the value. The finished flag stays false while decoding runs, so a reference loop
 * back to a Parameter still under construction raises RingException.
 */
package de.syberix.spheon.jsoap;

import de.syberix.spheon.jsoap.transport.Attachment;
import de.syberix.spheon.jsoap.transport.AttachmentDecoding;
import de.syberix.spheon.jsoap.util.Util;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;

public class Parameter
{
  private SoapConfig sc;
  private Entry entry;
  private String name;
  private Class type;
  private Object value;
  private Class arrayType;
  private String encClassName;
  /**
   * False only while the decoding constructor is running; a referring Parameter that finds this
   * one unfinished throws RingException.
   */
  private boolean finished;
  private boolean isArray = false;
  private boolean isNull = false;
  /**
   * Set when the entry has no arrayType or type attribute and no fallback type name was given; the
   * value is then the raw text of the element.
   */
  private boolean noType = false;
  

  public Parameter(SoapConfig sc) throws SoapException
  {
    this.sc = sc;
    entry = null;
    name = "";
    type = null;
    value = null;
    arrayType = null;
    finished = true;
  }

  /**
   * Type must not be null, since isArray is read from it; unlike withJavaType, byte[] counts as an
   * array here.
   */
  public Parameter(SoapConfig sc, String name, Object value, Class type)
    throws SoapException
  {
    this.sc = sc;
    entry = null;
    this.name = name;
    this.type = type;
    this.value = value;
    arrayType = type;
    isArray = type.isArray();
    isNull = this.value == null;
    noType = false;
    finished = true;
  }

  /**
   * Decodes entry. type is the expected Java type or null, type2 is a fallback SOAP type name, and
   * idHM maps "#id" keys to Parameters already seen in the message.
   */
  public Parameter(SoapConfig sc, Entry entry, Class type, HashMap idHM,
    List edges, String type2) throws SoapException, RingException
  {
    this.sc = sc;
    finished = false;

    if (entry == null)
      throw new SoapException("Missing parameter.",
        new Fault(null, "env:Client", "Missing parameter.",
          sc.getActor(), "Missing parameter."));

    String id = entry.getAttribute("id");
    if (id != null)
    {
      // Registered before decoding, so a nested href back to this element finds it and sees
      // finished still false.
      idHM.put("#" + id, this);
    }

    String href = entry.getAttribute("href");
    if (href != null)
    {
      // An href of "#a1" matches the key stored for an element with id="a1".
      Parameter p = (Parameter)idHM.get(href);
      if (p == null)
      {
        Entry hrefEntry = entry.getHref(href);
        if (hrefEntry == null)
          throw new SoapException(
            "Parameter '" + entry.getName() + "': id '" + href +
            "' not found.", new Fault(null, "Client",
              "Parameter '" + entry.getName() + "': id '" + href +
              "' not found.", sc.getActor(), "Parameter '" +
              entry.getName() + "': id '" + href + "' not found."));
        // Gives the referenced element the namespace declarations of the referring one, so type
        // prefixes written there still resolve.
        hrefEntry.addNamespace(entry.getNamespaces());
        p = new Parameter(sc, hrefEntry, type, idHM, edges, type2);
      }
      copy(entry.getName(), p, type);
      // Checked after copy: p is unfinished only when it is still being decoded further up the
      // call chain, which is a reference cycle.
      if (!p.finished())
        throw new RingException(p, entry.getName());
      return;
    }
    name = entry.getLocal();
    // Either a null or a nil attribute marks the value as null.
    isNull = entry.getFullAttribute("null") != null ||
      entry.getFullAttribute("nil") != null;

    if (type != null)
      encClassName = withJavaType(entry, type);
    else
      encClassName = withSoapType(entry, type2);
    if (noType)
    {
      finished = true;
      return;
    }

    try
    {
      AbstractEncoding ae = sc.getEncInstance(encClassName);
      if (type == null)
        this.type = ae.getType();
      // The requested Java type differs from the type the encoding produces; a SOAP array result
      // is then turned into a Java array, with arrayType taken from Util.baseType of the requested
      // type.
      if (type != null && type != ae.getType())
      {
        if (SoapArray.class.equals(ae.getType()))
        {
          if (isNull)
            value = null;
          else
          {
            this.type = type;
            arrayType = Util.baseType(sc, type);
            SoapArray sa = (SoapArray)ae.getValue(sc, this, entry, idHM, edges,
              type2);
            value = sa.toArray();
          }
        }
        else
          if (isNull)
            value = ae.getNullValue(sc, this, entry, idHM, edges, type2);
          else
            value = ae.getValue(sc, this, entry, idHM, edges, type2);
      }
      else
        if (isNull)
          value = ae.getNullValue(sc, this, entry, idHM, edges, type2);
        else
          value = ae.getValue(sc, this, entry, idHM, edges, type2);

      finished = true;
      return;
    }
    catch (SoapException se)
    {
      // Rethrown as is, so faults from the encodings are not rewrapped by the generic handler
      // below.
      throw se;
    }
    catch (Exception e)
    {
      throw new SoapException(
        "Parameter '" + entry.getName() +
        "': could not get encoding-class instance. ", new Fault(null,
          "env:Server", "Parameter '" + entry.getName() +
          "': could not get encoding-class instance.",
          sc.getActor(), "Parameter '" + entry.getName() +
            "': could not get encoding-class instance."));
    }
  }

  /**
   * Uses the caller's Java type and finds the encoding class through the namespace registered for
   * that type.
   */
  private String withJavaType(Entry entry, Class type)
    throws SoapException
  {
    // byte arrays are not treated as SOAP arrays
    if ((type != byte[].class)&&
      (type != Byte[].class))
      isArray = type.isArray();
    noType = false;
    this.type = type;
    arrayType = type;
    String encNS = sc.searchEncClassNS(type);
    return sc.getEncClass(encNS, type);
  }

  private String withSoapType(Entry entry, String type2)
    throws SoapException
  {
    String encNS = null;
    // arrayType takes precedence over type, and its presence alone marks the value as an array.
    String type = entry.getFullAttribute("arrayType");
    if (type == null)
      type = entry.getFullAttribute("type");
    else
      isArray = true;
    noType = type == null && type2 == null;
    if (noType)
    {
      this.type = String.class;
      if (isNull)
      {
        value = null;
      }
      else
      {
        // Joins the element's own text with the string form of each child, so text "a" followed by
        // child X gives "a" + X.toString().
        String val = "";
        if (entry.hasValue)
          val += entry.getValue();
        List cList = entry.getChildren();
        if (cList != null)
        {
          int s = cList.size();
          for (int i = 0; i < s; i ++)
            val += ((Entry)cList.get(i)).toString();
        }
        value = val;
      }
      return null;
    }
    else if (type == null)
    {
      // The fallback name is used unchanged; its prefix is resolved only in the lookup at the end
      // of this method.
      type = type2;
    }
    else
    {
      // Resolves the prefix of the qualified type name against the namespaces in scope for the
      // entry.
      encNS = (String)entry.getNamespaces().get(Util.getPrefix(type));
      if (encNS == null)
      {
        throw new SoapException(
          "Parameter '" + entry.getName() +
          "': could not find namespace.", new Fault(null, "env:Server",
            "Parameter '" + entry.getName() +
            "': could not find namespace.", sc.getActor(),
            "Parameter '" + entry.getName() +
            "': could not find namespace."));
      }
      else if ((!sc.isSupported(encNS))&&
        (!encNS.equals("http://schemas.xmlsoap.org/soap/encoding/")))
      {
        throw new SoapException(
          "Parameter '" + entry.getName() +
          "': namespace '" + encNS + "' not supported.",
          new Fault(null, "env:Server",
            "Parameter '" + entry.getName() +
              "': namespace '" + encNS + "' not supported.",
              sc.getActor(), "Parameter '" +
            entry.getName() + "': namespace '" + encNS +
            "' not supported."));
      }
      type = entry.getAttribute(type);
    }
    if (type == null || type.equals(""))
      throw new SoapException("Parameter '" +
        entry.getName() + "': could not find type.", new Fault(
          null, "env:Server", "Parameter '" + entry.getName() +
          "': could not find type.", sc.getActor(), "Parameter '" +
          entry.getName() + "': could not find type."));

    if (isArray)
    {
      Class baseType = null;
      try
      {
        // Example: "xsd:int[3]" gives the base name "xsd:int"; a type without "[" makes substring
        // fail and ends in the fault below.
        String baseTypeName = type.substring(
          0, type.indexOf("["));
        String encClass = sc.getEncClass(
          (String)entry.getNamespaces().get(
            Util.getPrefix(baseTypeName)),
          Util.getLocal(baseTypeName));
        AbstractEncoding aem = sc.getEncInstance(encClass);
        baseType = aem.getType();
        // Creating an array with zero-length dimensions yields its class with as many dimensions
        // as Util.arrayDepth reports.
        arrayType = Array.newInstance(baseType, new int[Util
          .arrayDepth(type)]).getClass();
      }
      catch (Exception e1)
      {
        throw new SoapException(
          "Parameter '" + entry.getName() +
          "': could not find encoding-class for base type. ", new Fault(
              null, "env:Server", "Parameter '" +
              entry.getName() +
              "': could not find encoding-class for base type.",
              sc.getActor(), "Parameter '" + entry.getName() +
            "': could not find encoding-class for base type."));
      }
    }
    // The encoding class is found by the namespace of the type's prefix plus the type's local
    // name.
    return sc.getEncClass((String)entry
      .getNamespaces()
      .get(Util.getPrefix(type)), Util.getLocal(type));
  }

  /**
   * Takes over a referenced Parameter under this element's name. When the caller expects a
   * non-Attachment type but gets an Attachment, the attachment is decoded by its content type
   * instead and arrayType is left unchanged.
   */
  private void copy(String name, Parameter parameter, Class orginalType)
  {
    this.name = name;
    if (orginalType != null && !orginalType.equals(Attachment.class) &&
      parameter.getType().equals(Attachment.class))
    {
      Attachment att = (Attachment)parameter.getValue();
      AttachmentDecoding ad = sc.getAttachmentDecoding(att.getContentType());
      value = ad.decode(att);
      this.type = ad.getType();
      isArray = false;
      isNull = false;
      noType = false;
    }
    else
    {
      type = parameter.getType();
      value = parameter.getValue();
      isArray = parameter.isArray();
      // Recomputed from the copied value rather than taken from the other Parameter's flag.
      isNull = parameter.getValue() == null;
      noType = parameter.noType();
      arrayType = parameter.getArrayType();
    }
  }

  public String getName()
  {
    return name;
  }

  public Class getType()
  {
    return type;
  }

  public Object getValue()
  {
    return value;
  }

  public boolean isNull()
  {
    return isNull;
  }

  public boolean isArray()
  {
    return isArray;
  }

  public Class getArrayType()
  {
    return arrayType;
  }

  public boolean noType()
  {
    return noType;
  }

  public boolean finished()
  {
    return finished;
  }

  public String getEncClassName()
  {
    return encClassName;
  }
  
}
