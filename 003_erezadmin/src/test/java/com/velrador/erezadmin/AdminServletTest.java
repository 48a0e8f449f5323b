/*
 * Runs the administration console in embedded Tomcat over a temporary copy of src/main/webapp, and
 * drives it over HTTP the way a browser does. One static cookie manager keeps the session across
 * requests, and login reads the handle that later cmd calls add to every request. The tests list,
 * edit, add, rename and delete users, roles, shares, real-time and download formats, and then read
 * the XML files under WEB-INF/erez/WEB-INF to check what was written. Other tests cover the system
 * settings and a package upload and install. All tests share one copy and one Tomcat, so what one
 * test leaves in the files is seen by the tests after it.
 */
package com.velrador.erezadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the console through embedded Tomcat over HTTP as a browser does: a session cookie and
 * the forms' GET requests, over a temporary copy of the webapp and its sample configuration.
 */
public class AdminServletTest {
	/**
	 * Shared by all tests: created once in start and stopped in stop.
	 */
	static Tomcat tomcat;
	static Path webapp;
	static Path home;
	static String base;
	/**
	 * Set by login; null until the first login, in which case cmd sends "handle=null".
	 */
	static String handle;

	@BeforeClass
	public static void start() throws Exception {
		// The copy is made under target, so each run writes into a new folder there and never into
		// the source webapp.
		Path tmp = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "erezadmin");
		webapp = tmp.resolve("erezadmin");
		Path src = Paths.get("src/main/webapp");
		try (Stream<Path> files = Files.walk(src)) {
			// Files.walk yields a folder before its contents, so each folder is copied (created
			// empty) before the files that go into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, webapp.resolve(src.relativize(p).toString()));
			}
		}
		// The console's configuration home inside the copied webapp; xml reads files from its own
		// WEB-INF folder.
		home = webapp.resolve("WEB-INF/erez");
		int port;
		// A socket on port 0 finds a free port, and the socket is closed before Tomcat binds that
		// port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.resolve("tomcat").toString());
		tomcat.setPort(port);
		// Tomcat listens only on the loopback address, which matches the base URL below.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.addWebapp("/erezadmin", webapp.toString());
		tomcat.start();
		base = "http://127.0.0.1:" + port + "/erezadmin/";
		// HttpURLConnection stores and resends cookies only through the default CookieHandler, so
		// this keeps the console session across every request in the JVM.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** "status Location" for a redirect, "status body" otherwise. */
	static String send(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so tests can check the 302 status and its Location header
		// themselves.
		c.setInstanceFollowRedirects(false);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		int status = c.getResponseCode();
		if (status / 100 == 3) {
			return status + " " + c.getHeaderField("Location");
		}
		// Error bodies come from the error stream, which can be null, and then the body is the
		// empty string.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return status + " " + text;
	}

	/** GET admin?cmd=... with name, value pairs, URL-encoded as a form does, and the handle of the login. */
	static String cmd(String cmd, String... params) throws Exception {
		StringBuilder q = new StringBuilder("admin?cmd=").append(cmd);
		// Parameters come as name, value pairs; only the values are URL-encoded, so "photo
		// graphers" is sent as "photo+graphers".
		for (int i = 0; i < params.length; i += 2) {
			q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return send(q.append("&handle=").append(handle).toString(), null, null);
	}

	static String xml(String name) throws Exception {
		// Converts CRLF line endings to LF, so the expected XML fragments, written with "\n",
		// match on every platform.
		return new String(Files.readAllBytes(home.resolve("WEB-INF/" + name)), StandardCharsets.UTF_8).replace("\r\n", "\n");
	}

	static void assertRedirect(String to, String response) {
		// Only the end of Location is compared, because the header may carry an absolute URL.
		assertTrue(response, response.startsWith("302 ") && response.endsWith(to));
	}

	static void login() throws Exception {
		login("admin", "admin");
	}

	/** Logs in and takes the handle that the console's pages carry. */
	static void login(String user, String password) throws Exception {
		assertRedirect("welcome.html", cmd("login", "user", user, "password", password));
		// The handle is read from the hidden field of the role list page, e.g. name="handle"
		// value="abc123" gives abc123; later cmd calls send it with every command.
		Matcher m = Pattern.compile("name=\"handle\" value=\"(\\w+)\"").matcher(cmd("role-list"));
		assertTrue(m.find());
		handle = m.group(1);
	}

	/** A required field left empty is refused and leaves the file as it was. */
	static void assertRefused(String file, String cmd, String... params) throws Exception {
		String before = xml(file);
		// A refused command answers with status 500, and the file's text must be byte for byte
		// what it was before.
		assertTrue(cmd(cmd, params).startsWith("500 "));
		assertEquals(before, xml(file));
	}

	@Test
	public void onlyAnAdministratorLogsInAndEveryCommandNeedsALogin() throws Exception {
		assertTrue(send("login.html", null, null).contains("name=\"password\""));
		// Without a session, logout and any command (even a multipart post) go back to the login
		// page.
		assertRedirect("login.html", cmd("logout"));
		assertRedirect("login.html", cmd("user-list"));
		assertRedirect("login.html", send("admin", "multipart/form-data; boundary=x", "--x--\r\n".getBytes()));
		// guest can log in but is not an administrator, so it gets no console session.
		assertRedirect("login.html", cmd("login", "user", "guest", "password", "guest"));
		assertRedirect("login.html", cmd("user-list"));
		assertRedirect("login.html", cmd("login", "user", "admin", "password", "wrong"));
		assertRedirect("login.html", cmd("system-edit"));
		login();
		assertTrue(cmd("user-list").contains(">guest</a>"));
		// a change without the handle, as another site's page would send it, is refused
		assertTrue(send("admin?cmd=role-delete&role=viewers", null, null).startsWith("403 "));
		assertTrue(xml("users.xml").contains("<group name=\"viewers\" />"));
		assertRedirect("login.html", cmd("logout"));
		assertRedirect("login.html", cmd("role-list"));
	}

	@Test
	public void usersAreListedEditedAddedRenamedAndDeleted() throws Exception {
		login();
		String list = cmd("user-list");
		assertTrue(list.contains(">admin</a>") && list.contains("admin?cmd=user-delete&ulogin=guest"));
		String guest = cmd("user-edit", "user", "guest");
		assertTrue(guest, guest.contains("name=\"ulogin\" value=\"guest\"")
			&& guest.contains("value=\"{SHA}NWdeaPS1r3uZXZIFrQ/EOELxZFA=\"")
			&& guest.contains("value=\"viewers\" checked") && guest.contains("value=\"editors\">")
			&& !guest.contains("name=\"administrator\" value=\"1\" checked"));
		assertTrue(cmd("user-edit", "user", "admin").contains("name=\"administrator\" value=\"1\" checked"));
		// user-new shows an empty id, which user-update treats as a new user.
		assertTrue(cmd("user-new").contains("name=\"id\" value=\"\""));

		assertRedirect("admin?cmd=user-list", cmd("user-update", "id", "", "ulogin", "newbie", "ufirst", "New",
			"ulast", "Comer", "uemail", "new@localhost", "upassword", "secret", "group", "viewers"));
		// The plain password sent in the form is stored as a "{SHA}"-prefixed hash, and each
		// checked group becomes a member element.
		assertTrue(xml("users.xml").contains("<user login=\"newbie\" password=\"{SHA}5en6G6MezRroT3XKqkdPOmY/BfQ=\""
			+ " firstname=\"New\" lastname=\"Comer\" email=\"new@localhost\">\n\t\t<member group=\"viewers\" />"));
		assertTrue(cmd("user-list").contains(">newbie</a>"));

		// a rename with other roles and the administrator flag; the password as the form shows it
		String hash = "{SHA}5en6G6MezRroT3XKqkdPOmY/BfQ=";
		assertTrue(cmd("user-edit", "user", "newbie").contains("value=\"" + hash + "\""));
		// id names the user being changed and ulogin its new login. The password is sent as the
		// stored hash, which is kept as it is rather than hashed again.
		assertRedirect("admin?cmd=user-list", cmd("user-update", "id", "newbie", "ulogin", "chief", "ufirst", "New",
			"ulast", "Comer", "uemail", "new@localhost", "upassword", hash, "administrator", "1", "group", "editors"));
		String users = xml("users.xml");
		assertTrue(users, users.contains("<user login=\"chief\" password=\"" + hash + "\"") && !users.contains("newbie")
			&& users.contains("<member group=\"*\" />\n\t\t<member group=\"administrator\" />\n\t\t<member group=\"editors\" />\n\t</user>"));
		list = cmd("user-list");
		assertTrue(list.contains(">chief</a>") && !list.contains("newbie"));
		// Logging in as chief with the original password shows the kept hash still matches it;
		// this replaces the static handle with chief's.
		login("chief", "secret");

		assertRefused("users.xml", "user-update", "id", "chief", "ulogin", "", "upassword", hash);
		// Deleting the logged-in user itself still goes back to the user list.
		assertRedirect("admin?cmd=user-list", cmd("user-delete", "ulogin", "chief"));
		assertFalse(xml("users.xml").contains("chief"));
		assertFalse(cmd("user-list").contains("chief"));
	}

	@Test
	public void rolesAreListedAddedOnceAndDeleted() throws Exception {
		login();
		String list = cmd("role-list");
		assertTrue(list.contains("<td>editors</td>") && list.contains("admin?cmd=role-delete&role=viewers"));
		assertRedirect("admin?cmd=role-list", cmd("role-new", "role", "photo graphers"));
		assertTrue(xml("users.xml").contains("<group name=\"photo graphers\" />"));
		// The delete link carries the role name form-encoded, so the space appears as '+'.
		assertTrue(cmd("role-list").contains("admin?cmd=role-delete&role=photo+graphers"));
		// A role that already exists is refused, like an empty name.
		assertRefused("users.xml", "role-new", "role", "editors");
		assertRefused("users.xml", "role-new", "role", "");
		assertRedirect("admin?cmd=role-list", cmd("role-delete", "role", "photo graphers"));
		assertFalse(xml("users.xml").contains("photo graphers"));
		assertFalse(cmd("role-list").contains("photo"));
	}

	@Test
	public void sharesAreListedEditedAddedUpdatedAndDeleted() throws Exception {
		login();
		// a mount written by hand without the optional cache
		Files.write(home.resolve("WEB-INF/shares.xml"), xml("shares.xml").replace("</shares>",
			"\t<mount name=\"scans\" path=\"WEB-INF/scans\" />\n</shares>").getBytes(StandardCharsets.UTF_8));
		// The missing cache attribute is shown as an empty cell.
		assertTrue(cmd("share-list").contains(">scans</a></td><td>WEB-INF/scans</td><td></td>"));
		assertTrue(cmd("share-list").contains("<a href=\"admin?cmd=share-edit&share=images\">images</a></td><td>WEB-INF/images</td>"));
		String edit = cmd("share-edit", "share", "images");
		assertTrue(edit, edit.contains("name=\"path\" value=\"WEB-INF/images\"")
			&& edit.contains("<select name=\"uploadrole\"><option value=\"\"></option><option value=\"*\">*</option>"
				+ "<option value=\"administrator\">administrator</option><option value=\"editors\" selected>editors</option>")
			&& edit.contains("name=\"hotfolder\" value=\"1\" checked"));
		assertTrue(cmd("share-new").contains("name=\"cache\" value=\"WEB-INF/cache\""));

		// An empty upload role is written as an empty attribute, and hotfolder, left unchecked, is
		// written as "0".
		assertRedirect("admin?cmd=share-list", cmd("share-update", "id", "", "name", "archive", "path", "/data/archive",
			"cache", "WEB-INF/cache2", "viewrole", "*", "listrole", "viewers", "downloadrole", "viewers",
			"uploadrole", "", "editrole", "editors", "deleterole", "administrator"));
		assertTrue(xml("shares.xml").contains("<mount name=\"archive\" path=\"/data/archive\" cache=\"WEB-INF/cache2\""
			+ " viewgroup=\"*\" listgroup=\"viewers\" downloadgroup=\"viewers\" uploadgroup=\"\" editgroup=\"editors\""
			+ " deletegroup=\"administrator\" hotfolder=\"0\" />"));
		assertTrue(cmd("share-list").contains(">archive</a>"));

		// Renaming through id replaces the archive mount with old; only the fields sent here are
		// checked below.
		assertRedirect("admin?cmd=share-list", cmd("share-update", "id", "archive", "name", "old", "path", "/data/old",
			"cache", "WEB-INF/cache", "viewrole", "editors", "hotfolder", "1"));
		assertTrue(xml("shares.xml").contains("<mount name=\"old\" path=\"/data/old\" cache=\"WEB-INF/cache\" viewgroup=\"editors\""));
		assertTrue(cmd("share-list").contains("<td>/data/old</td>"));
		assertRefused("shares.xml", "share-update", "id", "old", "name", "");
		assertRedirect("admin?cmd=share-list", cmd("share-delete", "share", "old"));
		assertFalse(xml("shares.xml").contains("\"old\""));
		assertFalse(cmd("share-list").contains(">old</a>"));
	}

	@Test
	public void realTimeFormatsAreListedEditedAddedUpdatedAndDeleted() throws Exception {
		login();
		// The thumbnail format comes from the copied sample formats.xml.
		assertTrue(cmd("rtformat-list").contains(">thumbnail</a></td><td>120</td><td>120</td><td>JPEG</td><td>80</td>"));
		String edit = cmd("rtformat-edit", "name", "thumbnail");
		assertTrue(edit, edit.contains("name=\"width\" value=\"120\"") && edit.contains("name=\"keepaspect\" value=\"1\" checked")
			&& edit.contains("name=\"sharpen\" value=\"50\""));
		assertTrue(cmd("rtformat-new").contains("name=\"name\" value=\"\""));

		assertRedirect("admin?cmd=rtformat-list", cmd("rtformat-update", "id", "", "name", "preview", "top", "0.1",
			"left", "0.2", "bottom", "0.9", "right", "0.8", "angle", "90", "width", "640", "height", "480",
			"format", "PNG", "quality", "70", "sharpen", "20", "fill", "FFFFFF", "overlay", "logo.png"));
		// The crop values go into a crop element, and keepaspect and chromasubsampling, sent
		// empty, are written as "0". overlay becomes the watermark image.
		assertTrue(xml("formats.xml").contains("<format name=\"preview\">\n\t\t<crop top=\"0.1\" left=\"0.2\" bottom=\"0.9\""
			+ " right=\"0.8\" angle=\"90\" />\n\t\t<size width=\"640\" height=\"480\" keepaspect=\"0\" />\n\t\t<sharpen amount=\"20\" />"
			+ "\n\t\t<output format=\"PNG\" quality=\"70\" chromasubsampling=\"0\" />\n\t\t<fill color=\"FFFFFF\" />"
			+ "\n\t\t<watermark image=\"logo.png\" />"));
		assertTrue(cmd("rtformat-list").contains(">preview</a></td><td>640</td>"));

		// No quality is sent, so quality is written as 50. With chromasubsampling checked the
		// attribute is left out, while unchecked it was written as "0". An empty overlay removes
		// the watermark.
		assertRedirect("admin?cmd=rtformat-list", cmd("rtformat-update", "id", "preview", "name", "preview", "width", "800",
			"height", "600", "format", "JPEG", "keepaspect", "1", "chromasubsampling", "1", "fill", "", "overlay", ""));
		String formats = xml("formats.xml");
		assertTrue(formats, formats.contains("<size width=\"800\" height=\"600\" keepaspect=\"1\" />")
			&& formats.contains("<output format=\"JPEG\" quality=\"50\" />") && !formats.contains("logo.png"));
		assertTrue(cmd("rtformat-list").contains(">preview</a></td><td>800</td><td>600</td>"));
		assertRefused("formats.xml", "rtformat-update", "id", "preview", "name", "");
		assertRedirect("admin?cmd=rtformat-list", cmd("rtformat-delete", "name", "preview"));
		assertFalse(xml("formats.xml").contains("preview"));
		assertFalse(cmd("rtformat-list").contains("preview"));
	}

	@Test
	public void downloadFormatsAreListedEditedWithTheIccProfilesAddedUpdatedAndDeleted() throws Exception {
		login();
		assertTrue(cmd("dlformat-list").contains(">print</a></td><td>Print, 300 dpi</td><td>3000</td>"));
		String edit = cmd("dlformat-edit", "name", "print");
		// The colour-space select lists the ICC profile names; only the built-in one exists in the
		// sample configuration. The stored resolution is shown as a decimal, 300.0.
		assertTrue(edit, edit.contains("<select name=\"colorspace\"><option selected>sRGB built-in</option></select>")
			&& edit.contains("name=\"resolution\" value=\"300.0\"") && edit.contains("name=\"compression\" value=\"LZW\""));
		assertTrue(cmd("dlformat-new").contains("<option>sRGB built-in</option>"));

		// The description holds angle brackets, which must be escaped both in formats.xml and in
		// the list page.
		assertRedirect("admin?cmd=dlformat-list", cmd("dlformat-update", "id", "", "name", "web", "description", "For <web>",
			"width", "1024", "height", "768", "sharpen", "10", "maxscale", "120", "action", "SCALE",
			"colorspace", "sRGB built-in", "usmamount", "40", "usmradius", "1.5", "usmthreshold", "3", "format", "JPEG",
			"quality", "90", "resolution", "96", "compression", "NONE", "renderpaths", "1", "tilesize", "256"));
		// The resolution 96 is written as dpi="96.0", and the unsharp-mask and interpolation
		// fields each get their own element.
		assertTrue(xml("formats.xml").contains("<downloadformat name=\"web\" description=\"For &lt;web&gt;\">\n\t\t"
			+ "<size width=\"1024\" height=\"768\" />\n\t\t<sharpen amount=\"10\" />\n\t\t<output format=\"JPEG\" quality=\"90\""
			+ " dpi=\"96.0\" compression=\"NONE\" renderpaths=\"1\" chromasubsampling=\"0\" tilesize=\"256\" />\n\t\t"
			+ "<color colorspace=\"sRGB built-in\" />\n\t\t<unsharpmask amount=\"40\" radius=\"1.5\" threshold=\"3\" />\n\t\t"
			+ "<interpolate maxscale=\"120\" action=\"SCALE\" />"));
		assertTrue(cmd("dlformat-list").contains(">web</a></td><td>For &lt;web&gt;</td><td>1024</td>"));

		// Sent without resolution or quality, the output gets dpi="72.0" and quality="50". With
		// chromasubsampling checked, no chromasubsampling attribute is written, and renderpaths
		// and tilesize are dropped.
		assertRedirect("admin?cmd=dlformat-list", cmd("dlformat-update", "id", "web", "name", "screen", "description", "Screen",
			"width", "1920", "height", "1080", "action", "FAIL", "colorspace", "sRGB built-in", "format", "PNG",
			"compression", "NONE", "chromasubsampling", "1"));
		String formats = xml("formats.xml");
		assertTrue(formats, formats.contains("<downloadformat name=\"screen\" description=\"Screen\">\n\t\t<size width=\"1920\"")
			&& formats.contains("<output format=\"PNG\" quality=\"50\" dpi=\"72.0\" compression=\"NONE\" />")
			&& !formats.contains("\"web\""));
		assertTrue(cmd("dlformat-list").contains(">screen</a></td><td>Screen</td><td>1920</td>"));
		assertRefused("formats.xml", "dlformat-update", "id", "screen", "name", "");
		assertRedirect("admin?cmd=dlformat-list", cmd("dlformat-delete", "name", "screen"));
		assertFalse(xml("formats.xml").contains("screen"));
		assertFalse(cmd("dlformat-list").contains("screen"));
	}

	@Test
	public void systemSettingsAreEditedAndStatsAndActivateGoToTheServerUrl() throws Exception {
		login();
		// the URL as the file gives it, also when it was changed by hand since the last edit
		Files.write(home.resolve("WEB-INF/system.xml"), xml("system.xml").replace("http://localhost:8080/erez\"",
			"http://localhost:8081/erez\"").getBytes(StandardCharsets.UTF_8));
		assertRedirect("http://localhost:8081/erez/erez?cmd=stats&adhoc=1", cmd("stats"));
		assertRedirect("http://localhost:8081/erez/html/activate.html", cmd("activate"));

		String edit = cmd("system-edit");
		assertTrue(edit, edit.contains("name=\"erezhome\" value=\"http://localhost:8081/erez\"")
			&& edit.contains("name=\"enableemail\" value=\"1\">") && edit.contains("name=\"cachelimit\" value=\"100\"")
			&& edit.contains("name=\"dlpath\" value=\"WEB-INF/download\""));
		// A successful system update returns to the welcome page, not to the edit form.
		assertRedirect("welcome.html", cmd("system-update", "erezhome", "http://imaging.test/erez", "enableemail", "1",
			"smtp", "mail.test", "mailfrom", "a@test", "mailreplyto", "b@test", "mailbcc", "c@test", "mailadmin", "d@test",
			"flatsizelimit", "8", "cachelimit", "500", "rtthreads", "4", "dlthreads", "3", "dlpath", "WEB-INF/dl",
			"ulpath", "WEB-INF/ul", "sleeptime", "60"));
		String system = xml("system.xml");
		// The ICC profile path, which the form does not send, stays as it was. A checked
		// enableemail is written as disabled="0".
		assertTrue(system, system.contains("<iccprofiles path=\"WEB-INF/iccprofiles\" />")
			&& system.contains("<emailer disabled=\"0\" smtp=\"mail.test\" from=\"a@test\" replyto=\"b@test\" bcc=\"c@test\" admin=\"d@test\" />")
			&& system.contains("<erez-home url=\"http://imaging.test/erez\" />") && system.contains("<flat-images sizelimit=\"8\" />")
			&& system.contains("<imagefactory threads=\"4\" cachelimit=\"500\" />")
			&& system.contains("<downloadfactory threads=\"3\" workpath=\"WEB-INF/dl\" />")
			&& system.contains("<upload workpath=\"WEB-INF/ul\" />") && system.contains("<hotfolders sleeptime=\"60\" />"));
		edit = cmd("system-edit");
		assertTrue(edit, edit.contains("name=\"enableemail\" value=\"1\" checked") && edit.contains("name=\"sleeptime\" value=\"60\""));
		// After the edit, the redirects follow the new server URL.
		assertRedirect("http://imaging.test/erez/erez?cmd=stats&adhoc=1", cmd("stats"));
		assertRedirect("http://imaging.test/erez/html/activate.html", cmd("activate"));
	}

	@Test
	public void aPackageIsUploadedShownAndInstalledWithABackupOfWhatItReplaces() throws Exception {
		login();
		String oldErez = xml("erez.xml");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Entries under "erez/" map onto the configuration home; the license is shown on the page
		// and the "other/" entry is not to be installed.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			String[][] entries = { { "license.txt", "Use it <freely>." }, { "erez/html/readme.txt", "read me" },
				{ "erez/WEB-INF/erez.xml", oldErez + "<!-- updated -->" }, { "other/skipped.txt", "no" } };
			for (String[] e : entries) {
				out.putNextEntry(new ZipEntry(e[0]));
				out.write(e[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The multipart body is built by hand, with the part headers in ISO-8859-1 and the
		// boundary b0undary matching the Content-Type below.
		body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"package\"; filename=\"update.zip\"\r\n"
			+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(zip.toByteArray());
		body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		String page = send("admin", "multipart/form-data; boundary=b0undary", body.toByteArray());
		// The upload page lists the files with the "erez/" prefix removed, shows the license
		// inside a pre block, and offers the install link.
		assertTrue(page, page.startsWith("200 ") && page.contains("<li>html/readme.txt</li>")
			&& page.contains("<li>WEB-INF/erez.xml</li>") && !page.contains("skipped")
			&& page.contains("<pre>Use it <freely>.</pre>") && page.contains("admin?cmd=install-package"));
		// Uploading only stages the package; nothing is written to the home folder until
		// install-package.
		assertFalse(Files.exists(home.resolve("html/readme.txt")));

		assertRedirect("welcome.html", cmd("install-package"));
		assertEquals("read me", new String(Files.readAllBytes(home.resolve("html/readme.txt")), StandardCharsets.UTF_8));
		assertEquals(oldErez + "<!-- updated -->", xml("erez.xml"));
		// install-package writes a backup zip under the webapp's WEB-INF/upload folder.
		File[] backups = webapp.resolve("WEB-INF/upload").toFile().listFiles((d, n) -> n.startsWith("backup") && n.endsWith(".zip"));
		assertEquals(1, backups.length);
		try (ZipFile backup = new ZipFile(backups[0])) {
			// Only erez.xml existed before the install, so it is the only file backed up, under
			// its package path and with its old content. The new readme is not backed up.
			assertEquals(1, backup.size());
			ZipEntry saved = backup.getEntry("erez/WEB-INF/erez.xml");
			assertEquals(oldErez, new String(backup.getInputStream(saved).readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
