/*
 * Runs a servlet-based management console that reads and edits users, roles, shares, real-time and
 * download formats and system settings through a shared ConfigurationManager, and installs
 * uploaded zip packages. doGet reads the "cmd" parameter and sends the request to one do* handler;
 * list and edit handlers refresh a store and render a Velocity template, while update and delete
 * handlers change a store, commit it and redirect back to the matching list. Login state is shared
 * through the single fLoginHandle field: doLogin sets it, loggedIn compares each session's handle
 * against it, and commands that change configuration must also echo it back as a "handle"
 * parameter. Package installs take two requests: doPost saves the upload as upload.zip and shows
 * its contents, then the install-package command copies matching entries into the home folder and
 * backs up any files it overwrites.
 */
package com.velrador.erezadmin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.AbstractContext;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 *
 * This Servlet extends the <code>HttpServlet</code> base class and
 * provides a console for managing the eRez system.
 */
public class AdminServlet extends HttpServlet
{
	/**
	 * @return the singleton instance of this servlet
	 */
	public static AdminServlet
	getInstance()
	{
		// fInstance is assigned only in init, so this returns null until the container has
		// initialised the servlet.
		return fInstance;
	}

	/**
	 * Holds the servlet that most recently ran init.
	 */
	protected static AdminServlet fInstance;

	/**
	 * The runtime may actually pass up a Java Unicode pseudo UTF-8 string in
	 * a 8 bit byte per char string.  This subroutine tests for the existence
	 * of this and converts it back to a standard 16 bit char string if so.
	 * If not, the string is returned as is.
	 *
	 * @param url the <code>String</code> with the bytes to convert, such as is
	 * 			  passed up in a URL arg.
	 *
	 * @return a <code>String</code> decoded from possible UTF-8 dump
	 */
	public static String
	fixURLString(String url)
	{
		String result = url;
		// getBytes uses the platform default charset, so the bytes tested below are that encoding
		// of the string's chars.
		byte[] bytes = url.getBytes();
		// Each test reads a pair of bytes, so the loop stops one byte early; a string shorter than
		// two bytes is returned unchanged.
		for(int i = 0; i < bytes.length - 1; i++)
			if((bytes[i] & 0xC0) == 0xC0 &&
				(bytes[i+1] & 0xC0) == 0x80)
			{
				try
				{
					// At the first lead/continuation pair the whole byte array is decoded again as
					// UTF-8; for example bytes 0xC3 0xA9 pass, since 0xC3 & 0xC0 is 0xC0 and 0xA9
					// & 0xC0 is 0x80.
					result = new String(bytes, "UTF-8");
				}
				catch(UnsupportedEncodingException e)
				{
				}
				// One matching pair is enough to decide; the rest of the bytes are not checked.
				break;
			}

		return result;
	}

	protected void
	doLogin(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		boolean loggedin = false;
		
		// The users store is refreshed before the lookup, as the other user handlers do before
		// they read it.
		fConfigurationManager.fUsersAndGroups.refresh();
		
		String username = req.getParameter("user");
		String password = req.getParameter("password");

		if(username != null && password != null)
		{
			User user = fConfigurationManager.fUsersAndGroups.getUser(username);
			// Only users in the "*" group get a password check; anyone else is logged and sent
			// back to the login page without the delay.
			if(user != null && user.getGroups() != null && user.getGroups().contains("*"))
				// only administrators may log in
			{
				// Both the stored and the given password pass through encodePassword, so the
				// compared values are always in the same encoded form.
				if(UsersAndGroupsManager.encodePassword(user.fPassword).equals(
					UsersAndGroupsManager.encodePassword(password)))
				{
					HttpSession session = req.getSession(true);
					if(session != null)
					{
						// A fresh random 64-bit handle replaces the shared field, so any earlier
						// session holding the previous handle fails loggedIn from now on and only
						// the latest administrator login stays active.
						fLoginHandle = Long.toHexString(fRandom.nextLong());
						session.setAttribute("user", username);
						session.setAttribute("handle", fLoginHandle);
						// A good login resets the penalty to its starting value of 5 seconds.
						fBadLoginDelay = 5;
						loggedin = true;
						log(new StringBuffer("logged in: ").append(username).toString());
					}
				}
				else
				{
					// The delay doubles on each wrong password up to 60 seconds: from 5 it goes
					// 10, 20, 40, 60, 60. The field is shared by all requests, and the sleep holds
					// this request thread for the whole delay.
					fBadLoginDelay = Math.min(fBadLoginDelay * 2, 60);
					Thread.sleep(fBadLoginDelay * 1000);
					log(new StringBuffer("wrong password for: ").append(username).toString());
				}
			}
			else
				log(new StringBuffer("not an administrator user: ").append(username).toString());
		}

		res.sendRedirect(loggedin ? "welcome.html" : "login.html");
	}

	protected void
	doLogout(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// getSession(true) creates a session when none exists, so logout works without one.
		HttpSession session = req.getSession(true);
		if(session != null)
		{
			session.removeAttribute("user");
			// Clearing the shared handle makes every session fail loggedIn, not only this one,
			// until someone logs in again.
			fLoginHandle = null;
		}

		res.sendRedirect("login.html");
	}

