/*
 * Turns a Java interface into a SOAP client: the constructors fix the SoapConfig and server URL
 * and register the struct and bean types listed in the interface's TYPES and BEANS constants. bind
 * returns a proxy whose calls reach invoke. invoke takes namespace, SOAPAction and parameter names
 * from per-method constants of the interface or from the global setters, and picks RPC or document
 * style. It builds the envelope, sends it through an HTTP or HTTPS client that is created on the
 * first call and then reused, and turns the reply into the return value. Proxy, credentials,
 * timeout and content encoding are read only when that client is created, so later changes need
 * resetHTTPClient.
 */
package de.syberix.spheon.jsoap;

import de.syberix.spheon.jsoap.transport.http.SoapHttpBase;
import de.syberix.spheon.jsoap.transport.http.SoapHttpClient;
import de.syberix.spheon.jsoap.transport.http.SoapHttpsClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * Implements a service interface through a dynamic proxy. Every call of an interface method on the
 * bound object is sent as a SOAP request to the server URL.
 */
public class ProxyHelper implements InvocationHandler
{
  private SoapConfig sc;
  private Class sif;
  private URL server;
  private URL proxyServer;
  private String proxyUser;
  private String proxyPassword;
  private int attEnc;
  private SoapHttpBase shc;
  private String globalNameSpace = null;
  private String globalSoapAction = null;
  private boolean ssl = false;
  /**
   * Passed to the HTTP client when it is created; changes after that need resetHTTPClient.
   */
  private int timeout = 60000;

  
  public ProxyHelper(Class sif)
  {
    this(null, sif);
  }

  /**
   * The URL is read from a public static String named SERVER_URL in the interface; if it is
   * missing or malformed, construction fails with IllegalArgumentException. An https URL turns on
   * SSL.
   */
  public ProxyHelper(SoapConfig sc, Class sif)
  {

    try
    {
      server = new URL((String)sif.getField("SERVER_URL").get(sif));
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Could not find correct SERVER_URL in interface");
    }

    if (sc == null)
      this.sc = new SoapConfig();
    else
      this.sc = sc;
    
    if (sif == null)
      throw new IllegalArgumentException("No interface");
    if (!sif.isInterface())
      throw new IllegalArgumentException("Not an interface");
    this.sif = sif;
    if (server.getProtocol().equalsIgnoreCase("https"))
      ssl = true;
    attEnc = 1;
    findTypes();
  }

  public ProxyHelper(Class sif, URL server)
  {
    this(null, sif, server);
  }

  public ProxyHelper(SoapConfig sc, Class sif, URL server)
  {

    if (sc == null)
      this.sc = new SoapConfig();
    else
      this.sc = sc;
    
    if (sif == null)
      throw new IllegalArgumentException("No interface");
    if (!sif.isInterface())
      throw new IllegalArgumentException("Not an interface");
    if (server == null)
      throw new IllegalArgumentException("No server");
    this.sif = sif;
    this.server = server;
    if (server.getProtocol().equalsIgnoreCase("https"))
      ssl = true;
    attEnc = 1;
    findTypes();
  }

  /**
   * Each row of TYPES and BEANS is {namespace, second, third}, and the last two are passed to the
   * config. A namespace is added once and its Xsd is reused for later rows. A null row or one
   * without exactly three entries stops that loop, ignoring the rows after it. A missing constant
   * just skips that list.
   */
  private void findTypes()
  {
    HashMap xsdMap = new HashMap();
    try
    {
      String[][] types = (String[][])sif.getField("TYPES").get(sif);
      if (types != null)
      {
        for (int i = 0; i < types.length; i ++)
        {
          if ((types[i] == null)||(types[i].length != 3))
            break;
          SoapConfig.Xsd xsd = (SoapConfig.Xsd)xsdMap.get(types[i][0]);
          if (xsd == null)
          {
            xsd = sc.addNamespace(types[i][0]);
            xsdMap.put(types[i][0], xsd);
          }
          sc.addStructType(xsd, types[i][1], types[i][2]);
        }
      }
    }
    catch (Exception ex)
    {
    }

    try
    {
      String[][] types = (String[][])sif.getField("BEANS").get(sif);
      if (types != null)
      {
        for (int i = 0; i < types.length; i ++)
        {
          if ((types[i] == null)||(types[i].length != 3))
            break;
          SoapConfig.Xsd xsd = (SoapConfig.Xsd)xsdMap.get(types[i][0]);
          if (xsd == null)
          {
            xsd = sc.addNamespace(types[i][0]);
            xsdMap.put(types[i][0], xsd);
          }
          sc.addBeanType(xsd, types[i][1], types[i][2]);
        }
      }
    }
    catch (Exception ex)
    {
    }
  }

