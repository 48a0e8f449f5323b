package de.syberix.spheon.jsoap;

/**
 * A generic encoder that SoapConfig sets up for one registered type: it is told the Java class and
 * the SOAP type name before it encodes or decodes anything.
 */
public interface EncodingWrapperInterface
{
  /**
   * Sets both the Java class and the SOAP type name.
   */
  public void set(Class type, String soapType);

  /**
   * Sets only the Java class.
   */
  public void setType(Class type);

  /**
   * Sets only the SOAP type name, without a prefix.
   */
  public void setSoapType(String soapType);
}