	protected void
	doShowStatus(HttpServletRequest req, HttpServletResponse res) throws IOException, JDOMException
	{
		fConfigurationManager.fSystem.refresh();
		String url = fConfigurationManager.fSystem.geteRezURL();
		// String.valueOf turns a null URL into the text "null" rather than throwing.
		res.sendRedirect(new StringBuffer(String.valueOf(url)).append("/erez?cmd=stats&adhoc=1").toString());
	}

	protected void
	doActivate(HttpServletRequest req, HttpServletResponse res) throws IOException, JDOMException
	{
		fConfigurationManager.fSystem.refresh();
		String url = fConfigurationManager.fSystem.geteRezURL();
		res.sendRedirect(new StringBuffer(String.valueOf(url)).append("/html/activate.html").toString());
	}

	protected void
	doListUsers(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// Every rendered page gets the console version and the current login handle; pages need
		// the handle to build the commands that doGet only accepts when it is present.
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		fConfigurationManager.fUsersAndGroups.refresh();
		// The template receives the values of the fUsers map, one entry per user.
		context.put("users", fConfigurationManager.fUsersAndGroups.fUsers.values());
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("user-list.html", "UTF-8", context, pw);
	}

	protected void
	doEditUser(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		fConfigurationManager.fUsersAndGroups.refresh();
		// The user comes from the "user" parameter, and its groups decide whether the
		// administrator entry is set for the template.
		User user = fConfigurationManager.fUsersAndGroups.getUser(req.getParameter("user"));

		if(user.getGroups().contains("*"))
			context.put("administrator", user);
		
		// The groups "*" and "administrator" are left out of the checkbox list, so they can only
		// be set through the administrator flag handled in doUpdateUser.
		Vector groupList = new Vector(fConfigurationManager.fUsersAndGroups.fGroups.size());
		Iterator groups = fConfigurationManager.fUsersAndGroups.fGroups.iterator();
		while(groups.hasNext())
		{
			String group = (String) groups.next();
			if(!group.equals("*") && !group.equals("administrator"))
				groupList.add(new ListItem(group, user.getGroups().contains(group)));
		}

		context.put("groups", groupList);
		context.put("user", user);
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("user-edit.html", "UTF-8", context, pw);
	}

	protected void
	domakeNewUser(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// Uses the same template as doEditUser but puts no "user" or "administrator" in the
		// context, and every group is unchecked, so the form renders empty.
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		fConfigurationManager.fUsersAndGroups.refresh();
		Vector groupList = new Vector(fConfigurationManager.fUsersAndGroups.fGroups.size());
		Iterator groups = fConfigurationManager.fUsersAndGroups.fGroups.iterator();
		while(groups.hasNext())
		{
			String group = (String) groups.next();
			if(!group.equals("*") && !group.equals("administrator"))
				groupList.add(new ListItem(group, false));
			}

		context.put("groups", groupList);
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("user-edit.html", "UTF-8", context, pw);
	}

	protected void
	doUpdateUser(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String id = req.getParameter("id");
		String login = req.getParameter("ulogin");
		
		if(login == null || login.length() == 0)
			throw new MissingFieldException("login");
		
		User user = null;
		// An empty id means a new user; id is set to the login so the rename check below is
		// skipped for it.
		if(id.length() == 0)
		{
			user = new User();
			user.fLogin = login;
			id = login;
		}
		else
			user = fConfigurationManager.fUsersAndGroups.getUser(id);
			
		// A differing id and login mean an existing user is being renamed, and the rename is
		// refused when another user already has the new login.
		if(!id.equals(login))
		{
			if(fConfigurationManager.fUsersAndGroups.getUser(login) != null)
				throw new DuplicateNameException(login);
		}
		
		if(id != null && id.length() > 0)
		{
			user.fLogin = req.getParameter("ulogin");
			user.fFirstName = req.getParameter("ufirst");
			user.fLastName = req.getParameter("ulast");
			user.fEMail = req.getParameter("uemail");
			user.fPassword = req.getParameter("upassword");
			// Groups are rebuilt from the form on every save: cleared, then "*" and
			// "administrator" if the flag is present, then each checked group; for example the
			// flag plus "editors" gives "*", "administrator", "editors".
			user.fGroups.clear();
			
			if(req.getParameter("administrator") != null)
			{
				user.fGroups.add("*");
				user.fGroups.add("administrator");
			}
			
			String[] values = req.getParameterValues("group");
			if(values != null)
				for(int i = 0; i < values.length; i++)
			user.fGroups.add(values[i]);
				
			// updateUser stores the change and commit then writes the store; list and delete
			// handlers follow the same update-then-commit order.
			fConfigurationManager.fUsersAndGroups.updateUser(user);
			fConfigurationManager.fUsersAndGroups.commit();
		}
		
		res.sendRedirect("admin?cmd=user-list");
	}
	
	protected void
	doDeleteUser(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String login = req.getParameter("ulogin");
		
		if(login == null || login.length() == 0)
			throw new MissingFieldException("ulogin");
		
		// The user is looked up by the "ulogin" parameter and its result goes straight to
		// deleteUser.
		User user = fConfigurationManager.fUsersAndGroups.getUser(login);
		fConfigurationManager.fUsersAndGroups.deleteUser(user);
		fConfigurationManager.fUsersAndGroups.commit();
		res.sendRedirect("admin?cmd=user-list");
	}
	