  public SoapConfig getSoapConfig()
  {
    return sc;
  }
  
  public void setProxyServer(String proxyHost, int proxyPort)
    throws Exception
  {
    this.setProxyServer(proxyHost, proxyPort, null, null);
  }

  public void setProxyServer(String proxyHost, int proxyPort,
    String user, String password) throws Exception
  {
    // Builds an http URL from host and port with an empty path.
    URL proxy = new URL("http", proxyHost, proxyPort, "");
    setProxyServer(proxy, user, password);
  }

  public void setProxyServer(URL proxyServer)
  {
    setProxyServer(proxyServer, null, null);
  }

  public void useSSL(boolean ssl)
  {
    this.ssl = ssl;
  }

  /**
   * Sets a JVM-wide system property, so it applies to every SSL connection in the process, and
   * forces SSL for this proxy.
   */
  public void setTrustStore(String trustStorePath)
  {
    System.setProperty("javax.net.ssl.trustStore", trustStorePath);
    ssl = true;
  }

  public void setProxyServer(URL proxyServer, String user,
    String password)
  {
    this.proxyServer = proxyServer;
    proxyUser = user;
    proxyPassword = password;
  }

  public void setTimeout(int timeOut)
  { 
    this.timeout = timeOut;
  }
  
  public void setNamespace(String namespace)
  {
    globalNameSpace = namespace;
  }

  public void setSOAPAction(String soapAction)
  {
    globalSoapAction = soapAction;
  }

  public void setContentEncoding(int encoding)
  {
    attEnc = encoding;
  }

  /**
   * The next call then builds a new client from the current proxy, SSL, timeout and encoding
   * settings.
   */
  public void resetHTTPClient()
  {
    shc = null;
  }


  public Object bind()
  {
    return bind(this.getClass().getClassLoader());
  }
  
  public Object bind(ClassLoader cl)
  {
    // The proxy implements only the service interface, and every call on it, including the Object
    // methods, arrives at invoke.
    return Proxy.newProxyInstance(cl, new Class[]{ sif }, this);
  }

  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    String namespace = null;
    String soapaction  = null;
    Class[] paramTypes = method.getParameterTypes();
    String[] paramNames = null;
    boolean rpc = true;

    // toString, hashCode and equals are answered here and are not sent to the server.
    if (method.getDeclaringClass() == Object.class)
    {
      // Equality is identity of the proxy object.
      if (method.getName().equals("equals"))
        return Boolean.valueOf(proxy == args[0]);
      if (method.getName().equals("hashCode"))
        return Integer.valueOf(System.identityHashCode(proxy));
      // Returns the interface name, " at ", and the server URL.
      return sif.getName() + " at " + server;
    }

    try
    {
      namespace = (String)proxy.getClass().getField(
        method.getName() + "_NAMESPACE").get(proxy);
    }
    catch (Exception ex)
    {
      if (globalNameSpace == null)
        throw new Exception("Could not get " + method.getName() +
          "_NAMESPACE");
      else
        namespace = globalNameSpace;
    }

