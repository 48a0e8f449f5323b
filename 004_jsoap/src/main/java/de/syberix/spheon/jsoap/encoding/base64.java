package de.syberix.spheon.jsoap.encoding;

import java.util.Base64;

/**
 * Base64 Encoding/Decoding (RFC 2045 alphabet).
 */
public class base64 {

	/** Encodes on one line, without line breaks, as HTTP Basic authentication needs it. */
	static public final String encode (byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Decodes; line breaks and other characters outside the alphabet are skipped. */
	static public final byte[] decode (String text) {
		// The MIME decoder skips characters outside the alphabet, so line-wrapped base64 bodies
		// decode without stripping them first.
		return Base64.getMimeDecoder().decode(text);
	}
}
