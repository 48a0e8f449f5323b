package de.syberix.spheon.jsoap.transport.http;

import de.syberix.spheon.jsoap.Envelope;
import de.syberix.spheon.jsoap.SoapConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * SoapHttpClient invokes methods on a remote server which supports SOAP.
 * This client sends SOAP Messages as HTTP requests.
 */
public class SoapHttpClient extends SoapHttpBase {
	/**
	 * Creates a new SoapHttpClient.
	 * @param sc A configuration for the SoapHttpClient.
	 */
	public SoapHttpClient(SoapConfig sc) {
		this(sc, null);
	}

	/**
	 * Creates a new SoapHttpClient.
	 * @param sc A configuration for the SoapHttpClient.
	 * @param proxy The HTTP proxy used by this SoapHttpClient.
	 */
	public SoapHttpClient(SoapConfig sc, URL proxy) {
		this(sc, proxy, null, null);
	}
	
	/**
	 * Creates a new SoapHttpClient.
	 * @param sc A configuration for the SoapHttpClient.
	 * @param proxy The HTTP proxy used by this SoapHttpClient.
	 * @param proxyuser The proxy user name.
	 * @param proxypassword The password for the proxy server.
	 */
	public SoapHttpClient(SoapConfig sc, URL proxy, String proxyuser, String proxypassword) {
		super(sc, proxy, proxyuser, proxypassword);
	}
	
	/**
	 * Invokes a remote method with the
	 * attached Envelope via HTTP.
	 * @param url The URL of the service.
	 * @param action The action uri used by this service.
	 * @param env The Envelope used when invoking a remote method.
	 * @return The returned Envelope.
	 * @throws Exception Exceptions are thrown when errors occur.
	 */
	public Envelope invokeHTTP(
			URL url,
			String action,
			Envelope env) throws Exception {
		if (url == null)
			throw new IllegalArgumentException("URL == null");
		// A URL without an explicit port reports -1, so 80 is used; the proxy port below follows
		// the same rule.
		int port = url.getPort();
		if (port < 0) port = 80;
		int pport = 80;
		if (proxy != null) pport = proxy.getPort();
		if (pport < 0) pport = 80;
		// With a proxy, the socket goes to the proxy, and httpHeader puts the absolute URL in the
		// request line.
		Socket socket = null;
		
		// Create socket
		if (proxy != null)
			socket = new Socket(proxy.getHost(), pport);
		else
			socket = new Socket(url.getHost(), port);
		// Bounds each read, so a silent server ends the call with a timeout exception instead of
		// blocking.
		socket.setSoTimeout(timeout);
		Envelope ret = invokeInternal(
				new BufferedInputStream(socket.getInputStream()),
				new BufferedOutputStream(socket.getOutputStream()),
				url,
				action,
				env);
		socket.close();
		return ret;
	}

	/**
	 * Invokes a remote method with the attached
	 * Envelope via HTTP. Use this method to send pre-encoded requests.
	 * @param url The URL of the service.
	 * @param action The action uri used by this service.
	 * @param attachment Whether the request carries attachments; with MIME
	 * encoding this selects the multipart content type.
	 * @param toSend The request.
	 * @return The body of the response.
	 * @throws Exception Exceptions are thrown when errors occur.
	 */
	public byte[] invokeHTTP(
			URL url,
			String action,
			boolean attachment,
			byte[] toSend
			) throws Exception {
		// toSend goes out unchanged. It must already be in the encoding set by setContentEncoding,
		// because the Content-Type header is chosen from that and from the attachment flag.
		if (url == null)
			throw new IllegalArgumentException("URL == null");
		int port = url.getPort();
		if (port < 0) port = 80;
		int pport = 80;
		if (proxy != null) pport = proxy.getPort();
		if (pport < 0) pport = 80;
		Socket socket = null;
		
		// Create socket
		if (proxy != null)
			socket = new Socket(proxy.getHost(), pport);
		else
			socket = new Socket(url.getHost(), port);
		socket.setSoTimeout(timeout);
		byte[] ret = invokeInternal(
				new BufferedInputStream(socket.getInputStream()),
				new BufferedOutputStream(socket.getOutputStream()),
				url,
				action,
				attachment,
				toSend);
		socket.close();
		return ret;
	}
}
