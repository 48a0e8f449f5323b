/*
 * Reads system settings from one XML file into fields: the mailer, server URL, image and download
 * factories, upload and hot-folder settings, and ICC profile folders. Callers change them through
 * setters, and commit writes them back. refresh rereads only when the base class reports a new
 * file version, and each setting falls back to the field's current value, so defaults survive
 * missing elements. getICCProfileNames refreshes, then scans the configured folders and lists the
 * profile descriptions it finds.
 */
package com.velrador.erezadmin;

import java.awt.color.ICC_Profile;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

public class SystemManager extends SynchronizedXMLFile {
	/**
	 * Base directory that ICC folder paths beginning with "WEB-INF/" are resolved against; only
	 * the constructor sets it.
	 */
	protected String feRezHome;
	protected String feRezURL = "http://localhost:8080/erez2";
	/**
	 * Folder paths from the path attribute of each iccprofiles element; commit does not write
	 * them, so changes made through setICCProfileFolders stay in memory only.
	 */
	protected Vector fICCProfileFolders;
	/**
	 * These are defaults, used until refresh finds the matching element and attribute; a later
	 * reread that lacks them keeps whatever value the field already has.
	 */
	protected boolean fMailDisabled = true;
	protected String fMailSMTP = "smtp.mailhost.example";
	protected String fMailFrom = "noreply@mailhost.example";
	protected String fMailReplyTo = "devnull@mailhost.example";
	protected String fMailBCC = "devnull@mailhost.example";
	protected String fMailAdministrator = "devnull@mailhost.example";
	protected int fFlatSizeLimit = 4;
	protected int fRTThreads = 2;
	protected int fCacheSize = 100;
	protected int fDLThreads = 1;
	protected String fDLPath = "WEB-INF/download";
	protected String fUploadPath = "WEB-INF/upload";
	protected int fSleepTime = 600;
	
	public SystemManager(File file, String eRezHome) {
		super(file);
		feRezHome = eRezHome;
	}
	
	/**
	 * Returns previousValue when the attribute is absent, so the caller's current field survives.
	 */
	protected static String safeAttributeValue(Element elem, String name, String previousValue) {
		String result = previousValue;
		Attribute att = elem.getAttribute(name);
		if (att != null) {
			result = att.getValue();
		}
		return result;
	}
	
