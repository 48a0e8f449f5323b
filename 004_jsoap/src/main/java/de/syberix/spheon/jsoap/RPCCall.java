package de.syberix.spheon.jsoap;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an rpc/encoded request for one method and decodes its answer.
 */
public class RPCCall
{
  private SoapConfig sc;
  private String namespaceUri;
  private String methodName;
  /** The parameters as {name, value, type}, in call order. */
  private List params = new ArrayList();

  public RPCCall(SoapConfig sc, String namespaceUri, String methodName)
  {
    this.sc = sc;
    this.namespaceUri = namespaceUri;
    this.methodName = methodName;
  }

  /**
   * Appends a parameter. type chooses the encoder and must not be null; a null value is sent as
   * nil.
   */
  public void setParameter(String name, Object value, Class type)
  {
    // Parameters are sent in call order; the same name used twice gives two elements.
    params.add(new Object[] {name, value, type});
  }

  /**
   * A new request envelope: xsi, xsd and SOAP-ENC are declared on the envelope, the method element
   * m:methodName (xmlns:m = the namespace URI) is the body's root child and holds the parameters.
   */
  public Envelope getEnvelope() throws SoapException
  {
    Envelope env = new Envelope();
    env.addNamespace("xsi", SoapConfig.XSI);
    env.addNamespace("xsd", SoapConfig.XSD);
    env.addNamespace("SOAP-ENC", SoapConfig.SOAP_ENC);
    // The encodingStyle attribute goes on the envelope under its own SOAP prefix.
    env.setAttribute(env.getSoapEnvNS() + ":encodingStyle", SoapConfig.SOAP_ENC);
    Body body = env.getBody();
    // Created before the parameters, so this element is the body's first child and getRootChild
    // finds it.
    Entry call = new Entry(body, "m:" + methodName);
    call.addNamespace("m", namespaceUri);
    // A fresh bag for every envelope, so multi-ref ids never point into an earlier one.
    ParamBag bag = new ParamBag(sc);
    // Values are encoded anew on every call, so changes to a value object after setParameter show
    // in later envelopes.
    for (int i = 0; i < params.size(); i ++)
    {
      Object[] p = (Object[])params.get(i);
      bag.addObject((String)p[0], p[1], (Class)p[2]);
    }
    bag.setChildren(body);
    return env;
  }

  /**
   * Decodes the children of the response's root child by their xsi types. Faults are not checked
   * here. Calling it again on the same response gives an equal bag.
   */
  public ParamBag getResults(Envelope response) throws SoapException
  {
    return getExpectedResults(response, null);
  }

  /**
   * Like getResults, but the i-th result is decoded as expectedTypes[i]; results beyond the array
   * are decoded by their xsi types.
   */
  public ParamBag getExpectedResults(Envelope response, Class[] expectedTypes)
    throws SoapException
  {
    // The response attachments go to the bag before any entry is decoded.
    ParamBag bag = new ParamBag(sc, response.getAttachments());
    Entry root = response.getBody().getRootChild();
    // An empty body, or a method element without children, gives an empty bag rather than an
    // error.
    List children = root == null ? null : root.getChildren();
    if (children == null)
      return bag;
    // Results are paired with expectedTypes by position, not by name; a null element also falls
    // back to the xsi type.
    for (int i = 0; i < children.size(); i ++)
      bag.addEntry((Entry)children.get(i),
        expectedTypes != null && i < expectedTypes.length ? expectedTypes[i] : null);
    return bag;
  }
}
