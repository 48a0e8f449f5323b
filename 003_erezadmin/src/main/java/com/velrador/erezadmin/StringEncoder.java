/*
 * Wraps one string and returns it unchanged, URL-encoded with the one-argument URLEncoder.encode,
 * or HTML-escaped.
 */
package com.velrador.erezadmin;

import com.purpletech.util.Utils;

import java.net.URLEncoder;

public class StringEncoder {

	protected String fValue;
	public StringEncoder(String value) {
		fValue =value;
	}
	
	public String toString() {
		return fValue;
	}
	
	public String getURL() {
		return URLEncoder.encode(fValue);
	}

	public String getHTML() {
		return Utils.htmlescape(fValue);
	}
}
