package de.syberix.spheon.jsoap;

import de.syberix.spheon.jsoap.transport.Attachment;
import de.syberix.spheon.jsoap.transport.AttachmentDecoding;
import de.syberix.spheon.jsoap.util.ObjectMap;
import de.syberix.spheon.jsoap.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the services, the type namespaces with their encoders and the settings of the library.
 * A new SoapConfig already knows the XSD simple types, SOAP arrays, Map and Vector; services and
 * further types come from addToConfig or addNamespace/addStructType/addBeanType.
 * <p>
 * Encoders are named by a key: the encoder's class name, followed by "#uri#type" for a struct or
 * bean registration, so that every registration keeps its own key.
 */
public class SoapConfig
{
  static final String XSD = "http://www.w3.org/2001/XMLSchema";
  static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
  static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
  static final String XML_SOAP = "http://xml.apache.org/xml-soap";
  /**
   * A package prefix; an encoder key is built by appending its class name, e.g. ENC + "xsdInt".
   */
  static final String ENC = "de.syberix.spheon.jsoap.encoding.";
  static final String ARRAY = ENC + "xsdArray";

  /** The encoders of the XSD simple types and anyType. */
  static final String[] SIMPLE = {"xsdString", "xsdInt", "xsdShort", "xsdLong", "xsdByte",
    "xsdBoolean", "xsdFloat", "xsdDouble", "xsdDecimal", "xsdDate", "xsdDateTime", "xsdBase64",
    "xsdHex", "xsdObject"};
  /** Wrapper classes use the encoders of their primitives. */
  static final String[][] WRAPPERS = {{"java.lang.Integer", "xsdInt"},
    {"java.lang.Short", "xsdShort"}, {"java.lang.Long", "xsdLong"},
    {"java.lang.Byte", "xsdByte"}, {"java.lang.Boolean", "xsdBoolean"},
    {"java.lang.Float", "xsdFloat"}, {"java.lang.Double", "xsdDouble"}};

  private String actor = "";
  private String cidDomain = "localhost";
  private int soapParser = 1;
  private String saxDriver = null;

  /** Type namespaces in search order. */
  private List xsds = new ArrayList();
  /** Struct and bean keys to {java class name, soap type}. */
  private HashMap wrappers = new HashMap();
  /** urn to SoapService. */
  private HashMap services = new HashMap();

  public SoapConfig()
  {
    // XSD is registered first, and namespaces are searched in registration order, so its encoders
    // win over later namespaces for the same class.
    Xsd xsd = addNamespace(XSD);
    for (int i = 0; i < SIMPLE.length; i ++)
    {
      try
      {
        AbstractEncoding enc = getEncInstance(ENC + SIMPLE[i]);
        // The class name and SOAP type come from the encoder itself, so the mapping follows its
        // getType and getSoapType.
        xsd.put(enc.getType().getName(), enc.getSoapType(), ENC + SIMPLE[i]);
      }
      catch (Exception e)
      {
        // A built-in encoder that fails to load stops construction with an Error, not a checked
        // exception.
        throw new NoClassDefFoundError(ENC + SIMPLE[i]);
      }
    }
    // Wrappers get no SOAP type: they map only Java to encoder, so decoding "int" still gives the
    // encoder's own class.
    for (int i = 0; i < WRAPPERS.length; i ++)
      xsd.put(WRAPPERS[i][0], null, ENC + WRAPPERS[i][1]);
    // Every Java array (other than byte[] and Byte[], which the XSD namespace takes first) and
    // SoapArray are SOAP-ENC:Array.
    Xsd enc = addNamespace(SOAP_ENC);
    // Only SOAP-ENC maps every array class; find checks exact class names first, so a namespace
    // listing an array class keeps it.
    enc.arrays = true;
    enc.put("de.syberix.spheon.jsoap.SoapArray", "Array", ARRAY);
    // No SOAP type name, so attachments can be encoded but no type name decodes to this encoder.
    enc.put("de.syberix.spheon.jsoap.transport.Attachment", null, ENC + "xsdAttachment");
    Xsd apache = addNamespace(XML_SOAP);
    apache.put("java.util.Hashtable", "Map", ENC + "xsdMap");
    apache.put("java.util.Vector", "Vector", ENC + "xsdVecEnum");
  }