	protected void
	doListRoles(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		fConfigurationManager.fUsersAndGroups.refresh();
		// Each group name is wrapped in a StringEncoder before it goes to the role list template.
		Vector groups = fConfigurationManager.fUsersAndGroups.getGroups();
		Vector roles = new Vector(groups.size());

		Iterator iter = groups.iterator();
		while(iter.hasNext())
		{
			String groupName = (String) iter.next();
			roles.add(new StringEncoder(groupName));
		}

		context.put("roles", roles);
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("role-list.html", "UTF-8", context, pw);
	}

	protected void
	doAddRole(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		fConfigurationManager.fUsersAndGroups.refresh();
		String role = req.getParameter("role");
		
		if(role == null || role.length() == 0)
			throw new MissingFieldException("role");
		
		// The role name is used as posted, without passing through fixURLString as doDeleteRole
		// does.
		fConfigurationManager.fUsersAndGroups.addGroup(role);
		fConfigurationManager.fUsersAndGroups.commit();
	
		res.sendRedirect("admin?cmd=role-list");
	}

	protected void
	doDeleteRole(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		fConfigurationManager.fUsersAndGroups.refresh();
		// The role name comes from a URL argument and is passed through fixURLString before the
		// empty check and the delete.
		String role = fixURLString( req.getParameter("role") );
		
		if(role == null || role.length() == 0)
			throw new MissingFieldException("role");
		
		fConfigurationManager.fUsersAndGroups.deleteGroup(role);
		fConfigurationManager.fUsersAndGroups.commit();
		
		res.sendRedirect("admin?cmd=role-list");
	}
	
	protected void
	doListShares(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		fConfigurationManager.fShares.refresh();
		context.put("shares", fConfigurationManager.fShares.getShares().values());
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("share-list.html", "UTF-8", context, pw);
	}
	
	protected void
	doEditShare(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		fConfigurationManager.fShares.refresh();
		// The share is found by the "share" parameter; the group list below supplies the choices
		// for its role fields.
		Share share = fConfigurationManager.fShares.getShare(req.getParameter("share"));
		context.put("share", share);
		
		fConfigurationManager.fUsersAndGroups.refresh();
		Vector groups = fConfigurationManager.fUsersAndGroups.getGroups();
		Vector roles = new Vector(groups.size());

		Iterator iter = groups.iterator();
		while(iter.hasNext())
		{
			String groupName = (String) iter.next();
			roles.add(new StringEncoder(groupName));
		}

		context.put("roles", roles);
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("share-edit.html", "UTF-8", context, pw);
	}

	protected void
	doUpdateShare(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String id = req.getParameter("id");
		String name = req.getParameter("name");
		
		if(name == null || name.length() == 0)
			throw new MissingFieldException("name");
		
		Share share = null;
		// Same create-or-rename pattern as doUpdateUser: an empty id makes a new share named by
		// "name", and a rename to a taken name throws DuplicateNameException.
		if(id.length() == 0)
		{
			share = new Share();
			share.fName = name;
			id = name;
		}
		else
			share = fConfigurationManager.fShares.getShare(id);
			
		if(!id.equals(name))
		{
			if(fConfigurationManager.fShares.getShare(name) != null)
				throw new DuplicateNameException(name);
		}
	
		if(id != null && id.length() > 0)
		{
			share.fName = name;
			share.fPath = req.getParameter("path");
			share.fCache = req.getParameter("cache");
			// Each role field stores the group name posted for that permission.
			share.fViewRole = req.getParameter("viewrole");
			share.fListRole = req.getParameter("listrole");
			share.fDownloadRole = req.getParameter("downloadrole");
			share.fUploadRole = req.getParameter("uploadrole");
			share.fEditRole = req.getParameter("editrole");
			share.fDeleteRole = req.getParameter("deleterole");
			// A checkbox only appears in the request when checked, so presence alone sets the
			// flag.
			share.fHotFolder = req.getParameter("hotfolder") != null;
		
			fConfigurationManager.fShares.updateShare(share);
			fConfigurationManager.fShares.commit();
		}
	
		res.sendRedirect("admin?cmd=share-list");
	}
	
	protected void
	domakeNewShare(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		// A blank Share fills the edit form for creation, with roles offered as in doEditShare.
		Share share = new Share();
		context.put("share", share);
		
		fConfigurationManager.fUsersAndGroups.refresh();
		Vector groups = fConfigurationManager.fUsersAndGroups.getGroups();
		Vector roles = new Vector(groups.size());

		Iterator iter = groups.iterator();
		while(iter.hasNext())
		{
			String groupName = (String) iter.next();
			roles.add(new StringEncoder(groupName));
		}

		context.put("roles", roles);
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("share-edit.html", "UTF-8", context, pw);
	}
	
	protected void
	doDeleteShare(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String id = req.getParameter("share");
		if(id == null || id.length() == 0)
			throw new MissingFieldException("share");
	
		Share share = fConfigurationManager.fShares.getShare(id);
		fConfigurationManager.fShares.deleteShare(share);
		fConfigurationManager.fShares.commit();
		res.sendRedirect("admin?cmd=share-list");	
	}

	protected void
	doListRTFormats(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		fConfigurationManager.fFormats.refresh();
		context.put("formats", fConfigurationManager.fFormats.getRealTimeFormats().values());
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("rtformat-list.html", "UTF-8", context, pw);
	}
	
	protected void
	doEditRTFormat(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		fConfigurationManager.fFormats.refresh();
		// The format is looked up by the "name" parameter and passed to the template as it is.
		RealTimeFormat format = fConfigurationManager.fFormats.getRealTimeFormat(req.getParameter("name"));
		context.put("format", format);
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("rtformat-edit.html", "UTF-8", context, pw);
	}

