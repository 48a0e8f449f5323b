/*
 * Loads WEB-INF/erez.xml under a given home directory and builds the user, share, format and
 * system managers from the file attributes of the matching root children. Locations starting with
 * WEB-INF are resolved against the home directory, and other locations are used as given.
 */
package com.velrador.erezadmin;

import java.io.File;
import java.io.IOException;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ConfigurationManager
{
	protected String feRezHome;
	UsersAndGroupsManager fUsersAndGroups;
	ShareManager fShares;
	FormatManager fFormats;
	SystemManager fSystem;

	/**
	 * A null path gives a null File. With home H, WEB-INF/users.xml becomes H/WEB-INF/users.xml,
	 * while conf/users.xml stays relative to the working directory.
	 */
	protected File getRealFile(String path)
	{
		File result = null;
		if (path != null)
		{
			if (path.startsWith("WEB-INF"))
			{
				result = new File(feRezHome + "/" + path);
			}
			else
			{
				result = new File(path);
			}
		}
		return result;
	}

	/**
	 * Returns null when the root has no child of that name or the child lacks a file attribute;
	 * getConfigFile then passes that on as a null File.
	 */
	protected String getConfigPath(Document doc, String name)
	{
		String result = null;
		Element elem = doc.getRootElement().getChild(name);
		if (elem != null)
		{
			Attribute file = elem.getAttribute("file");
			if (file != null)
			{
				result = file.getValue();
			}
		}
		return result;
	}
	
	protected File getConfigFile(Document doc, String name)
	{
		return getRealFile(getConfigPath(doc, name));
	}

	protected void readConfiguration(String eRezHome) throws IOException, JDOMException
	{
		SAXBuilder saxBuilder = new SAXBuilder();
		// do not resolve external entities
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = saxBuilder.build(new File(eRezHome + "/WEB-INF/erez.xml"));
		fUsersAndGroups = new UsersAndGroupsManager(getConfigFile(doc, "users"));
        fShares = new ShareManager(getConfigFile(doc, "shares"));
        fFormats = new FormatManager(getConfigFile(doc, "formats"));
        fSystem = new SystemManager(getConfigFile(doc, "system"), eRezHome);
        doc = null;
	}
	
	public ConfigurationManager(String eRezHome) throws IOException, JDOMException
	{
		// Must be set before readConfiguration, because getRealFile reads it while resolving each
		// manager's file.
		feRezHome = eRezHome;
		readConfiguration(feRezHome);
	}
	public String geteRezHome()
	{
		return feRezHome;
	}
}
