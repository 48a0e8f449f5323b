package de.syberix.spheon.jsoap.encoding;

import de.syberix.spheon.jsoap.AbstractEncoding;
import de.syberix.spheon.jsoap.Entry;
import de.syberix.spheon.jsoap.Parameter;
import de.syberix.spheon.jsoap.SoapArray;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapException;
import de.syberix.spheon.jsoap.util.ObjectMap;
import de.syberix.spheon.jsoap.util.Util;
import de.syberix.spheon.jsoap.wsdl.WSDL;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

/**
 * Base class for all xsd object encoding classes
 */
public abstract class xsdBean extends AbstractEncoding {

    public abstract Class getType();

    public abstract String getSoapType();

	  /**
		* Creates the xsd type definition of an object
		* @param pfs the prefix used for XMLS namespace
		* @param tns the target namespace
		* @return the XSD type definition
		*/
	  public String getXSDdef(String pfs, String tns, WSDL wsdl) {

    StringBuffer xsdEntry = new StringBuffer();
    xsdEntry.append(pfs + "<complexType name=\"" + Util.normalize(getSoapType()) + "\">\n");
    xsdEntry.append(pfs + "\t<sequence>\n");

    Method[] methods = getType().getDeclaredMethods();
		String xsdType;

    for (int i=0; i<methods.length; i++) {

      if (!Modifier.isPublic(methods[i].getModifiers())) continue;
      if (methods[i].getName().length() < 4) continue;
      if (!methods[i].getName().startsWith("get")) continue;
      if (methods[i].getParameterTypes().length != 0) continue;

      try {xsdType = wsdl.getSoapType(methods[i].getReturnType());}
      catch (Exception E) {xsdType = "???";}


      xsdEntry.append(pfs + "\t\t<element name=\"" + Util.normalize(getMemberNameFromMethodName(methods[i].getName())) + "\" type=\""+Util.normalize(xsdType)+"\"/>\n");
    }

    xsdEntry.append(pfs + "\t</sequence>\n");
    xsdEntry.append(pfs + "</complexType>\n");
		return xsdEntry.toString();
  }

	/**
	 * Strips "get" and lowercases the next letter, e.g. "getFirstName" gives "firstName". Callers
	 * ensure the name is at least four characters long.
	 */
	private String getMemberNameFromMethodName(String method) {
		   StringBuffer mn = new StringBuffer(method.substring(3));
		   mn.setCharAt(0, Character.toLowerCase(mn.charAt(0)));
		   return mn.toString();
	}

	/**
	 * Uppercases the first letter, e.g. "firstName" gives "FirstName", so "set" can be prefixed.
	 * An empty member name throws.
	 */
	private String getMethodNameFromMemberName(String member) {
		   StringBuffer mn = new StringBuffer(member);
		   mn.setCharAt(0, Character.toUpperCase(mn.charAt(0)));
		   return mn.toString();
	}

  /**
   * The bean type needs an accessible no-argument constructor. Each child entry is matched to a
   * public setter named after it and taking the parameter's exact type. A child whose setter
   * cannot be called is skipped, and the rest are still applied.
   */
  public Object getValue(SoapConfig config, Parameter param, Entry entry, HashMap dataMap, List edges, String type2) throws SoapException {
    Object bean;
    try {bean = getType().newInstance();}
    catch (Exception E) {throw new SoapException("Cannot create object of '" + getType().getName() + "': " + E);}

    Parameter p = null;
		Method method = null;

    List children = entry.getChildren();
    if (children != null) {
	    for (int i = 0, l = children.size(); i < l; i++) {
	      Entry e = (Entry) children.get(i);
	      try {
					p = new Parameter(config, e, null, dataMap, edges, type2);
					method = getType().getMethod("set"+getMethodNameFromMemberName(p.getName()), new Class[] { p.getType() });
	      	method.invoke(bean, new Object[]{p.getValue()});
				} catch (Exception E) {
					// SoapArray values are passed to the setter as plain arrays
					try {
						// Retried only when the parameter type is SoapArray and it has a value,
						// with the setter that takes the plain array's class.
						if (SoapArray.class==p.getType() && p.getValue()!=null) {
							SoapArray sa = (SoapArray) p.getValue();
							Object array = sa.toArray();
							method = getType().getMethod("set"+getMethodNameFromMemberName(p.getName()), new Class[] { array.getClass() });
							method.invoke(bean, new Object[]{array});
						}
					} catch (Exception ex) {
					}
				}
	    }
	    return bean;
		}

    return bean;
  }

  /**
   * Writes one child entry per public declared getter without parameters, named as in getXSDdef.
   * Any reflection or encoding failure aborts the whole entry as a SoapException.
   */
  public Entry getEntry(SoapConfig config, Entry entry, String name, Object obj, Class type, ObjectMap objectMap, String typeNsPrefix, String prefix) throws SoapException {
    Entry oe = super.getEntry(config, entry, name, obj, type, objectMap, typeNsPrefix, prefix);

    if (null==obj) return oe;

    Method[] methods = type.getDeclaredMethods();

    try {
	    for (int i=0; i<methods.length; i++) {
        if (!Modifier.isPublic(methods[i].getModifiers())) continue;
        if (methods[i].getName().length() < 4) continue;
        if (!methods[i].getName().startsWith("get")) continue;
        if (methods[i].getParameterTypes().length != 0) continue;
        Object value = methods[i].invoke(obj, null);
		    config.getEncEntry(oe, getMemberNameFromMethodName(methods[i].getName()), value, methods[i].getReturnType(), objectMap, null, prefix);
			}
		} catch (Exception E) {
			throw new SoapException(E.toString());
		}

    return oe;
  }

}
