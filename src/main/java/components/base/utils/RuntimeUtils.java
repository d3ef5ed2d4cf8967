package components.base.utils;

import components.base.branding.Branding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Facts about the running system and the switches given at start (system properties):
 * -DskipAMQ=true (no message broker),
 * -DskipMailout=true (send no mails), -DsyncMailout=true (with skipMailout: still send sync mails).
 */
public class RuntimeUtils {

	private static RuntimeUtils instance;

	public final String osName = System.getProperty("os.name", "");
	public final String osArch = System.getProperty("os.arch", "");
	public final String osVersion = System.getProperty("os.version", "");
	public final String javaVersion = System.getProperty("java.version", "");
	public final String javaVendor = System.getProperty("java.vendor", "");
	public final String javaSpecVersion = System.getProperty("java.specification.version", "");
	/** The feature release, e.g. "17". */
	public final String javaMajorVersion = String.valueOf(Runtime.version().feature());
	public final String javaHome = System.getProperty("java.home", "");

	/** The developer mode; always off, no switch sets it. */
	public final boolean useDevGUI = false;
	public final boolean skipAMQ = Boolean.getBoolean("skipAMQ");
	public final boolean skipMailout = Boolean.getBoolean("skipMailout");
	public final boolean syncMailout = Boolean.getBoolean("syncMailout");

	/** Version facts of an installed package, as the jar manifest names them. */
	public static class PackageInfo {
		/** the brand */
		public String specificationTitle;
		/** the build number */
		public String specificationVendor;
		/** the release date, dd.MM.yyyy */
		public String specificationVersion;
		/** the version, e.g. 2.4.1 */
		public String implementationVersion;
	}

	public static synchronized RuntimeUtils getInstance() {
		if (instance == null)
			instance = new RuntimeUtils();
		return instance;
	}

	public boolean isWindows() {
		return osName.toLowerCase().startsWith("windows");
	}

	public boolean isMac() {
		return osName.toLowerCase().startsWith("mac");
	}

	/** Linux and the other unix systems (not macOS). */
	public boolean isUnix() {
		String os = osName.toLowerCase();
		return os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("sunos") || os.contains("bsd");
	}

	public boolean isRaspberry() {
		try {
			return isUnix() && new String(Files.readAllBytes(Paths.get("/proc/device-tree/model"))).contains("Raspberry");
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The package's version facts: from the jar manifest (Specification-Title, -Vendor, -Version,
	 * Implementation-Version), else from lib/version.nfo (product.brand, product.buildno,
	 * product.date, product.version), else the brand, version 1.0.0 and the date of the code.
	 * Only the server's own package ("server.service") is installed here, so name picks nothing.
	 */
	public PackageInfo getPackage(String name) {
		PackageInfo info = new PackageInfo();
		Package p = RuntimeUtils.class.getPackage();
		if (p != null && p.getImplementationVersion() != null) {
			info.specificationTitle = p.getSpecificationTitle();
			info.specificationVendor = p.getSpecificationVendor();
			info.specificationVersion = p.getSpecificationVersion();
			info.implementationVersion = p.getImplementationVersion();
		} else {
			Properties nfo = new Properties();
			try (InputStream in = new FileInputStream("lib/version.nfo")) {
				nfo.load(in);
			} catch (IOException e) {
				// not installed: defaults below
			}
			info.specificationTitle = nfo.getProperty("product.brand");
			info.specificationVendor = nfo.getProperty("product.buildno", "0");
			info.specificationVersion = nfo.getProperty("product.date", codeDate());
			info.implementationVersion = nfo.getProperty("product.version", "1.0.0");
		}
		if (StringUtils.isNullOrEmpty(info.specificationTitle))
			info.specificationTitle = Branding.brand;
		return info;
	}

	private static String codeDate() {
		try {
			File code = new File(RuntimeUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return new SimpleDateFormat("dd.MM.yyyy").format(new Date(code.lastModified()));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Compares Java runtimes: first the versions (dotted), then the builds. <0 when the second is
	 * older (an update from the first to the second would be a downgrade).
	 */
	public int compareJREVersion(String version1, String build1, String version2, String build2) {
		int c = StringUtils.compareVersionStrings(version2, version1);
		return c != 0 ? c : StringUtils.compareVersionStrings(build2, build1);
	}
}
