/*
 * Sends a SOAP envelope over an HTTP connection that a subclass has opened, and turns the reply
 * back into an envelope. The envelope-level invokeInternal encodes the request as MIME, DIME or
 * UTF-8 XML according to attEnc. It hands the bytes to the byte-level invokeInternal, which writes
 * the header from httpHeader and the body, then reads until end of stream. It then strips the
 * status line and headers and returns the body for SoapParser. The reply's content type, the
 * optional raw body and both cookie jars stay in fields, and the stored cookies go out with the
 * next request on the same instance.
 */
package de.syberix.spheon.jsoap.transport.http;

import de.syberix.spheon.jsoap.Envelope;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapParser;
import de.syberix.spheon.jsoap.encoding.base64;
import de.syberix.spheon.jsoap.util.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This is the base class for HTTP and HTTPS communication as a SOAP client.
 */
public class SoapHttpBase {
	protected SoapConfig sc;
	protected URL proxy;
	protected String user;
	protected String password;
	protected String proxyuser;
	protected String proxypassword;
	/**
	 * Read timeout in milliseconds (default 60000, one minute), which the subclasses apply to
	 * their sockets with setSoTimeout.
	 */
	protected int timeout = 60000;
	/**
	 * When true, getReturn gives the last response body; otherwise it gives null.
	 */
	protected boolean received;
	protected byte bodyRaw[];
	protected String contentType;
	protected boolean cookies;
	// 1 = MIME, 2 = DIME, anything else = plain UTF-8 XML
	protected int attEnc;
	
	public SoapHttpBase(SoapConfig sc) {
		this(sc, null);
	}
	
	public SoapHttpBase(SoapConfig sc, URL proxy) {
		this(sc, proxy, null, null);
	}

	public SoapHttpBase(SoapConfig sc, URL proxy, String proxyuser, String proxypassword) {
		if (sc == null)
			throw new IllegalArgumentException("SoapConfig == null");
		
		// Initialize
		this.sc = sc;
		this.proxy = proxy;
		this.user = null;
		this.password = null;
		this.proxyuser = proxyuser;
		this.proxypassword = proxypassword;
		this.cookies = true;
		this.cookie = new Cookie();
		this.cookie2 = new Cookie();
		this.contentType = null;
		this.received = false;
		this.attEnc = 1;
	}
	
	public void setUserPassword(String user, String password) {
		this.user = user;
		this.password = password;
	}
	
	public void setProxyUserPassword(String user, String password) {
		this.proxyuser = user;
		this.proxypassword = password;
	}
	
	public void useCookies(boolean cookies) {
		this.cookies = cookies;
	}
	
	public void setStoreReturn(boolean received) {
		this.received = received;
	}
	
	public void setContentEncoding(int cenc) {
		this.attEnc = cenc;
	}
	
	public byte[] getReturn() {
		return bodyRaw;
	}
	
	public String getContentType() {
		return contentType;
	}

	protected Envelope invokeInternal(
			InputStream in,
			OutputStream out,
			URL url,
			String action,
			Envelope ienv) throws Exception {
		if (ienv == null)
			throw new Exception("No Envelope.");
		
		if (attEnc == 1)
			return SoapParser.read(sc,
					invokeInternal(in, out, url, action, ienv.hasAttachments(), ienv.toMime(sc)),
					contentType);
		else if (attEnc == 2)
			return SoapParser.read(sc,
					invokeInternal(in, out, url, action, ienv.hasAttachments(), ienv.toDime(sc)),
					contentType);
		else {
			return SoapParser.read(sc,
					invokeInternal(in, out, url, action, false, Util.toUTF8(ienv.toString())),
					contentType);
		}
	}
	
	protected byte[] invokeInternal(
			InputStream in,
			OutputStream out,
			URL url,
			String action,
			boolean attachment,
			byte[] toSend) throws Exception {
		byte[] recvb = null;
		// The header is turned into bytes with the platform default charset, and Content-Length
		// counts the bytes of toSend.
		out.write(httpHeader(url, action, toSend.length, attachment).getBytes());
		out.write(toSend);
		out.flush();
				
		// Receive
		byte[] all = new byte[4096];
		byte[] tmp = new byte[4096];
		int next = in.read(tmp);
		int idx = 0;
		// Reads until the server closes the stream, which the Connection: close header asks for.
		// When a chunk would reach the end of the buffer, the buffer doubles, up to 1 GiB: with
		// 4096 bytes, idx 4000 and a 200-byte chunk, 4200 is not below 4096, so it grows to 8192.
		while (next >= 0) {
			if (idx + next < all.length) {
				System.arraycopy(tmp, 0, all, idx, next); 
			} else {
				all = (byte[]) Util.resizeArray(all, byte.class, (all.length * 2 < 1024*1024*1024) ? all.length * 2 : 1024*1024*1024);
				System.arraycopy(tmp, 0, all, idx, next); 
			}
			idx += next;
			next = in.read(tmp);
		}
	
		// Discard HTTP header
		int add = 0;
		// Finds the end of the status line. For "HTTP/1.0 200 OK\r\n", add stops at the '\r'
		// (index 15), steps onto the '\n' (16), and the headers start at 17.
		while (add < idx && all[add] != '\n') {
			if (all[add] == '\r') {
				if (add + 1 < idx && all[add + 1] == '\n') {
					add++;
				}
				break;
			}
			add++;
		}
		
		HashMap headers = new HashMap();
		// Header lookups below use lowercase names, and the body is taken from the returned index
		// to the end of the data read.
		int storeidx = Util.readHeader(all, add + 1, idx, headers);
		
		// Store received
		recvb = new byte[idx - storeidx];
		System.arraycopy(all, storeidx, recvb, 0, idx - storeidx);
		if (received)
			bodyRaw = recvb;
		else
			bodyRaw = null;
		// Kept for the envelope overload, which passes it to SoapParser so a MIME or DIME reply
		// can be split.
		contentType = (String) headers.get("content-type");
		
		// Store cookies
		String coo;
		// Cookies are collected even when useCookies(false) stops them from being sent.
		if ((coo = (String) headers.get("set-cookie")) != null) {
			cookie.addToCookie(coo);
		}
		if ((coo = (String) headers.get("set-cookie2")) != null) {
			cookie2.addToCookie(coo);
		}
		return recvb;
	}
	