  /**
   * Registers a type namespace, or returns the one already registered for the URI.
   */
  public Xsd addNamespace(String namespaceUri)
  {
    Xsd xsd = getXsd(namespaceUri);
    // A repeated URI returns the same Xsd, so its registrations add up and it keeps its first
    // place in the search order.
    if (xsd == null)
    {
      xsd = new Xsd(namespaceUri);
      xsds.add(xsd);
    }
    return xsd;
  }

  /**
   * Maps soapTypeName in xsd to javaClassName, encoded through public fields. The class is loaded
   * only when it is used.
   */
  public void addStructType(Xsd xsd, String soapTypeName, String javaClassName)
  {
    addWrapper(ENC + "xsdStructWrapper", xsd, soapTypeName, javaClassName);
  }

  /**
   * Maps soapTypeName in xsd to javaClassName, encoded through public getters and setters.
   */
  public void addBeanType(Xsd xsd, String soapTypeName, String javaClassName)
  {
    addWrapper(ENC + "xsdBeanWrapper", xsd, soapTypeName, javaClassName);
  }

  private void addWrapper(String encoder, Xsd xsd, String soapTypeName, String javaClassName)
  {
    // For example ENC + "xsdStructWrapper#urn:t#Point". Registering the same name twice in one
    // namespace replaces the first.
    String key = encoder + "#" + xsd.uri + "#" + soapTypeName;
    wrappers.put(key, new String[] {javaClassName, soapTypeName});
    // A class already mapped in this namespace is rebound to the new key.
    xsd.put(javaClassName, soapTypeName, key);
  }

  /**
   * Reads the XML configuration file xmlConfig and adds its settings, services and types:
   * <pre>
   * &lt;soapconfig actor="..." cid-domain="..." parser="2" sax-driver="..."&gt;
   *   &lt;service urn="urn:x" jclass="my.Service"&gt;
   *     &lt;method name="m" paramnames="true"&gt;&lt;param type="int" name="a"/&gt;&lt;/method&gt;
   *   &lt;/service&gt;
   *   &lt;struct namespace="urn:t" name="Point" jclass="my.Point"/&gt;
   *   &lt;bean namespace="urn:t" name="Person" jclass="my.Person"/&gt;
   * &lt;/soapconfig&gt;
   * </pre>
   * Attributes left out keep their current value; parser 2 selects SAX, anything else DOM.
   */
  public void addToConfig(String xmlConfig) throws Exception
  {
    // The parser is not namespace aware, so tag names are matched literally, prefixes included.
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new File(xmlConfig)).getDocumentElement();
    if (root.hasAttribute("actor"))
      actor = root.getAttribute("actor");
    if (root.hasAttribute("cid-domain"))
      cidDomain = root.getAttribute("cid-domain");
    // A value that is not an integer after trimming throws NumberFormatException and ends the
    // read.
    if (root.hasAttribute("parser"))
      soapParser = Integer.parseInt(root.getAttribute("parser").trim());
    if (root.hasAttribute("sax-driver"))
      saxDriver = root.getAttribute("sax-driver");

    // getElementsByTagName finds all descendants, not only direct children; methods and params are
    // found the same way.
    NodeList nl = root.getElementsByTagName("service");
    for (int i = 0; i < nl.getLength(); i ++)
    {
      Element se = (Element)nl.item(i);
      SoapService service = new SoapService();
      service.urn = se.getAttribute("urn");
      service.jclass = se.getAttribute("jclass");
      NodeList ml = se.getElementsByTagName("method");
      for (int j = 0; j < ml.getLength(); j ++)
      {
        Element me = (Element)ml.item(j);
        SoapMethod method = new SoapMethod();
        method.name = me.getAttribute("name");
        method.paramnames = "true".equals(me.getAttribute("paramnames"));
        NodeList pl = me.getElementsByTagName("param");
        for (int k = 0; k < pl.getLength(); k ++)
        {
          Element pe = (Element)pl.item(k);
          method.types.add(pe.getAttribute("type"));
          // names gets an entry only for params with a name attribute, so it can be shorter than
          // types.
          if (pe.hasAttribute("name"))
            method.names.add(pe.getAttribute("name"));
        }
        service.methods.add(method);
      }
      // A later service with the same urn replaces the earlier one.
      services.put(service.urn, service);
    }

