/*
 * Sends an attachment parameter over the JDK HTTP server, once as MIME and once as DIME, and
 * checks both what the service received and what came back. It then feeds a hand-built multipart
 * request straight to executeRPC to check decoding of base64 and quoted-printable parts, and it
 * round-trips a quoted-printable line.
 */
package de.syberix.spheon.jsoap.transport;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import de.syberix.spheon.jsoap.Envelope;
import de.syberix.spheon.jsoap.RPCCall;
import de.syberix.spheon.jsoap.SoapParser;
import de.syberix.spheon.jsoap.encoding.quotedPrintable;
import de.syberix.spheon.jsoap.transport.http.SoapHttpClient;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/**
 * Attachment parameters over HTTP in MIME and in DIME, and transfer-encoded parts on reading.
 */
public class AttachmentTransportTest {

	@Test
	public void attachmentGoesThereAndBackInMimeAndDime() throws Exception {
		EchoService service = new EchoService();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/svc", service);
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/svc");
			// Every byte value, so CR, LF and "-" sit inside the data.
			byte[] data = new byte[512];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) (i * 7);
			// Indexed by the value given to setContentEncoding: 1 sends multipart/related and 2
			// sends application/dime, while index 0 is not used.
			String[] wire = { null, "multipart/related", "application/dime" };
			for (int enc = 1; enc <= 2; enc++) {
				Attachment a = new Attachment("image/png", null, null);
				a.setInputData(data, null);
				RPCCall call = new RPCCall(service.sc, "urn:echo", "echo");
				call.setParameter("a", a, Attachment.class);
				SoapHttpClient client = new SoapHttpClient(service.sc);
				client.setContentEncoding(enc);
				Envelope ret = client.invokeHTTP(url, "", call.getEnvelope());

				assertTrue(service.contentType, service.contentType.toLowerCase().startsWith(wire[enc]));
				assertEquals("image/png", service.got.getContentType());
				assertArrayEquals(data, service.got.getData());
				assertFalse(ret.hasFault());
				// The reply must come back in the same encoding as the request.
				assertEquals(enc, ret.getContentType());
				Attachment back = (Attachment) call.getResults(ret).getValue(0);
				assertEquals("image/png", back.getContentType());
				assertArrayEquals(data, back.getData());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void base64AndQuotedPrintablePartsAreDecoded() throws Exception {
		byte[] bin = new byte[200];
		for (int i = 0; i < bin.length; i++)
			bin[i] = (byte) (255 - i);
		String msg = "preamble\r\n--XyZ\r\nContent-Type: text/xml; charset=UTF-8\r\n\r\n"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ "<m:pair xmlns:m=\"urn:echo\"><a href=\"cid:b64@t\"/><b href=\"cid:qp@t\"/></m:pair>"
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>\r\n"
				+ "--XyZ\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n"
				+ "Content-ID: <b64@t>\r\n\r\n" + Base64.getMimeEncoder().encodeToString(bin) + "\r\n"
				+ "--XyZ\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: quoted-printable\r\n"
				+ "Content-ID: <qp@t>\r\n\r\nGr=C3=BC=C3=9Fe a=3D\r\nb long=\r\nline\r\n--XyZ--\r\n";
		EchoService service = new EchoService();
		// The content type is written in mixed case with the boundary last; each cid: href points
		// to one part's Content-ID.
		Envelope out = SoapParser.executeRPC(service.sc, msg.getBytes(StandardCharsets.US_ASCII),
				"Multipart/Related; type=text/xml; boundary=XyZ", service);

		assertFalse(String.valueOf(out), out.hasFault());
		assertEquals("application/octet-stream", service.pair[0].getContentType());
		assertArrayEquals(bin, service.pair[0].getData());
		// The hard line break after a=3D decodes to the platform line separator, while the soft
		// break after "long=" joins the two lines.
		assertEquals("Grüße a=" + System.getProperty("line.separator") + "b longline",
				new String(service.pair[1].getData(), StandardCharsets.UTF_8));
		// a space before a line break that comes after the soft break length
		String line = "x".repeat(72) + " " + System.lineSeparator() + "y";
		// encode followed by decode must give back the original bytes, trailing space included.
		assertEquals(line, new String(quotedPrintable.decode(quotedPrintable.encode(line.getBytes()))));
	}
}
