/*
 * Loads group names and users from one XML file and writes user and group edits back into its
 * in-memory document. refresh must run before the other calls: when the file was reread, it
 * collects the group names first, then builds each user and keeps only memberships naming a known
 * group or "*". updateUser, addGroup and deleteGroup change the document, which reaches disk only
 * through the base commit.
 */
package com.velrador.erezadmin;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.JDOMException;

import java.util.Base64;

public class UsersAndGroupsManager extends SynchronizedXMLFile {
	
	protected Vector fGroups;
	protected TreeMap fUsers;
	
	public UsersAndGroupsManager(File file) {
		super(file);
	}
	
	private final static Base64.Encoder fEncoder = Base64.getEncoder();

	/**
	 * A value already starting with "{SHA}" is returned unchanged, so a stored hash read by
	 * refresh is not hashed again when the user is saved. Anything else becomes "{SHA}" plus the
	 * Base64 of the SHA-1 digest of its platform-default bytes.
	 */
	public static String encodePassword(String password) throws NoSuchAlgorithmException {
		String result;
		if (password.startsWith("{SHA}")) {
			result = password;
		} else {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA");
			md.update(password.getBytes());
			result = new StringBuffer("{SHA}").append(fEncoder.encodeToString(md.digest())).toString();
		}
		return result;
	}
	
	public synchronized User getUser(String login) {

		return (User) fUsers.get(login);
	}
	
	static String safeString(String s) {
		return s != null ? s : "";
	}
	
	public synchronized void deleteUser(User user) {
		if (user.fElement != null) {
			user.fElement.detach();
		}
	}
	
	/**
	 * Only a user with no element yet is checked against existing logins. Null fields are written
	 * as empty strings, so a null password is stored as the hash of an empty string. Old member
	 * children are removed first, so the group list replaces the stored one rather than extending
	 * it, and unknown group names are dropped.
	 */
	public synchronized void updateUser(User user) throws DuplicateNameException, NoSuchAlgorithmException {
		if (user.fElement == null) {
			if (fUsers.get(user.fLogin) != null) {
				throw new DuplicateNameException(user.fLogin);
			}
			user.fElement = new Element("user");
			fDocument.getRootElement().addContent(user.fElement);
		}
		user.fElement.setAttribute("login", safeString(user.fLogin));
		user.fElement.setAttribute("password", encodePassword(safeString(user.fPassword)));
		user.fElement.setAttribute("firstname", safeString(user.fFirstName));
		user.fElement.setAttribute("lastname", safeString(user.fLastName));
		user.fElement.setAttribute("email", safeString(user.fEMail));
		user.fElement.removeChildren("member");
		Iterator i = user.fGroups.iterator();
		while (i.hasNext()) {
			String groupname = (String) i.next();
			if (groupname.equals("*") || fGroups.contains(groupname)) {
				Element member = new Element("member");
				member.setAttribute("group", groupname);
				user.fElement.addContent(member);
			}
			
		}
	}

	
	protected synchronized boolean refresh() throws IOException, JDOMException {
		boolean result =super.refresh(); 
		if (result) {
			fGroups = new Vector();
			fUsers = new TreeMap();
			List children = fDocument.getRootElement().getChildren("group");
			if (children != null) {
				Iterator i = children.iterator();
				while (i.hasNext()) {
					Element elem = (Element) i.next();
					fGroups.add(elem.getAttribute("name").getValue());
				}
				// Sorted ignoring case, which is the order getGroups returns.
				Collections.sort(fGroups, String.CASE_INSENSITIVE_ORDER);
			}
			// Groups are read before users because each membership is checked against fGroups.
			children = fDocument.getRootElement().getChildren("user");
			if (children != null) {
				Iterator i = children.iterator();
				while (i.hasNext()) {
					Element elem = (Element) i.next();
					User user = new User();
					user.fElement = elem;
					// Every user element must carry all five attributes; none has a fallback.
					user.fLogin = elem.getAttribute("login").getValue();
					user.fPassword = elem.getAttribute("password").getValue();
					user.fEMail = elem.getAttribute("email").getValue();
					user.fFirstName = elem.getAttribute("firstname").getValue();
					user.fLastName = elem.getAttribute("lastname").getValue();
					List groups = elem.getChildren("member");
					if (groups != null) {
						Iterator g = groups.iterator();
						while (g.hasNext()) {
							Element group = (Element) g.next();
							String groupname = group.getAttribute("group").getValue();
							if (groupname.equals("*") || fGroups.contains(groupname)) {
								user.fGroups.add(groupname);
							}
						}
					}
					fUsers.put(user.fLogin, user);
				}
			}
		}
		return result;
	}
	
	public Vector getGroups() {
		return fGroups;
	}
	
	public synchronized void addGroup(String group) throws DuplicateNameException {
		if (fGroups.contains(group)) {
			throw new  DuplicateNameException(group);
		}
		Element elem = new Element("group");
		elem.setAttribute("name", group);
		fDocument.getRootElement().addContent(elem);
		// move user elements behind the new group element
		Iterator i = fUsers.values().iterator();
		while (i.hasNext()) {
			User user = (User)  i.next();
			user.fElement.detach();
			fDocument.getRootElement().addContent(user.fElement);
		}
	}
	
	/**
	 * Removes only the first group element with that name. Member elements naming it stay in the
	 * file and are dropped by refresh's filter on the next reread.
	 */
	public synchronized void deleteGroup(String group) throws DuplicateNameException {
		if (!fGroups.contains(group)) {
			return;
		}
		List children = fDocument.getRootElement().getChildren("group");
		if (children != null) {
			Iterator i = children.iterator();
			while (i.hasNext()) {
				Element elem = (Element) i.next();
				if (group.equals(elem.getAttribute("name").getValue())) {
					elem.detach();
					return;
				}			
			}
		}
	}
	
}