	protected static float
	getFloatValue(String text, float defaultValue)
	{
		// Returns the default when the text is null or does not parse; "2.5" gives 2.5f, while
		// "abc" gives defaultValue.
		float result = defaultValue;
		if(text != null)
		{
			try
			{
				result = Float.parseFloat(text);
			}
			catch( NumberFormatException nfe )
			{
			}
		}
		
		return result;
	}
	
	protected static int
	getIntValue(String text, int defaultValue)
	{
		// Returns the default when the text is null or does not parse; "12" gives 12, and "12.5"
		// gives the default because parseInt rejects decimals.
		int result = defaultValue;
		if(text != null)
		{
			try
			{
				result = Integer.parseInt(text);
			}
			catch(NumberFormatException nfe)
			{
			}
		}
		
		return result;
	}

	protected void
	doUpdateRTFormat(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String id = req.getParameter("id");
		String name = req.getParameter("name");
		
		if(name == null || name.length() == 0)
			throw new MissingFieldException("name");
		
		RealTimeFormat format = null;
		// Same create-or-rename pattern as the user and share handlers, keyed by the format name.
		if(id.length() == 0)
		{
			format = new RealTimeFormat();
			format.fName = name;
			id = name;
		}
		else
			format = fConfigurationManager.fFormats.getRealTimeFormat(id);
			
		if(!id.equals(name))
		{
			if(fConfigurationManager.fFormats.getRealTimeFormat(name) != null)
				throw new DuplicateNameException(name);
		}
		
		if(id != null && id.length() > 0)
		{
			format.fName = name;
			// Missing or non-numeric fields fall back to fixed defaults: top and left 0, bottom
			// and right 1, angle 0, width and height 100, quality 50 and sharpen 0.
			format.fTop = getFloatValue(req.getParameter("top"), 0);
			format.fLeft = getFloatValue(req.getParameter("left"), 0);
			format.fBottom = getFloatValue(req.getParameter("bottom"), 1);
			format.fRight = getFloatValue(req.getParameter("right"), 1);
			format.fAngle = getIntValue(req.getParameter("angle"), 0);
			format.fWidth = getIntValue(req.getParameter("width"), 100);
			format.fHeight = getIntValue(req.getParameter("height"), 100);
			format.fFormat = req.getParameter("format");
			format.fQuality = getIntValue(req.getParameter("quality"), 50);
			// The checkbox is inverted: an unchecked "chromasubsampling" box sets
			// fNoChromaSubsampling to true.
			format.fNoChromaSubsampling = req.getParameter("chromasubsampling") == null;
			format.fKeepAspect = req.getParameter("keepaspect") != null;
			format.fFillColor = req.getParameter("fill");
			format.fSharpen = getIntValue(req.getParameter("sharpen"), 0);
			format.fWatermarkFile = req.getParameter("overlay");
			fConfigurationManager.fFormats.updateRealTimeFormat(format);
			fConfigurationManager.fFormats.commit();
		}
	
		res.sendRedirect("admin?cmd=rtformat-list");
	}
	
	protected void
	domakeNewRTFormat(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		// A new RealTimeFormat fills the edit form with whatever values its constructor sets.
		RealTimeFormat format = new RealTimeFormat();
		context.put("format", format);
		
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("rtformat-edit.html", "UTF-8", context, pw);
	}
	
	protected void
	doDeleteRTFormat(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String name = req.getParameter("name");
		if(name == null || name.length() == 0)
			throw new MissingFieldException("name");
	
		RealTimeFormat format = fConfigurationManager.fFormats.getRealTimeFormat(name);
		fConfigurationManager.fFormats.deleteRealTimeFormat(format);
		fConfigurationManager.fFormats.commit();
		res.sendRedirect("admin?cmd=rtformat-list");	
	}

	protected void
	doListDLFormats(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		fConfigurationManager.fFormats.refresh();
		context.put("formats", fConfigurationManager.fFormats.getDownloadFormats().values());
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("dlformat-list.html", "UTF-8", context, pw);
	}
	
	protected void
	doEditDLFormat(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		fConfigurationManager.fFormats.refresh();
		DownloadFormat format = fConfigurationManager.fFormats.getDownloadFormat(req.getParameter("name"));
		context.put("format", format);
		// ICC profile names from the system settings fill the profile choices on the form.
		Vector profiles = fConfigurationManager.fSystem.getICCProfileNames();
		context.put("profiles", profiles);
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("dlformat-edit.html", "UTF-8", context, pw);
	}

