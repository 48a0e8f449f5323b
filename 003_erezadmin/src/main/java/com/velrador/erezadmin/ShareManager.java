/*
 * Loads shares from the mount elements of an XML file into a name-sorted map, and writes edits to
 * a share back onto its element. refresh must run first: it calls the base reload and rebuilds
 * fShares from the new document only when the file was reread. getShare and updateShare then work
 * on that map and document, and changes reach disk only when the base commit is called.
 */
package com.velrador.erezadmin;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

public class ShareManager extends SynchronizedXMLFile {
	
	/**
	 * Maps share name to Share, sorted by name and rebuilt from scratch on each reread; when two
	 * mount elements have the same name, the later one wins.
	 */
	protected TreeMap fShares;
	
	public ShareManager(File file) {
		super(file);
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
	 * Returns an empty string rather than null when the attribute is absent, so the optional cache
	 * and role fields are never null after refresh.
	 */
	protected static String safeAttributeValue(Element elem, String name) {
		String result = "";
		Attribute att = elem.getAttribute(name);
		if (att != null) {
			result = att.getValue();
		}
		return result;
	}
	
	/**
	 * Accepts "1" or "true" in any case as true and "0" or "false" as false; any other text, such
	 * as "yes", leaves defaultValue.
	 */
	protected static boolean safeBooleanAttributeValue(Element elem, String name, boolean defaultValue) {
		boolean result = defaultValue;
		Attribute att = elem.getAttribute(name);
		if (att != null) {
			String s = att.getValue();
			if (s.equals("1") || s.equalsIgnoreCase("true")) {
				result = true;
			} else if (s.equals("0") || s.equalsIgnoreCase("false")) {
				result = false;
			} 
		}
		return result;
	}
	
	
	protected synchronized boolean refresh() throws IOException, JDOMException {
		boolean result =super.refresh(); 
		if (result) {
			fShares = new TreeMap();
			List children = fDocument.getRootElement().getChildren("mount");
			if (children != null) {
				Iterator i = children.iterator();
				while (i.hasNext()) {
					Element elem = (Element) i.next();
					Share share = new Share();
					share.fElement = elem;
					// Name and path have no fallback, so every mount element must carry both
					// attributes.
					share.fName = elem.getAttribute("name").getValue();
					share.fPath = elem.getAttribute("path").getValue();
					share.fCache = safeAttributeValue(elem, "cache");
					share.fViewRole = safeAttributeValue(elem, "viewgroup");
					share.fListRole = safeAttributeValue(elem, "listgroup");
					share.fDownloadRole = safeAttributeValue(elem, "downloadgroup");
					share.fUploadRole = safeAttributeValue(elem, "uploadgroup");
					share.fEditRole = safeAttributeValue(elem, "editgroup");
					share.fDeleteRole = safeAttributeValue(elem, "deletegroup");
					// A mount with no hotfolder attribute, or with an unrecognised value, counts
					// as a hot folder.
					share.fHotFolder = safeBooleanAttributeValue(elem, "hotfolder", true);
					fShares.put(share.fName, share);
				}
			}
		}
		return result;
	}
	
	public TreeMap getShares() {
		return fShares;
	}
	
	public synchronized Share getShare(String name) {
		return (Share)fShares.get(name);
	}
	
	public synchronized void deleteShare(Share share) {
		if (share.fElement != null) {
			share.fElement.detach();
		}
	}
	
	/**
	 * Only a share with no element yet is checked for a clashing name; an existing share is
	 * renamed in place without that check.
	 */
	public synchronized void updateShare(Share share) throws DuplicateNameException {
		if (share.fElement == null) {
			if (fShares.get(share.fName) != null) {
				throw new DuplicateNameException(share.fName);
			}
			share.fElement = new Element("mount");
			fDocument.getRootElement().addContent(share.fElement);
		}
		share.fElement.setAttribute("name", safeString(share.fName));
		share.fElement.setAttribute("path", safeString(share.fPath));
		share.fElement.setAttribute("cache", safeString(share.fCache));
		share.fElement.setAttribute("viewgroup", safeString(share.fViewRole));
		share.fElement.setAttribute("listgroup", safeString(share.fListRole));
		share.fElement.setAttribute("downloadgroup", safeString(share.fDownloadRole));
		share.fElement.setAttribute("uploadgroup", safeString(share.fUploadRole));
		share.fElement.setAttribute("editgroup", safeString(share.fEditRole));
		share.fElement.setAttribute("deletegroup", safeString(share.fDeleteRole));
		share.fElement.setAttribute("hotfolder", share.fHotFolder? "1" : "0");
	}

}