    try
    {
      soapaction = (String)proxy.getClass().getField(
        method.getName() + "_SOAPACTION").get(proxy);
    }
    catch (Exception ex)
    {
      if (globalSoapAction == null)
        soapaction = "";
      else
        soapaction = globalSoapAction;
    }

    try
    {
      paramNames = (String[])proxy.getClass().getField(
        method.getName() + "_PARAMETER").get(proxy);
    }
    catch (Exception ex)
    {
      paramNames = new String[paramTypes.length];
      for (int i = 0; i < paramTypes.length; i ++)
      {
        // Default parameter names are p0, p1, and so on.
        paramNames[i] = "p" + i;
      }
    }
    // Fails before anything is sent if a _PARAMETER array does not match the method's parameter
    // count.
    if (paramNames.length != paramTypes.length)
      throw new Exception("Number of parameter != number of parameter names");
    
    // Document style is used only for exactly one Document parameter and a Document return type.
    if ((paramTypes.length == 1)&&
      (method.getReturnType() == Document.class)&&
      (paramTypes[0] == Document.class))
      rpc = false;

    // Build the request envelope
    RPCCall call = null;
    DocumentCall dc = null;
    Envelope env;
    if (rpc)
    {
      call = new RPCCall(sc, namespace, method.getName());
  
      // Loop through parameters
      if (args != null)
        for (int param = 0; param < args.length; param++)
        {
          call.setParameter(paramNames[param], args[param], paramTypes[param]);
        }
  
      env = call.getEnvelope();
    }
    else
    {
      dc = new DocumentCall(sc, namespace, method.getName());
      dc.setDocument((Document)args[0]);
      env = dc.getEnvelope();
    }
    
    // Decide if the call is HTTPS or HTTP
    if (shc == null)
    {
    	if (ssl==false)
    	{
    		if (proxyServer == null)
          shc = new SoapHttpClient(sc);
    		else
    		{
          shc = new SoapHttpClient(sc, proxyServer);
          if (proxyUser != null)
            ((SoapHttpClient)shc).setProxyUserPassword(proxyUser, proxyPassword);
    		}
        shc.setContentEncoding(attEnc);
        shc.setTimeout(timeout);
    	}
    	else
    	{
    		if (proxyServer == null)
          shc = new SoapHttpsClient(sc);
    		else
    		{
          shc = new SoapHttpsClient(sc, proxyServer);
          if (proxyUser != null)
            ((SoapHttpsClient)shc).setProxyUserPassword(proxyUser, proxyPassword);
    		}
    		
        shc.setContentEncoding(attEnc);
        shc.setTimeout(timeout);
    	}
    }
      
    // Call server
    Envelope ret;
    // The cast follows the current ssl flag, which must match the class of the client created
    // earlier.
    if (!ssl)
      ret = ((SoapHttpClient)shc).invokeHTTP(
        server, soapaction, env);
    else
      ret = ((SoapHttpsClient)shc).invokeHTTP(
        server, soapaction, env);  	

    // Check results
    if (ret.hasFault())
    {
      // A fault reply is thrown as SoapException carrying the server's Fault.
      throw new SoapException("Fault", ret.getFault());
    }

    // Return results
    if (rpc)
    {
      if (method.getReturnType() != Void.TYPE)
      {
        ParamBag pb;
        // An Object[] return type collects all results; any other type expects a single result
        // decoded as the declared return type.
        if (method.getReturnType() == Object[].class)
          pb = call.getResults(ret);
        else
          pb = call.getExpectedResults(ret, new Class[] { method.getReturnType() });
        int size = pb.size();
        if (size == 0)
          return null;
        else if ((size > 1)&&(method.getReturnType() == Object[].class))
        {
          Object[] res = new Object[size];
          for (int i = 0; i < size; i ++)
          {
            res[i] = pb.getValue(i);
          }
          return res;
        }
        else
          return pb.getValue(0);
      }
      else
        return null;
    }
    else
    {
      // The document-style reply is handed back through DocumentCall.
      return dc.getResults(ret);
    }
  }
  
}
