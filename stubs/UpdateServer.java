/*
 * UpdateServer: stand-in for the vendor's update, licence and service-booking server that
 * components.server.update.UpdateUtil talks to, for tests and demos only. Every call is a POST whose
 * body is an UpdateRequest as base64 of its XML; the answer is the same request, changed, in the
 * same form (read and written here with the JDK's XML parser, without project classes).
 *   .../checkVersion       server (or JRE when productType is 98): compares the request's version with
 *                          the packages in the folder given at start; answers updateAvailable,
 *                          updateUseable (release date within productSupportUntil), updateVersion,
 *                          updateReleaseDate, updateFileName
 *   .../getVersion         sends the package named by updateFileName as raw bytes with header
 *                          "Success: true", or "Success: false" and the request with resultMessage
 *   .../getKeyUpdate, .../getActivationKey   licence stand-in: always refuses (success false)
 *   .../getAgentsServices  billing stand-in: no service booked (an empty service list)
 *   .../bookAgentsServices billing stand-in: unpaid; activation answers the service not enabled (200),
 *                          deactivation answers 220 (service not booked)
 *   .../getBackupTarget, .../getCertUpdate   status 9000: there is none
 * Packages: *.zip in the folder. A server package holds lib/version.nfo (version.server,
 * version.serverbuildno, version.releasedate dd.MM.yyyy optional) and lib/brand.nfo (brand); a JRE
 * package holds version.nfo (product.type=98, product.version, product.buildno, product.osname,
 * product.osarch, product.releasedate optional). Without a release date the zip's modification date counts.
 *
 * Start:  java stubs/UpdateServer.java <port> <packageFolder>
 * Point:  UpdateConfig serverUpdateUrl = http://localhost:<port>/update/server,
 *         keyUpdateUrl = http://localhost:<port>/update/key, jreUpdateUrl = http://localhost:<port>/update/jre
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UpdateServer {
	static File folder;

	public static void main(String[] a) throws Exception {
		int port = Integer.parseInt(a[0]);
		folder = new File(a[1]).getCanonicalFile();
		HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
		s.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		});
		s.start();
		System.out.println("Update server stand-in listening on port " + port + ", packages in " + folder);
	}

	/** A package found in the folder. */
	static class Package {
		File file;
		boolean jre;
		String version, build, brand, osName, osArch;
		Date released;
	}

	static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String op = path.substring(path.lastIndexOf('/') + 1);
		Document req = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).trim());
		System.out.println(op + " from " + get(req, "productId") + " (" + ex.getRequestHeaders().getFirst("ProductId") + ")");
		boolean jre = "98".equals(get(req, "productType"));
		set(req, "success", "true");
		set(req, "resultMessage", "");
		switch (op) {
		case "checkVersion":
			Package p = newest(req, jre);
			set(req, "updateAvailable", String.valueOf(p != null));
			set(req, "updateUseable", String.valueOf(p != null && useable(req, p)));
			if (p != null) {
				set(req, "updateVersion", p.version);
				set(req, "updateReleaseDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(p.released));
				set(req, "updateFileName", p.file.getName());
			}
			answer(ex, 200, req);
			return;
		case "getVersion":
			sendPackage(ex, req, jre);
			return;
		case "getKeyUpdate":
		case "getActivationKey":
			set(req, "success", "false");
			set(req, "newProductExtKeys", null);
			set(req, "newSupportKeys", null);
			set(req, "activationKeys", null);
			set(req, "resultMessage", "Licence server stand-in: no keys are issued, the request is refused.");
			answer(ex, 200, req);
			return;
		case "getAgentsServices":
			text(ex, 200, base64("<agentServiceList/>"));
			return;
		case "bookAgentsServices":
			// unpaid: the service is listed but not enabled, so nothing gets booked
			String service = "<agentServiceList><agentService><agentId>" + esc(get(req, "bookingClientId")) + "</agentId><serviceType>"
					+ esc(get(req, "bookingServiceType")) + "</serviceType><serviceEnabled>false</serviceEnabled></agentService></agentServiceList>";
			text(ex, "1".equals(get(req, "bookingType")) ? 200 : 220, base64(service));
			return;
		case "getBackupTarget":
		case "getCertUpdate":
			ex.sendResponseHeaders(9000, -1);
			return;
		default:
			set(req, "success", "false");
			set(req, "resultMessage", "Unknown call: " + op);
			answer(ex, 500, req);
		}
	}

	/** The highest package above the request's version that fits the request's product. */
	static Package newest(Document req, boolean jre) throws Exception {
		String current = jre ? get(req, "javaVersion") : get(req, "productVersion");
		Package best = null;
		File[] files = folder.listFiles((d, n) -> n.toLowerCase().endsWith(".zip"));
		for (File f : files == null ? new File[0] : files) {
			Package p = read(f);
			if (p == null || p.jre != jre) continue;
			if (jre) {
				String os = String.valueOf(get(req, "osName")).toLowerCase().contains("windows") ? "windows" : "linux";
				if (!os.equalsIgnoreCase(p.osName) || !String.valueOf(get(req, "osArch")).equalsIgnoreCase(p.osArch)) continue;
			} else if (get(req, "productLine") != null && !get(req, "productLine").isEmpty() && !get(req, "productLine").equalsIgnoreCase(p.brand)) {
				continue;
			}
			if (compare(p.version, current) > 0 && (best == null || compare(p.version, best.version) > 0)) best = p;
		}
		return best;
	}

	/** A server package is usable when it was released before the support ends. */
	static boolean useable(Document req, Package p) {
		Date support = date(get(req, "productSupportUntil"));
		return p.jre || support == null || !p.released.after(support);
	}

	static void sendPackage(HttpExchange ex, Document req, boolean jre) throws Exception {
		String name = get(req, "updateFileName");
		Package p = name == null ? null : read(new File(folder, name).getCanonicalFile());
		String error = null;
		if (p == null || !p.file.getParentFile().equals(folder) || p.jre != jre) error = "Unknown update package: " + name;
		else if (!useable(req, p)) error = "The support period does not cover this update.";
		if (error != null) {
			set(req, "success", "false");
			set(req, "resultMessage", error);
			ex.getResponseHeaders().set("Success", "false");
			answer(ex, 200, req);
			return;
		}
		ex.getResponseHeaders().set("Success", "true");
		ex.getResponseHeaders().set("Content-Type", "application/zip");
		ex.sendResponseHeaders(200, p.file.length());
		Files.copy(p.file.toPath(), ex.getResponseBody());
	}

	static Package read(File f) {
		try (ZipFile z = new ZipFile(f)) {
			Package p = new Package();
			p.file = f;
			Properties v = props(z, "lib/version.nfo");
			Properties b = props(z, "lib/brand.nfo");
			String released;
			if (v != null && b != null) {
				p.version = v.getProperty("version.server");
				p.build = v.getProperty("version.serverbuildno");
				p.brand = b.getProperty("brand");
				released = v.getProperty("version.releasedate");
			} else if ((v = props(z, "version.nfo")) != null && "98".equals(v.getProperty("product.type"))) {
				p.jre = true;
				p.version = v.getProperty("product.version");
				p.build = v.getProperty("product.buildno");
				p.osName = v.getProperty("product.osname");
				p.osArch = v.getProperty("product.osarch");
				released = v.getProperty("product.releasedate");
			} else {
				return null;
			}
			p.released = released != null ? new SimpleDateFormat("dd.MM.yyyy").parse(released) : new Date(f.lastModified());
			return p.version == null ? null : p;
		} catch (Exception e) {
			return null;
		}
	}

	static Properties props(ZipFile z, String name) throws Exception {
		ZipEntry e = z.getEntry(name);
		if (e == null) return null;
		Properties p = new Properties();
		try (InputStream in = z.getInputStream(e)) {
			p.load(in);
		}
		return p;
	}

	/** Compares dotted versions by their numbers; a missing version counts as lowest. */
	static int compare(String a, String b) {
		if (b == null || b.isEmpty()) return a == null ? 0 : 1;
		if (a == null) return -1;
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long w = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (u != w) return Long.compare(u, w);
		}
		return 0;
	}

	static Date date(String s) {
		if (s == null || s.isEmpty()) return null;
		try {
			return Date.from(OffsetDateTime.parse(s).toInstant());
		} catch (Exception e) {
			try {
				return Date.from(LocalDate.parse(s.substring(0, 10), DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay(ZoneId.systemDefault()).toInstant());
			} catch (Exception e2) {
				return null;
			}
		}
	}

	static Document parse(String base64) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
	}

	/** Text of the first child element of the root with that name, or null. */
	static String get(Document d, String name) {
		for (Node n = d.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (name.equals(nameOf(n))) return n.getTextContent();
		}
		return null;
	}

	static String nameOf(Node n) {
		return n instanceof Element ? (n.getLocalName() != null ? n.getLocalName() : n.getNodeName()) : null;
	}

	/** Replaces all root children of that name by one with the value (none when null). */
	static void set(Document d, String name, String value) {
		Element root = d.getDocumentElement();
		for (Node n = root.getFirstChild(); n != null;) {
			Node next = n.getNextSibling();
			if (name.equals(nameOf(n))) root.removeChild(n);
			n = next;
		}
		if (value == null) return;
		Element e = d.createElementNS(root.getNamespaceURI(), name);
		e.setTextContent(value);
		root.appendChild(e);
	}

	static void answer(HttpExchange ex, int code, Document d) throws Exception {
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(w));
		text(ex, code, base64(w.toString()));
	}

	static String base64(String xml) {
		return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void text(HttpExchange ex, int code, String body) throws Exception {
		byte[] b = body.getBytes(StandardCharsets.US_ASCII);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}
}
