/*
 * Static helpers for a desktop client that exchanges invoice data with one server URL and keeps it
 * in a local JDBC database. Most server calls follow one pattern: a parameter map with cmd,
 * eyekscommand and the current TOKEN goes through executePost, createDocumentFromXML parses the
 * reply, and /root/@conntype, /root/msg and /root/tkn decide the outcome and supply the next
 * token. login and loginSign start a Timer that refreshes the token until logout. The invoice sync
 * runs eynileshdir_by_step, eynileshdirFaktura, getVHFXmlFromZip, parseResponse and prepare_vhf in
 * that order, sharing the static fields from is_prosesed to sbRequest, and commits
 * PublicFrame.conn only after the results are posted. The rest covers zip packaging, XML slicing,
 * dates, id generation, PDF output and JTable setup.
 */
package common;

import com.cs.ui.common.DovrConverter;
import com.cs.ui.mainpr.LoginFrame;
import com.cs.util.XMLUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Options;
import org.apache.fop.configuration.Configuration;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import props.evhf.VhfProps;

import sun.misc.BASE64Decoder;

public class CommonUtils {

	/**
	 * Supplies the url and tmpUrl keys that every server call here reads.
	 */
	static Properties propsVHF = getProperties(VhfProps.class, "vhf.properties");
	/**
	 * Shared decoder for base64-encoded server error messages; parseResponse and eynileshdirVoen
	 * create their own.
	 */
	static BASE64Decoder b64d = new BASE64Decoder();
	/**
	 * Set by startRefresh on login and cancelled by logout.
	 */
	static Timer timer = null;

