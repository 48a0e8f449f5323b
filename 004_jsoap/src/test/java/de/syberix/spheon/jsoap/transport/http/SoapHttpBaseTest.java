/*
 * Checks what SoapHttpClient and ProxyHelper put on the wire. A loopback socket server runs on a
 * daemon thread, stores each raw request head in the shared heads list, and answers through
 * SoapParser.executeRPC with the shared EchoService as the service. A test calls serve first to
 * get the port, then makes its calls, then reads heads back by index and picks single headers out
 * with header. JUnit 4 makes a new instance for each test, so heads and ss start fresh, and close
 * shuts the listener afterwards.
 */
package de.syberix.spheon.jsoap.transport.http;

import static org.junit.Assert.*;

import de.syberix.spheon.jsoap.ProxyHelper;
import de.syberix.spheon.jsoap.RPCCall;
import de.syberix.spheon.jsoap.SoapParser;
import de.syberix.spheon.jsoap.transport.EchoService;
import de.syberix.spheon.jsoap.util.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Proxy, Basic authentication and cookies, seen by a tiny loopback HTTP server that records each
 * request head and answers through SoapParser.executeRPC.
 */
public class SoapHttpBaseTest {
	/**
	 * The interface ProxyHelper binds. hello lines up with EchoService.hello, so the answer is
	 * "hello " followed by the argument.
	 */
	public interface Greeter {
		String hello_NAMESPACE = "urn:echo";

		String hello(String s);
	}

	private final EchoService service = new EchoService();
	/**
	 * The server thread adds to this list and the test thread reads it, so both sides synchronize
	 * on the list itself.
	 */
	private final List heads = new ArrayList();
	private ServerSocket ss;

	/** Serves the given number of requests; answer i carries setCookies[i] when there is one. */
	private int serve(final int calls, final String... setCookies) throws Exception {
		// Port 0 takes a free port, and binding to loopback keeps the server local.
		ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < calls; i++) {
					try (Socket s = ss.accept()) {
						InputStream in = s.getInputStream();
						StringBuffer head = new StringBuffer();
						int c;
						// Reads one byte at a time up to the blank line that ends the head, so the
						// body stays unread in the stream. Each byte is taken as a char, which
						// fits ASCII headers.
						while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0)
							head.append((char) c);
						synchronized (heads) {
							heads.add(head.toString());
						}
						// A head without Content-Length gives parseInt a null, which throws. The
						// catch sits outside the loop, so this ends the thread.
						byte[] body = in.readNBytes(Integer.parseInt(header(head.toString(), "Content-Length")));
						byte[] out = Util.toUTF8(SoapParser.executeRPC(service.sc, body,
								header(head.toString(), "Content-Type"), service).toString());
						OutputStream os = s.getOutputStream();
						// Only the first setCookies.length answers carry Set-Cookie. For example,
						// serve(3, a, b) puts a cookie on answers 0 and 1 and none on answer 2.
						os.write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\n"
								+ (i < setCookies.length ? "Set-Cookie: " + setCookies[i] + "\r\n" : "")
								+ "Content-Length: " + out.length + "\r\n\r\n").getBytes());
						os.write(out);
						os.flush();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	/**
	 * Matches name plus ':' at the start of a line, ignoring case, and returns the first match,
	 * trimmed. It returns null when no line matches.
	 */
	private static String header(String head, String name) {
		for (String line : head.split("\r\n"))
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return line.substring(name.length() + 1).trim();
		return null;
	}

	private String head(int i) {
		synchronized (heads) {
			return (String) heads.get(i);
		}
	}

	private static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
	}

	@After
	public void close() throws Exception {
		if (ss != null)
			ss.close();
	}

	@Test
	public void proxyGetsFullUrlAndProxyAuthorization() throws Exception {
		int port = serve(1);
		ProxyHelper ph = new ProxyHelper(service.sc, Greeter.class, new URL("http://soap.example:8081/svc/rpc"));
		// The password itself holds a colon, so the header must carry "pu:p:w" whole.
		ph.setProxyServer("127.0.0.1", port, "pu", "p:w");
		Greeter g = (Greeter) ph.bind();

		assertEquals("hello proxy", g.hello("proxy"));
		String head = head(0);
		// Through a proxy the request line holds the absolute URL. The client connects only to the
		// proxy, so soap.example is never contacted.
		assertTrue(head, head.startsWith("POST http://soap.example:8081/svc/rpc HTTP/1.0\r\n"));
		assertEquals(basic("pu", "p:w"), header(head, "Proxy-Authorization"));
		assertNull(header(head, "Authorization"));
		assertEquals("proxy", service.said);
	}

	@Test
	public void userPasswordAndServerCookieAreSent() throws Exception {
		// Three calls, where only the first two answers set a cookie, each with a Path attribute.
		int port = serve(3, "sessionId=a1b2; Path=/", "sessionId=c3d4; Path=/");
		SoapHttpClient client = new SoapHttpClient(service.sc);
		client.setUserPassword("alice", "s3cret");
		URL url = new URL("http://127.0.0.1:" + port + "/svc");
		for (int i = 0; i < 3; i++) {
			RPCCall call = new RPCCall(service.sc, "urn:echo", "hello");
			call.setParameter("s", "call" + i, String.class);
			assertEquals("hello call" + i, call.getResults(client.invokeHTTP(url, "", call.getEnvelope())).getValue(0));
		}
		assertTrue(head(0), head(0).startsWith("POST /svc HTTP/1.0\r\n"));
		assertEquals(basic("alice", "s3cret"), header(head(0), "Authorization"));
		assertNull(header(head(0), "Proxy-Authorization"));
		// The first request is sent before any answer, so it carries no cookie.
		assertNull(header(head(0), "Cookie"));
		assertEquals(basic("alice", "s3cret"), header(head(1), "Authorization"));
		// Only name=value is sent back; the Path attribute is dropped.
		assertEquals("sessionId=a1b2", header(head(1), "Cookie"));
		// The second Set-Cookie replaces the first.
		assertEquals("sessionId=c3d4", header(head(2), "Cookie"));
	}
}