	protected void
	doUpdateDLFormat(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String id = req.getParameter("id");
		String name = req.getParameter("name");
		
		if(name == null || name.length() == 0)
			throw new MissingFieldException("name");
		
		DownloadFormat format = null;
		if(id.length() == 0)
		{
			format = new DownloadFormat();
			format.fName = name;
			id = name;
		}
		else
			format = fConfigurationManager.fFormats.getDownloadFormat(id);
			
		if(!id.equals(name))
		{
			if(fConfigurationManager.fFormats.getDownloadFormat(name) != null)
				throw new DuplicateNameException(name);
		}
		
		
		if(id != null && id.length() > 0)
		{
			format.fName = name;
			format.fDescription = req.getParameter("description");
			// Defaults when a field is missing or not a number: width, height and maxscale 100,
			// sharpen, usmamount, usmthreshold and tilesize 0, usmradius 2.5, quality 50,
			// resolution 72.
			format.fWidth = getIntValue(req.getParameter("width"), 100);
			format.fHeight = getIntValue(req.getParameter("height"), 100);
			format.fSharpen = getIntValue(req.getParameter("sharpen"), 0);
			format.fMaxScale = getIntValue(req.getParameter("maxscale"), 100);
			format.fAction = req.getParameter("action");
			format.fColorspace = req.getParameter("colorspace");
			format.fUSMAmount = getIntValue(req.getParameter("usmamount"), 0);
			format.fUSMRadius = getFloatValue(req.getParameter("usmradius"), 2.5f);
			format.fUSMThreshold = getIntValue(req.getParameter("usmthreshold"), 0);
			format.fFormat = req.getParameter("format");
			format.fQuality = getIntValue(req.getParameter("quality"), 50);
			format.fResolution = getFloatValue(req.getParameter("resolution"), 72);
			format.fCompression = req.getParameter("compression");
			format.fRenderPaths = req.getParameter("renderpaths") != null;
			// Inverted as in doUpdateRTFormat: an unchecked box sets fNoChromaSubsampling to true.
			format.fNoChromaSubsampling = req.getParameter("chromasubsampling") == null;
			format.fTileSize = getIntValue(req.getParameter("tilesize"), 0);
			fConfigurationManager.fFormats.updateDownloadFormat(format);
			fConfigurationManager.fFormats.commit();
		}
	
		res.sendRedirect("admin?cmd=dlformat-list");
	}
	
	protected void
	domakeNewDLFormat(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		DownloadFormat format = new DownloadFormat();
		context.put("format", format);
		Vector profiles = fConfigurationManager.fSystem.getICCProfileNames();
		context.put("profiles", profiles);
		
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("dlformat-edit.html", "UTF-8", context, pw);
	}
	
	protected void
	doDeleteDLFormat(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String name = req.getParameter("name");
		if(name == null || name.length() == 0)
			throw new MissingFieldException("name");
		
		DownloadFormat format = fConfigurationManager.fFormats.getDownloadFormat(name);
		fConfigurationManager.fFormats.deleteDownloadFormat(format);
		fConfigurationManager.fFormats.commit();
		res.sendRedirect("admin?cmd=dlformat-list");	
	}
	
	protected void
	doEditSystem(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		SystemManager system = fConfigurationManager.fSystem;
		system.refresh();
		VelocityContext context = new VelocityContext();
		context.put("admversion", kVersion);
		context.put("handle", fLoginHandle);
		// Numeric settings go to the template as strings made with Integer.toString.
		context.put("erezhome", system.geteRezURL());
		
		// The "enableemail" key is only added when mail is enabled, so its presence marks the
		// checkbox state.
		if(!system.isMailDisabled())
			context.put("enableemail", "1");
			
		context.put("smtp", system.getMailSMTP());	
		context.put("mailfrom", system.getMailFrom());
		context.put("mailreplyto", system.getMailReplyTo());
		context.put("mailbcc", system.getMailBCC());
		context.put("mailadmin", system.getMailAdministrator());
		context.put("flatsizelimit", Integer.toString(system.getFlatSizeLimit()));
		context.put("cachelimit", Integer.toString(system.getCacheSize()));
		context.put("rtthreads", Integer.toString(system.getRTThreads()));
		context.put("dlthreads", Integer.toString(system.getDLThreads()));
		context.put("dlpath", system.getDLPath());
		context.put("ulpath", system.getUploadPath());
		context.put("sleeptime", Integer.toString(system.getSleepTime()));
		res.setContentType("text/html");
		res.setHeader("Cache-Control", "no-cache");
		PrintWriter pw = res.getWriter();
		Velocity.mergeTemplate("system-edit.html", "UTF-8", context, pw);
	}
	
	protected void
	doUpdateSystem(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		SystemManager system = fConfigurationManager.fSystem;
		
		// Values are copied straight from the form into the system manager, then written once by
		// commit.
		system.setFeRezURL(req.getParameter("erezhome"));
		// An absent "enableemail" checkbox disables mail.
		system.setMailDisabled(req.getParameter("enableemail") == null);
		system.setMailSMTP(req.getParameter("smtp"));
		system.setMailFrom(req.getParameter("mailfrom"));
		system.setMailReplyTo(req.getParameter("mailreplyto"));
		system.setMailBCC(req.getParameter("mailbcc"));
		system.setMailAdministrator(req.getParameter("mailadmin"));
		// Each numeric setting keeps its current value when its field is missing or does not
		// parse.
		system.setFlatSizeLimit(getIntValue(req.getParameter("flatsizelimit"), system.getFlatSizeLimit()));
		system.setCacheSize(getIntValue(req.getParameter("cachelimit"), system.getCacheSize()));
		system.setRTThreads(getIntValue(req.getParameter("rtthreads"), system.getRTThreads()));
		system.setDLThreads(getIntValue(req.getParameter("dlthreads"), system.getDLThreads()));
		system.setDLPath(req.getParameter("dlpath"));
		system.setUploadPath(req.getParameter("ulpath"));
		system.setSleepTime(getIntValue(req.getParameter("sleeptime"), system.getSleepTime()));
		
		system.commit();
		res.sendRedirect("welcome.html");
	}
	
