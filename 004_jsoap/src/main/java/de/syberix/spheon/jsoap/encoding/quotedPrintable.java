package de.syberix.spheon.jsoap.encoding;

import de.syberix.spheon.jsoap.util.Util;

/**
 * Quoted-printable Encoding/Decoding
 */
public class quotedPrintable {

	// Encoding

	static public final String encode (byte[] orig) {
		if (orig == null) return "";
		char[] hex = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		StringBuffer result = new StringBuffer();
		int length = 0;
		// The platform line separator found in the data is written as a CRLF line break.
		byte[] lineSeparator = System.getProperty("line.separator","\n").getBytes();

		for(int i = 0; i < orig.length; i++) {
			// This is checked before each byte that does not start a line break. An escape at length
			// 72 brings the line to 75, and the "=" of the soft break makes 76 characters.
			if (length > 72 && !((orig[i]==lineSeparator[0])&&(match(orig, i, lineSeparator)))) {
				result.append("=\r\n");
				length = 0;
			}
			if((orig[i]==lineSeparator[0])&&(match(orig, i, lineSeparator))) {
				// A literal space or tab just before a line break is rewritten as =20 or =09 so it
				// is not lost as trailing whitespace.
				if(i > 0 && orig[i-1]==0x20) {
					result.setCharAt(result.length() - 1, '=');
					result.append("20");
				}
				if(i > 0 && orig[i-1]==0x09) {
					result.setCharAt(result.length() - 1, '=');
					result.append("09");
				}
				result.append("\r\n");
				// skip the rest of the line separator
				i += lineSeparator.length - 1;
				length = 0;
			} else if(IsUnsafeByte( orig[i] )) {
				// The mask keeps negative bytes in range, so byte 0xE9 gives "=E9".
				result.append("=" + hex[(orig[i] & 0xF0) >>> 4] + hex[orig[i] & 0x0f]);
				length +=3;
			} else {
				result.append((char)orig[i]);
				length++;
			}
		}
		return result.toString();
	}

	static private final boolean match(byte[] orig, int i, byte[] lineSeparator) {
		if (orig.length < i + lineSeparator.length) return false;

		// Index 0 was already compared by the caller.
		for(int j = 1; j < lineSeparator.length; j++) {
			if (orig[i+j] != lineSeparator[j]) return false;
		}
		return true;
	}

	static private final boolean IsUnsafeByte(byte b){
		// Tab stays literal. Bytes are signed, so 0x80 to 0xFF are negative and get escaped by the
		// next test. The final 0x7E < b only catches 0x7F.
		if(b == 0x09)                       return false; 
		else if(b <= 0x1F)                  return true;
		else if((b == 0x3D)                 // =
				||(b == 0x21)               // !
				||((0x22 <= b)&&(b <= 0x24))// "#$
				||(b == 0x5B)               // [
				||(b == 0x5C)               // \
				||(b == 0x5D)               // ]
				||(b == 0x5E)               // ^
				||(b == 0x60)               // `
				||(b == 0x7B)               // {
				||(b == 0x7C)               // |
				||(b == 0x7D)               // }
				||(b == 0x7E))              // ~ 
			return true;
		else if(0x7E < b) return true;
		return false;
	}  

	// Decoding

	static public final byte[] decode (String orig) {
		if (orig == null) return new byte[0];
		byte[] input = orig.getBytes();
		int dataLength = orig.length();
		// The buffer starts at 1.1 times the input length and grows by 128 bytes below.
		byte[] decodedBytes = new byte[(int)(1.1*dataLength)];
		byte[] lineSeparator = System.getProperty("line.separator","\n").getBytes();
		int ixInput = 0;
		int ixOutput = 0, ixOutEol = 0;

		while(ixInput < dataLength) {
			switch(input[ixInput]) {
			// End of Line has been reached
			case 0x0d: // Carriage return
			case 0x0a: // Line feed
				ixInput++;
				if(ixInput != dataLength) {
					if((input[ixInput-1] == 0x0d)&&(input[ixInput] == 0x0A)) {
						ixInput++;
					}
				}
				for(int i=0; i < lineSeparator.length; i++) {
					// insert System dependant OutputEOL
					decodedBytes[ixOutEol++] = lineSeparator[i];
				}
				ixOutput = ixOutEol;
				break;

				// Quoted Char Handling
			case 0x3D:
				// A lone "=" or "=X" at the end of the input is kept as is.
				ixInput++;
				// EOF
				if(ixInput == dataLength) {
					// No Input, out only "="
					decodedBytes[ixOutput++]   = 0x3D;
				} else if(ixInput + 1 == dataLength){
					// missing char
					decodedBytes[ixOutput++] = 0x3D;
					decodedBytes[ixOutput++] = input[ixInput++];
				} else if((input[ixInput] == 0x0A)||(input[ixInput] == 0x0D)) {
					ixInput++;
					// Soft line break
					if(ixInput != dataLength && (input[ixInput-1] == 0x0D)&&(input[ixInput] == 0x0A)) {
						ixInput++;
					}
				} else {
					// Character.digit returns -1 for non-hex characters and accepts lowercase, so
					// "=3D" decodes to '='.
					byte b1     = (byte)Character.digit((char)input[ixInput++], 16);
					byte b2     = (byte)Character.digit((char)input[ixInput++], 16);
					// A pair that is not hex is copied through as the three original bytes.
					if((b1 < 0) || (b2 < 0)) {
						// Not a hex pair, keep as is
						decodedBytes[ixOutput++] = 0x3D;
						decodedBytes[ixOutput++] = input[ixInput-2];
						decodedBytes[ixOutput++] = input[ixInput-1];
					} else {
						decodedBytes[ixOutput++] = (byte)((b1 << 4) | b2);
						// An escaped byte is data, never trailing whitespace, so the line end keeps it.
						ixOutEol = ixOutput;
					}
				}
				break;
			default:
				// Trailing spaces and tabs are dropped at the end of a line
				if((input[ixInput] != 0x20)&&(input[ixInput] != 0x09)) {
					ixOutEol = ixOutput+1;
				}
				decodedBytes[ixOutput++] = input[ixInput++];
				break;
			}   
			if (ixOutput + lineSeparator.length >= decodedBytes.length) {
				decodedBytes = (byte[])Util.resizeArray (decodedBytes, byte.class, decodedBytes.length+128);
			}
		}
		// Only the written part of the buffer is returned.
		byte[] res = new byte[ixOutput];
		System.arraycopy (decodedBytes, 0, res, 0, ixOutput);
		return res;
	}
}