	/**
	 * An absent attribute, or text that Integer.parseInt rejects such as "abc" or " 4" with a
	 * space, leaves previousValue.
	 */
	protected static int safeAttributeIntValue(Element elem, String name, int previousValue) {
		int result = previousValue;
		Attribute att = elem.getAttribute(name);
		if (att != null) {
			try {
				result = Integer.parseInt(att.getValue());
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}
	
	protected synchronized boolean refresh() throws IOException, JDOMException {
		boolean result = super.refresh(); 
		if (result) {
			// Built fresh on each reread, so folders no longer listed disappear; iccprofiles
			// elements without a path are skipped.
			fICCProfileFolders = new Vector();
			List children = fDocument.getRootElement().getChildren("iccprofiles");
			if (children != null) {
				Iterator i = children.iterator();
				while (i.hasNext()) {
					Element elem = (Element) i.next();
					Attribute path = elem.getAttribute("path");
					if (path != null) {
						fICCProfileFolders.add(path.getValue());
					}
				}
			}
			
			Element erezhome = fDocument.getRootElement().getChild("erez-home");
			if (erezhome != null) {
				Attribute url = erezhome.getAttribute("url");
				if (url!= null) {
					feRezURL = url.getValue();
				}
			}

			Element emailer = fDocument.getRootElement().getChild("emailer");
			if (emailer != null) {
				// Only a value that parses to exactly 1 disables mail. An emailer element whose
				// disabled attribute is missing or unparseable falls back to 0, so mail becomes
				// enabled even though the field default is true.
				fMailDisabled = safeAttributeIntValue(emailer,"disabled", 0) == 1;
				fMailSMTP = safeAttributeValue(emailer, "smtp", fMailSMTP);
				fMailFrom = safeAttributeValue(emailer, "from", fMailFrom);
				fMailReplyTo = safeAttributeValue(emailer, "replyto", fMailReplyTo);
				fMailBCC = safeAttributeValue(emailer, "bcc", fMailBCC);
				fMailAdministrator = safeAttributeValue(emailer, "admin", fMailAdministrator);
			}
			Element flatimages = fDocument.getRootElement().getChild("flat-images");
			if (flatimages != null) {
				fFlatSizeLimit = safeAttributeIntValue(flatimages, "sizelimit", fFlatSizeLimit);
			}
			Element imagefactory = fDocument.getRootElement().getChild("imagefactory");
			if (imagefactory != null) {
				fRTThreads = safeAttributeIntValue(imagefactory, "threads", fRTThreads);
				fCacheSize = safeAttributeIntValue(imagefactory, "cachelimit", fCacheSize);
			}
			Element downloadfactory = fDocument.getRootElement().getChild("downloadfactory");
			if (downloadfactory != null) {
				fDLThreads = safeAttributeIntValue(downloadfactory, "threads", fDLThreads);
				fDLPath = safeAttributeValue(downloadfactory, "workpath", fDLPath);
			}
			Element upload = fDocument.getRootElement().getChild("upload");
			if (upload != null) {
				fUploadPath = safeAttributeValue(upload, "workpath", fUploadPath);
			}
			Element hotfolders = fDocument.getRootElement().getChild("hotfolders");
			if (hotfolders != null) {
				try {
					// Unlike the other numbers, a bad sleeptime resets to 600 instead of keeping
					// the previous value; only a missing hotfolders element keeps it.
					fSleepTime = Integer.parseInt(safeAttributeValue(hotfolders, "sleeptime","600"));
				} catch (NumberFormatException e) {
					fSleepTime = 600;
				}
			}
		}
		return result;
	}
	
	/**
	 * Recursively collects into names the description of each file below folder whose name ends in
	 * .icc or .pf, in any case. A file that cannot be read as a profile is skipped silently, and a
	 * description found twice is added twice.
	 */
	protected void addProfilesFromFolder(File folder, Vector names)  {
		try {
			if (folder.exists() && folder.isDirectory()) {
				File [] profileFiles = folder.listFiles();
				if (profileFiles != null) {
					for (int i=0; i < profileFiles.length; i++) {
						try {
							if (profileFiles[i].isFile()) {
								String path = profileFiles[i].getAbsolutePath();
								String upperPath = path.toUpperCase();
								if (upperPath.endsWith(".ICC")||
									upperPath.endsWith(".PF")) {
									try {
										ICC_Profile profile = ICC_Profile.getInstance(path);
										byte [] newData = profile.getData(ICC_Profile.icSigProfileDescriptionTag);
										// description tag: big-endian ASCII length at offset 8, text starts at offset 12
										int asciiSize = 0;
										for (int k=0; k < 4; k++) {
											// Masking with 0xff stops bytes of 0x80 and above from
											// sign-extending; for bytes 00 00 00 0A the loop gives
											// asciiSize 10.
											asciiSize = (asciiSize << 8) | (0xff & newData[k+8]); 
										}
										// drop trailing NUL bytes
										for (;newData[12+asciiSize-1]==0 && asciiSize > 0; asciiSize--);
										// With asciiSize 10 and byte 21 zero, the loop above cuts
										// it to 9, so the string is read from bytes 12 to 20.
										String desc = new String(newData, 12, asciiSize).trim();
										names.add(desc.trim());
									} catch (Throwable e) {
										
									}
								}
							} else if (profileFiles[i].isDirectory()) {
								addProfilesFromFolder(profileFiles[i], names);
							} 
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	public Vector getICCProfileNames() throws IOException, JDOMException {
		Vector result = new Vector();
		
		// Refreshing first makes the folder list match the file; it also throws if the file cannot
		// be read or parsed.
		refresh();
		
		Iterator iter = fICCProfileFolders.iterator();
		while (iter.hasNext()) {
			String folderPath = (String) iter.next();
			// A path such as "WEB-INF/profiles" with home "/srv/erez" becomes
			// "/srv/erez/WEB-INF/profiles"; any other path is used as written.
			File folder = new File(folderPath.startsWith("WEB-INF/")?(feRezHome+"/"+folderPath):folderPath);
			addProfilesFromFolder(folder, result);
		}
		// Sorting ignores case, and duplicates from different folders are kept.
		Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
		return result;
	}
	
	/**
	 * Returns the same field as getFeRezURL.
	 */
	public String geteRezURL() {
		return feRezURL;
	}
	
	public int getCacheSize() {
		return fCacheSize;
	}
	
	public java.lang.String getDLPath() {
		return fDLPath;
	}
	
	public int getDLThreads() {
		return fDLThreads;
	}
	
	public String getFeRezURL() {
		return feRezURL;
	}
	
	public int getFlatSizeLimit() {
		return fFlatSizeLimit;
	}
	
	public Vector getICCProfileFolders() {
		return fICCProfileFolders;
	}
	
	public java.lang.String getMailAdministrator() {
		return fMailAdministrator;
	}
	
	public java.lang.String getMailBCC() {
		return fMailBCC;
	}
	
	public boolean isMailDisabled() {
		return fMailDisabled;
	}
	
	public java.lang.String getMailFrom() {
		return fMailFrom;
	}
	
	public java.lang.String getMailReplyTo() {
		return fMailReplyTo;
	}
	
	public java.lang.String getMailSMTP() {
		return fMailSMTP;
	}
	
	public int getRTThreads() {
		return fRTThreads;
	}
	
	public java.lang.String getUploadPath() {
		return fUploadPath;
	}
	
	/**
	 * This setter and the others change only the field; nothing reaches the file until commit.
	 */
	public void setCacheSize(int size) {
		fCacheSize = size;
	}
	
	public void setDLPath(java.lang.String path) {
		fDLPath = path;
	}
	
	public void setDLThreads(int threads) {
		fDLThreads = threads;
	}
	
	public void setFeRezURL(String url) {
		feRezURL = url;
	}
	
	public void setFlatSizeLimit(int limit) {
		fFlatSizeLimit = limit;
	}
	
	public void setICCProfileFolders(Vector folders) {
		fICCProfileFolders  = folders;
	}
	
	public void setMailAdministrator(java.lang.String admin) {
		fMailAdministrator = admin;
	}
	
	public void setMailBCC(java.lang.String bcc) {
		fMailBCC = bcc;
	}
	
	public void setMailDisabled(boolean disabled) {
		fMailDisabled = disabled;
	}
	
	public void setMailFrom(java.lang.String from) {
		fMailFrom = from;
	}
	
	public void setMailReplyTo(java.lang.String replyTo) {
		fMailReplyTo = replyTo;
	}
	
	public void setMailSMTP(java.lang.String smtp) {
		fMailSMTP = smtp;
	}
	
	public void setRTThreads(int threads) {
		fRTThreads = threads;
	}
	
	public void setUploadPath(java.lang.String path) {
		fUploadPath = path;
	}
	
	/**
	 * Each managed element is removed, duplicates included, and recreated at the end of the root
	 * with only the attributes below. Any other attributes on it are dropped and the element order
	 * changes, while elements such as iccprofiles are left as they are.
	 */
	protected synchronized void commit() throws IOException, CommitException {
		Element root = fDocument.getRootElement();
		root.removeChildren("emailer");
		Element emailer = new Element("emailer");
		emailer.setAttribute("disabled", this.fMailDisabled? "1": "0");
		emailer.setAttribute("smtp", fMailSMTP);
		emailer.setAttribute("from", fMailFrom);
		emailer.setAttribute("replyto", fMailReplyTo);
		emailer.setAttribute("bcc", fMailBCC);
		emailer.setAttribute("admin", fMailAdministrator);
		root.addContent(emailer);
		
		root.removeChildren("erez-home");
		Element home = new Element("erez-home");
		home.setAttribute("url", feRezURL);
		root.addContent(home);
		
		root.removeChildren("flat-images");
		Element flatimages = new Element("flat-images");
		flatimages.setAttribute("sizelimit", Integer.toString(fFlatSizeLimit));
		root.addContent(flatimages);
		
		root.removeChildren("imagefactory");
		Element imagefactory = new Element("imagefactory");
		imagefactory.setAttribute("threads", Integer.toString(fRTThreads));
		imagefactory.setAttribute("cachelimit", Integer.toString(fCacheSize));
		root.addContent(imagefactory);
		
		root.removeChildren("downloadfactory");
		Element downloadfactory = new Element("downloadfactory");
		downloadfactory.setAttribute("threads", Integer.toString(fDLThreads));
		downloadfactory.setAttribute("workpath", fDLPath);
		root.addContent(downloadfactory);
		
		root.removeChildren("upload");
		Element upload = new Element("upload");
		upload.setAttribute("workpath", fUploadPath);
		root.addContent(upload);
		
		root.removeChildren("hotfolders");
		Element hotfolders = new Element("hotfolders");
		hotfolders.setAttribute("sleeptime", Integer.toString(fSleepTime));
		root.addContent(hotfolders);
		
		
		// The document is already rebuilt when the base class checks the timestamp, so a
		// CommitException leaves these changes in memory but not on disk.
		super.commit();
	}

	public int getSleepTime() {
		return fSleepTime;
	}

	public void setSleepTime(int sleepTime) {
		fSleepTime = sleepTime;
	}

}