	 private void addFileToZip(ZipOutputStream zipOutputStream, File file, String fileName) throws FileNotFoundException, IOException 
	 {
	    
	    	String name = file.getAbsolutePath();
			// The entry is named by the given fileName, not the file's disk path, so a backup
			// keeps the package's own entry path; the file's modification time is copied onto the
			// entry.
			ZipEntry zipEntry = new ZipEntry(fileName);
			zipEntry.setTime(file.lastModified());
			
			FileInputStream fileInputStream = new FileInputStream(file);
            try 
            {
                // putNextEntry must come before the data writes; the entry stays open until the
                // next putNextEntry or close on the stream.
                zipOutputStream.putNextEntry(zipEntry);
                
                byte[] data = new byte[kZIPBufferSize];
                
                long totalBytes = file.length();
                long zippedBytes = 0;
                int byteCount;
                
                // read returns -1 at end of file; each chunk of up to kZIPBufferSize bytes is
                // written as read.
                while((byteCount = fileInputStream.read(data)) > -1) 
			    {
                    zipOutputStream.write(data, 0, byteCount);
                    zippedBytes += byteCount;
                }
            } finally {
                // The input file is closed even when a write fails, while the zip stream stays
                // open for the caller.
                fileInputStream.close();
            }
            
	}

	
	private static boolean isWithinFolder(File folder, File file) throws IOException
	{
		// Canonical paths resolve "." and ".." segments and links, so a name such as "a/../../x"
		// is judged by where it really lands.
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if(filePath.equals(folderPath))
			return true;
		// A separator is appended before the prefix test so a sibling like "/srv/home2" is not
		// taken to be inside "/srv/home".
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.startsWith(prefix);
	}

	protected void
	doInstallPackage(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		// upload.zip is the file saved by doPost; when it is absent nothing is installed and the
		// request still redirects to the welcome page.
		File zipFile = new File(fUploadFolder, "upload.zip");
		if(zipFile.exists())
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			// The backup name is "backup" followed by the current year, month, day, hour, minute
			// and second joined with underscores, then ".zip", stored in the upload folder.
			String backupName = new StringBuffer("backup").append(formatter.format(new Date())).append(".zip").toString();
			ZipOutputStream zipBackupStream = null;
			
			// Only entries starting with the home folder's last name plus "/" are installed; with
			// home "/opt/imgsrv" the prefix is "imgsrv/", and entry "imgsrv/conf/a.xml" maps to
			// "/opt/imgsrv/conf/a.xml".
			String erezHome = new StringBuffer(new File(fConfigurationManager.geteRezHome()).getName()).append("/").toString();
			File homeFolder = new File(fConfigurationManager.geteRezHome());
		
			ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
			Enumeration zipentries = zip.entries();
			while(zipentries.hasMoreElements())
			{
				// A 1 MiB buffer is allocated for each entry in the archive.
				byte[] data = new byte[kZIPBufferSize];
				ZipEntry entry = (ZipEntry) zipentries.nextElement();
				
				if(entry.getName().startsWith(erezHome))
				{
					File file = new File(homeFolder, entry.getName().substring(erezHome.length()));
					
					// Entries whose resolved path leaves the home folder are logged and skipped.
					if(!isWithinFolder(homeFolder, file))
					{
						log(new StringBuffer("Skip File ").append(entry.getName()).append(" outside of ").append(homeFolder.getAbsolutePath()).toString());
						continue;
					}
					
					if(!entry.isDirectory())
					{
						// An existing file is backed up and deleted before it is overwritten; a
						// missing one first gets its parent folders created.
						if(file.exists())
						{
							// The backup zip is opened lazily on the first file that already
							// exists, so an install that overwrites nothing writes no backup.
							if(zipBackupStream == null)
							{
								FileOutputStream backup = new FileOutputStream(new File(fUploadFolder, backupName));
								zipBackupStream = new ZipOutputStream(backup);
							}
							addFileToZip(zipBackupStream, file, entry.getName());
							file.delete();
							log(new StringBuffer("Backup ").append(entry.getName()).append(" to ").append(backupName).toString());
						}
						else
							file.getParentFile().mkdirs();
	
						log(new StringBuffer("Install File ").append(entry.getName()).append(" as ").append(file.getAbsolutePath()).toString());
						// The entry's bytes are copied into the target file in buffer-sized chunks
						// until read returns -1.
						InputStream zipin = zip.getInputStream(entry);
						FileOutputStream newfile = new FileOutputStream(file);
						
						long totalBytes = entry.getSize();
						long zippedBytes = 0;
						int byteCount;
			
						while((byteCount = zipin.read(data)) > -1) 
						{
							newfile.write(data, 0, byteCount);
							zippedBytes += byteCount;
						}
						
						zipin.close();
						newfile.close();
					}
					else
					{
						log(new StringBuffer("Create Directory ").append(entry.getName()).append(" as ").append(file.getAbsolutePath()).toString());
						// Directory entries only create folders under the home folder.
						file.mkdirs();
					}
				}
			}
			zip.close();

			// The backup is closed only after every entry is processed, which finishes the
			// archive; it stays null and is skipped when nothing was backed up.
			if(zipBackupStream != null)
			{
				zipBackupStream.flush();
				zipBackupStream.close();
			}
		}