	protected String httpHeader(
			URL url,
			String action,
			int length,
			boolean attachment) {
		StringBuffer header = new StringBuffer();
		
		// Request line
		if (proxy != null)
			header.append("POST " + url.toString() + " HTTP/1.0\r\n");
		else
			header.append("POST " + url.getFile() + " HTTP/1.0\r\n");
		
		// The Host header is required by HTTP/1.1
		header.append("Host: " + url.getHost() + "\r\n");
		
		// Basic Authentication header
		if (user != null && password != null) {
			header.append("Authorization: Basic ");
			// Credentials are joined as user:password and Base64-encoded from default-charset
			// bytes, as Basic authentication expects.
			String basic = user + ":" + password;
			header.append(base64.encode(basic.getBytes()));
			header.append("\r\n");
		}
	
		// Basic Proxy Authentication header; through an HTTPS tunnel it goes with the CONNECT instead
		if (!(this instanceof SoapHttpsClient))
			header.append(proxyAuthorization());
	
		// Cookies
		String cookie = this.cookie.toString();
		// The local string shadows the field, so the jar itself is reached through this.cookie.
		if (cookies && cookie.length() > 0)
			header.append("Cookie: " + cookie + "\r\n");
		if (cookies && (cookie = cookie2.toString()).length() > 0)
			header.append("Cookie2: " + cookie + "\r\n");
	
		// Content Type
		if (attEnc == 1) {
			// The multipart type is used only when the envelope reports attachments, and the start
			// parameter names the root part by a content id in the configured domain.
			if (!attachment)
				header.append("Content-Type: text/xml; charset=utf-8\r\n");
			else
				header.append("Content-Type: Multipart/Related; boundary=\"_=_SpHeOn-JsOaP.-.42.21BOuN_DaRY5*y_\"; type=text/xml; start=\"<soap@"
						+ sc.getCidDomain() + ">\"\r\n");
		}
		if (attEnc == 2) {
			header.append("Content-Type: application/dime\r\n");
		}
		header.append("Content-Length: " + length + "\r\n");
	
		// Close the connection after the response
		header.append("Connection: close\r\n");
		header.append("SOAPAction: \"" + action + "\"\r\n");
		header.append("\r\n");
		return header.toString();
	}
	
	/**
	 * The Basic Proxy-Authorization header line, or "" without a proxy user and password.
	 */
	protected String proxyAuthorization() {
		if (proxyuser == null || proxypassword == null)
			return "";
		String basic = proxyuser + ":" + proxypassword;
		return "Proxy-Authorization: Basic " + base64.encode(basic.getBytes()) + "\r\n";
	}
	
	public void setTimeout(int ms) {
		this.timeout = ms;
	}
	
	/**
	 * Stores the name-value pairs of Set-Cookie headers in one map, with attributes such as Path
	 * kept beside them and skipped only when the header is written.
	 */
	public class Cookie {
		private HashMap values = new HashMap();
		
		public void addToCookie(String cookie) {
			StringTokenizer ctok = new StringTokenizer(cookie, ";");
			while (ctok.hasMoreTokens()) {
				String ce = ctok.nextToken().trim();
				int eq = ce.indexOf("=");
				if (eq == -1) {
					// A token without "=", such as Secure, maps to null, unless a key equal to its
					// uppercase form is already stored.
					if (!values.containsKey(ce.toUpperCase()))
						values.put(ce, null);
				} else {
					String key = ce.substring(0, eq).trim();
					String value = ce.substring(eq + 1).trim();
					// A new value for a cookie name replaces the old one.
					ArrayList nl = new ArrayList();
					nl.add(value);
					values.put(key, nl);
				}
			}
		}
		
		/**
		 * Returns null for an unknown name or for a token stored without a value.
		 */
		public List getKey(String key) {
			return (List) values.get(key);
		}
		
		public String toString() {
			StringBuffer ret = new StringBuffer();
			for (Iterator i = values.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry o = (Map.Entry) i.next();
				// Cookie names go back as the server set them; the attribute test ignores case.
				String k = (String) o.getKey();
				if (k.equalsIgnoreCase("PATH") ||
					k.equalsIgnoreCase("EXPIRES") ||
					k.equalsIgnoreCase("DOMAIN") ||
					k.equalsIgnoreCase("SECURE")) continue;
				ArrayList value = (ArrayList) o.getValue();
				if (value == null) {
					ret.append("; " + k);
				} else {
					for (int r = 0; r < value.size(); r++)
						ret.append("; " + k + "=" + value.get(r));
				}
			}
			// Drops the leading "; ". Entries SID=ab and lang=de give "SID=ab; lang=de" (HashMap
			// order), and an empty jar gives "".
			if (ret.length() > 1)
				return ret.toString().substring(2);
			else
				return ret.toString();
		}
	}
	
	/**
	 * Filled from Set-Cookie and sent as the Cookie header. cookie2 does the same for Set-Cookie2
	 * and Cookie2, and both persist across calls.
	 */
	public Cookie cookie;
	public Cookie cookie2;
}
