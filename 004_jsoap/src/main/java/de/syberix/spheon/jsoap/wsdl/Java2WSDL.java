/*
 * Builds a WSDL description of a Java class by reflection. Each constructor ends up in init, which
 * takes a SoapConfig (given, or built from the soapxml argument) and stores the settings. It then
 * finds the service URN by matching the class name against the configured services. generate must
 * run before getWSDL, which otherwise returns null. generate walks the class's public declared
 * methods, picks parameter names from the config or falls back to in1, in2, and so on, and adds
 * each method to a new WSDL. main exposes this as a command-line tool.
 */
package de.syberix.spheon.jsoap.wsdl;

import de.syberix.spheon.jsoap.SoapConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;

/**
 * Java2WSDL generates a WSDL description of a given Java class
 * by means of reflection.
 *
 */
public class Java2WSDL {

  private WSDL wsdl;
  private SoapConfig sc;
  private Class webservice;
  private String serviceName;
  private String location;
  private String tns;
  private String soapAction;
  /**
   * Set by init from the first configured service whose jclass equals the class name; init throws
   * if no service matches, so it is never null after construction.
   */
  private String urn;


  /**
   * Constructs the Java2WSDL generator.
   *
   * @see {@link #Java2WSDL(String, Class, String, String, String, String)}
   */
  public Java2WSDL(SoapConfig sc, String webservice, String serviceName, String location,
      String tns, String soapAction) throws Exception {

    // The class is resolved through sc before init runs, so a null sc fails here with a
    // NullPointerException rather than init's IllegalArgumentException.
    init(sc, sc.forName(webservice), serviceName, location, tns, soapAction);
  }


  /**
   * Constructs the Java2WSDL generator.
   *
   */
  public Java2WSDL(String soapxml, String webservice, String serviceName, String location,
      String tns, String soapAction) throws Exception {
    SoapConfig sc = new SoapConfig();
    // The config is loaded before the class lookup, so init can see the services it declares.
    sc.addToConfig(soapxml);
    init(sc, sc.forName(webservice), serviceName, location, tns, soapAction);
  }


  /**
   * Constructs the Java2WSDL generator.
   *
   */
  public Java2WSDL(String soapxml, Class webservice, String serviceName, String location,
      String tns, String soapAction) throws Exception {
    SoapConfig sc = new SoapConfig();
    sc.addToConfig(soapxml);
    init(sc, webservice, serviceName, location, tns, soapAction);
  }


  /**
   * Constructs the Java2WSDL generator.
   *
   */
  public Java2WSDL(SoapConfig sc, Class webservice, String serviceName,
      String location, String tns, String soapAction) throws Exception {
    init(sc, webservice, serviceName, location, tns, soapAction);
  }


  /**
   * Initializes the Java2WSDL generator.
   *
   */
  private void init(SoapConfig sc, Class webservice, String serviceName, String location,
      String tns, String soapAction) throws Exception {

    if ( sc == null )
      throw new IllegalArgumentException("No SoapConfig object.");
    if ( webservice == null )
      throw new IllegalArgumentException("No webservice class.");

    this.sc = sc;
    this.webservice = webservice;
    this.serviceName = serviceName;
    this.location = location;
    this.tns = tns;
    this.soapAction = soapAction;
    this.urn = null;

    // The first match in the map's iteration order wins if several services name the same class.
    for ( Iterator i = sc.getServiceMap().entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry) i.next();
      SoapConfig.SoapService service = (SoapConfig.SoapService) entry.getValue();

      if ( webservice.getName().equals(service.jclass) ) {
        this.urn = service.urn;
        break;
      }
    }

    if ( this.urn == null )
      throw new Exception("Service not found!");
  }


  /**
   * Generates the WSDL document.
   *
   * @throws Exception    something went wrong while building the WSDL document.
   */
  public void generate() throws Exception {
    // Each call replaces the previous WSDL object, so only the last generate result is kept.
    this.wsdl = new WSDL(sc, serviceName, location, tns);

    // Inherited methods are not included, and the reflection order of the methods is not defined.
    Method[] method = webservice.getDeclaredMethods();
    Class[] input; String[] namesIn = null;
    Class[] output; String[] namesOut = null;
    String name;
    SoapConfig.SoapMethod soapMethod;

    for ( int i = 0; i < method.length; i++ ) {
      if ( ! Modifier.isPublic(method[i].getModifiers()) )
        continue;

      name = method[i].getName();
      input = method[i].getParameterTypes();
      output = new Class[] {
        method[i].getReturnType()
      };
      namesIn = new String[input.length];
      // A null result means the config has no entry for this URN, name and parameter-type
      // signature.
      soapMethod = sc.getMethod(urn, name, input);

      if ( soapMethod == null ) {
        // label method parameters with in1, in2, ...
        for ( int j = 0; j < input.length; j++ ) {
          namesIn[j] = "in" + (j + 1);
        }

      } else {
        if ( ! soapMethod.paramnames ) {
          // label method parameters with in1, in2, ...
          for ( int j = 0; j < input.length; j++ ) {
            namesIn[j] = "in" + (j + 1);
          }

        } else {
          // use the given labels
          for ( int j = 0; j < input.length; j++ ) {
            // If there are fewer configured names than parameters, the rest fall back to
            // positional labels; e.g. three parameters with names [a, b] give a, b, in3.
            if ( j < soapMethod.names.size() ) {
              namesIn[j] = (String) (soapMethod.names.get(j));
            } else {
              namesIn[j] = "in" + (j + 1);
            }
          }
        }
      }

      // A void method yields empty output arrays; any other return type becomes a single part
      // named result.
      if ( void.class.equals(output[0]) ) {
        // 'void' in java, response is empty in soap
        output = new Class[0];
        namesOut = new String[] {};

      } else {
        namesOut = new String[] { "result" };
      }

      wsdl.addMethod(name, soapAction, urn, namesIn, input, namesOut, output);
    }
  }


  /**
   * Returns a <CODE>WSDL</CODE> object.
   *
   */
  public WSDL getWSDL() {

    return wsdl;
  }


  /**
   * Java2WSDL generator main program.
   *
   */
  public static void main(String[] args) {

    // Usage errors exit with status 2, and failures during construction or generation exit with
    // status 1.
    if ( args.length < 6 ) {
      System.err.println("Spheon JSOAP Java2WSDL\n");
      System.err.println("Java2WSDL <xml> <class> <service name>" +
                         " <location> <tns> <SOAPAction>");

      System.exit(2);
    }

    try {
      Java2WSDL wsdl = new Java2WSDL(args[0], args[1], args[2],
                                     args[3], args[4], args[5]);

      wsdl.generate();
      // The document is printed through the WSDL object's string form.
      System.out.println(wsdl.getWSDL());

    } catch (Exception ex) {
      System.err.println("Spheon JSOAP Java2WSDL\n");
      System.err.println(ex + "\n");

      System.exit(1);
    }
  }

}