    nl = root.getElementsByTagName("struct");
    for (int i = 0; i < nl.getLength(); i ++)
    {
      Element e = (Element)nl.item(i);
      addStructType(addNamespace(e.getAttribute("namespace")), e.getAttribute("name"),
        e.getAttribute("jclass"));
    }
    nl = root.getElementsByTagName("bean");
    for (int i = 0; i < nl.getLength(); i ++)
    {
      Element e = (Element)nl.item(i);
      addBeanType(addNamespace(e.getAttribute("namespace")), e.getAttribute("name"),
        e.getAttribute("jclass"));
    }
  }

  /**
   * Loads a class with the context class loader, or with the library's own if there is none.
   */
  public Class forName(String className) throws ClassNotFoundException
  {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl == null)
      cl = SoapConfig.class.getClassLoader();
    // Loading with initialize true runs the class's static initializers.
    return Class.forName(className, true, cl);
  }

  /**
   * All services, urn to SoapService.
   */
  public Map getServiceMap()
  {
    // The live map is returned, not a copy.
    return services;
  }

  /**
   * The class name of the service for urn, or null when it is unknown.
   */
  public String getService(String urn)
  {
    SoapService s = (SoapService)services.get(urn);
    return s == null ? null : s.jclass;
  }

  /**
   * The method configured under name with argCount parameter types, or null.
   */
  public SoapMethod getMethod(String urn, String methodName, int argCount)
  {
    SoapService s = (SoapService)services.get(urn);
    if (s == null)
      return null;
    for (int i = 0; i < s.methods.size(); i ++)
    {
      SoapMethod m = (SoapMethod)s.methods.get(i);
      // The first method with a matching name and count wins; overloads with the same count are
      // not told apart here.
      if (m.name.equals(methodName) && m.types.size() == argCount)
        return m;
    }
    return null;
  }

  /**
   * The method configured under name whose parameter types resolve to exactly paramTypes, or
   * null.
   */
  public SoapMethod getMethod(String urn, String methodName, Class[] paramTypes)
    throws Exception
  {
    SoapService s = (SoapService)services.get(urn);
    if (s == null)
      return null;
    for (int i = 0; i < s.methods.size(); i ++)
    {
      SoapMethod m = (SoapMethod)s.methods.get(i);
      if (!m.name.equals(methodName) || m.types.size() != paramTypes.length)
        continue;
      int j = 0;
      // Class.equals is identity, so int.class does not match Integer.class.
      while (j < paramTypes.length &&
        paramTypes[j].equals(Util.getTypeFromConfig(this, (String)m.types.get(j))))
        j ++;
      // j reaches the length only when every type matched; a method without parameters matches at
      // once.
      if (j == paramTypes.length)
        return m;
    }
    return null;
  }

  /**
   * The first method configured under name, whatever its parameters, or null.
   */
  public SoapMethod getFirstMethod(String urn, String methodName)
  {
    SoapService s = (SoapService)services.get(urn);
    if (s == null)
      return null;
    for (int i = 0; i < s.methods.size(); i ++)
    {
      SoapMethod m = (SoapMethod)s.methods.get(i);
      if (m.name.equals(methodName))
        return m;
    }
    return null;
  }

  public String getActor()
  {
    return actor;
  }

  public String getCidDomain()
  {
    return cidDomain;
  }

  public int getSoapParser()
  {
    return soapParser;
  }

  public String getSaxDriver()
  {
    return saxDriver;
  }

  /**
   * The prefix bound to an XML-Schema-instance URI in prefixToUri, or null.
   */
  public String getSchemaInstance(HashMap prefixToUri)
  {
    return findPrefix(prefixToUri, XSI);
  }

  /**
   * The prefix bound to an XML-Schema URI in prefixToUri, or null.
   */
  public String getSchema(HashMap prefixToUri)
  {
    return findPrefix(prefixToUri, XSD);
  }

  private String findPrefix(HashMap prefixToUri, String uri)
  {
    for (Iterator it = prefixToUri.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry e = (Map.Entry)it.next();
      if (uri.equals(e.getValue()))
        return (String)e.getKey();
    }
    return null;
  }

  /**
   * A prefix "ns1", "ns2", ... that is not yet a key of prefixToUri.
   */
  public String getNextNamespace(HashMap prefixToUri)
  {
    int i = 1;
    // Gaps are filled first: with ns1 and ns3 taken the result is "ns2", and with ns1 and ns2
    // taken it is "ns3".
    while (prefixToUri.containsKey("ns" + i))
      i ++;
    return "ns" + i;
  }

  /**
   * The prefix of a declared namespace that has an encoder for javaType, or null.
   */
  public String getEncNamespace(HashMap prefixToUri, Class javaType)
  {
    for (Iterator it = prefixToUri.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry e = (Map.Entry)it.next();
      // Null URIs are skipped; with several matches, HashMap order decides which prefix is
      // returned.
      if (e.getValue() != null && getEncClass((String)e.getValue(), javaType) != null)
        return (String)e.getKey();
    }
    return null;
  }

  /**
   * The URI of the first configured namespace with an encoder for javaType, or null.
   */
  public String searchEncClassNS(Class javaType)
  {
    // The nearest known superclass is resolved first, then the first namespace in registration
    // order that maps it.
    Class c = knownClass(javaType);
    for (int i = 0; c != null && i < xsds.size(); i ++)
      if (((Xsd)xsds.get(i)).find(c) != null)
        return ((Xsd)xsds.get(i)).uri;
    return null;
  }

  /**
   * The encoder key for javaType in namespace nsUri, or null. A class no namespace knows is looked
   * up by its nearest known superclass.
   */
  public String getEncClass(String nsUri, Class javaType)
  {
    Xsd xsd = getXsd(nsUri);
    Class c = knownClass(javaType);
    if (xsd == null || c == null)
      return null;
    return xsd.find(c);
  }

  /**
   * The encoder key for a SOAP type name in namespace nsUri, or null. Array type names such as
   * "int[3]" give the array encoder in any namespace.
   */
  public String getEncClass(String nsUri, String soapTypeLocalName)
  {
    // Checked before the namespace, so an array type name gives the array encoder even for an
    // unknown URI.
    if (soapTypeLocalName != null && soapTypeLocalName.indexOf('[') >= 0)
      return ARRAY;
    Xsd xsd = getXsd(nsUri);
    if (xsd == null)
      return null;
    return (String)xsd.soapTypes.get(soapTypeLocalName);
  }

  /**
   * A new encoder for key. Struct and bean encoders come with their class and type set.
   */
  public AbstractEncoding getEncInstance(String encClass) throws Exception
  {
    if (encClass == null)
      throw new ClassNotFoundException("No encoding class.");
    // Text before the first '#' is the encoder class; the whole key is used for the wrapper
    // lookup.
    int i = encClass.indexOf('#');
    AbstractEncoding enc = (AbstractEncoding)forName(
      i < 0 ? encClass : encClass.substring(0, i)).newInstance();
    // Only struct and bean keys are in wrappers, and their encoder must implement
    // EncodingWrapperInterface for the cast.
    String[] w = (String[])wrappers.get(encClass);
    if (w != null)
      ((EncodingWrapperInterface)enc).set(forName(w[0]), w[1]);
    return enc;
  }

  /**
   * True for the configured type namespaces and the XML-Schema-instance URI.
   */
  public boolean isSupported(String nsUri)
  {
    return XSI.equals(nsUri) || getXsd(nsUri) != null;
  }

  /**
   * Decodes an attachment of any content type into its bytes.
   */
  public AttachmentDecoding getAttachmentDecoding(String contentType)
  {
    // The content type is ignored; every attachment decodes to its raw data as byte[].
    return new AttachmentDecoding()
    {
      public Object decode(Attachment attachment)
      {
        return attachment.getData();
      }

      public Class getType()
      {
        return byte[].class;
      }
    };
  }

  /**
   * Encodes value as the child name of parent, choosing the encoder for javaType. A type
   * namespace not yet in scope is declared on parent.
   */
  public Entry getEncEntry(Entry parent, String name, Object value, Class javaType,
    ObjectMap objMap, String typeNsPrefix, String xsiPrefix) throws SoapException
  {
    String prefix = typeNsPrefix;
    // An explicit prefix is used as given; the search runs only for null.
    if (prefix == null)
      prefix = getEncNamespace(parent.getNamespaces(), javaType);
    if (prefix == null)
    {
      String uri = searchEncClassNS(javaType);
      if (uri == null)
        throw new SoapException("No encoding for '" + javaType.getName() + "'.");
      // The new prefix is declared on parent, so siblings encoded later find it through
      // getNamespaces.
      prefix = getNextNamespace(parent.getNamespaces());
      parent.addNamespace(prefix, uri);
    }
    AbstractEncoding enc;
    try
    {
      // getEncClass may give null, which getEncInstance turns into ClassNotFoundException,
      // reported here as SoapException.
      enc = getEncInstance(getEncClass(parent.getNamespace(prefix), javaType));
    }
    catch (Exception e)
    {
      throw new SoapException("No encoding for '" + javaType.getName() + "': " + e);
    }
    return getEncEntry(parent, name, value, javaType, objMap, prefix, xsiPrefix, enc);
  }

  /**
   * Encodes value with enc. Objects are counted by identity in objMap; a repeated object (other
   * than strings, numbers, booleans, characters and attachments) is written as href="#id" to the
   * first entry, which gets the id.
   */
  public Entry getEncEntry(Entry parent, String name, Object value, Class javaType,
    ObjectMap objMap, String typeNsPrefix, String xsiPrefix, AbstractEncoding enc)
    throws SoapException
  {
    // Null values are not counted in objMap, so they are never written as references.
    if (value == null)
      return enc.getEntry(this, parent, name, value, javaType, objMap, typeNsPrefix, xsiPrefix);
    ParamBag.ObjectCount oc = (ParamBag.ObjectCount)objMap.get(value);
    if (oc == null)
    {
      oc = new ParamBag.ObjectCount();
      objMap.put(value, oc);
    }
    else
    {
      // count grows for every repeat, including strings, numbers and the other values written
      // inline again.
      oc.count ++;
      if (!(value instanceof String || value instanceof Number || value instanceof Boolean ||
        value instanceof Character || value instanceof Attachment))
      {
        // The first entry may still be under construction (a ring); it gets its id when done.
        if (oc.id == null)
          oc.id = objMap.getId(value);
        // When firstEntry is still null, the first encoding has not returned yet; it gets the id
        // below when it does.
        if (oc.firstEntry != null)
          oc.firstEntry.setAttribute("id", oc.id);
        Entry ref = new Entry(parent, name);
        // The href is prefix then id, so prefix "#" with id "x" gives "#x".
        ref.setAttribute("href", oc.prefix + oc.id);
        return ref;
      }
    }
    Entry e = enc.getEntry(this, parent, name, value, javaType, objMap, typeNsPrefix, xsiPrefix);
    if (oc.firstEntry == null)
    {
      oc.firstEntry = e;
      // firstEntry is set once, so every later repeat refers to this entry; only a "#" prefix puts
      // the id on it.
      if (oc.id != null && oc.prefix.equals("#"))
        e.setAttribute("id", oc.id);
    }
    return e;
  }

  private Xsd getXsd(String uri)
  {
    // A null URI finds nothing; the search is linear in the number of namespaces.
    for (int i = 0; uri != null && i < xsds.size(); i ++)
      if (((Xsd)xsds.get(i)).uri.equals(uri))
        return (Xsd)xsds.get(i);
    return null;
  }

  /**
   * javaType or its nearest superclass that some namespace has an encoder for, or null.
   */
  private Class knownClass(Class javaType)
  {
    // Interfaces are not searched. A Vector subclass without its own mapping resolves to
    // java.util.Vector, and int[] resolves to itself through SOAP-ENC.
    for (Class c = javaType; c != null; c = c.getSuperclass())
      for (int i = 0; i < xsds.size(); i ++)
        if (((Xsd)xsds.get(i)).find(c) != null)
          return c;
    return null;
  }

  /**
   * A type namespace: Java class names and SOAP type names to encoder keys.
   */
  public static class Xsd
  {
    String uri;
    HashMap classes = new HashMap();
    HashMap soapTypes = new HashMap();
    /** Every Java array class maps to the array encoder. */
    boolean arrays = false;

    Xsd(String uri)
    {
      this.uri = uri;
    }

    void put(String javaClassName, String soapType, String key)
    {
      classes.put(javaClassName, key);
      // A class put without a SOAP type can be encoded, but no type name decodes to it.
      if (soapType != null)
        soapTypes.put(soapType, key);
    }

    String find(Class c)
    {
      // Exact class names come first, so an explicitly mapped array class overrides the arrays
      // flag.
      String key = (String)classes.get(c.getName());
      if (key == null && arrays && c.isArray())
        key = ARRAY;
      return key;
    }
  }

  /**
   * One service: urn is the namespace of its RPC elements, jclass the implementing class.
   */
  public static class SoapService
  {
    public String urn;
    public String jclass;
    List methods = new ArrayList();
  }

  /**
   * One configured method. types holds the parameter type names in order; names the parameter
   * names, which are used only when paramnames is set.
   */
  public static class SoapMethod
  {
    String name;
    public boolean paramnames = false;
    public List names = new ArrayList();
    public List types = new ArrayList();
  }
}
