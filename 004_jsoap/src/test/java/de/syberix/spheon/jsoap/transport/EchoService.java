package de.syberix.spheon.jsoap.transport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import de.syberix.spheon.jsoap.Envelope;
import de.syberix.spheon.jsoap.SoapConfig;
import de.syberix.spheon.jsoap.SoapParser;
import de.syberix.spheon.jsoap.util.Util;

import java.io.IOException;

/**
 * The server side of the transport tests: a JDK HttpServer/HttpsServer handler that runs each
 * request through SoapParser.executeRPC on this object, which is also the service, and records
 * what arrived. The answer goes back in the request's form (plain XML, MIME or DIME).
 */
public class EchoService implements HttpHandler {
	public final SoapConfig sc = new SoapConfig();
	public String contentType;
	public Attachment got;
	public Attachment[] pair;
	public String said;
	public String proxyAuthorization;

	public Attachment echo(Attachment a) {
		got = a;
		return a;
	}

	public void pair(Attachment a, Attachment b) {
		pair = new Attachment[] { a, b };
	}

	public String hello(String s) {
		said = s;
		return "hello " + s;
	}

	public void handle(HttpExchange ex) throws IOException {
		// The header is recorded for the tests and also handed to executeRPC with the raw body, so
		// the answer can take the request's form.
		contentType = ex.getRequestHeaders().getFirst("Content-Type");
		proxyAuthorization = ex.getRequestHeaders().getFirst("Proxy-Authorization");
		Envelope out = SoapParser.executeRPC(sc, ex.getRequestBody().readAllBytes(), contentType, this);
		byte[] b;
		String ct = "text/xml; charset=utf-8";
		// A MIME envelope without attachments falls through to plain XML, like any other form not
		// handled here.
		if (out.getContentType() == 2) {
			b = out.toDime(sc);
			ct = "application/dime";
		} else if (out.getContentType() == 1 && out.hasAttachments()) {
			// This boundary must be the same as the one named in the Content-Type below.
			b = out.toMime(sc, "b0und.ary");
			ct = "Multipart/Related; boundary=\"b0und.ary\"; type=text/xml";
		} else
			b = Util.toUTF8(out.toString());
		ex.getResponseHeaders().set("Content-Type", ct);
		// Headers must be set before this call; the exact length lets the client read the body to
		// its end.
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
