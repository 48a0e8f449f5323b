/*
 * Holds one account's login, password, e-mail, first and last name and group names, plus the XML
 * element it maps to, which stays null until the manager first writes the user. The HTML and URL
 * getters return escaped copies of fields for output.
 */
package com.velrador.erezadmin;

import com.purpletech.util.Utils;

import java.net.URLEncoder;
import java.util.Vector;

import org.jdom.Element;

public class User {
	public String fLogin;
	public String fPassword;
	public String fEMail;
	public String fFirstName;
	public String fLastName;
	Vector fGroups = new Vector();
	Element fElement;
	
	public String getEMail() {
		return fEMail;
	}
	
	public String getFirstName() {
		return fFirstName;
	}
	
	public String getHTMLFirstName() {
		return Utils.htmlescape(fFirstName);
	}
	
	public String getLastName() {
		return fLastName;
	}

	public String getHTMLLastName() {
		return Utils.htmlescape(fLastName);
	}
	
	
	public String getLogin() {
		return fLogin;
	}
	
	public String getHTMLLogin() {
		return Utils.htmlescape(fLogin);
	}

	public String getURLLogin() {
		return URLEncoder.encode(fLogin);
	}
	
	public String getPassword() {
		return fPassword;
	}
	
	public Vector getGroups() {
		return fGroups;
	}
}
