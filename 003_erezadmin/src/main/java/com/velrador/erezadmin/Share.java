/*
 * Holds one share's name, path, cache location, per-action role names and hot-folder flag in
 * public fields, with getters plus HTML-escaped and URL-encoded forms of the name.
 */
package com.velrador.erezadmin;

import com.purpletech.util.Utils;

import java.net.URLEncoder;

import org.jdom.Element;

public class Share
{
	public String fName;
	public String fPath;
	/**
	 * The default begins with WEB-INF, the prefix that ConfigurationManager.getRealFile resolves
	 * under the home directory.
	 */
	public String fCache = "WEB-INF/cache";
	public String fViewRole = "*";
	/**
	 * Unlike fViewRole, which defaults to *, these role fields start as null.
	 */
	public String fListRole;
	public String fDownloadRole;
	public String fUploadRole;
	public String fEditRole;
	public String fDeleteRole;
	public boolean fHotFolder = true;
	public Element fElement;

	public String getCache()
	{
		return fCache;
	}
	public String getDeleteRole()
	{
		return fDeleteRole;
	}
	public String getDownloadRole()
	{
		return fDownloadRole;
	}
	public String getEditRole()
	{
		return fEditRole;
	}
	public String getListRole()
	{
		return fListRole;
	}
	public String getName()
	{
		return fName;
	}
	public String getPath()
	{
		return fPath;
	}
	public String getUploadRole()
	{
		return fUploadRole;
	}
	public String getViewRole()
	{
		return fViewRole;
	}
	public String getHTMLName()
	{
		return Utils.htmlescape(fName);
	}
	public String getURLName()
	{
		return URLEncoder.encode(fName);
	}
	public boolean getHotFolder()
	{
		return fHotFolder;
	}

}