	public static Properties getProperties(Class cl, String fileName) {
		Properties props = null;
		try {
			props = new Properties();
			// For a missing file getResourceAsStream gives null and load throws. The catch only
			// prints, so an empty Properties comes back and the problem shows up later as null
			// from getProperty.
			props.load(cl.getResourceAsStream(fileName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}

	/**
	 * Decodes s and rejects it when the decoded bytes, read as text in the platform charset,
	 * contain U+FFFD (65533), the replacement character. The empty string counts as valid, and a
	 * decoder IOException is printed and still yields true.
	 */
	public static boolean is_base_64(String s) {
		boolean b = true;
		if (s.equals(""))
			return true;
		BASE64Decoder b64d = new BASE64Decoder();
		try {
			char[] c = new String(b64d.decodeBuffer(s)).toCharArray();
			for (int i = 0; i < c.length; i++) {
				int tt = c[i];
				if (tt == 65533) {
					return false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * Returns null for "" or when parsing throws anything, and callers pass the result straight to
	 * XPathAPI.eval. The text is encoded to UTF-8 bytes first, and DOCTYPE declarations are
	 * refused through the disallow-doctype-decl feature.
	 */
	public static Document createDocumentFromXML(String bynXml) {
		InputStream is = null;
		Document doc = null;
		if (!bynXml.equals("")) {
			try {
				is = new ByteArrayInputStream(bynXml.getBytes("UTF-8"));
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder parser = factory.newDocumentBuilder();
				doc = parser.parse(is);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return doc;
	}

	/**
	 * Quotes each comma-separated part and cuts the trailing comma: "a,b" gives "'a','b'". ""
	 * gives "''", because split returns one empty part.
	 */
	public static String getSplitLines(String line) {
		String s = "";
		String[] ss = line.split(",");
		for (int i = 0; i < ss.length; i++) {
			s += ("'" + ss[i] + "',");
		}
		if (s.length() > 1) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Serialises node without an XML declaration; on a TransformerException it returns the text
	 * written so far.
	 */
	public static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			System.out.println("nodeToString Transformer Exception");
		}
		return sw.toString();
	}

	/**
	 * Writes xml to the file xmlName as UTF-8, replacing any existing file; errors are only
	 * printed.
	 */
	public static void CreateXml(String xml, String xmlName) {
		try {
			OutputStream out = new FileOutputStream(new File(xmlName));
			Writer wr = new OutputStreamWriter(out, "UTF-8");
			wr.write(xml);
			wr.flush();
			wr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final static BigDecimal BD_SIFIR = new BigDecimal("0");

	public static Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	/**
	 * Each element's toString is taken as a path. A file that cannot be deleted is skipped
	 * silently, since File.delete just returns false.
	 */
	public static void deleteFiles(ArrayList fileNames) {
		try {
			for (int i = 0; i < fileNames.size(); i++) {
				new File(fileNames.get(i).toString()).delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * path and each name are joined by plain concatenation, so path needs its trailing separator.
	 */
	public static void deleteFiles(String[] files, String path) {
		for (int i = 0; i < files.length; i++) {
			File f = new File(path + files[i]);
			if (f.exists()) {
				f.delete();
			}
		}

	}

	/** Deletes the zips and the temporary copies (tmp_...) among the files of folder. */
	public static void deleteFiles(String folder, File[] files) {
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			// Only the file name is tested, and the file is deleted as folder + name, so folder
			// must end with a separator. "tmp" matches any name starting with those letters.
			if (name.endsWith(".zip") || name.startsWith("tmp")) {
				new File(folder + name).delete();
			}
		}
	}

	/**
	 * Builds a zip at fileName with the vhf manifest as the first entry, followed by the files.
	 * writeFiles deletes each source it opened, and the finally block closes the stream even on
	 * failure.
	 */
	public static void paketYaz(String fileName, ArrayList files) throws Exception {

		ZipOutputStream zos = null;

		try {
			zos = new ZipOutputStream(new FileOutputStream(fileName));
			zos.setMethod(ZipOutputStream.DEFLATED);
			zos.setLevel(Deflater.BEST_COMPRESSION);
			writeVhfManifest(zos);
			writeFiles(zos, files);
			zos.finish();
		} finally {
			if (zos != null) {
				zos.close();
			}
		}
	}

	private static void writeVhfManifest(ZipOutputStream os) throws Exception {

		// getVHFXmlFromZip and the other zip readers skip this exact entry name when collecting
		// XML.
		ZipEntry ze = new ZipEntry("vhf-inf/vhf.mf");
		os.putNextEntry(ze);
		os.write("VHF-Manifest-Version: 1.0\r\n\r\n".getBytes());
		os.closeEntry();
	}

	/**
	 * Posts paramMap form-encoded to targetURL and returns the response body as UTF-8, or "" after
	 * showing the error on parent. paramMap also serves as output: err_msg is set to "" on success
	 * and to the exception message on failure, which loginSign reads.
	 */
	public static String executePost(String targetURL, HashMap paramMap, PublicFrame parent) {
		Properties systemProperties = System.getProperties();
		// Proxy settings go into the JVM-wide system properties on every call. proxyHost and
		// proxyPort must both exist in user.properties, because setProperty with a null value
		// throws a NullPointerException here, before the try.
		systemProperties.setProperty("proxySet", "true");
		systemProperties.setProperty("proxyHost", AllConstants.propsUserConfig.getProperty("proxyHost"));
		systemProperties.setProperty("proxyPort", AllConstants.propsUserConfig.getProperty("proxyPort"));
		System.setProperties(systemProperties);
		HttpURLConnection connection = null;

		try {
			String urlParams = "";
			Object[] paramObj = paramMap.keySet().toArray();
			for (int i = 0; i < paramObj.length; i++) {
				Object param = paramObj[i];
				Object value = paramMap.get(param);
				// Keys are appended as given and only values are URL-encoded. The order follows
				// HashMap iteration, and each pair ends with "&".
				urlParams += String.valueOf(param) + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8") + "&";
			}
			// Drops the last "&". With an empty map the string is "", substring(0, -1) throws, and
			// the catch turns that into the "" result.
			urlParams = urlParams.substring(0, urlParams.length() - 1);
			URL url = new URL(targetURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			// Redirects are not followed, so a 3xx reply's own body is returned.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length comes from the parameter string. With the ASCII keys used in this file
			// and URL-encoded values, it matches the bytes that writeBytes sends.
			connection.setRequestProperty("Content-Length", Integer.toString(urlParams.getBytes().length));
			connection.setRequestProperty("Content-Language", "en-US");
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.connect();

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParams);
			wr.flush();
			wr.close();

			// getInputStream throws for HTTP status 400 and above, which lands in the catch;
			// readAllBytes needs Java 9 or later.
			InputStream is = connection.getInputStream();
			byte[] b = is.readAllBytes();
			is.close();
			paramMap.put("err_msg", "");

			int responseCode = connection.getResponseCode();

			System.out.println("response code = " + responseCode);

			// The status code is only logged; any body that could be read counts as success.
			return new String(b, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
			parent.showMessage("Xeta: " + e.getMessage());
			paramMap.put("err_msg", e.getMessage());
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Joins lines with no separator, because readLine strips line endings, and decodes with the
	 * platform charset. IO errors are printed, and the text read so far is returned.
	 */
	public static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Does nothing when already online. Otherwise it posts LOGIN, and on a "loggedin" reply sets
	 * b_online, stores the token and the user code, and starts the refresh timer.
	 */
	public static void login(PublicFrame parent, String user_name, String shifre, String parol) {
		try {
			if (PublicFrame.b_online) {
				return;
			}
			String url = propsVHF.getProperty("url");
			HashMap paramMap = new HashMap();
			paramMap.put("username", user_name);
			paramMap.put("password1", shifre);
			paramMap.put("password2", parol);
			paramMap.put("eyekscommand", "LOGIN");
			paramMap.put("redirectionpath", "context1");

			paramMap.put("cmd", "LOGIN");

			String nodePath = "";
			String response = executePost(url, paramMap, parent).trim();
			// An empty reply means executePost failed and has already shown the error.
			if (response.equals(""))
				return;

			Document doc = AllConstants.createDocumentFromXML(response);
			nodePath = "/root/@conntype";
			// XPathAPI.eval gives the string value of the node, or "" when it is missing, so an
			// absent attribute never matches the tests below.
			String connType = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/msg/text()";
			String msg = XPathAPI.eval(doc, nodePath).toString();
			// Error messages arrive as base64 of UTF-8 text; other messages are shown as received.
			if (connType.equals("error")) {
				msg = new String(b64d.decodeBuffer(msg), "UTF-8");
				parent.showMessage(msg);
				return;
			}

			nodePath = "/root/tkn/text()";
			String token = XPathAPI.eval(doc, nodePath).toString();

			if (connType.equals("loggedin")) {
				PublicFrame.b_online = true;
				PublicFrame.setTOKEN(token);
				parent.setEUserCode(user_name);
				startRefresh(parent);
			}

			System.out.println("response = " + response);

			// Any conntype other than error or loggedin leaves the state unchanged but still shows
			// the message.
			parent.setLabelStyle();
			parent.showMessage(msg);
		} catch (Exception er) {
			er.printStackTrace();
			parent.showMessage("Xeta: " + er.getMessage());
		}
	}

	/** Refreshes the token every 3 minutes while online. */
	static void startRefresh(final PublicFrame parent) {
		// Each call creates a new Timer and stores it in timer, which logout cancels.
		timer = new java.util.Timer();
		// The first run is immediate (delay 0), then it repeats every 1000 * 60 * 3 = 180000 ms on
		// the Timer's own thread.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// cancel stops later runs only; this run still goes on to refresh_token.
				if (!PublicFrame.b_online) {
					timer.cancel();
				}
				refresh_token(parent);
			}
		}, 0, 1000 * 60 * 3);
	}

	/**
	 * Mobile-signature login, as login does it by user name and passwords; returns the server's
	 * message.
	 */
	public static String loginSign(PublicFrame parent, String telNo, String userId, String pin) {
		try {
			if (PublicFrame.b_online) {
				// When already online, returns "" and posts nothing.
				return "";
			}
			HashMap paramMap = new HashMap();
			paramMap.put("telNo", telNo);
			paramMap.put("userId", userId);
			paramMap.put("userPin", pin);
			paramMap.put("eyekscommand", "LOGIN_SIGN");
			paramMap.put("redirectionpath", "context1");
			paramMap.put("cmd", "LOGIN_SIGN");
			String response = executePost(propsVHF.getProperty("url"), paramMap, parent).trim();
			if (response.equals(""))
				return "Xeta: " + paramMap.get("err_msg");

			Document doc = AllConstants.createDocumentFromXML(response);
			String connType = XPathAPI.eval(doc, "/root/@conntype").toString();
			String msg = XPathAPI.eval(doc, "/root/msg/text()").toString();
			if (connType.equals("error")) {
				// Unlike login, the decoded error is returned for the caller to show rather than
				// shown here.
				return new String(b64d.decodeBuffer(msg), "UTF-8");
			}
			if (connType.equals("loggedin")) {
				PublicFrame.b_online = true;
				PublicFrame.setTOKEN(XPathAPI.eval(doc, "/root/tkn/text()").toString());
				parent.setEUserCode(userId);
				startRefresh(parent);
			}
			parent.setLabelStyle();
			return msg;
		} catch (Exception er) {
			er.printStackTrace();
			return "Xeta: " + er.getMessage();
		}
	}

	/**
	 * Posts LOGOUT with the current token. A "logout" reply clears b_online, stores the returned
	 * token and cancels the refresh timer.
	 */
	public static String logout(PublicFrame parent) {
		HashMap paramMap = new HashMap();
		paramMap.put("eyekscommand", "LOGOUT");
		paramMap.put("redirectionpath", "context1");
		paramMap.put("TOKEN", PublicFrame.getTOKEN());
		paramMap.put("cmd", "LOGOUT");
		String url = propsVHF.getProperty("url");
		String nodePath = "";
		try {
			String response = executePost(url, paramMap, parent).trim();
			if (response.equals(""))
				return "";

			Document doc = AllConstants.createDocumentFromXML(response);
			nodePath = "/root/@conntype";
			String connType = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/msg/text()";
			String msg = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/tkn/text()";
			String token = XPathAPI.eval(doc, nodePath).toString();

			// The error message is shown and returned as received, without base64 decoding.
			if (connType.equals("error")) {
				parent.showMessage(msg);
				return msg;
			}

			if (connType.equals("logout")) {
				PublicFrame.b_online = false;
				PublicFrame.setTOKEN(token);
				timer.cancel();
			}

			parent.setLabelStyle();
			parent.showMessage(msg);
			return msg;
		} catch (Exception er) {
			er.printStackTrace();
			parent.showMessage("Xeta: " + er.getMessage());
			return "Xeta: " + er.getMessage();
		}
	}

	/**
	 * Runs on the refresh Timer thread. Only a "refresh" reply replaces the token, and failures
	 * are printed with no message to the user.
	 */
	public static void refresh_token(PublicFrame parent) {

		HashMap paramMap = new HashMap();
		paramMap.put("eyekscommand", "CORE_REFRESH_EYEKS");
		paramMap.put("redirectionpath", "context1");
		paramMap.put("TOKEN", PublicFrame.getTOKEN());
		paramMap.put("cmd", "CORE_REFRESH_EYEKS");
		String url = propsVHF.getProperty("url");
		String nodePath = "";
		try {
			String response = executePost(url, paramMap, parent).trim();
			if (response.equals("")) {
				return;
			}

			Document doc = AllConstants.createDocumentFromXML(response);
			nodePath = "/root/@conntype";
			String connType = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/msg/text()";
			String msg = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/tkn/text()";
			String token = XPathAPI.eval(doc, nodePath).toString();

			if (connType.equals("refresh")) {
				PublicFrame.setTOKEN(token);
			}

			System.out.println();
		} catch (Exception er) {
			er.printStackTrace();
		}

	}

	/**
	 * Sends the locally unsynced objects to the server and commits the local connection on a
	 * non-error reply.
	 */
	public static void eynileshdirObjects(PublicFrame parent) {
		boolean isOnline = false;
		// An offline caller gets a prompt and an ELoginFrame, and the work continues only if that
		// frame reports being online.
		if (!PublicFrame.b_online) {

			parent.showMessage("Əvvəlcə sayta qoşulun!");
			isOnline = (new ELoginFrame(parent)).isOnline();
			if (!isOnline) {
				return;
			}
		}

		StringBuffer sb = getUnSyncObjectsXml(parent);

		HashMap paramMap = new HashMap();
		paramMap.put("cmd", "EHP_OBJECTS");
		paramMap.put("TOKEN", PublicFrame.getTOKEN());
		paramMap.put("eyekscommand", "EHP_OBJECTS");
		paramMap.put("redirectionpath", "context1");
		paramMap.put("dataXml", sb.toString());

		String url = propsVHF.getProperty("url");
		String nodePath = "";
		try {
			String response = executePost(url, paramMap, parent).trim();
			if (response.equals("")) {
				return;
			}
			Document doc = AllConstants.createDocumentFromXML(response);
			nodePath = "/root/@conntype";
			String connType = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/msg/text()";
			String msg = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/tkn/text()";
			String token = XPathAPI.eval(doc, nodePath).toString();
			// The token is stored before the error check, so an error reply still replaces it.
			PublicFrame.setTOKEN(token);
			if (connType.equals("error")) {
				parent.showMessage(msg);
				return;
			}
			PublicFrame.conn.commit();
			System.out.println(response);
			parent.showMessage("Proses müvafəqiyyətlə başa çatdi");

		} catch (Exception er) {
			er.printStackTrace();
			parent.showMessage("Xeta: " + er.getMessage());
		}
	}

	/**
	 * Builds a <data> list of objects rows whose is_sync is not '1' (null counts as '0'), each
	 * tagged with parent.userId(). Column values go into the XML as the driver returns them. If
	 * the query fails, the buffer is returned as built so far, without </data>.
	 */
	public static StringBuffer getUnSyncObjectsXml(PublicFrame parent) {
		StringBuffer sb = new StringBuffer();

		try {
			Statement stmt = PublicFrame.conn.createStatement();
			ResultSet rset = stmt.executeQuery("select oid, obj_code, obj_name from objects where ifnull(is_sync,'0') <> '1'");

			sb.append("<data>\n");

			while (rset.next()) {
				sb.append("\t <row>\n");
				sb.append("\t\t <obj_oid>" + rset.getObject("oid") + "</obj_oid>\n");
				sb.append("\t\t <obj_code>" + rset.getObject("obj_code") + "</obj_code>\n");
				sb.append("\t\t <obj_name>" + rset.getObject("obj_name") + "</obj_name>\n");
				sb.append("\t\t <ehp_oid>" + parent.userId() + "</ehp_oid>\n");
				sb.append("\t </row>\n");
			}
			stmt.close();
			sb.append("</data>");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb;
	}

	/**
	 * True while a package exchange is running; eynileshdirFaktura and getAutoEdv skip their work
	 * when another call holds it.
	 */
	static boolean is_prosesed = false;
	/**
	 * Tells the loading dialogs they may close; the package exchanges set it on their finishing
	 * paths.
	 */
	static boolean p_finish = false;
	/**
	 * Package XML of the last eynileshdirFaktura call, which is also its return value.
	 */
	static String auto_edv_xml = "";
	/**
	 * Counts of invoices inserted and cancelled during one step-wise sync, shown by DlgSyncResult.
	 */
	static int syncVhfNormalCount = 0;
	static int syncVhfLegvCount = 0;
	/**
	 * Reply XML that parseResponse and prepare_vhf build and that is sent back as dataXml; it is
	 * rebuilt for each package.
	 */
	static StringBuffer sbRequest = new StringBuffer();

	/**
	 * Runs the full invoice sync on a background thread behind a DlgLoading dialog. It asks the
	 * server how many invoices are waiting, then calls eynileshdirFaktura once for each started
	 * block of 500.
	 */
	public static void eynileshdir_by_step(PublicFrame parent) {
		boolean isOnline = false;
		if (!PublicFrame.b_online) {

			parent.showMessage("Əvvəlcə sayta qoşulun!");
			isOnline = (new ELoginFrame(parent)).isOnline();
			if (!isOnline) {
				return;
			}
		}

		// The dialog is created on the calling thread, and the worker thread closes it.
		final DlgLoading dLoading = new DlgLoading(parent);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					syncVhfNormalCount = 0;
					syncVhfLegvCount = 0;
					boolean sync_finished = false;
					int cnt = CommonUtils.getVhfCountFromServer(parent);

					String url = propsVHF.getProperty("url");

					// With nothing to fetch, the local read list is still reported through
					// EHP_ALL_SYNC_RESULT and then emptied.
					if (cnt == 0) {
						p_finish = true;

						HashMap paramMap = new HashMap();
						paramMap.put("cmd", "EHP_ALL_SYNC_RESULT");
						paramMap.put("TOKEN", PublicFrame.getTOKEN());
						paramMap.put("dataXml", "<data></data>");
						paramMap.put("readListXml", getReadVhfList().toString());
						paramMap.put("eyekscommand", "EHP_ALL_SYNC_RESULT");
						String response = executePost(url, paramMap, parent).trim();
						Document doc = AllConstants.createDocumentFromXML(response);
						String nodePath = "/root/tkn/text()";
						String token = XPathAPI.eval(doc, nodePath).toString();
						PublicFrame.setTOKEN(token);
						deleteReadVhfList();
						System.out.println("response =" + response);

					}

					int pageSize = 500;
					for (int i = 0; i < cnt; i++) {
						// sync_finished turns true for the last batch, so only that call shows the
						// final messages. For cnt = 1200, calls at i = 0 and 500 get false and the
						// call at 1000 gets true. For cnt = 300 the single call at i = 0 already
						// gets true, since 0 >= -200.
						if (i >= cnt - pageSize) {
							sync_finished = true;
						}
						if (i % pageSize == 0) {
							eynileshdirFaktura(parent, true, "0", sync_finished);
						}
					}

				} catch (Exception e) {
					if (dLoading != null) {
						dLoading.son(parent);
						dLoading.dispose();
					}
					e.printStackTrace();
				} finally {
					// The dialog closes only once p_finish is set, which eynileshdirFaktura does
					// on its finishing paths.
					if (dLoading != null && p_finish) {
						dLoading.son(parent);
						dLoading.dispose();
					}
				}
			}
		}).start();
	}

	/**
	 * Fetches one package of invoices. It posts EHP_ALL_SYNC_PACKAGE, downloads the named zip,
	 * stores its invoices through parseResponse, reports the per-invoice results and the read list
	 * back with EHP_ALL_SYNC_RESULT, and commits. turnOver is passed through as given: callers
	 * here use "0" for a plain sync, "1" from getEvezQaliq and "2" from getEvezTurn. Returns the
	 * package XML, or "" on the early exits.
	 */
	public static String eynileshdirFaktura(PublicFrame parent, boolean syncOnly, String turnOver, boolean sync_finished) {
		boolean isOnline = false;
		if (!PublicFrame.b_online) {

			parent.showMessage("Əvvəlcə sayta qoşulun!");
			isOnline = (new ELoginFrame(parent)).isOnline();
			if (!isOnline) {
				return "";
			}
		}
		p_finish = false;
		auto_edv_xml = "";

		HashMap paramMap = new HashMap();
		paramMap.put("cmd", "EHP_ALL_SYNC_PACKAGE");
		paramMap.put("TOKEN", PublicFrame.getTOKEN());
		paramMap.put("eyekscommand", "EHP_ALL_SYNC_PACKAGE");
		paramMap.put("redirectionpath", "context1");
		// PERIOD, ser and nom come from statics that getVhfEvezDataByDovr, getEvezQaliq and
		// getEvezTurn set before calling.
		paramMap.put("PERIOD", PublicFrame.auto_edv_dovr);
		paramMap.put("ser", PublicFrame.auto_evez_ser);
		paramMap.put("nom", PublicFrame.auto_evez_nom);
		paramMap.put("syncOnly", "0");
		if (syncOnly) {
			paramMap.put("syncOnly", "1");
		}
		paramMap.put("turnOver", turnOver);
		String url = propsVHF.getProperty("url");
		System.out.println("server_url = " + url);
		String nodePath = "";
		boolean started = false;
		try {
			// If another exchange holds is_prosesed, nothing is posted, and "" is returned because
			// auto_edv_xml was reset above. started records that this call took the flag, so the
			// finally block clears only a flag this call set.
			if (!is_prosesed) {
				is_prosesed = true;
				started = true;
				String response = executePost(url, paramMap, parent).trim();
				if (response.equals("")) {
					p_finish = true;
					return "";
				}
				System.out.println(response);
				Document doc = AllConstants.createDocumentFromXML(response);
				nodePath = "/root/@conntype";
				String connType = XPathAPI.eval(doc, nodePath).toString();
				if (connType.equals("error")) {
					nodePath = "/root/msg/text()";
					String msg = XPathAPI.eval(doc, nodePath).toString();
					// Error messages come base64-encoded in UTF-8.
					msg = new String(b64d.decodeBuffer(msg), "UTF-8");
					parent.showMessage(msg);
					is_prosesed = false;
					p_finish = true;
					return "";
				}

				nodePath = "/root/tkn/text()";
				String token = XPathAPI.eval(doc, nodePath).toString();
				PublicFrame.setTOKEN(token);
				nodePath = "/root/packagename/text()";
				String packagename = XPathAPI.eval(doc, nodePath).toString();
				String tmpUrl = propsVHF.getProperty("tmpUrl");
				// The package is fetched from tmpUrl with the server-given name appended, and
				// getVHFXmlFromZip joins all its XML entries.
				String zipPath = tmpUrl + packagename;

				response = getVHFXmlFromZip(zipPath);
				auto_edv_xml = response;
				// The threshold is 30 + 10 = 40 characters: the length of
				// "<data><custom></custom></data>" plus 10. A trimmed package up to that size
				// counts as holding no invoices.
				if (response.trim().length() <= ("<data><custom></custom></data>".length() + 10)) {
					// The no-difference message appears only for a plain sync on its last batch.
					if (syncOnly && turnOver.equals("0") && sync_finished) {
						parent.showMessage("Saytdan fərqli məlumat tapılmadı!");
					}
					p_finish = true;
					return "";
				}

				sbRequest = new StringBuffer();
				sbRequest.append("<data> \n");

				// parseResponse adds one <row> per stored invoice to sbRequest. When storing fails
				// it rolls back and throws, so the result post and the commit below are skipped.
				parseResponse(response, parent);
				sbRequest.append("</data>");
				paramMap.put("cmd", "EHP_ALL_SYNC_RESULT");
				paramMap.put("TOKEN", token);
				paramMap.put("dataXml", sbRequest.toString());
				// The read list goes out with the results, and the local table is emptied right
				// after the post, whatever the reply.
				paramMap.put("readListXml", getReadVhfList().toString());
				paramMap.put("eyekscommand", "EHP_ALL_SYNC_RESULT");
				response = executePost(url, paramMap, parent).trim();
				deleteReadVhfList();
				doc = AllConstants.createDocumentFromXML(response);
				nodePath = "/root/tkn/text()";
				token = XPathAPI.eval(doc, nodePath).toString();
				PublicFrame.setTOKEN(token);

				// This is the only place the sync commits the local connection, and it happens
				// after the results are posted.
				PublicFrame.conn.commit();
				System.out.println(response);
				is_prosesed = false;
				parent.refreshByBox(2);
				parent.refreshByBox(1);
				// The final success message and result counts appear only for a plain sync's last
				// batch.
				if (syncOnly && turnOver.equals("0") && sync_finished) {
					parent.showMessage("Proses müvafəqiyyətlə başa çatdi");
					new DlgSyncResult(parent, String.valueOf(syncVhfNormalCount), String.valueOf(syncVhfLegvCount));
				}
			}
			p_finish = true;
		} catch (Exception er) {
			er.printStackTrace();
			p_finish = true;
			parent.showMessage("Xeta: " + er.getMessage());
		} finally {
			if (started) {
				is_prosesed = false;
			}
		}
		// After an exception this still returns auto_edv_xml, which holds the package XML if it
		// was fetched before the failure.
		return auto_edv_xml;
	}

	/**
	 * Stores each <inv> of the package. It fills params from the invoice fields, lets prepare_vhf
	 * choose between insert and status change and write the result row, then inserts the detail
	 * rows of newly inserted invoices. Being synchronized on the class, two packages are never
	 * stored at the same time.
	 */
	public synchronized static void parseResponse(String response, PublicFrame parent) {
		try {
			HashMap params = new HashMap();
			BASE64Decoder b64d = new BASE64Decoder();

			Document doc = AllConstants.createDocumentFromXML(response);
			String nodePath = "/root/tkn/text()";
			String token = XPathAPI.eval(doc, nodePath).toString();
			// The package XML carries its own token, which replaces the current one.
			PublicFrame.setTOKEN(token);
			HashMap paramsLog = new HashMap();
			Object log_oid = "faktura";
			paramsLog.put("oid", log_oid);
			paramsLog.put("opp_date", CommonUtils.getDateTime(new Date()));
			paramsLog.put("opp_name", "EHP_ALL_SYNC_PACKAGE");

			paramsLog.put("e_user_code", parent.e_user_code());
			params.put("log_oid", log_oid);

			paramsLog.put("xml", response);
			String cemi = "";
			String mebleg = "";
			String cemi2 = "";
			String edv_celb_edilen = "";
			String edv_celb_edilmeyen = "";
			String sifir_derece = "";
			String edv = "";
			String xidmet_mebleg = "";
			// Only the first <data> element is read.
			NodeList nodeLst = doc.getElementsByTagName("data");
			Node node = nodeLst.item(0);
			Element firstElement = (Element) node;

			NodeList firstList = XMLUtils.getElementsByTagName2(firstElement, "inv");
			if (firstList != null)
				for (int i = 0; i < firstList.getLength(); i++) {
					Node fstNode = firstList.item(i);
					String tip = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "tip"));
					params.put("tip", tip);
					String vhfDate = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "vhfDate"));
					params.put("vhfDate", vhfDate);
					String e_state = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "state"));
					params.put("e_state", e_state);
					String e_oid = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "oid"));
					params.put("e_oid", e_oid);
					System.out.println("e_oid = " + e_oid);
					String buyer = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "buyer"));
					params.put("bay_voen", buyer);
					String seller = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "seller"));
					params.put("sel_voen", seller);
					String ds = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "ds"));
					params.put("deq_ser", ds);
					String dn = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "dn"));
					params.put("deq_nom", dn);
					String vhf_ser = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "s"));
					params.put("vhf_ser", vhf_ser);
					String vhf_nom = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "n"));
					params.put("vhf_nom", vhf_nom);
					String des = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "des"));
					// des, des2 and later mal_adi and olcu_vahidi are base64 of UTF-8 text.
					// convertB64Char decodes them and backslash-escapes \ and '.
					des = convertB64Char(des, b64d);
					params.put("des", des);
					String des2 = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "des2"));
					des2 = convertB64Char(des2, b64d);
					params.put("des2", des2);
					String ma = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "ma"));
					params.put("ma", ma);
					String mk = String.valueOf(XMLUtils.getChildNodeValue(fstNode, "mk"));
					params.put("mk", mk);
					// Each invoice gets a new local oid; the server oid is kept as e_oid.
					params.put("oid", generateId());
					params.put("bay_adi", "");
					params.put("sel_adi", "");
					// getToBoxType maps tip "1" to state "2" and anything else to "1".
					// getDelStatus maps server state "2" to "1", "3" to "3", and anything else to
					// "0".
					params.put("state", getToBoxType(tip));
					params.put("del_status", getDelStatus(e_state));
					params.put("is_sync", "1");
					params.put("sync_date", "substring(now() + 0,1,14)");
					params.put("user_obj_code", "");

					Node productNode = XMLUtils.getElementByTagName(fstNode, "product");
					Node yekunTableNode = XMLUtils.getElementByTagName(productNode, "vhfYekunTable");
					Node yekunTableRowNode = null;
					// An invoice without a vhfYekunTable is skipped entirely: no result row and no
					// insert.
					if (yekunTableNode != null) {
						yekunTableRowNode = XMLUtils.getElementByTagName(yekunTableNode, "row");

						// Columns c1 to c8 of the totals row fill the invoice totals in order.
						cemi = XMLUtils.getChildNodeValue(yekunTableRowNode, "c1");
						params.put("cemi", cemi);
						mebleg = XMLUtils.getChildNodeValue(yekunTableRowNode, "c2");
						params.put("mebleg", mebleg);
						cemi2 = XMLUtils.getChildNodeValue(yekunTableRowNode, "c3");
						params.put("cemi2", cemi2);
						edv_celb_edilen = XMLUtils.getChildNodeValue(yekunTableRowNode, "c4");
						params.put("edv_celb_edilen", edv_celb_edilen);
						edv_celb_edilmeyen = XMLUtils.getChildNodeValue(yekunTableRowNode, "c5");
						params.put("edv_celb_edilmeyen", edv_celb_edilmeyen);
						sifir_derece = XMLUtils.getChildNodeValue(yekunTableRowNode, "c6");
						params.put("sifir_derece", sifir_derece);
						edv = XMLUtils.getChildNodeValue(yekunTableRowNode, "c7");
						params.put("edv", edv);
						xidmet_mebleg = XMLUtils.getChildNodeValue(yekunTableRowNode, "c8");
						params.put("xidmet_mebleg", xidmet_mebleg);
						Element productElement = (Element) productNode;
						NodeList secondNodeList = productElement.getElementsByTagName("vhfTable");
						Node secondNode = secondNodeList.item(0);

						Element secondElement = (Element) secondNode;
						NodeList secondList = XMLUtils.getElementsByTagName2(secondElement, "row");

						// Between these row tags, prepare_vhf writes this invoice's <oid>, <state>
						// and <msg>.
						if (secondList != null) {
							sbRequest.append("\t <row> \n");
							String vhf_oid = prepare_vhf(params, parent);
							sbRequest.append("\t </row> \n");
							// prepare_vhf returns an oid only for a newly inserted invoice, so
							// details are added only then and existing invoices keep their detail
							// rows.
							if (!vhf_oid.equals("")) {
								String mal_kodu = "";
								String mal_adi = "";
								String olcu_vahidi = "";
								String miqdar = "";
								String buraxilis_qiymeti = "";
								String derece = "";
								for (int j = 0; j < secondList.getLength(); j++) {
									Node scdNode = secondList.item(j);
									// c1 to c14 go, in order, into the variables below; c6 to c14
									// reuse the totals' variables.
									mal_kodu = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c1"));
									mal_adi = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c2"));
									mal_adi = convertB64Char(mal_adi, b64d);
									olcu_vahidi = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c3"));
									olcu_vahidi = convertB64Char(olcu_vahidi, b64d);
									miqdar = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c4"));
									buraxilis_qiymeti = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c5"));
									cemi = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c6"));
									derece = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c7"));
									mebleg = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c8"));
									cemi2 = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c9"));
									edv_celb_edilen = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c10"));
									edv_celb_edilmeyen = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c11"));
									sifir_derece = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c12"));
									edv = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c13"));
									xidmet_mebleg = String.valueOf(XMLUtils.getChildNodeValue(scdNode, "c14"));
									insertVHF_DETAIL(vhf_oid, mal_adi, mal_kodu, olcu_vahidi, miqdar, buraxilis_qiymeti, cemi, derece, mebleg,
											cemi2, edv_celb_edilen, edv_celb_edilmeyen, sifir_derece, edv, xidmet_mebleg, "0", "0");
								}
							}
						}
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				PublicFrame.conn.rollback();
			} catch (Exception er) {
				er.printStackTrace();
			}
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Decides what an incoming invoice does locally and appends its result. With no local invoice
	 * of this series and number, it inserts (state 1). e_state "1" restores a del_status of "3" to
	 * "0" (state 1). e_state "2" marks the existing invoice cancelled and sets the getDeqFaktura
	 * oid to "0", unless it is already "1", which counts as a duplicate cancel (state 0). Any
	 * other e_state on an existing invoice is a duplicate (state 0). Returns the new oid only for
	 * an insert, otherwise "".
	 */
	public static String prepare_vhf(HashMap params, PublicFrame parent) {
		String oid = "";
		sbRequest.append("\t\t <oid>" + params.get("e_oid") + "</oid> \n");
		String vhf_ser = params.get("vhf_ser").toString();
		String vhf_nom = params.get("vhf_nom").toString();
		String oidExists = parent.fakturaVarmi(vhf_ser, vhf_nom);
		String oidDeqiq = parent.getDeqFaktura(vhf_ser, vhf_nom);
		Object e_state = params.get("e_state");
		String res_state = "0";
		String msg = "";
		if (oidExists.equals("")) {
			params.put("vhf_type", e_state);
			oid = parent.insertVhfByParams(params);
			// syncVhfNormalCount counts inserts, and syncVhfLegvCount counts applied
			// cancellations.
			syncVhfNormalCount++;
			res_state = "1";
		} else {
			String del_status = getDelStatusByOid(oidExists);
			if (e_state.equals("1")) {
				if (del_status.equals("3")) {
					setDelStatusByOid(oidExists, "0");
				}
				parent.setReadStatus(oidExists, "1");
				res_state = "1";
			} else if (e_state.equals("2")) {
				if (del_status.equals("1")) {
					msg = "Legv dublikat";
					res_state = "0";
				} else {
					setDelStatusByOid(oidExists, "1");
					setDelStatusByOid(oidDeqiq, "0");
					res_state = "1";
					syncVhfLegvCount++;
				}
			} else {
				msg = "Yeni faktura dublikat";
				res_state = "0";
			}
			// Every existing invoice is marked read, duplicates included.
			parent.setReadStatus(oidExists, "1");
		}
		HashMap paramsLogDetail = new HashMap();
		paramsLogDetail.put("oid", oid);
		paramsLogDetail.put("log_oid", params.get("log_oid"));
		paramsLogDetail.put("state", res_state);
		paramsLogDetail.put("msg", msg);
		sbRequest.append("\t\t <state>" + res_state + "</state> \n");
		// msg is appended as plain text inside the XML.
		sbRequest.append("\t\t <msg>" + msg + "</msg> \n");

		return oid;
	}

	/**
	 * Returns "" when no row matches, and "null" when the column is null, since String.valueOf
	 * turns a null object into that text.
	 */
	public static String getDelStatusByOid(String oid) {
		String del_status = "";
		String sql = "select del_status from  vhf where oid =  '" + oid + "'";
		try {
			Connection conn = PublicFrame.conn;
			Statement stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);
			if (rset.next()) {
				del_status = String.valueOf(rset.getObject("del_status"));
			}
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return del_status;
	}

	/**
	 * Also marks the row synced with the current yyyyMMddHHmmss time. This uses
	 * LoginFrame.getConn() rather than PublicFrame.conn.
	 */
	public static void setDelStatusByOid(String oid, String delStatus) {
		String sql = "update vhf set del_status = '" + delStatus + "', is_sync = 1, sync_date = '" + CommonUtils.getDateTime(new Date())
				+ "' where oid =  '" + oid + "'";
		try {
			Connection conn = LoginFrame.getConn();
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void insertVHF_DETAIL(String vhf_oid, String mal_adi, String mal_kodu, String olcu_vahidi, String miqdar, String buraxilis_qiymeti,
			String cemi, String derece, String mebleg, String cemi2, String edv_celb_edilen, String edv_celb_edilmeyen, String sifir_derece, String edv,
			String xidmet_mebleg, String state, String del_status) {

		String sql = "";
		try {
			// Each detail row gets a new id from generateId.
			String oid = CommonUtils.generateId();
			sql = "insert into vhf_detail( OID, VHF_OID, MAL_ADI, MAL_KODU, OLCU_VAHIDI, MIQDAR, BURAXILIS_QIYMETI, CEMI, DERECE, MEBLEG, CEMI2, EDV_CELB_EDILEN, EDV_CELB_EDILMEYEN, SIFIR_DERECE, EDV, XIDMET_MEBLEG, STATE, DETAIL_STATUS) "
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			PreparedStatement stmt = PublicFrame.conn.prepareStatement(sql);
			stmt.setString(1, String.valueOf(oid));
			stmt.setString(2, String.valueOf(vhf_oid));
			// Only the name and the unit go through convertChar. Every value passes through
			// String.valueOf, so a null arrives as the text "null".
			stmt.setString(3, String.valueOf(convertChar(mal_adi)));
			stmt.setString(4, String.valueOf(mal_kodu));
			stmt.setString(5, String.valueOf(convertChar(String.valueOf(olcu_vahidi))));
			stmt.setString(6, String.valueOf(miqdar));
			stmt.setString(7, String.valueOf(buraxilis_qiymeti));
			stmt.setString(8, String.valueOf(cemi));
			stmt.setString(9, String.valueOf(derece));
			stmt.setString(10, String.valueOf(mebleg));
			stmt.setString(11, String.valueOf(cemi2));
			stmt.setString(12, String.valueOf(edv_celb_edilen));
			stmt.setString(13, String.valueOf(edv_celb_edilmeyen));
			stmt.setString(14, String.valueOf(sifir_derece));
			stmt.setString(15, String.valueOf(edv));
			stmt.setString(16, String.valueOf(xidmet_mebleg));
			// state goes to STATE, and del_status goes to DETAIL_STATUS.
			stmt.setString(17, String.valueOf(state));
			stmt.setString(18, String.valueOf(del_status));
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces backslash, apostrophe, "--" and ";" with spaces, in that order; null and "" come
	 * back unchanged. After convertB64Char, O'K arrives as O\'K and leaves as "O  K", with two
	 * spaces.
	 */
	public static String convertChar(String val) {
		String res = val;
		if (val != null && !val.equals("")) {
			res = res.replace("\\", " ");
			res = res.replace("\'", " ");
			res = res.replace("--", " ");
			res = res.replace(";", " ");
		}
		return res;
	}

	/**
	 * Sums cemi2 of state '2' invoices whose vhf_date starts with year. SUM gives one row, which
	 * is null when nothing matches, so null is returned then.
	 */
	public static String getMenfeetGelir(String year) {
		String res = "0";
		try {
			Statement stmt = PublicFrame.conn.createStatement();

			ResultSet rset = stmt
					.executeQuery("select sum(cemi2) mebleg from vhf where state = '2' and substring(vhf_date,1,4) = '" + year + "' ");
			while (rset.next()) {
				res = rset.getString("mebleg");
			}

			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Sums the act amounts of the year's state '1', del_status '0' invoices, taken from aktlar
	 * rows in states 0, 2, 5 and 7 and joined on series + number. The WHERE test a.akt_amount > 0
	 * drops invoices with no matching or no positive act sum.
	 */
	public static String getMenfeetXerc(String year) {
		String res = "0";
		String sql = " select  sum(a.akt_amount) mebleg from (select * from vhf where substring(vhf_date,1,4) = '" + year + "' ) v "
				+ " left join (select sum(akt_amount) akt_amount, sum(dep_amount) dep_amount, vhf_no from aktlar where state in (0,2,5,7)  group by vhf_no) a on concat(v.vhf_ser,v.vhf_nom) = a.vhf_no "
				+ " where v.state = '1' and v.del_status = '0' and a.akt_amount > 0 ";
		try {
			Statement stmt = PublicFrame.conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);
			while (rset.next()) {
				res = rset.getString("mebleg");
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Lists vhf_read_list rows as <row> elements. The closing </data> is appended in finally,
	 * which runs before the caller sees the buffer, so the early return and the failure path both
	 * end with it.
	 */
	public static StringBuffer getReadVhfList() {

		StringBuffer ss = new StringBuffer();
		ss.append("<data>\n");
		try {
			Statement stmt = PublicFrame.conn.createStatement();
			ResultSet rset = stmt.executeQuery("select * from vhf_read_list");

			while (rset.next()) {
				ss.append("\t<row>\n");
				ss.append("\t\t<vhf_ser>" + rset.getString("vhf_ser") + "</vhf_ser>\n");
				ss.append("\t\t<vhf_nom>" + rset.getString("vhf_nom") + "</vhf_nom>\n");
				ss.append("\t</row>\n");
			}
			return ss;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ss.append("</data>");
		}
		return ss;
	}

	/**
	 * Empties vhf_read_list without committing; eynileshdirFaktura calls it right after posting
	 * the list.
	 */
	public static void deleteReadVhfList() {

		try {
			Statement stmt = PublicFrame.conn.createStatement();
			int rset = stmt.executeUpdate("delete from vhf_read_list");
			System.out.println("rset = " + rset);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getToBoxType(String tip) {
		String res = "1";
		if (tip.equals("1")) {
			res = "2";
		}
		return res;
	}

	public static String getDelStatus(String state) {
		String res = "0";
		if (state.equals("2")) {
			res = "1";
		} else if (state.equals("3")) {
			res = "3";
		}
		return res;
	}

	/**
	 * Returns "" for "" and for "null", the text String.valueOf gives for a missing node; a real
	 * null would fail on val.equals first. Otherwise it decodes base64 as UTF-8 and escapes \ as
	 * \\ and ' as \', so it's becomes it\'s.
	 */
	public static String convertB64Char(String val, BASE64Decoder b64d) throws UnsupportedEncodingException, IOException {
		if (val.equals("") || val == null || val.equals("null")) {
			return "";
		}
		String res = new String(b64d.decodeBuffer(val), "UTF-8");
		if (val != null && !val.equals("")) {
			res = res.replace("\\", "\\\\");
			res = res.replace("'", "\\'");
		}
		return res;
	}

	/**
	 * Sends sb as dataXml with EHP_SYNC_VOEN. On a non-error reply, each resXml.row gives a
	 * payer_voen and fullName for updateVoen, and then the connection is committed.
	 */
	public static void eynileshdirVoen(StringBuffer sb, PublicFrame parent) {
		String nodePath = "";
		boolean isOnline = false;
		if (!PublicFrame.b_online) {

			parent.showMessage("Əvvəlcə sayta qoşulun!");
			isOnline = (new ELoginFrame(parent)).isOnline();
			if (!isOnline) {
				return;
			}
		}
		HashMap paramMap = new HashMap();
		paramMap.put("cmd", "EHP_SYNC_VOEN");
		paramMap.put("TOKEN", PublicFrame.getTOKEN());
		paramMap.put("eyekscommand", "EHP_SYNC_VOEN");
		paramMap.put("redirectionpath", "context1");

		paramMap.put("dataXml", sb.toString());
		String url = propsVHF.getProperty("url");
		BASE64Decoder b64d = new BASE64Decoder();
		try {
			String response = executePost(url, paramMap, parent).trim();

			if (response.equals(""))
				return;
			Document doc = AllConstants.createDocumentFromXML(response);
			nodePath = "/root/@conntype";
			String connType = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/msg/text()";
			String msg = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/tkn/text()";
			String token = XPathAPI.eval(doc, nodePath).toString();
			// The token is stored before the error check, as in eynileshdirObjects.
			PublicFrame.setTOKEN(token);

			if (connType.equals("error")) {
				msg = new String(b64d.decodeBuffer(msg), "UTF-8");
				parent.showMessage(msg);
				return;
			} else {
				NodeList nodeLst = doc.getElementsByTagName("root");
				Node node = nodeLst.item(0);
				Element element = (Element) node;

				NodeList firstList = XMLUtils.getElementsByTagName2(element, "resXml.row");
				for (int i = 0; i < firstList.getLength(); i++) {
					Node fstNode = firstList.item(i);
					String payer_voen = XMLUtils.getChildNodeValue(fstNode, "payer_voen");
					String fullName = XMLUtils.getChildNodeValue(fstNode, "fullName");
					updateVoen(payer_voen, fullName);
				}
				PublicFrame.conn.commit();
				parent.showMessage("Proses müvafəqiyyətlə başa çatdi");
			}
		} catch (Exception er) {
			er.printStackTrace();
			parent.showMessage("Xeta: " + er.getMessage());
		}
	}

	/**
	 * When no row has this voen (a count of 0 or less), adds a tax_payer row with an empty name,
	 * type 'L' and state 'A'.
	 */
	public static void insertVoenNotExists(String payer_voen) {
		try {
			Connection conn = PublicFrame.conn;
			PreparedStatement stmt = conn.prepareStatement("select count(*) as cnt from tax_payer where voen = ?");
			stmt.setString(1, String.valueOf(payer_voen));
			int cnt = 0;
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				cnt = rs.getInt("cnt");
			}
			stmt.close();
			if (cnt <= 0) {
				stmt = conn.prepareStatement("insert into tax_payer(oid,voen,payer_name,payer_type,state) " + "values(?,?,'','L','A')");
				stmt.setString(1, generateId());
				stmt.setString(2, String.valueOf(payer_voen));
				stmt.executeUpdate();
				stmt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes sure the row exists first, so the update finds a row even for a new voen.
	 */
	public static void updateVoen(String payer_voen, String fullName) {
		try {
			insertVoenNotExists(payer_voen);
			String sql = "update tax_payer set payer_name = ? where voen = ?";
			PreparedStatement stmt = PublicFrame.conn.prepareStatement(sql);
			stmt.setString(1, String.valueOf(fullName));
			stmt.setString(2, String.valueOf(payer_voen));
			int rset = stmt.executeUpdate();
			System.out.println(sql);
			System.out.println("upd cnt = " + rset);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Instance method that returns "" at once while the exchange runs on a new thread. Unlike
	 * eynileshdirFaktura, it shows a message instead of offering login when offline, sends no read
	 * list, and shows the server's error text without decoding.
	 */
	public String getAutoEdv(PublicFrame parent) {
		String res = "";
		if (!PublicFrame.b_online) {
			parent.showMessage("Əvvəlcə sayta qoşulun!");
			return "";
		}
		final DlgLoading dLoading = new DlgLoading(parent);
		p_finish = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap paramMap = new HashMap();
				paramMap.put("cmd", "EHP_AUTO_EDV");
				paramMap.put("TOKEN", PublicFrame.getTOKEN());
				paramMap.put("eyekscommand", "EHP_AUTO_EDV");
				paramMap.put("redirectionpath", "context1");
				String url = propsVHF.getProperty("url");
				System.out.println("server_url = " + url);
				String nodePath = "";
				boolean started = false;
				try {
					if (!is_prosesed) {
						is_prosesed = true;
						started = true;
						String response = executePost(url, paramMap, parent).trim();
						if (response.equals("")) {
							p_finish = true;
							return;
						}
						System.out.println(response);
						Document doc = AllConstants.createDocumentFromXML(response);
						nodePath = "/root/@conntype";
						String connType = XPathAPI.eval(doc, nodePath).toString();
						if (connType.equals("error")) {
							nodePath = "/root/msg/text()";
							String msg = XPathAPI.eval(doc, nodePath).toString();
							parent.showMessage(msg);
							is_prosesed = false;
							p_finish = true;
							return;
						}

						nodePath = "/root/tkn/text()";
						String token = XPathAPI.eval(doc, nodePath).toString();
						PublicFrame.setTOKEN(token);
						nodePath = "/root/packagename/text()";
						String packagename = XPathAPI.eval(doc, nodePath).toString();

						sbRequest = new StringBuffer();
						sbRequest.append("<data> \n");
						String tmpUrl = propsVHF.getProperty("tmpUrl");
						String zipPath = tmpUrl + packagename;
						response = getVHFXmlFromZip(zipPath);

						// "<data></data>" is 13 characters; a trimmed package of that size or less
						// holds no invoices.
						if (response.trim().length() <= "<data></data>".length()) {
							parent.showMessage("Saytdan fərqli məlumat tapılmadı!");
							p_finish = true;
							return;
						}

						parseResponse(response, parent);
						sbRequest.append("</data>");
						paramMap.put("cmd", "EHP_ALL_SYNC_RESULT");
						paramMap.put("TOKEN", token);
						paramMap.put("dataXml", sbRequest.toString());
						paramMap.put("eyekscommand", "EHP_ALL_SYNC_RESULT");
						response = executePost(url, paramMap, parent).trim();
						doc = AllConstants.createDocumentFromXML(response);
						nodePath = "/root/tkn/text()";
						token = XPathAPI.eval(doc, nodePath).toString();
						PublicFrame.setTOKEN(token);

						PublicFrame.conn.commit();
						System.out.println(response);
						is_prosesed = false;
						parent.refreshTable();
						parent.showMessage("Proses müvafəqiyyətlə başa çatdi");
					}
					p_finish = true;
				} catch (Exception er) {
					er.printStackTrace();
					p_finish = true;
					parent.showMessage("Xeta:" + er.getMessage());
				} finally {
					if (started) {
						is_prosesed = false;
					}
					// When another exchange holds is_prosesed, the body is skipped and p_finish is
					// set, so the dialog closes at once.
					if (dLoading != null && p_finish) {
						dLoading.son(parent);
						dLoading.dispose();
					}
				}
			}

		}).start();
		return res;
	}

	/**
	 * Asks for the last confirmed declaration for PublicFrame.tax_code_last_decl and
	 * year_last_decl. It downloads the named package and returns its joined XML entries, or "" on
	 * any failure.
	 */
	public static String getLastConfirmedDeclaration(PublicFrame parent) {
		String res = "";
		try {
			HashMap paramMap = new HashMap();
			paramMap.put("cmd", "DECL_GET_LAST_CONFIRMED_DECLARATION");
			paramMap.put("TOKEN", PublicFrame.getTOKEN());
			paramMap.put("eyekscommand", "EHP_ALL_SYNC_PACKAGE");
			paramMap.put("redirectionpath", "context1");
			paramMap.put("taxCode", PublicFrame.tax_code_last_decl);
			paramMap.put("year", PublicFrame.year_last_decl);
			String url = propsVHF.getProperty("url");
			System.out.println("server_url = " + url);
			String nodePath = "";

			String response = executePost(url, paramMap, parent).trim();
			if (response.equals("")) {
				return "";
			}

			// A reply body starting with Xeta is shown in a dialog instead of being parsed.
			if (response.startsWith("Xeta")) {
				JOptionPane.showMessageDialog(parent, response);
				return "";
			}

			System.out.println(response);
			Document doc = AllConstants.createDocumentFromXML(response);
			nodePath = "/root/@conntype";
			String connType = XPathAPI.eval(doc, nodePath).toString();
			if (connType.equals("error")) {
				nodePath = "/root/msg/text()";
				String msg = XPathAPI.eval(doc, nodePath).toString();
				msg = new String(b64d.decodeBuffer(msg), "UTF-8");
				parent.showMessage(msg);

				return "";
			}

			nodePath = "/root/tkn/text()";
			String token = XPathAPI.eval(doc, nodePath).toString();
			PublicFrame.setTOKEN(token);
			nodePath = "/root/packagename/text()";
			String packagename = XPathAPI.eval(doc, nodePath).toString();
			String tmpUrl = propsVHF.getProperty("tmpUrl");
			String zipPath = tmpUrl + packagename;

			response = getBynXmlFromZip(zipPath);
			System.out.println(response);

			res = response;
		} catch (Exception er) {
			er.printStackTrace();
			parent.showMessage("Xeta: " + er.getMessage());
		}
		return res;
	}

	/**
	 * Reads the remote zip and joins every entry except directories and the two manifests, decoded
	 * as UTF-8. After each entry the text so far is trimmed and a newline added, so entries <a/>
	 * and <b/> give "<a/>\n<b/>\n". On an IO error the text collected so far is returned.
	 */
	public static String getVHFXmlFromZip(String zipPath) {
		String xmlSt = "";
		try {
			URL url = new URL(zipPath);
			InputStream is = url.openStream();
			ZipInputStream in = new ZipInputStream(is);
			ZipEntry entry;

			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory() || entry.getName().equals("vhf-inf/vhf.mf") || entry.getName().equals("beyanname-inf/beyanname.mf")) {
					continue;
				}

				ByteArrayOutputStream streamBuilder = new ByteArrayOutputStream();
				int bytesRead = 0;
				byte[] tempBuffer = new byte[16 * 1024];

				while ((bytesRead = in.read(tempBuffer)) != -1) {
					streamBuilder.write(tempBuffer, 0, bytesRead);
				}
				xmlSt += new String(streamBuilder.toByteArray(), "UTF-8");
				xmlSt = xmlSt.trim();
				xmlSt += "\n";
			}
			in.close();
			return xmlSt;
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return xmlSt;
	}

	/**
	 * Same procedure as getVHFXmlFromZip, used here for declaration packages.
	 */
	public static String getBynXmlFromZip(String zipPath) {
		String xmlSt = "";
		try {
			URL url = new URL(zipPath);
			InputStream is = url.openStream();
			ZipInputStream in = new ZipInputStream(is);
			ZipEntry entry;

			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory() || entry.getName().equals("vhf-inf/vhf.mf") || entry.getName().equals("beyanname-inf/beyanname.mf")) {
					continue;
				}

				ByteArrayOutputStream streamBuilder = new ByteArrayOutputStream();
				int bytesRead;
				byte[] tempBuffer = new byte[16 * 1024];

				while ((bytesRead = in.read(tempBuffer)) != -1) {
					streamBuilder.write(tempBuffer, 0, bytesRead);
				}
				xmlSt += new String(streamBuilder.toByteArray(), "UTF-8");
				xmlSt = xmlSt.trim();
				xmlSt += "\n";
			}
			in.close();
			return xmlSt;
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return xmlSt;
	}

	/**
	 * Returns the count from /root/cnt. It returns 0 for an empty reply, an error reply, or text
	 * that Integer.parseInt rejects, whose NumberFormatException the catch below handles.
	 */
	public synchronized static int getVhfCountFromServer(PublicFrame parent) {
		int res = 0;
		HashMap paramMap = new HashMap();
		paramMap.put("eyekscommand", "GET_VHF_COUNT");
		paramMap.put("redirectionpath", "context1");
		paramMap.put("TOKEN", PublicFrame.getTOKEN());
		paramMap.put("cmd", "GET_VHF_COUNT");
		String url = propsVHF.getProperty("url");
		String nodePath = "";
		try {
			String response = executePost(url, paramMap, parent).trim();
			if (response.equals("")) {
				return 0;
			}
			Document doc = AllConstants.createDocumentFromXML(response);
			nodePath = "/root/@conntype";
			String connType = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/msg/text()";
			String msg = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/tkn/text()";
			String token = XPathAPI.eval(doc, nodePath).toString();
			PublicFrame.setTOKEN(token);
			nodePath = "/root/cnt/text()";
			String cnt = XPathAPI.eval(doc, nodePath).toString();
			System.out.println("vhf_server_count = " + cnt);
			// cnt is parsed before the error check, but an error reply still returns 0.
			if (cnt != null && !cnt.equals("")) {
				res = Integer.parseInt(cnt);
			}

			if (connType.equals("error")) {
				msg = new String(b64d.decodeBuffer(msg), "UTF-8");
				parent.showMessage(msg);
				return 0;
			}
		} catch (Exception er) {
			er.printStackTrace();
		}
		return res;
	}

	/**
	 * Copies the remote file unchanged into toPath. The name is the URL from its first "tmp"
	 * onward, with slashes turned into underscores: a URL ending in tmp/x/p.zip gives tmp_x_p.zip.
	 * Returns "0" on success and "" on failure, including a URL without "tmp", where substring(-1)
	 * throws.
	 */
	public static String unzipFiles(String zipPath, String toPath) {
		String res = "";
		try {
			URL url = new URL(zipPath);
			String to_file = zipPath.substring(zipPath.indexOf("tmp"), zipPath.length()).replaceAll("/", "_");
			System.out.println("to_file = " + to_file);

			InputStream is = url.openStream();

			OutputStream os = new FileOutputStream(new File(toPath + to_file));
			copy(is, os);
			os.flush();
			os.close();
			res = "0";
			return res;
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Fetches the package tmpUrl + packageName into folder; gives "1", the one document received,
	 * or "Xeta: " and the error.
	 */
	public static String getZip(String tmpUrl, String packageName, String folder) {
		try {
			InputStream is = new URL(tmpUrl + packageName).openStream();
			// folder and packageName are concatenated as they are, so folder needs its trailing
			// separator; an existing file is replaced.
			OutputStream os = new FileOutputStream(new File(folder + packageName));
			copy(is, os);
			os.close();
			is.close();
			return "1";
		} catch (Exception e) {
			e.printStackTrace();
			return "Xeta: " + e.getMessage();
		}
	}

	/**
	 * Extracts each entry except directories and the two manifests into toPath, then deletes the
	 * zip and returns "OK", or "Xəta: " with the message.
	 */
	public static String unzipFilesFromLocal(String zipPath, String toPath) {
		String res = "";
		try {
			File zipFile = new File(zipPath);
			InputStream is = new FileInputStream(zipFile);
			ZipInputStream in = new ZipInputStream(is);
			ZipEntry entry;

			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory() || entry.getName().equals("vhf-inf/vhf.mf") || entry.getName().equals("beyanname-inf/beyanname.mf")) {
					continue;
				}
				String fileName = toPath + entry.getName();
				// replaceAll reads ".xml" as a regular expression whose dot matches any character.
				// It inserts _date_ and the yyyyMMddHHmmss time at every match in the whole path,
				// so inv.xml becomes inv_date_, then 14 digits, then .xml.
				fileName = fileName.replaceAll(".xml", "_date_" + getDateTime(new Date()) + ".xml");
				System.out.println("'" + entry.getName() + "' faylı yükləndi...");
				OutputStream os = new FileOutputStream(new File(fileName));
				int bytesRead = 0;
				byte[] tempBuffer = new byte[16 * 1024];

				while ((bytesRead = in.read(tempBuffer)) != -1) {
					os.write(tempBuffer, 0, bytesRead);
				}
				os.flush();
				os.close();
			}
			if (is != null) {
				is.close();
			}
			if (in != null) {
				in.close();
			}
			zipFile.delete();
			res = "OK";
			return res;
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			return "Xəta: " + ex.getMessage();
		} catch (IOException e) {

			e.printStackTrace();
			return "Xəta: " + e.getMessage();
		}
	}

	public static void deleteFiles(Vector<File> files) {
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).exists()) {
				files.get(i).delete();
			}
		}
	}

	/**
	 * Returns the full paths (folder + name) of the .zip files directly in folder, so folder needs
	 * a trailing separator.
	 */
	public static ArrayList generateZipList(String folder) {
		ArrayList lst = new ArrayList();

		File[] files = new File(folder).listFiles();

		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().endsWith(".zip")) {
				lst.add(folder + files[i].getName());
			}
		}
		return lst;
	}

	/**
	 * Looks up state '1' invoices by series and number. del_status 1 or 2, 3 or 4, and 5 each show
	 * a message and return an empty map. The first eight characters of vhf_date, year-month-day,
	 * are reordered into day, month, year. With several rows the last one wins.
	 */
	public static HashMap getVhfEvezDataBySer(PublicFrame parent, String vhf_ser, String vhf_no) {
		HashMap res = new HashMap();
		try {
			String sql = "select vhf_ser,vhf_nom,sel_voen,vhf_date,cemi2,del_status from vhf where vhf_ser = '" + vhf_ser + "' and vhf_nom = '" + vhf_no
					+ "' and state = '1' ";
			Connection conn = LoginFrame.getConn();
			Statement stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);

			while (rset.next()) {
				String del_status = rset.getString("del_status");
				if (del_status.equals("1") || del_status.equals("2")) {
					parent.showMessage("'" + vhf_ser + "' seriya və '" + vhf_no + "' nömrəli faktura ləğv olunub!");
					return new HashMap();
				}
				if (del_status.equals("4") || del_status.equals("3")) {
					parent.showMessage("'" + vhf_ser + "' seriya və '" + vhf_no + "' nömrəli faktura təsdiq gözləyir!");
					return new HashMap();
				}
				if (del_status.equals("5")) {
					parent.showMessage("'" + vhf_ser + "' seriya və '" + vhf_no + "' nömrəli faktura rədd gözləyir!");
					return new HashMap();
				}
				res.put("vhf_ser", rset.getString("vhf_ser"));
				res.put("vhf_nom", rset.getString("vhf_nom"));
				String vhf_date = rset.getString("vhf_date");
				if (vhf_date.length() >= 8) {
					vhf_date = vhf_date.substring(6, 8) + vhf_date.substring(4, 6) + vhf_date.substring(0, 4);
					res.put("vhf_date", vhf_date);
				} else {
					res.put("vhf_date", "");
				}

				res.put("sel_voen", rset.getString("sel_voen"));
				res.put("cemi2", rset.getString("cemi2"));
			}

			return res;
		} catch (Exception e) {
			e.printStackTrace();
			parent.showMessage(e.getMessage());
		}
		return res;
	}

	public static String getVhfDateBySer(String vhf_ser, String vhf_no) {
		String res = "";
		try {
			String sql = "select vhf_date from vhf where vhf_ser = '" + vhf_ser + "' and vhf_nom = '" + vhf_no + "' and state = '1' ";
			Connection conn = LoginFrame.getConn();
			Statement stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);
			while (rset.next()) {
				res = rset.getString("vhf_date");
			}
			// Keeps the first eight characters of the last matching row, the year-month-day part.
			if (res.length() >= 8) {
				res = res.substring(0, 8);
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Unions two lists. The first holds invoices whose vhf_date starts with dovr and whose act and
	 * deposit sums dated in dovr are both positive. The second holds the invoices named in vhf_no,
	 * with their sums for acts or deposits dated in dovr. vhf_no is pasted inside IN (...), so it
	 * must be a comma-separated list of quoted series+number values.
	 */
	public static HashMap getVhfEvezDataBySerAkt(PublicFrame parent, String vhf_no, String dovr) {
		HashMap res = new HashMap();

		try {
			String sql = " select  v.vhf_ser,v.vhf_nom,v.sel_voen,v.vhf_date,v.edv_celb_edilen cemi2,v.del_status,a.akt_amount, a.dep_amount dep_amount from (select * from vhf where substring(vhf_date,1,6) = '"
					+ dovr + "' ) v "
					+ " left join (select sum(akt_amount) akt_amount,sum(dep_amount) dep_amount, vhf_no from aktlar where substring(akt_date,1,6) = '"
					+ dovr + "' and substring(dep_date,1,6) = '" + dovr + "' and state in (0,2,5,7)  group by vhf_no) a on concat(v.vhf_ser,v.vhf_nom) = a.vhf_no "
					+ " where v.state = '1' and v.del_status = '0' and a.akt_amount > 0 and a.dep_amount > 0 ";
			sql += " union ";
			sql += " select  v.vhf_ser,v.vhf_nom,v.sel_voen,v.vhf_date,v.edv_celb_edilen cemi2,v.del_status,a.akt_amount, a.dep_amount dep_amount from (select * from vhf where concat(vhf_ser,vhf_nom) in ("
					+ vhf_no + ") and state = '1' and del_status = '0' ) v "
					+ " left join (select sum(akt_amount) akt_amount,sum(dep_amount) dep_amount, vhf_no from aktlar where (substring(akt_date,1,6) = '"
					+ dovr + "' or substring(dep_date,1,6) = '" + dovr + "') and state in (0,2,5,7)  group by vhf_no) a on concat(v.vhf_ser,v.vhf_nom) = a.vhf_no ";
			Connection conn = LoginFrame.getConn();
			Statement stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);
			// Rows are keyed "0", "1", and so on in result order; skipped rows use no key.
			int k = 0;
			while (rset.next()) {
				HashMap row = new HashMap();
				String del_status = rset.getString("del_status");
				String vhf_ser = rset.getString("vhf_ser");
				String vhf_nom = rset.getString("vhf_nom");
				String akt_amount = rset.getString("akt_amount");
				String dep_amount = rset.getString("dep_amount");
				// Same del_status checks as getVhfEvezDataBySer, but here a rejected row is
				// skipped and the rest continue.
				if (del_status.equals("1") || del_status.equals("2")) {

					parent.showMessage("'" + vhf_ser + "' seriya və '" + vhf_nom + "' nömrəli faktura ləğv olunub!");
					continue;
				}
				if (del_status.equals("4") || del_status.equals("3")) {
					parent.showMessage("'" + vhf_ser + "' seriya və '" + vhf_nom + "' nömrəli faktura təsdiq gözləyir!");
					continue;
				}
				if (del_status.equals("5")) {
					parent.showMessage("'" + vhf_ser + "' seriya və '" + vhf_nom + "' nömrəli faktura rədd gözləyir!");
					continue;
				}
				row.put("vhf_ser", vhf_ser);
				row.put("vhf_nom", vhf_nom);
				row.put("akt_amount", akt_amount);
				row.put("dep_amount", dep_amount);
				String vhf_date = rset.getString("vhf_date");
				if (vhf_date.length() >= 8) {
					vhf_date = vhf_date.substring(6, 8) + vhf_date.substring(4, 6) + vhf_date.substring(0, 4);
					row.put("vhf_date", vhf_date);
				} else {
					row.put("vhf_date", "");
				}
				String cemi2 = rset.getString("cemi2");

				row.put("sel_voen", rset.getString("sel_voen"));
				row.put("cemi2", cemi2);
				res.put(String.valueOf(k), row);
				k++;
			}

			return res;
		} catch (Exception e) {
			e.printStackTrace();
			parent.showMessage(e.getMessage());
		}
		return res;
	}

	/**
	 * Collects self_voen's state '1', del_status '0' invoices as buyer, optionally narrowed by
	 * counterpart voens, invoice numbers and a period. Act and deposit sums are included unless
	 * aktlar is off. Rows are keyed "0", "1", and so on.
	 */
	public static HashMap getVhfEvezDataByDovr(PublicFrame parent, String self_voen, String qarshi_voenler, String vhf_nomreleri, String baslangicAyi,
			String baslangicIli, String sonAyi, String sonIli, String ay_rub) {
		HashMap res = new HashMap();

		try {
			String startDate = "";
			String endDate = "";
			String startDate1 = "";
			String endDate1 = "";
			String akt_date_start = "";
			String akt_date_end = "";
			// The period applies only when all four month and year fields are filled. ay_rub "1"
			// builds DovrTipleri.AYLIK converters; anything else builds RUBLUK.
			if (!baslangicIli.equals("") && !baslangicAyi.equals("") && !sonIli.equals("") && !sonAyi.equals("")) {
				DovrConverter dc = new DovrConverter(Integer.parseInt(baslangicAyi), Integer.parseInt(baslangicIli), DovrConverter.DovrTipleri.RUBLUK);
				if (ay_rub.equals("1")) {
					dc = new DovrConverter(Integer.parseInt(baslangicAyi), Integer.parseInt(baslangicIli), DovrConverter.DovrTipleri.AYLIK);
				}
				DovrConverter dc1 = new DovrConverter(Integer.parseInt(sonAyi), Integer.parseInt(sonIli), DovrConverter.DovrTipleri.RUBLUK);
				if (ay_rub.equals("1")) {
					dc1 = new DovrConverter(Integer.parseInt(sonAyi), Integer.parseInt(sonIli), DovrConverter.DovrTipleri.AYLIK);
				}

				// Start dates get "000000" and end dates "999999", so the text range in BETWEEN
				// also covers values with a time appended to the date.
				startDate = dc.getStartDate() + "000000";
				endDate = dc.getEndDate() + "999999";
				startDate1 = dc1.getStartDate() + "000000";
				endDate1 = dc1.getEndDate() + "999999";

				akt_date_start = dc.getStartDate();
				akt_date_end = dc1.getEndDate();
				String dovr_bash = startDate.substring(0, 6);
				String dovr_son = endDate1.substring(0, 6);
				// Six characters from the start plus six from the end form the 12-character PERIOD
				// that eynileshdirFaktura sends.
				String dovr = dovr_bash + dovr_son;
				PublicFrame.auto_edv_dovr = dovr;
			}

			String vhf_date_str = "";
			if (!baslangicIli.equals("") && !baslangicAyi.equals("") && !sonIli.equals("") && !sonAyi.equals("")) {
				vhf_date_str = " and v.vhf_date between '" + startDate + "' " + " and  '" + endDate1 + "'";
			}
			String sel_voen_str = "";
			// qarshi_voenler and vhf_nomreleri are pasted inside IN (...), so they must already be
			// comma-separated quoted values.
			if (!qarshi_voenler.equals("")) {
				sel_voen_str = " and v.sel_voen in(" + qarshi_voenler + ")";
			}
			String vhf_noms_str = "";
			if (!vhf_nomreleri.equals("")) {
				vhf_noms_str = " and v.vhf_nom in(" + vhf_nomreleri + ")";
			}

			String columnStr = " v.vhf_ser,v.vhf_nom,v.sel_voen,v.vhf_date,v.cemi2,v.del_status,a.akt_amount, a.dep_amount dep_amount";
			String joinStr = " left join (select sum(akt_amount) akt_amount,sum(dep_amount) dep_amount, vhf_no from aktlar where state in (0,2,5,7)  group by vhf_no) a on concat(v.vhf_ser,v.vhf_nom) = a.vhf_no ";

			// With aktlar "0" the sums are the constant '0' and no join is made.
			if (AllConstants.aktlarSet().equals("0")) {
				columnStr = " v.vhf_ser,v.vhf_nom,v.sel_voen,v.vhf_date,v.cemi2,v.del_status,'0' akt_amount, '0' dep_amount";
				joinStr = "";
			}
			String sql = " select " + columnStr + " from" + " vhf v " + joinStr + " where v.state = '1' "
					+ "and v.del_status = '0'" + " and v.bay_voen = '" + self_voen + "'" + sel_voen_str + vhf_noms_str
					+ vhf_date_str;
			System.out.println(sql);

			Connection conn = PublicFrame.conn;
			Statement stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);
			int k = 0;
			while (rset.next()) {
				HashMap row = new HashMap();
				String del_status = rset.getString("del_status");
				String vhf_ser = rset.getString("vhf_ser");
				String vhf_nom = rset.getString("vhf_nom");
				String akt_amount = rset.getString("akt_amount");
				String dep_amount = rset.getString("dep_amount");
				if (del_status.equals("1") || del_status.equals("2")) {

					parent.showMessage("'" + vhf_ser + "' seriya və '" + vhf_nom + "' nömrəli faktura ləğv olunub!");
					continue;
				}
				if (del_status.equals("4") || del_status.equals("3")) {
					parent.showMessage("'" + vhf_ser + "' seriya və '" + vhf_nom + "' nömrəli faktura təsdiq gözləyir!");
					continue;
				}
				if (del_status.equals("5")) {
					parent.showMessage("'" + vhf_ser + "' seriya və '" + vhf_nom + "' nömrəli faktura rədd gözləyir!");
					continue;
				}
				row.put("vhf_ser", vhf_ser);
				row.put("vhf_nom", vhf_nom);
				row.put("akt_amount", akt_amount);
				row.put("dep_amount", dep_amount);
				String vhf_date = rset.getString("vhf_date");
				if (vhf_date.length() >= 8) {
					vhf_date = vhf_date.substring(6, 8) + vhf_date.substring(4, 6) + vhf_date.substring(0, 4);
					row.put("vhf_date", vhf_date);
				} else {
					row.put("vhf_date", "");
				}
				String cemi2 = rset.getString("cemi2");

				row.put("sel_voen", rset.getString("sel_voen"));
				row.put("cemi2", cemi2);
				res.put(String.valueOf(k), row);
				k++;
			}

			return res;
		} catch (Exception e) {
			e.printStackTrace();
			parent.showMessage("Xeta: " + e.getMessage());
		}
		return res;
	}

	/**
	 * Sets auto_edv_dovr from the chosen period, fetches a package with turnOver "1", and maps ser
	 * + nom to edv_siz for each row of its <InvRest> section.
	 */
	public static Hashtable getEvezQaliq(PublicFrame parent, String baslangicAyi, String baslangicIli, String sonAyi, String sonIli, String ay_rub) {
		String s = "";
		Hashtable ht = new Hashtable();
		DovrConverter dc = new DovrConverter(Integer.parseInt(baslangicAyi), Integer.parseInt(baslangicIli), DovrConverter.DovrTipleri.RUBLUK);
		if (ay_rub.equals("1")) {
			dc = new DovrConverter(Integer.parseInt(baslangicAyi), Integer.parseInt(baslangicIli), DovrConverter.DovrTipleri.AYLIK);
		}
		DovrConverter dc1 = new DovrConverter(Integer.parseInt(sonAyi), Integer.parseInt(sonIli), DovrConverter.DovrTipleri.RUBLUK);
		if (ay_rub.equals("1")) {
			dc1 = new DovrConverter(Integer.parseInt(sonAyi), Integer.parseInt(sonIli), DovrConverter.DovrTipleri.AYLIK);
		}

		String startDate = dc.getStartDate() + "000000";
		String endDate = dc.getEndDate() + "999999";
		String startDate1 = dc1.getStartDate() + "000000";
		String endDate1 = dc1.getEndDate() + "999999";

		String dovr = startDate.substring(0, 6) + endDate1.substring(0, 6);
		PublicFrame.auto_edv_dovr = dovr;

		s = CommonUtils.eynileshdirFaktura(parent, true, "1", false);
		// A result of 5 characters or fewer, such as "" after a failed fetch, leaves the table
		// empty.
		if (s.length() <= 5)
			return ht;
		String invRestStr = getSubXmlByTag(s, "InvRest");
		if (invRestStr.length() <= 5)
			return ht;
		try {
			Document doc = AllConstants.createDocumentFromXML(invRestStr);

			NodeList nodeLst = doc.getElementsByTagName("InvRest");
			Node node = nodeLst.item(0);

			Element firstElement = (Element) node;

			NodeList secondList = firstElement.getElementsByTagName("row");
			for (int i = 0; i < secondList.getLength(); i++) {
				Node fstNode = secondList.item(i);
				String ser = XMLUtils.getChildNodeValue(fstNode, "ser");
				String nom = XMLUtils.getChildNodeValue(fstNode, "nom");
				String edv_siz = XMLUtils.getChildNodeValue(fstNode, "edv_siz");
				String edv = XMLUtils.getChildNodeValue(fstNode, "edv");
				String hKey = ser + nom;
				String hVal = edv_siz;
				ht.put(hKey, hVal);
			}
			return ht;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ht;
	}

	public static Hashtable getAktlarSum() {
		String s = "";
		Hashtable ht = new Hashtable();

		String invRestStr = getSubXmlByTag(s, "InvRest");
		if (invRestStr.length() <= 5)
			return ht;
		try {
			Document doc = AllConstants.createDocumentFromXML(invRestStr);

			NodeList nodeLst = doc.getElementsByTagName("InvRest");
			Node node = nodeLst.item(0);

			Element firstElement = (Element) node;

			NodeList secondList = firstElement.getElementsByTagName("row");
			for (int i = 0; i < secondList.getLength(); i++) {
				Node fstNode = secondList.item(i);
				String ser = XMLUtils.getChildNodeValue(fstNode, "ser");
				String nom = XMLUtils.getChildNodeValue(fstNode, "nom");
				String edv_siz = XMLUtils.getChildNodeValue(fstNode, "edv_siz");
				String edv = XMLUtils.getChildNodeValue(fstNode, "edv");
				String hKey = ser + nom;
				String hVal = edv_siz;
				ht.put(hKey, hVal);
			}
			return ht;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ht;
	}

	/**
	 * Stores ser and nom for eynileshdirFaktura, fetches with turnOver "2" and reads the <InvTurn>
	 * rows. Every row uses the key ser + nom, so the table ends with at most one entry, holding
	 * the last row's donem, edv_siz and edv.
	 */
	public static Hashtable getEvezTurn(PublicFrame parent, String ser, String nom) {
		String s = "";
		PublicFrame.auto_evez_ser = ser;
		PublicFrame.auto_evez_nom = nom;
		Hashtable ht = new Hashtable();
		s = CommonUtils.eynileshdirFaktura(parent, true, "2", false);
		String invRestStr = CommonUtils.getSubXmlByTag(s, "InvTurn");
		try {
			if (invRestStr == null) {
				return new Hashtable();
			}
			Document doc = AllConstants.createDocumentFromXML(invRestStr);

			NodeList nodeLst = doc.getElementsByTagName("InvTurn");
			Node node = nodeLst.item(0);

			Element firstElement = (Element) node;

			NodeList secondList = firstElement.getElementsByTagName("row");
			for (int i = 0; i < secondList.getLength(); i++) {
				Node fstNode = secondList.item(i);
				String donem = XMLUtils.getChildNodeValue(fstNode, "donem");
				String edv_siz = XMLUtils.getChildNodeValue(fstNode, "edv_siz");
				String edv = XMLUtils.getChildNodeValue(fstNode, "edv");
				String hKey = ser + nom;
				HashMap<String, String> htDet = new HashMap<String, String>();
				htDet.put("donem", donem);
				htDet.put("edv_siz", edv_siz);
				htDet.put("edv", edv);
				ht.put(hKey, htDet);
			}

			return ht;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ht;
	}

	/**
	 * Cuts from the first "<tag>" through the first "</tag>". The + 3 covers "</" and ">": tag
	 * InvRest gives 7 + 3 = 10, the length of </InvRest>. An opening tag with attributes is not
	 * found and gives "".
	 */
	public static String getSubXmlByTag(String xml, String tag) {
		String res = "";
		int startIndex = xml.indexOf("<" + tag + ">");
		int endIndex = -1;
		if (startIndex > -1) {
			endIndex = xml.indexOf("</" + tag + ">") + tag.length() + 3;
			res = xml.substring(startIndex, endIndex);
		}
		return res;
	}

	/**
	 * Cuts the same way as getSubXmlByTag and replaces every occurrence of that exact text with
	 * sub_xml; xml comes back unchanged when the tag is missing.
	 */
	public static String setSubXmlByTag(String xml, String sub_xml, String tag) {
		String res = xml;
		int startIndex = xml.indexOf("<" + tag + ">");
		int endIndex = -1;
		if (startIndex > -1) {
			endIndex = xml.indexOf("</" + tag + ">") + tag.length() + 3;
			String s = xml.substring(startIndex, endIndex);
			res = xml.replace(s, sub_xml);
		}

		return res;
	}

	/**
	 * Returns val_tag of the first sub_tag element whose kod_tag text equals kod, or "" when none
	 * matches or parsing fails.
	 */
	public static String getTagValueFromXml(String xml, String tag, String sub_tag, String val_tag, String kod_tag, String kod) {
		String res = "";
		try {

			String main_tag = CommonUtils.getSubXmlByTag(xml, tag);
			Document doc = AllConstants.createDocumentFromXML(main_tag);
			NodeList nodeLst = doc.getElementsByTagName(tag);
			Node node = nodeLst.item(0);
			Element firstElement = (Element) node;

			NodeList firstList = XMLUtils.getElementsByTagName2(firstElement, sub_tag);
			if (firstList != null)
				for (int i = 0; i < firstList.getLength(); i++) {
					Node fstNode = firstList.item(i);
					String kod_val = String.valueOf(XMLUtils.getChildNodeValue(fstNode, kod_tag));
					if (kod_val.equals(kod)) {
						res = String.valueOf(XMLUtils.getChildNodeValue(fstNode, val_tag));
						return res;
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static void setTagValueFromXml(String xml, String tag, String sub_tag, String val_tag, String kod_tag, String kod, String set_val) {
		String res = "";
		try {

			String main_tag = CommonUtils.getSubXmlByTag(xml, tag);
			Document doc = AllConstants.createDocumentFromXML(main_tag);
			NodeList nodeLst = doc.getElementsByTagName(tag);
			Node node = nodeLst.item(0);
			Element firstElement = (Element) node;

			NodeList firstList = XMLUtils.getElementsByTagName2(firstElement, sub_tag);
			if (firstList != null)
				for (int i = 0; i < firstList.getLength(); i++) {
					Node fstNode = firstList.item(i);
					String kod_val = String.valueOf(XMLUtils.getChildNodeValue(fstNode, kod_tag));
					if (kod_val.equals(kod)) {
						XMLUtils.setChildNodeValue(fstNode, val_tag, set_val);
						return;
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike paketYaz, writes no manifest; an empty list returns before any file is created.
	 */
	public static void zipFiles(String zipPath, ArrayList files) throws Exception {

		ZipOutputStream zos = null;

		try {

			if (files.size() <= 0) {
				return;
			}

			zos = new ZipOutputStream(new FileOutputStream(zipPath));
			zos.setMethod(ZipOutputStream.DEFLATED);
			zos.setLevel(Deflater.BEST_COMPRESSION);

			writeFiles(zos, files);

			zos.finish();
		} finally {
			if (zos != null) {
				zos.close();
			}
		}
	}

	/**
	 * Entries are named by the file's base name only, so two paths with the same name collide. The
	 * finally block closes and deletes each source file that was opened, whether or not its copy
	 * finished; close and delete errors are ignored.
	 */
	private static void writeFiles(ZipOutputStream os, ArrayList files) throws Exception {

		Iterator it = files.iterator();

		while (it.hasNext()) {
			String name = (String) it.next();
			File f = new File(name);

			FileInputStream fis = null;

			try {
				fis = new FileInputStream(f);
				ZipEntry ze = new ZipEntry(f.getName());
				os.putNextEntry(ze);
				copy(fis, os);
				os.closeEntry();
			} finally {
				if (fis != null) {
					try {
						fis.close();
						f.delete();
					} catch (Exception ee) {
					}
				}
			}
		}
	}

	/**
	 * Copies until read returns 0 or -1, and closes neither stream.
	 */
	public static void copy(InputStream is, OutputStream os) throws Exception {
		byte[] b = new byte[8092];
		int nRet = 0;

		while ((nRet = is.read(b)) > 0) {
			os.write(b, 0, nRet);
		}
	}

	/**
	 * Only the yyyyMMdd part is printed, so zeroing the hour fields does not change the result.
	 */
	public static String getDate(java.util.Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Calendar caVerifyValue = Calendar.getInstance();
		caVerifyValue.setTime(date);

		caVerifyValue.set(Calendar.HOUR, 0);
		caVerifyValue.set(Calendar.MINUTE, 0);
		caVerifyValue.set(Calendar.SECOND, 0);
		date = caVerifyValue.getTime();

		return formatter.format(date);
	}

	/**
	 * 14-character timestamp used for sync dates, log dates and extracted file names.
	 */
	public static String getDateTime(java.util.Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		return formatter.format(date);
	}

	/**
	 * Null or fewer than 8 characters gives the current time. Otherwise year, month and day come
	 * from yyyyMMdd, with the month minus one because Calendar counts from 0, and the time of day
	 * stays the current one.
	 */
	public static Calendar getCalendar(String v_date) {
		if (v_date == null) {
			return Calendar.getInstance();
		}

		if (v_date.length() < 8) {
			return Calendar.getInstance();
		}

		Calendar c = java.util.GregorianCalendar.getInstance();

		String year = v_date.substring(0, 4);
		String month = v_date.substring(4, 6);
		String date = v_date.substring(6, 8);

		c.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(date));
		return c;
	}

	/**
	 * The last eight base-36 digits of the time in ms when the class loaded; generateId renews it
	 * after the counter wraps.
	 */
	private static String hexTime = getHexTime();
	private static long counter = 0;
	private final static int ENCODING_BASE = 36;
	private final static int TIME_LENGTH = 8;
	/**
	 * 36^2 = 1296 and 36^3 = 46656. Adding them fixes the digit count, because in base 36 1296
	 * prints as 100 and 46656 as 1000.
	 */
	private final static long IP_RESET = getPower(ENCODING_BASE, 2);
	private final static long COUNTER_RESET = getPower(ENCODING_BASE, 3);
	/**
	 * Must stay below IP_RESET, because static fields initialise in textual order and getIP reads
	 * IP_RESET.
	 */
	private static String ip = getIP();

	private static String getHexTime() {
		String s = Long.toString(System.currentTimeMillis(), ENCODING_BASE);
		int l = s.length();
		if (l > TIME_LENGTH) {
			return s.substring(l - TIME_LENGTH);
		}
		return s;
	}

	private static long getPower(int n, int p) {
		long result = 1L;
		for (int i = 0; i < p; i++)
			result *= n;
		return result;
	}

	private static String getIP() {
		long ip = 0;
		try {
			byte b[] = java.net.InetAddress.getLocalHost().getAddress();
			// Only the last byte of the local address is used, 0 to 255; it stays 0 when the host
			// is unknown.
			ip |= ((b[3] & 0xFF) << 0) & 0xffffffffL;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// Adding 1296 and dropping the leading 1 gives two digits: byte 5 gives 1301, which is
		// "105" in base 36, so "05".
		return Long.toString(ip + IP_RESET, ENCODING_BASE).substring(1);
	}

	/**
	 * An id is the 2-digit ip part, the time part and a 4-digit counter part: counter 0 gives
	 * "1000" and 46655 gives "1zzz". The method is synchronized so counter and hexTime change
	 * together.
	 */
	public synchronized static String generateId() {
		String oid = ip + hexTime + Long.toString(counter + COUNTER_RESET, ENCODING_BASE);
		counter = (counter + 1) % COUNTER_RESET;
		// After 46656 ids the counter wraps, and the loop waits until the time part changes so the
		// next ids differ from the last batch.
		if (counter == 0) {
			String tempTime = getHexTime();
			while (hexTime.equalsIgnoreCase(tempTime)) {
				tempTime = getHexTime();
			}
			hexTime = tempTime;
		}
		return oid;
	}

	/**
	 * Returns the hardware address as hyphen-separated hex pairs. It uses the interface of the
	 * local host address, or else the first interface that has one. With no address at all, mac
	 * stays null and mac.length throws a NullPointerException that these catches do not handle.
	 */
	public static String getLocalMacAddreess() {
		String res = "";
		try {
			InetAddress ip = InetAddress.getLocalHost();

			System.out.println("Current IP address : " + ip.getHostAddress());

			NetworkInterface network = NetworkInterface.getByInetAddress(ip);

			byte[] mac = network == null ? null : network.getHardwareAddress();
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); mac == null && en.hasMoreElements();)
				mac = en.nextElement().getHardwareAddress();

			System.out.print("Current MAC address : ");

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
			}
			res = sb.toString();
			return res;
		} catch (UnknownHostException e) {

			e.printStackTrace();

		} catch (SocketException e) {

			e.printStackTrace();

		}

		return res;

	}

	/**
	 * Appends the platform line separator after every line, the last one included.
	 */
	public static String fileToStr(String file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty("line.separator");

		while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
			stringBuilder.append(ls);
		}

		return stringBuilder.toString();
	}

	/**
	 * Index of the first equal entry, or -1.
	 */
	public static int getColumnIndex(String colName, String[] columnArray) {
		int colIndex = -1;
		for (int i = 0; i < columnArray.length; i++) {
			if (colName.equals(columnArray[i])) {
				colIndex = i;
				break;
			}
		}
		return colIndex;
	}

	static String fs = File.separator;
	/**
	 * init sets driver and options, and every PDF render shares them.
	 */
	static Driver driver = null;
	static Options options = null;
	/**
	 * Report base URL worked out by init; separate from AllConstants.baseDir.
	 */
	static String baseDir = "";

	/**
	 * Renders xmlIS through the XSL-FO stylesheet xslfoIS to ehp.pdf in the system temp folder,
	 * replacing the previous file, then runs "explorer" with that path. Every exception is
	 * printed, not rethrown.
	 */
	public static void displayPDF(InputStream xmlIS, InputStream xslfoIS) {
		String localFile = new File(System.getProperty("java.io.tmpdir"), "ehp.pdf").getPath();
		File f = new File(localFile);
		try {
			init(); // prepares the FOP driver
			String systemId = "";
			OutputStream pdfOS = new FileOutputStream(f);
			XmlToPdfTransformerNotPiped(xslfoIS, xmlIS, pdfOS, systemId);
			pdfOS.flush();
			pdfOS.close();
			xmlIS.close();
			xslfoIS.close();
			Runtime rt = Runtime.getRuntime();
			rt.exec("explorer " + localFile);
		} catch (FactoryConfigurationError e) {

			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds /base/report/fonts/fontconfig.xml on the classpath and loads it as FOP Options. It
	 * records that file's folder as fontBaseDir and the folder above it as baseDir in the global
	 * FOP Configuration, then creates a PDF Driver.
	 */
	private static void init() throws Exception {

		String fontBaseDir = "";

		try {
			baseDir = "/base/report/fonts/fontconfig.xml";
			URL baseURL = getLocalJARResource(baseDir);
			baseDir = baseURL.toExternalForm();
			fontBaseDir = baseDir.substring(0, baseDir.indexOf("fontconfig.xml"));
			baseDir = baseDir.substring(0, baseDir.indexOf("fonts/fontconfig.xml"));
			InputStream is = baseURL.openStream();
			options = new Options(is);
		} catch (FileNotFoundException ex) {
			throw new Exception("XƏTA: Fayl tapılmadı!");
		} catch (FOPException ex) {
			throw new Exception("XƏTA: FOP xəta verdi!");
		} catch (IOException e) {
			throw new Exception("XƏTA: Faylın oxunmasında xəta verdi!");
		}

		Configuration.put("baseDir", baseDir);
		Configuration.put("fontBaseDir", fontBaseDir);
		driver = new Driver();
		driver.setRenderer(Driver.RENDER_PDF);
	}

	/**
	 * init must have run first, since driver is used directly. The XSLT output goes as SAX events
	 * into FOP's content handler, which writes the PDF to fos.
	 */
	public static synchronized void XmlToPdfTransformerNotPiped(InputStream fis, InputStream xmlIS, OutputStream fos, String systemId) throws Exception {
		driver.setOutputStream(fos);
		Result res = new SAXResult(driver.getContentHandler());
		Source src = new StreamSource(xmlIS);
		StreamSource xsltSrc = new StreamSource(fis);
		xsltSrc.setSystemId(systemId);

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer(xsltSrc);
		transformer.clearParameters();
		transformer.transform(src, res);
	}

	/**
	 * Resolved relative to this class, with a leading / meaning the classpath root; returns null
	 * when the resource is absent.
	 */
	public static URL getLocalJARResource(String localFileName) {
		URL fileURL = CommonUtils.class.getResource(localFileName);
		return fileURL;
	}

	/**
	 * Flipped by a double click on any table header set up by setDefaultTableConfiguration.
	 */
	public static boolean sortCondition = false;
	public static Color gridColor = new Color(202, 202, 202);
	public static Color gridSelectionColor = new Color(221, 230, 243);

	/**
	 * Selects column 0 of selectedRow when the table has rows; the index is not otherwise checked.
	 */
	public static void setSelectedRow(JTable t, int selectedRow) {
		if (t.getRowCount() > 0) {
			t.changeSelection(selectedRow, 0, false, false);
		}
	}

	public static void setDefaultTableConfiguration(final JTable table) {

		table.setRowHeight(22);
		table.setSelectionBackground(gridSelectionColor);
		table.setGridColor(gridColor);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setFont(new Font("Tahoma", Font.PLAIN, 11));
		table.setShowHorizontalLines(true);
		table.setShowVerticalLines(false);
		table.setSelectionForeground(java.awt.Color.BLUE);
		table.getTableHeader().setReorderingAllowed(false);

		table.getTableHeader().addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					sortCondition = !sortCondition;
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}
		});
	}

	/**
	 * The arrays run in parallel by column. colIndex is the first position of the name in
	 * columnsNameArray, so it equals i unless a name repeats. The column named "ch", if any, keeps
	 * its renderer; the others get a DefaultTableCellRenderer with the given alignment.
	 */
	public static void setConfigurationTableColumn(JTable table, String[] columnsNameArray, String[] columnsTitleArray, int[] columnsWidthArray,
			int[] columnsAlignArray, boolean[] columnsResizeArray) {
		TableColumnModel tcm = table.getColumnModel();
		for (int i = 0; i < columnsNameArray.length; i++) {
			int colIndex = CommonUtils.getColumnIndex(columnsNameArray[i], columnsNameArray);
			int colIndexCh = CommonUtils.getColumnIndex("ch", columnsNameArray);
			tcm.getColumn(colIndex).setHeaderValue(columnsTitleArray[i]);
			tcm.getColumn(colIndex).setResizable(columnsResizeArray[i]);
			tcm.getColumn(colIndex).setPreferredWidth(columnsWidthArray[i]);
			if (colIndex != colIndexCh) {
				DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
				renderer.setHorizontalAlignment(columnsAlignArray[i]);
				tcm.getColumn(colIndex).setCellRenderer(renderer);
			}
		}
	}

	/**
	 * Expects ddMMyyyy in the first eight characters and ignores the rest. Months with 30 days
	 * reject day 31. February allows 29 only in leap years: those divisible by 4, except centuries
	 * not divisible by 400. The year must lie in 1900 to 2100.
	 */
	public static boolean isDateValid(String date) {
		if (date.length() < 8)
			return false;
		int day = 0, month = 0, year = 0;
		try {
			day = Integer.parseInt(date.substring(0, 2));
			month = Integer.parseInt(date.substring(2, 4));
			year = Integer.parseInt(date.substring(4, 8));
		} catch (NumberFormatException e) {
			return false;
		}
		if (month < 1 || month > 12)
			return false;
		if (day < 1 || day > 31)
			return false;
		if ((month == 4 || month == 6 || month == 9 || month == 11) && day == 31)
			return false;
		if (month == 2) { // check for february 29th
			boolean leap = (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0));
			if (day > 29 || (day == 29 && !leap))
				return false;
		}
		if ((year < 1900 || year > 2100))
			return false;
		return true;
	}

	/**
	 * Expects yyyyMM in the first six characters, with month 1 to 12 and year 1900 to 2100.
	 */
	public static boolean isDovrValid(String dovr) {

		if (dovr.length() < 6)
			return false;
		int month = 0, year = 0;
		try {
			month = Integer.parseInt(dovr.substring(4, 6));
			year = Integer.parseInt(dovr.substring(0, 4));
		} catch (NumberFormatException e) {
			return false;
		}

		if (month < 1 || month > 12)
			return false;
		if ((year < 1900 || year > 2100))
			return false;
		return true;
	}

}