		res.sendRedirect("welcome.html");
	}		

	protected boolean
	loggedIn(HttpServletRequest req)
	{
		boolean result = false;
		
		// getSession(false) means checking login never creates a session.
		HttpSession session = req.getSession(false);
		if(session != null)
		{
			String user = (String) session.getAttribute("user");
			String handle = (String) session.getAttribute("handle");
			
			// The session must hold a user and a handle equal to the current shared handle, so a
			// session from an earlier login is rejected.
			if(user != null && handle != null && handle.equals(fLoginHandle))
			{
				// keep passwords out of the log
				String query = req.getQueryString();
				if(query != null)
					query = query.replaceAll("(?i)(password=)[^&]*", "$1***");
				log(new StringBuffer("user=").append(user)
				  .append(",request=").append(query).toString());
				result = true;
			}
		}
		
		return result;
	}

	protected void
	doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		try
		{
			String cmd = req.getParameter("cmd");
			if(cmd != null)
			{
				// Only "login" and "activate" run without a session; every other command needs
				// loggedIn, or the client is sent to the login page. Commands ending in "-update"
				// or "-delete", and "role-new" and "install-package", must also carry a "handle"
				// parameter equal to fLoginHandle or get 403; loggedIn has already made sure
				// fLoginHandle is not null. An unknown command gets 400, as does a request with no
				// cmd.
				if(cmd.equals("login"))
					doLogin(req, res);
				else if(cmd.equals("activate"))
					doActivate(req, res);
				else if(loggedIn(req))
				{
					// a command that changes the configuration carries the session's handle from the console's own page
					if((cmd.endsWith("-update") || cmd.endsWith("-delete") || cmd.equals("role-new") || cmd.equals("install-package"))
						&& !fLoginHandle.equals(req.getParameter("handle")))
						res.sendError(HttpServletResponse.SC_FORBIDDEN, "missing handle");
					else if(cmd.equals("user-list"))
						doListUsers(req, res);
					else if(cmd.equals("user-edit"))
						doEditUser(req, res);
					else if(cmd.equals("user-update"))
						doUpdateUser(req, res);
					else if(cmd.equals("user-new"))
						domakeNewUser(req, res);
					else if(cmd.equals("user-delete"))
						doDeleteUser(req, res);
					else if(cmd.equals("role-list"))
						doListRoles(req, res);
					else if(cmd.equals("role-new"))
						doAddRole(req, res);
					else if(cmd.equals("role-delete"))
						doDeleteRole(req, res);
					else if(cmd.equals("share-list"))
						doListShares(req, res);
					else if(cmd.equals("share-edit"))
						doEditShare(req, res);
					else if(cmd.equals("share-update"))
						doUpdateShare(req, res);
					else if(cmd.equals("share-new"))
						domakeNewShare(req, res);
						else if(cmd.equals("share-delete"))
						doDeleteShare(req, res);
					else if(cmd.equals("logout"))
						doLogout(req, res);
					else if(cmd.equals("rtformat-list"))
						doListRTFormats(req, res);
					else if(cmd.equals("rtformat-edit"))
						doEditRTFormat(req, res);
					else if(cmd.equals("rtformat-update"))
						doUpdateRTFormat(req, res);
					else if(cmd.equals("rtformat-new"))
						domakeNewRTFormat(req, res);
					else if(cmd.equals("rtformat-delete"))
						doDeleteRTFormat(req, res);
					else if(cmd.equals("dlformat-list"))
						doListDLFormats(req, res);
					else if(cmd.equals("dlformat-edit"))
						doEditDLFormat(req, res);
					else if(cmd.equals("dlformat-update"))
						doUpdateDLFormat(req, res);
					else if(cmd.equals("dlformat-new"))
						domakeNewDLFormat(req, res);
					else if(cmd.equals("dlformat-delete"))
						doDeleteDLFormat(req, res);
					else if(cmd.equals("system-edit"))
						doEditSystem(req, res);
					else if(cmd.equals("system-update"))
						doUpdateSystem(req, res);
					else if(cmd.equals("stats"))
						doShowStatus(req, res);
					else if(cmd.equals("install-package"))
						this.doInstallPackage(req, res);
					else
						res.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown command");
				}
				else
					res.sendRedirect("login.html");
			}
			else
				res.sendError(HttpServletResponse.SC_BAD_REQUEST, "missing command");
		}
		catch(Throwable ex)
		{
			// Any failure in a handler, including errors, is logged and then rethrown wrapped in a
			// ServletException.
			log("doGet failure", ex);
			throw new ServletException(ex);
		}
	}

	public void
	init(ServletConfig servletConfig) throws ServletException
	{
		// fInstance is set before anything else so getInstance works even if the later setup
		// fails.
		fInstance = this;
		System.out.println(kVersion + " Copyright 2001-2004 vendor.example All Rights Reserved.");
		super.init(servletConfig);
		try
		{
			// Velocity is configured and started as a process-wide runtime, loading and caching
			// templates from WEB-INF/templates.
			Velocity.setProperty("file.resource.loader.path",
					servletConfig.getServletContext().getRealPath("/WEB-INF/templates"));
			Velocity.setProperty("file.resource.loader.cache", "true");
			Velocity.setProperty("runtime.log.logsystem.class",
					"com.velrador.erezadmin.VelocityLogger");
			Velocity.init();
			
			// Find and process the config file.
			SAXBuilder saxBuilder = new SAXBuilder();
			Document config = saxBuilder.build(
						new File(servletConfig.getServletContext().getRealPath("/WEB-INF/config.xml")));
				
			// The installation path comes from the "erezpath" attribute on the root element of
			// WEB-INF/config.xml.
			String erezpath = config.getRootElement().getAttributeValue("erezpath");
			
			// A path starting with "." is resolved against the web app root and made canonical;
			// for example "../srv" under "/var/webapps/admin" becomes "/var/webapps/srv".
			if(erezpath.startsWith("."))
			{
				String localroot = servletConfig.getServletContext().getRealPath("/");
				
				File fileroot = new File(localroot);
				File erezRoot = new File(localroot, erezpath);
				
				erezpath = erezRoot.getCanonicalPath();
				System.err.println(new StringBuffer("Using eRez installation at: ").append(erezpath).toString());
			}

			fConfigurationManager = new ConfigurationManager(erezpath);
			// Uploads, upload.zip and install backups all live in WEB-INF/upload, created here if
			// missing.
			fUploadFolder = new File(servletConfig.getServletContext().getRealPath("/WEB-INF/upload"));
			fUploadFolder.mkdirs();
			System.out.println(kVersion + " ready.");
		}
		catch(Exception ex)
		{
			// Any setup failure becomes a ServletException, which stops the container from putting
			// the servlet into service.
			throw new ServletException(ex);
		}
	}

	protected static final String kVersion = "eRez Management Console 3.0 (31-aug-2004)";

	/**
	 * Shared by every handler; it owns the users and groups, shares, formats and system stores.
	 */
	protected ConfigurationManager fConfigurationManager;

	protected File fUploadFolder;

	protected SecureRandom fRandom = new SecureRandom();
	/**
	 * The one valid login handle for the whole servlet, null before the first login and after any
	 * logout.
	 */
	protected String fLoginHandle;
	/**
	 * Wrong-password penalty in seconds, doubled per failure up to 60 and reset to 5 on success.
	 */
	protected int fBadLoginDelay = 5; // Seconds
	
	/**
	 * 1 MiB, the chunk size for copying entries in and out of zip files.
	 */
	private static final int kZIPBufferSize = 1024 * 1024;
	
	protected void
	doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		// Uploads are accepted only from a logged-in session with a multipart body; anything else
		// redirects to the login page.
		if(loggedIn(req) && FileUploadBase.isMultipartContent(req))
		{
			// Create a new file upload handler
			DiskFileUpload upload = new DiskFileUpload();

			// Keep temporary upload data in the upload folder
			upload.setRepositoryPath(fUploadFolder.getAbsolutePath());

			try
			{
				// A previous upload.zip is removed before the new request is parsed.
				File zipFile = new File(fUploadFolder, "upload.zip");
				
				if(zipFile.exists())
					zipFile.delete();
					
				boolean gotOne = false;
				List list = upload.parseRequest(req);
				Iterator iter = list.iterator();
				while(iter.hasNext()) 
				{
					FileItem file = (FileItem) iter.next();
					if(!file.isFormField()) 
					{
						String type = file.getContentType().toUpperCase();
						String name = file.getName().toUpperCase();
							
						// Every non-form part is written to the same upload.zip path, and gotOne
						// records that at least one arrived; the temporary item is then deleted.
						file.write(zipFile);
						gotOne = true;
						file.delete();
					}
				}
				
				if(gotOne)
				{
					byte[] licenseText = null;
					Vector files = new Vector();
					
					// Uses the same home-folder prefix rule as doInstallPackage, so the listed
					// files are the ones an install would touch.
					String erezHome = new StringBuffer(new File(fConfigurationManager.geteRezHome()).getName()).append("/").toString();
					ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
					Enumeration zipentries = zip.entries();
					while(zipentries.hasMoreElements())
					{
						ZipEntry entry = (ZipEntry) zipentries.nextElement();
						// license.txt at the archive root is read fully into an array sized from
						// the entry; the loop repeats because one read may return fewer bytes than
						// asked.
						if(entry.getName().equals("license.txt"))
						{
							InputStream in = zip.getInputStream(entry);

							licenseText = new byte[(int) entry.getSize()];
							
							int count = 0;
							while (count != licenseText.length) 
								count += in.read(licenseText, count, licenseText.length - count);
								
							in.close();
						}
						else if(entry.getName().startsWith(erezHome) && !entry.isDirectory())
							files.add(entry.getName().substring(erezHome.length()));
					}
					zip.close();
					
					// The install page lists each file path relative to the home folder and the
					// license text; installing only happens later, on the install-package command.
					if(files.size() > 0)
					{
						String[] fileList = new String[files.size()];
						for(int i = 0; i < fileList.length; i++)
							fileList[i] = (String) files.get(i);
						
						VelocityContext context = new VelocityContext();
						context.put("admversion", kVersion);
						context.put("handle", fLoginHandle);
						context.put("files", fileList);
						if(licenseText != null)
							context.put("license", new String(licenseText));
							
						res.setContentType("text/html");
						res.setHeader("Cache-Control", "no-cache");
						PrintWriter pw = res.getWriter();
						Velocity.mergeTemplate("install.html", "UTF-8", context, pw);
					}
					else
						res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Package contains no relevant files");	
				}
				else
					res.sendError(HttpServletResponse.SC_BAD_REQUEST, "File Package Missing");
			}
			catch(Exception e)
			{
				// Any failure while parsing, writing or reading the package is answered with 400
				// and the exception's message.
				res.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			}
			

		}
		else
			res.sendRedirect("login.html");
	}
}
