/*
 * Turns a raw SOAP request into an Envelope and dispatches it by reflection to a service method,
 * building the response Envelope. read chooses SAX or DOM parsing for text. For byte input it
 * first splits MIME multipart or DIME framing, taking the first complete part as the envelope and
 * later parts as attachments. execute resolves the service class from the call element's namespace
 * unless an instance is supplied, converts the call's child elements into typed arguments through
 * a ParamBag, finds a matching public method, and runs optional pre and post hooks around it. Most
 * failing steps write a Fault into the response body instead of throwing, and executeRPC chains
 * read and execute, turning any escaping exception into a client fault.
 */
package de.syberix.spheon.jsoap;

import de.syberix.spheon.jsoap.transport.Attachment;
import de.syberix.spheon.jsoap.transport.Dime;
import de.syberix.spheon.jsoap.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class SoapParser {

  public SoapParser() {
  }

  /**
   * Text input carries no transport framing, so it goes straight to a parser; the byte overload
   * also ends here once it has extracted and decoded the envelope part.
   */
  public static final Envelope read(SoapConfig config, String data) throws SoapException {
    // 2 selects the SAX parser, everything else the DOM parser.
    if (config.getSoapParser() == 2)
      return SoapParserSax.read(data, config.getSaxDriver());
    else
      return SoapParserDom.read(data);
  }

  /**
   * Dispatches on the trimmed, lowercased content type. A prefix test is used so that parameters
   * may follow the media type, e.g. "multipart/related; boundary=xyz" still takes the multipart
   * path. A null or unrecognised type is decoded as UTF-8 text.
   */
  public static final Envelope read(SoapConfig config, byte[] data, String content_type) throws SoapException {
    String ct = "";
    if (content_type != null) ct = content_type.trim().toLowerCase();
    if (ct.startsWith("multipart/related")) {
      String bnd = Util.getBoundary(content_type);
      // A delimiter line in the body is two dashes followed by the boundary value, e.g. boundary
      // xyz gives the byte pattern "--xyz".
      String bndry = "--" + bnd;
      byte[] bb = bndry.getBytes();

      // Start when the first --boundary occurs (MIME allows garbage before!).
      int i = 0;
      while (i < data.length && !(data[i] == '-' && match(data, i, bb))) i++;

      // The result is checked again because the scan also stops at the end of data, and match
      // returns false there through its bounds test.
      boolean found = match(data, i, bb);

      if (!found) {
        // ERROR, no boundary found...
        throw new SoapException("No boundary found.");
      }

      // Skip to the next line after the first boundary found.
      i += bb.length;
      while (i < data.length && data[i] != '\n') i++;
      // If no newline follows the first delimiter, i is now past the end, the loop below never
      // runs, and "No complete part found." is thrown.
      i++; // erste zeile des erste parts...

      int start = i; // beginn des parts.
      boolean end;
      Envelope soap = null;

      // Loop through data
      while (i < data.length) {
        // Find next part.
        if (data[i] == '-' && match(data, i, bb)) {
          // Boundary found.
          if (i + bb.length + 1 >= data.length) end = true;
          else if (data[i + bb.length + 1] == '-') end = true;
          else end = false;

          // partend starts on the line break just before the delimiter and steps back onto a
          // preceding '\r', so convertAttachment receives an inclusive end index; it then drops
          // that '\r' itself.
          int partend = i - 1;
          if (data[partend - 1] == '\r') partend--;
          Attachment att = convertAttachment(data, start, partend);

          // The first complete part is parsed as the SOAP envelope after UTF-8 decoding; every
          // later part is attached to that envelope.
          if (soap == null) {
            soap = read(config, Util.fromUTF8(att.getData()));
          } else {
            soap.addAttachment(att);
          }

          if (end) {
            break;
          } else { // Skip to start of next line for next start of part.
            // Skips the delimiter and the rest of its line; start becomes the byte after the
            // newline, and the i++ below moves i onto start.
            i += bb.length;
            while (i < data.length && data[i] != '\n') i++;
            start = i + 1;
          }
        }
        i++;
      }
      if (soap == null) {
        throw new SoapException("No complete part found.");
      }
      // The multipart path marks the envelope with 1 and the DIME path with 2; the plain-text path
      // does not set a content type.
      soap.setContentType(1);
      return soap;
    } else if (ct.startsWith("application/dime")) {
      Dime d = new Dime();
      d.read(data);

      List records = d.getRecords();
      Dime.DimeRecord rec;
      Envelope soap = null;

      String ci = null;
      String type = null;
      byte[] bb = null;

      // Chunked records are merged: while cf is set, each record's bytes are appended to bb, and a
      // record with cf clear completes the payload. Type and id come from the first chunk only.
      // For example, records of 100, 100 and 50 bytes with cf true, true, false yield one 250-byte
      // payload.
      for (int i = 0; i < records.size(); i++) {
        rec = (Dime.DimeRecord) records.get(i);

        if (bb == null) {
          type = rec.type;
          ci = rec.id;
          bb = new byte[rec.data_length()];
          System.arraycopy(rec.data, 0, bb, 0, rec.data_length());
        } else {
          int l = bb.length;
          // Grows the buffer to l plus the new record's length, then copies the chunk after the l
          // bytes already collected.
          bb = (byte[]) Util.resizeArray(bb, byte.class, l + rec.data_length());
          System.arraycopy(rec.data, 0, bb, l, rec.data_length());
        }

        // As in the multipart path, the first completed payload becomes the envelope and later
        // ones become attachments. An attachment that fails to build is printed and skipped, not
        // reported as a fault.
        if (!rec.cf) {
          if (soap == null) {
            soap = read(config, Util.fromUTF8(bb));
          } else {
            try {
              Attachment a = new Attachment(type, ci, null);
              a.setInputData(bb, null);
              soap.addAttachment(a);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          // Reset so that the next record starts a new payload and supplies its own type and id.
          bb = null;
        }
      }

      if (soap == null) {
        throw new SoapException("No complete record found.");
      }
      soap.setContentType(2);
      return soap;
    } else {
      // The whole body is decoded as UTF-8 and parsed as one envelope.
      return read(config, Util.fromUTF8(data));
    }
  }

  /**
   * Reports whether pattern occurs in b at offset. A negative offset, or a pattern that would run
   * past the end, gives false instead of an exception, so the scan loops may call it at any index.
   */
  private static final boolean match(byte[] b, int offset, byte[] pattern) {
    if (offset < 0 || b.length < offset + pattern.length)
      return false;

    for (int i = 0; i < pattern.length; i++) {
      if (b[offset + i] != pattern[i])
        return false;
    }
    return true;
  }

  /**
   * end is inclusive. Util.readHeader fills headers from the part's header lines and returns pos,
   * which is used as the first content byte. The content runs from pos through len, so its length
   * is len - pos + 1, with one trailing '\r' at end excluded. Header values are looked up by
   * lowercase keys.
   */
  public static final Attachment convertAttachment(byte[] b, int start, int end) {
    HashMap headers = new HashMap();

    int pos = Util.readHeader(b, start, end, headers);

    int len = end;
    if (b[len] == '\r') len--;

    Attachment att = new Attachment((String) headers.get("content-type"), (String) headers.get("content-id"), (String) headers.get("content-location"));
    att.setInputData(b, pos, len - pos + 1, (String) headers.get("content-transfer-encoding"));

    return att;
  }

  /**
   * Without a preset instance, the service class is taken from the configuration.
   */
  public static final Envelope execute(SoapConfig config, Envelope input) {
    return execute(config, input, null);
  }

  /**
   * A supplied instance is used as it is and skips the namespace-to-class lookup. Steps run in a
   * fixed order: check, build response, bind parameters, locate class and method, pre hook,
   * invoke, encode the result, post hook. Most failing steps put a Fault into the body and return
   * early; an encoding failure is the exception and still reaches the post hook.
   */
  public static final Envelope execute(SoapConfig config, Envelope input, Object instance) {
    if (input == null || !input.check()) {
      Envelope err = new Envelope();
      // A supported but malformed envelope is a client error, while an unsupported one is reported
      // as a version mismatch; both go into a fresh Envelope.
      if (input != null && input.supported()) new Fault(err.getBody(), "env:Client", "Envelope is not wellformed.", config.getActor(), "Envelope is not wellformed. Check envelope, header and body.");
      else new Fault(err.getBody(), "env:VersionMismatch", "Invalid namespace.", config.getActor(), "Invalid namespace for the envelope element.");
      return err;
    }

    Envelope output = null;
    Entry outputRoot = null;
    try {
      // outputRoot is the first body child of the response and is read again when encoding a
      // SoapReturn.
      output = input.response();
      outputRoot = output.getBody().getFirstChild();
    } catch (Exception e) {
      output = new Envelope();
      new Fault(output.getBody(), "env:Client", e.toString(), config.getActor(), e.toString());
      return output;
    }

    // The root child is the RPC call: its local name is the method name and its namespace selects
    // the service.
    Entry call = input.getBody().getRootChild();
    if (call == null) {
      //error....
      new Fault(output.getBody(), "env:Client", "No method found.", config.getActor(), "No method found.");
      return output;
    }

    String method = call.getLocal();

    String serviceclass = "";
    if (instance == null) {
      // The call's prefix is resolved to a namespace URI, which the configuration maps to a class
      // name; an empty or missing mapping gives a server fault.
      serviceclass = config.getService(call.getNamespace(call.getPrefix()));
      if ((serviceclass == null) || serviceclass.equals("")) {
        //service-error....
        new Fault(output.getBody(), "env:Server", "Service '" + call.getNamespace(call.getPrefix()) + "' unknown.", config.getActor(), "Service '" + call.getNamespace(call.getPrefix()) + "' unknown.");
        return output;
      }
    }

    // Collects one typed Parameter per argument; the request's attachments are passed along to it.
    ParamBag bag = new ParamBag(config, input.getAttachments());

    List param = call.getChildren();
    if (param != null) {
      SoapConfig.SoapMethod m;
      // Looks the method up by namespace, name and argument count. If no entry matches the count,
      // the first method configured under that name is used, so its type list may be shorter or
      // longer than the arguments.
      m = config.getMethod(call.getNamespace(call.getPrefix()), call.getLocal(), param.size());
      if (m == null) {
        m = config.getFirstMethod(call.getNamespace(call.getPrefix()), call.getLocal());
      }

      try {
        if (m != null) {
          // With paramnames, arguments are fetched from the call by configured name in configured
          // order, whatever their order in the message, and names beyond the type list are
          // dropped. Otherwise arguments bind by position, and extras beyond the type list are
          // added with no configured type.
          if (m.paramnames) {
            int l = m.names.size();
            for (int i = 0; i < l; i++) {
              if (i < m.types.size()) {
                bag.addEntry(call.getChild((String) m.names.get(i)), Util.getTypeFromConfig(config, (String) m.types.get(i)));
              }
            }
          } else {
            int l = param.size();
            for (int i = 0; i < l; i++) {
              if (i < m.types.size()) {
                bag.addEntry((Entry) param.get(i), Util.getTypeFromConfig(config, (String) m.types.get(i)));
              } else {
                bag.addEntry((Entry) param.get(i));
              }
            }
          }
        } else {
          // No configured method: every child is added without a configured type.
          int l = param.size();
          for (int i = 0; i < l; i++) {
            bag.addEntry((Entry) param.get(i));
          }
        }
      } catch (SoapException se) {
        // A SoapException that carries its own Fault is passed through unchanged; any other
        // exception becomes a generic server fault.
        if (se.containsFault()) {
          output.getBody().setFault(se.getFault());
        } else {
          //SoapException....
          new Fault(output.getBody(), "env:Server", se.toString(), config.getActor(), se.toString());
        }
        return output;
      } catch (Exception e) {
        //Unkown Exception
        new Fault(output.getBody(), "env:Server", "Unkown Exception: " + e, config.getActor(), "Unkown Exception (1): " + e + " Check configuration!");
        return output;
      }
    }

    Class cls = null;
    if (instance == null) {
      try {
        // The class must be loadable by config.forName and must have a public no-argument
        // constructor; either failure is reported as an unknown class.
        cls = config.forName(serviceclass);
        instance = cls.newInstance();
      } catch (Exception e) {
        //parameter or instantiation-error...
        new Fault(output.getBody(), "env:Server", "Could not find class '" + serviceclass + "'.", config.getActor(), "Could not find class '" + serviceclass + "'.");
        return output;
      }
    } else {
      cls = instance.getClass();
    }

    Class types[] = null;
    Object values[] = null;
    try {
      // types and values are parallel arrays indexed like the bag, and they drive both the
      // reflective lookup and the call.
      int len = bag.size();
      types = new Class[len];
      values = new Object[len];
      for (int j = 0; j < len; j++) {
        types[j] = bag.getType(j);
        values[j] = bag.getValue(j);
      }
    } catch (Exception e) {
      //Unkown Exception
      new Fault(output.getBody(), "env:Server", "Unkown Exception: " + e, config.getActor(), "Unkown Exception (2): " + e);
      return output;
    }

    Method met = null;

    try {
      // getMethod needs a public method whose parameter types match exactly; any mismatch falls
      // through to the retry below.
      met = cls.getMethod(method, types);
    } catch (Exception nsme) {
      // Retry with SoapArray parameters converted to plain Java arrays.
      try {
        boolean found = false;
        // Each SoapArray parameter is replaced by its Java array type and, if non-null, its
        // converted array value. If no parameter was a SoapArray, the retry cannot change anything
        // and is abandoned.
        for (int i = 0; i < types.length; i++) {
          Parameter p = bag.getParameter(i);
          if (SoapArray.class.equals(p.getType())) {
            types[i] = p.getArrayType();
            if (values[i] != null) {
              if (SoapArray.class.equals(((SoapArray) p.getValue()).getType())) {
                // More dimensions...
                throw new Exception("Not yet supported.");
              } else {
                values[i] = ((SoapArray) p.getValue()).toArray();
              }
            }

            found = true;
          }
        }
        if (!found) throw new Exception("Not found.");

        met = cls.getMethod(method, types);
      } catch (Exception nsme2) {
        //parameter-error...
        String names = "";
        // Builds the signature for the fault text from fully qualified names, e.g. a String and an
        // unknown type give "java.lang.String, ?" once the leading ", " is removed.
        for (int i = 0; i < types.length; i++) {
          if (types[i] != null)
            names += ", " + types[i].getName();
          else
            names += ", ?";
        }
        if (names.length() > 2) names = names.substring(2);
        new Fault(output.getBody(), "env:Server", "Method '" + method + "(" + names + ")' is not supported.", config.getActor(), "Method '" + method + "(" + names + ")' is not supported.");
        return output;
      }
    }

    // Execute pre-method.
    SoapContext ctx = new SoapContext(input, config);

    Method preMethod = null;
    InvocationTargetException preError = null;
    try {
      // The hook is a public method named "pre" plus the method name that takes one SoapContext,
      // e.g. preadd for a method add.
      preMethod = cls.getMethod("pre" + method, SoapContext.class);
      preMethod.invoke(instance, new Object[]{ctx});
    } catch (InvocationTargetException ite) {
      // The pre-method threw: reported below as a fault, like a service method exception.
      preError = ite;
    } catch (Exception e) {
      // Ignore exceptions. Method is not mandatory.

      // mustUnderstand
      Header h = input.getHeader();
      // The mustUnderstand check runs only when the pre-method is missing. A pre-method that
      // returns normally is treated as having handled those headers.
      if (h != null && h.mustUnderstandChild() != null) {
        new Fault(output.getBody(), "env:Server", "mustUnderstand entry not understood.", config.getActor(), "mustUnderstand entry not understood.");
        return output;
      }
    }

    Object result = null;
    try {
      // Rethrowing the pre-hook's error sends it through the same fault mapping as the service
      // method, and the service method is then not invoked.
      if (preError != null) throw preError;
      result = met.invoke(instance, values);
    } catch (InvocationTargetException ite) {
      // A SoapFaultException supplies its own fault fields. An empty code, string or actor falls
      // back to env:Server, a fixed text and the configured actor respectively.
      if (ite.getTargetException() instanceof SoapFaultException) {
        SoapFaultException sfe = (SoapFaultException) ite.getTargetException();

        String fc = sfe.getFaultCode();
        if (fc == null || fc.length() < 1) fc = "env:Server";

        String fs = sfe.getFaultString();
        if (fs == null || fs.length() < 1) fs = "unkown";

        String fa = sfe.getFaultActor();
        if (fa == null || fa.length() < 1) fa = config.getActor();

        String d = sfe.getDetails();

        new Fault(output.getBody(), fc, fs, fa, d);
      } else {
        new Fault(output.getBody(), "env:Server", "Method '" + method + "' throws: " + ite.getTargetException(), config.getActor(), "Method '" + method + "' throws:\n" + Util.stackTrace(ite.getTargetException()));
      }
      return output;
    } catch (Exception e) {
      //parameter-error...
      new Fault(output.getBody(), "env:Server", "Method '" + method + "' could not be invoked.", config.getActor(), "Method '" + method + "' could not be invoked: " + Util.stackTrace(e));
      return output;
    }

    try {
      // Declares the xsi and xsd prefixes on the response only when the body's namespaces do not
      // already map those schema URIs.
      if (config.getSchemaInstance(output.getBody().getNamespaces()) == null) {
        output.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
      }
      if (config.getSchema(output.getBody().getNamespaces()) == null) {
        output.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
      }

      ParamBag obag = new ParamBag(config, input.getAttachments());

      // For a void method the body is left as input.response() built it.
      if (met.getReturnType() != void.class) {
        if (SoapReturn.class.equals(met.getReturnType())) {
          // Return special SoapReturn-class.
          if (result == null)
            throw new SoapException("SoapReturn is null!");

          SoapReturn.ReturnParameter[] ret = ((SoapReturn) result).getReturn();

          config.getSchemaInstance(outputRoot.getNamespaces());

          // Add return-parameters.
          for (int i = 0; i < ret.length; i++) {
            // RETURN and OUT are added under their own name. INOUT takes the name of input
            // parameter i - 1. Other codes add nothing.
            switch (ret[i].ret) {
              case SoapReturn.RETURN:
              case SoapReturn.OUT:
                obag.addObject(ret[i].name, ret[i].value, ret[i].type);
                break;
              case SoapReturn.INOUT:
                obag.addObject(bag.getName(i - 1), ret[i].value, ret[i].type);
                break;
            }
          }
        } else {
          // A plain return value is encoded as a single element named result, using the method's
          // declared return type.
          obag.addObject("result", result, met.getReturnType());
        }
        obag.setChildren(output.getBody());
      }
    } catch (Exception e) {
      // An encoding failure adds a fault but does not return, so the post hook below still runs.
      new Fault(output.getBody(), "env:Server", "Could not encode return-value: " + e, config.getActor(), "Could not encode return-value: " + e);
    }

    // Execute post-method.
    ctx.setOutputEnvelope(output);

    Method postMethod = null;
    try {
      postMethod = cls.getMethod("post" + method, SoapContext.class);
      postMethod.invoke(instance, new Object[]{ctx});
    } catch (Exception e) {
      // Ignore exceptions. Method is not mandatory.
    }
    // The post hook can replace the response through ctx, so the returned envelope is read back
    // from the context.
    output = ctx.getOutputEnvelope();

    return output;
  }

  public static final Envelope executeRPC(SoapConfig config, String data) {
    return executeRPC(config, data, null);
  }

  public static final Envelope executeRPC(SoapConfig config, String data, Object instance) {
    // The text is encoded to UTF-8 bytes and passed with no content type, so it takes the
    // plain-text path of read.
    return executeRPC(config, Util.toUTF8(data), null, instance);
  }

  public static final Envelope executeRPC(SoapConfig config, byte[] data, String content_type) {
    return executeRPC(config, data, content_type, null);
  }

  public static final Envelope executeRPC(SoapConfig config, byte[] data, String content_type, Object instance) {
    return executeRPC(config, data, content_type, instance, null);
  }

  /**
   * action is stored on the input envelope before execution. A failure in read, or any exception
   * escaping execute, becomes a client fault with the stack trace as its detail.
   */
  public static final Envelope executeRPC(SoapConfig config, byte[] data, String content_type, Object instance, String action) {
    Envelope input = null;
    Envelope output = null;
    try {
      input = read(config, data, content_type);
      input.setSoapAction(action);
      output = execute(config, input, instance);
    } catch (Exception e) {
      output = new Envelope();
      new Fault(output.getBody(), "env:Client", "Exception: " + e, config.getActor(), Util.stackTrace(e));
    }
    return output;
  }

}
