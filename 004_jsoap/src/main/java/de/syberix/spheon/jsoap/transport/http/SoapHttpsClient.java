package de.syberix.spheon.jsoap.transport.http;

import de.syberix.spheon.jsoap.Envelope;
import de.syberix.spheon.jsoap.SoapConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SoapHttpsClient invokes methods on a remote encrypted server which supports SOAP.
 * This client sends SOAP Messages as HTTPS requests via SSL.
 */
public class SoapHttpsClient extends SoapHttpBase {
	
	/**
	 * Creates a new SoapHttpsClient.
	 * @param sc A configuration for the SoapHttpsClient.
	 */
	public SoapHttpsClient(SoapConfig sc) {
		super(sc, null);
		register();
	}

	/**
	 * Creates a new SoapHttpsClient.
	 * @param sc A configuration for the SoapHttpsClient.
	 * @param proxy The HTTP proxy used by this SoapHttpsClient.
	 */
	public SoapHttpsClient(SoapConfig sc, URL proxy) {
		super(sc, proxy, null, null);
		register();
	}
	
	/**
	 * Creates a new SoapHttpsClient.
	 * @param sc A configuration for the SoapHttpsClient.
	 * @param proxy The HTTP proxy used by this SoapHttpsClient.
	 * @param proxyuser The proxy user name.
	 * @param proxypassword The password for the proxy server.
	 */
	public SoapHttpsClient(SoapConfig sc, URL proxy, String proxyuser, String proxypassword) {
		super(sc, proxy, proxyuser, proxypassword);
		register();
	}
	
	/**
	 * Registers the protocol to the JVM.
	 */
	private void register() {
		// Sets a JVM-wide property, replacing any existing value; every constructed client sets it
		// again.
		System.setProperty(
				"java.protocol.handler.pkgs",
				"com.sun.net.ssl.internal.www.protocol");
	}
	
	/**
	 * Specifies the location of the trusted store.
	 * @param location The location of the trusted store.
	 */
	public void setTrustStore(String location) {
		// Also JVM-wide. It takes effect only if set before the default SSL socket factory is
		// first used.
		System.setProperty("javax.net.ssl.trustStore", location);
	}
	
	/**
	 * Invokes a remote method with the
	 * attached Envelope via HTTPS (SSL).
	 * @param url The URL of the service.
	 * @param action The action uri used by this service.
	 * @param env The Envelope used when invoking a remote method.
	 * @return The returned Envelope.
	 */
	public Envelope  invokeHTTP(
			URL url,
			String action,
			Envelope env) throws Exception {
		if (url == null)
			throw new IllegalArgumentException("URL == null");
		int port = url.getPort();
		// Default HTTPS port when the URL has none.
		if (port < 0) port = 443;
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		// Through a proxy, TLS runs inside a CONNECT tunnel opened by SSLTunnel.
		SSLSocket sslSocket = null;
				
		// Create socket
		if (proxy != null)
			sslSocket = SSLTunnel(url, port, factory);
		else
			sslSocket = (SSLSocket) factory.createSocket(url.getHost(), port);
		sslSocket.setSoTimeout(timeout);
		// Must come before startHandshake: with HTTPS identification the handshake fails unless
		// the certificate matches the URL's host.
		identifyEndpoint(sslSocket);
		sslSocket.startHandshake();
		Envelope ret = invokeInternal(
				new BufferedInputStream(sslSocket.getInputStream()),
				sslSocket.getOutputStream(),
				url,
				action,
				env);
		sslSocket.close();		
		return ret;
	}

	/**
	 * Invokes a remote method with the attached Envelope via HTTPS (SSL). Use this method
	 * to send pre-encoded requests.
	 * @param url The URL of the service.
	 * @param action The action uri used by this service.
	 * @param attachment Whether the request carries attachments; with MIME
	 * encoding this selects the multipart content type.
	 * @param toSend The actual request.
	 * @return The body of the response.
	 */
	public byte[] invokeHTTP(
			URL url,
			String action,
			boolean attachment,
			byte[] toSend	
			) throws Exception {
		if (url == null)
			throw new IllegalArgumentException("URL == null");
		int port = url.getPort();
		if (port < 0) port = 443;
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		SSLSocket sslSocket = null;
				
		// Create socket
		if (proxy != null)
			sslSocket = SSLTunnel(url, port, factory);
		else
			sslSocket = (SSLSocket) factory.createSocket(url.getHost(), port);
		sslSocket.setSoTimeout(timeout);
		identifyEndpoint(sslSocket);
		sslSocket.startHandshake();
		byte[] ret = invokeInternal(
				new BufferedInputStream(sslSocket.getInputStream()),
				new BufferedOutputStream(sslSocket.getOutputStream()),
				url,
				action,
				attachment,
				toSend);
		sslSocket.close();		
		return ret;
	}
	
	private void identifyEndpoint(SSLSocket sslSocket) {
		SSLParameters params = sslSocket.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(params);
	}
	
	/**
	 * Opens a plain connection to the proxy, asks it to CONNECT to host:port, and wraps the
	 * connected socket in TLS. Proxy credentials go here, which is why httpHeader leaves them out
	 * for this class.
	 */
	private SSLSocket SSLTunnel(URL url, int port,
				SSLSocketFactory factory)
				throws Exception {
		Socket socket = null;
		OutputStream os;
		int pport = 80;
		BufferedReader bis;
		if (proxy != null) pport = proxy.getPort();
		if (pport < 0) pport = 80;
		socket = new Socket(proxy.getHost(), pport);
		os = new BufferedOutputStream(socket.getOutputStream());
		bis = new BufferedReader(new InputStreamReader(
				socket.getInputStream()));
		os.write(
				("CONNECT " + url.getHost() + ":" + port + " HTTP/1.0\r\n" + proxyAuthorization() + "\r\n")
						.getBytes());
		os.flush();
		// Only the status line is checked. A missing line becomes "null" and fails the match, as
		// does any status other than 200.
		if (!String.valueOf(bis.readLine()).matches("HTTP/1\\.[01] 200.*"))
			throw new Exception("Cannot connect through tunnel "
					+ url.getHost() + ":" + port);
		// With autoClose true, closing the SSL socket also closes the proxy socket. The host name
		// is passed for certificate checks.
		return (SSLSocket) factory.createSocket(socket, url.getHost(),
				port, true);// autoclose
	}
}
