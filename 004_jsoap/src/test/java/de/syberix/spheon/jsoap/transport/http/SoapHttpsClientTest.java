/*
 * Makes two self-signed PKCS12 keystores with the JDK's keytool, puts only one certificate into a
 * JKS trust store, and starts an HttpsServer for each keystore, each with its own EchoService. A
 * small CONNECT proxy checks Proxy-Authorization and then pipes bytes both ways, and a second
 * proxy closes at once. The test checks three things. A tunnelled call reaches the trusted server
 * without the proxy credential showing up there. A client holding the trust store refuses the
 * other certificate before any request reaches that service. A closed tunnel gives an error that
 * starts with "Cannot connect through tunnel".
 */
package de.syberix.spheon.jsoap.transport.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.syberix.spheon.jsoap.RPCCall;
import de.syberix.spheon.jsoap.transport.EchoService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An RPC call over TLS to loopback HTTPS servers whose certificates the test makes with keytool,
 * once through a loopback CONNECT proxy that demands Proxy-Authorization.
 */
public class SoapHttpsClientTest {
	/**
	 * The same password serves the store and the key, both when they are created and when they are
	 * loaded.
	 */
	private static final String PW = "changeit";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Standard error is merged into the output, and all of it is read before waitFor, so a
		// full pipe cannot stall keytool. If the exit code is not 0, the output becomes the
		// failure message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	private File keyStore(String alias) throws Exception {
		File ks = new File(tmp.getRoot(), alias + ".p12");
		keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
				"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PW, "-keypass", PW);
		return ks;
	}

	private HttpsServer start(File ks, EchoService service) throws Exception {
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			k.load(in, PW.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(k, PW.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Only key managers are given. The null trust managers and random source fall back to the
		// defaults.
		ctx.init(kmf.getKeyManagers(), null, null);
		// Binds to the address localhost resolves to, matching the certificate's names. Port 0
		// picks a free port.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/svc", service);
		server.start();
		return server;
	}

	/** Copies one direction of a tunnel, then ends the other side's output. */
	private static void pipe(Socket from, Socket to) {
		Thread t = new Thread(() -> {
			try {
				// When the source reaches end of stream, shutdownOutput passes the end on to the
				// other side while the reverse pipe keeps running. Errors end the thread quietly.
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Serves one CONNECT, opened only with the given Proxy-Authorization; with null it just closes. */
	private static ServerSocket proxy(String auth) throws Exception {
		// A backlog of 1 is enough, since the thread accepts exactly one connection and then ends.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				Socket c = ss.accept();
				if (auth == null) {
					c.close();
					return;
				}
				InputStream in = c.getInputStream();
				StringBuffer head = new StringBuffer();
				int b;
				// Drops every '\r', so the head always ends in "\n\n" and each header line can be
				// matched between "\n" marks. The TLS bytes that follow stay unread in the stream.
				while (head.indexOf("\n\n") < 0 && (b = in.read()) >= 0)
					if (b != '\r')
						head.append((char) b);
				// Needs this exact casing and a single space. The last header line still ends in
				// "\n" because the head ends with "\n\n".
				if (!head.toString().contains("\nProxy-Authorization: " + auth + "\n")) {
					c.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes());
					c.close();
					return;
				}
				// For example, "CONNECT localhost:4433 HTTP/1.1" splits on spaces to
				// "localhost:4433", then on ':' to host and port.
				String[] target = head.toString().split(" ")[1].split(":");
				Socket s = new Socket(target[0], Integer.parseInt(target[1]));
				// The 200 goes out only after the upstream socket is open, so the client's TLS
				// handshake meets a live server.
				c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				pipe(c, s);
				pipe(s, c);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	@Test
	public void callGoesThroughOnlyToATrustedCertificate() throws Exception {
		File good = keyStore("good");
		File bad = keyStore("bad");
		File cer = new File(tmp.getRoot(), "good.cer");
		File trust = new File(tmp.getRoot(), "trust.jks");
		keytool("-exportcert", "-alias", "good", "-keystore", good.getPath(), "-storepass", PW, "-file", cer.getPath());
		// The trust store holds only the good certificate, so s2's certificate is unknown to it.
		keytool("-importcert", "-noprompt", "-alias", "good", "-file", cer.getPath(),
				"-keystore", trust.getPath(), "-storetype", "JKS", "-storepass", PW);

		EchoService trusted = new EchoService();
		EchoService other = new EchoService();
		HttpsServer s1 = start(good, trusted);
		HttpsServer s2 = start(bad, other);
		// The expected value is Basic over "pu:p:w", the user pu and password p:w that the tunnel
		// client is given.
		ServerSocket proxy = proxy("Basic " + Base64.getEncoder().encodeToString("pu:p:w".getBytes()));
		ServerSocket closing = proxy(null);
		try {
			SoapHttpsClient client = new SoapHttpsClient(trusted.sc);
			client.setTrustStore(trust.getPath());
			SoapHttpsClient tunnel = new SoapHttpsClient(trusted.sc,
					new URL("http://127.0.0.1:" + proxy.getLocalPort()), "pu", "p:w");

			RPCCall call = new RPCCall(trusted.sc, "urn:echo", "hello");
			call.setParameter("s", "over tls", String.class);
			Object res = call.getResults(tunnel.invokeHTTP(
					new URL("https://localhost:" + s1.getAddress().getPort() + "/svc"), "", call.getEnvelope())).getValue(0);
			assertEquals("over tls", trusted.said);
			assertEquals("hello over tls", res);
			// The proxy credential belongs in the CONNECT head only, not in the request sent
			// through the tunnel.
			assertNull(trusted.proxyAuthorization);

			call = new RPCCall(trusted.sc, "urn:echo", "hello");
			call.setParameter("s", "secret", String.class);
			try {
				client.invokeHTTP(new URL("https://localhost:" + s2.getAddress().getPort() + "/svc"), "", call.getEnvelope());
				fail("untrusted certificate accepted");
			} catch (SSLException expected) {
			}
			// The handshake fails before any request arrives, so the other service never records
			// anything.
			assertNull(other.said);

			try {
				// The closing proxy drops the connection without answering the CONNECT.
				new SoapHttpsClient(trusted.sc, new URL("http://127.0.0.1:" + closing.getLocalPort()))
						.invokeHTTP(new URL("https://localhost:" + s1.getAddress().getPort() + "/svc"), "", call.getEnvelope());
				fail("closed tunnel accepted");
			} catch (Exception expected) {
				assertTrue(expected.toString(), expected.getMessage().startsWith("Cannot connect through tunnel"));
			}
		} finally {
			// Runs in finally, so servers and proxy sockets close even when an assertion fails.
			s1.stop(0);
			s2.stop(0);
			proxy.close();
			closing.close();
		}
	}
}
