/*
 * Stand-in for the imaging server's SOAP web service (namespace http://erez.velrador.com), which is
 * not part of this code. It serves the RPC methods SOAPClient calls, on loopback, through this
 * project's own SOAP server side (SoapParser.executeRPC behind the JDK's HTTP server). The work is
 * done on a root folder and on the users given at its start; jobs are recorded, not rendered.
 *
 *   java ... com.velrador.erez.soap.server.ErezWebService <port> <root folder> <user:password>...
 */
package com.velrador.erez.soap.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import de.syberix.spheon.jsoap.Envelope;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapFaultException;
import de.syberix.spheon.jsoap.SoapParser;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class ErezWebService {
  public static final String NAMESPACE = "http://erez.velrador.com";

  /** Escape types of wsFileInfo, as SOAPClient numbers them. */
  static final int ESCAPE_HTML = 1;
  static final int ESCAPE_XML = 2;

  /** Job states, as SOAPClient numbers them. */
  static final int JOB_DONE = 4;
  static final int JOB_FAILED = 5;

  /** The structs, in the field names the client's classes carry. */
  public static class FileInfo {
    public String name;
    public long size;
    public Date modified;
    public boolean folder;
  }

  public static class JobInfo {
    public long jobid;
    public int status;
  }

  public static class IPTCField {
    public int dataset;
    public String value;
  }

  private File root;
  private Map users;
  private Map handles = new HashMap();
  private Map jobs = new HashMap();
  private Map iptc = new HashMap();
  private long nextJob = 1;

  public ErezWebService(File root, Map users) throws IOException {
    this.root = root.getCanonicalFile();
    this.users = users;
  }

  public synchronized String wsLogin(String name, String password) {
    if (name == null || password == null || !password.equals(users.get(name)))
      return null;
    String handle = UUID.randomUUID().toString();
    handles.put(handle, name);
    return handle;
  }

  public synchronized void wsLogout(String handle) throws SoapFaultException {
    check(handle);
    handles.remove(handle);
  }

  public synchronized FileInfo[] wsListFiles(String handle, String src, boolean filter) throws Exception {
    check(handle);
    File dir = file(src);
    if (!dir.isDirectory())
      throw fault("Not a folder: " + src);
    File[] files = dir.listFiles();
    Arrays.sort(files);
    Vector list = new Vector();
    for (int i = 0; i < files.length; i++) {
      if (!filter || (files[i].isFile() && readerFor(files[i]) != null))
        list.add(info(files[i], files[i].getName()));
    }
    return (FileInfo[]) list.toArray(new FileInfo[list.size()]);
  }

  public synchronized FileInfo[] wsSearch(String handle, String query, int maxhits) throws Exception {
    check(handle);
    Vector hits = new Vector();
    search(root, "", query, maxhits, hits);
    return (FileInfo[]) hits.toArray(new FileInfo[hits.size()]);
  }

  private void search(File dir, String prefix, String query, int maxhits, Vector hits) {
    File[] files = dir.listFiles();
    Arrays.sort(files);
    for (int i = 0; i < files.length && hits.size() < maxhits; i++) {
      String path = prefix + files[i].getName();
      if (files[i].getName().indexOf(query) >= 0)
        hits.add(info(files[i], path));
      if (files[i].isDirectory())
        search(files[i], path + "/", query, maxhits, hits);
    }
  }

  /**
   * Merges the template with the file's properties: $name, $path, $size, $modified, $folder, and
   * for an image $format, $width and $height. String values are escaped as escapetype says.
   */
  public synchronized byte[] wsFileInfo(String handle, String src, String template, int escapetype) throws Exception {
    check(handle);
    File f = file(src);
    if (!f.exists())
      throw fault("No such file: " + src);
    VelocityContext ctx = new VelocityContext();
    ctx.put("name", escape(f.getName(), escapetype));
    ctx.put("path", escape(src, escapetype));
    ctx.put("size", Long.valueOf(f.length()));
    ctx.put("modified", escape(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(f.lastModified())), escapetype));
    ctx.put("folder", Boolean.valueOf(f.isDirectory()));
    ImageReader reader = f.isFile() ? readerFor(f) : null;
    if (reader != null) {
      ImageInputStream in = ImageIO.createImageInputStream(f);
      try {
        reader.setInput(in);
        ctx.put("format", escape(reader.getFormatName(), escapetype));
        ctx.put("width", Integer.valueOf(reader.getWidth(0)));
        ctx.put("height", Integer.valueOf(reader.getHeight(0)));
      } finally {
        reader.dispose();
        in.close();
      }
    }
    VelocityEngine ve = new VelocityEngine();
    ve.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
    ve.init();
    StringWriter out = new StringWriter();
    ve.evaluate(ctx, out, "wsFileInfo", template);
    return out.toString().getBytes("UTF-8");
  }

  public synchronized boolean wsFileMove(String handle, String src, String dst) throws Exception {
    check(handle);
    File from = file(src);
    File to = file(dst);
    return from.exists() && !to.exists() && from.renameTo(to);
  }

  public synchronized boolean wsFileCopy(String handle, String src, String dst) throws Exception {
    check(handle);
    try {
      Files.copy(file(src).toPath(), file(dst).toPath());
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public synchronized boolean wsFileDelete(String handle, String src) throws Exception {
    check(handle);
    return file(src).delete();
  }

  public synchronized long wsAddJob(String handle, String src, String dst, String template,
      float top, float left, float bottom, float right, float angle) throws Exception {
    check(handle);
    JobInfo job = new JobInfo();
    job.jobid = nextJob++;
    job.status = file(src).isFile() ? JOB_DONE : JOB_FAILED;
    jobs.put(Long.valueOf(job.jobid), job);
    return job.jobid;
  }

  public synchronized long wsAddJob2(String handle, String src, String dst, String template,
      float top, float left, float bottom, float right, float angle,
      int width, int height, String clippath) throws Exception {
    return wsAddJob(handle, src, dst, template, top, left, bottom, right, angle);
  }

  public synchronized JobInfo wsGetJobStatus(long jobid) throws SoapFaultException {
    JobInfo job = (JobInfo) jobs.get(Long.valueOf(jobid));
    if (job == null)
      throw fault("Unknown job: " + jobid);
    return job;
  }

  /** Keeps the fields of an existing file; answers false for a missing one. */
  public synchronized boolean wsFileUpdateIPTC(String handle, String src, IPTCField[] fields) throws Exception {
    check(handle);
    File f = file(src);
    if (!f.isFile())
      return false;
    iptc.put(f, fields == null ? new IPTCField[0] : fields);
    return true;
  }

  public synchronized IPTCField[] wsFileGetIPTC(String handle, String src) throws Exception {
    check(handle);
    File f = file(src);
    if (!f.isFile())
      throw fault("No such file: " + src);
    IPTCField[] fields = (IPTCField[]) iptc.get(f);
    return fields == null ? new IPTCField[0] : fields;
  }

  /** The file suffix of the named image format, as javax.imageio's reader for it declares. */
  public String wsGetExtension(String template) throws SoapFaultException {
    Iterator it = ImageIO.getImageReadersByFormatName(template == null ? "" : template);
    if (!it.hasNext())
      throw fault("Unknown format: " + template);
    String[] suffixes = ((ImageReader) it.next()).getOriginatingProvider().getFileSuffixes();
    if (suffixes == null || suffixes.length == 0)
      throw fault("No suffix for format: " + template);
    return suffixes[0];
  }

  private void check(String handle) throws SoapFaultException {
    if (handle == null || !handles.containsKey(handle))
      throw fault("Unknown handle: " + handle);
  }

  private static SoapFaultException fault(String message) {
    return new SoapFaultException("env:Client", message, null, message);
  }

  /** A path under the root; one that leads out of it is refused. */
  private File file(String path) throws IOException, SoapFaultException {
    File f = new File(root, path == null ? "" : path).getCanonicalFile();
    if (!f.getPath().equals(root.getPath()) && !f.getPath().startsWith(root.getPath() + File.separator))
      throw fault("Outside the root: " + path);
    return f;
  }

  private static FileInfo info(File f, String name) {
    FileInfo fi = new FileInfo();
    fi.name = name;
    fi.size = f.isFile() ? f.length() : 0;
    fi.modified = new Date(f.lastModified());
    fi.folder = f.isDirectory();
    return fi;
  }

  private static ImageReader readerFor(File f) {
    try {
      ImageInputStream in = ImageIO.createImageInputStream(f);
      if (in == null)
        return null;
      try {
        Iterator it = ImageIO.getImageReaders(in);
        return it.hasNext() ? (ImageReader) it.next() : null;
      } finally {
        in.close();
      }
    } catch (IOException e) {
      return null;
    }
  }

  private static String escape(String s, int escapetype) {
    if (escapetype == ESCAPE_HTML)
      return StringEscapeUtils.escapeHtml(s);
    if (escapetype == ESCAPE_XML)
      return StringEscapeUtils.escapeXml(s);
    return s;
  }

  /** The SOAP configuration: the three structs in the service's namespace. */
  public static SoapConfig config() {
    SoapConfig sc = new SoapConfig();
    SoapConfig.Xsd xsd = sc.addNamespace(NAMESPACE);
    sc.addStructType(xsd, "FileInfo", FileInfo.class.getName());
    sc.addStructType(xsd, "JobInfo", JobInfo.class.getName());
    sc.addStructType(xsd, "IPTCField", IPTCField.class.getName());
    return sc;
  }

  /** Serves the service on loopback at the port (0: a free one); the caller stops the server. */
  public static HttpServer start(int port, File root, Map users) throws IOException {
    final SoapConfig sc = config();
    final ErezWebService service = new ErezWebService(root, users);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        byte[] data = ex.getRequestBody().readAllBytes();
        Envelope answer = SoapParser.executeRPC(sc, data,
            ex.getRequestHeaders().getFirst("Content-Type"), service, ex.getRequestHeaders().getFirst("SOAPAction"));
        byte[] body = answer.toMime(sc);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(answer.hasFault() ? 500 : 200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: ErezWebService <port> <root folder> <user:password>...");
      System.exit(1);
    }
    Map users = new HashMap();
    for (int i = 2; i < args.length; i++) {
      int colon = args[i].indexOf(':');
      users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
    }
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), users);
    System.out.println("Web service stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ over " + new File(args[1]).getCanonicalPath());
  }
}
