/*
 * Builds a per-agent self-extracting installer. Under a shared lock it fetches the installer
 * metadata file and refreshes the cached setup exe in the installer folder when the build number,
 * release date, presence or file size says it is out of date. After releasing the lock it exports
 * the agent's configuration into a fresh temp folder. It then packs the setup exe, the config
 * export and setup.inf into a 7z archive, puts the sfx stub and its config text in front, and
 * returns the path of the resulting exe.
 */
package components.server.installer;

import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.net.HTTPSConnection;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.server.configuration.NetworkConfig;
import components.server.manager.ConfigManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.utils.IOUtils;

public class CreateCustomInstaller {
	private Logger		log			= null;

	/**
	 * Read buffer size for archive entries: 131072 bytes, which is 128 KiB per read.
	 */
	private static final int	CHUNK_SIZE		= 131072;

	/**
	 * Metadata file fetched first and kept in the installer folder; the code reads
	 * product.buildno, product.releasedate, product.package and product.filesize from it.
	 */
	private static final String nfoName = Branding.agentShortName + "_Agent_64Bit.nfo";
	private static final String downloadUrl = "download.example/";
	/**
	 * Static, so every instance shares it; it serializes the metadata download, the version
	 * comparison and the exe download, which all write into the shared installer folder.
	 */
	private static ReentrantLock buildLock	= new ReentrantLock();

	/**
	 * Public constructor
	 *
	 * @param log
	 */
	public CreateCustomInstaller(Logger log) {
		this.log = log;
	}

	/**
	 * (1) Download/update the latest installer package from the download service.
	 * (2) Export the configuration data of the agent
	 * (3) Combine all data into a self-extracting exe
	 *
	 * @param agentId
	 * @return path of the created self-extracting exe
	 * @throws Exception
	 */
	public String createCustomInstaller(String agentId) throws Exception {
		try {
			buildLock.lock();
			String setupName = "";
			boolean reDownload = false;

			Properties oldProperties = new Properties();
			Properties setupProperties = new Properties();

			// Each call gets its own temp folder under the configured temp path, so the archives
			// and exes built after the lock is released do not collide between concurrent calls.
			String targetPath = Files.createTempDirectory(Paths.get(ConfigManager.getSystemConfig().getTempPath()), "installer").toAbsolutePath().toString();
			PathUtils.createDirectory(targetPath + "/source");
			String sourcePath = targetPath + "/source";

			// update the current installer for this agent
			HTTPSConnection http = getHTTPSConnection(ConfigManager.getNetworkConfig());
			http.sendGet(downloadUrl + nfoName, agentId, "", "");
			if (http.getResponse() != 200) {
				throw new Exception("Failed to download Agent Setup.");
			}
			// The previous metadata is loaded before the rewrite below overwrites the file; if no
			// file exists, oldProperties stays empty and the missing build number forces a
			// download.
			if (new File(ConfigManager.getSystemConfig().getInstallerPath() + File.separator + nfoName).exists())
				oldProperties.load(new FileReader(ConfigManager.getSystemConfig().getInstallerPath() + File.separator + nfoName));
			FileUtils.rewrite(http.getResponseStream(), ConfigManager.getSystemConfig().getInstallerPath() + File.separator + nfoName);
			setupProperties.load(new FileReader(ConfigManager.getSystemConfig().getInstallerPath() + File.separator + nfoName));

			if (oldProperties.get("product.buildno") != null) {
				reDownload = compareProperties(oldProperties, setupProperties);
			}
			else {
				reDownload = true;
			}
			// The package name comes from the downloaded metadata and forms file names, so the
			// checks below reject any name that resolves to the folder itself or outside it before
			// anything is read or written.
			setupName = setupProperties.getProperty("product.package");
			checkInsideFolder(ConfigManager.getSystemConfig().getInstallerPath(), setupName + ".exe");
			checkInsideFolder(targetPath, setupName + ".exe");
			checkInsideFolder(targetPath, setupName + ".7z");

			// Check if installer package was downloaded before
			if (!new File(ConfigManager.getSystemConfig().getInstallerPath() + File.separator + setupName + ".exe").exists()) {
				reDownload = true;
			}
			else {
				// A cached exe whose length differs from product.filesize, for example after a
				// partial earlier download, is fetched again even when the build is unchanged.
				if (Long.parseLong(setupProperties.getProperty("product.filesize").toString()) !=  new File(ConfigManager.getSystemConfig().getInstallerPath() + File.separator + setupName + ".exe").length()) {
					reDownload = true;
				}
			}

			if (reDownload) {
				if (log != null) {
					log.info(String.format("Downloading Agent Setup: %s", setupName + ".exe"));
				}
				http.sendGet(downloadUrl + setupName + ".exe", agentId, "", "");
				if (http.getResponse() != 200) {
					throw new Exception("Failed to download Agent Setup.");
				}
				FileUtils.rewrite(http.getResponseStream(), ConfigManager.getSystemConfig().getInstallerPath() + File.separator + setupName + ".exe");
			}
			// The lock is released once the shared installer folder is current; export and packing
			// write only to the per-call temp folder, though they still read the cached exe and
			// setup.inf from the installer folder.
			buildLock.unlock();

			// Create a new config file
			AgentManager.getInstance().getConfigHandler(agentId).createConfigExport(sourcePath, "configset.scp", true, true, true, true, true, true, true, true, true, true, true, true, true, true, true);
			return buildInstaller(ConfigManager.getSystemConfig().getInstallerPath(),
					targetPath,
					ConfigManager.getSystemConfig().getInstallerPath() + File.separator + setupName + ".exe",
					sourcePath + File.separator + "configset.scp",
					ConfigManager.getSystemConfig().getInstallerPath() + File.separator + "setup.inf",
					setupName);
		}
		finally {
			// Unlocks only if an exception struck before the early unlock; after it
			// isHeldByCurrentThread is false, so unlock is skipped and no
			// IllegalMonitorStateException is thrown.
			if (buildLock.isHeldByCurrentThread())
				buildLock.unlock();
		}
	}

	/**
	 * Compare two properties files.
	 * @param oldProperties
	 * @param newProperties
	 * @return true if the new properties describe a newer build or release
	 * @throws ParseException
	 */
	protected boolean compareProperties(Properties oldProperties, Properties newProperties) throws ParseException {
		// A higher build number wins outright, e.g. old 120 and new 121 returns true; an equal or
		// lower build number falls through to the release dates, parsed as day.month.year.
		if (Integer.valueOf(newProperties.get("product.buildno").toString()) > Integer.valueOf(oldProperties.get("product.buildno").toString()))
			return true;

		Date oldProductReleaseDate = null;
		Date newProductReleaseDate = null;
		if (!StringUtils.isNullOrEmpty(oldProperties.getProperty("product.releasedate")))
			oldProductReleaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(oldProperties.getProperty("product.releasedate"));

		if (!StringUtils.isNullOrEmpty(newProperties.getProperty("product.releasedate")))
			newProductReleaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(newProperties.getProperty("product.releasedate"));

		// True only when the old release date is strictly earlier than the new one; an equal build
		// and an equal date return false, so the cached exe is kept unless its size check fails.
		if (oldProductReleaseDate.before(newProductReleaseDate))
			return true;

		return false;
	}

	/**
	 * Canonicalizing both paths resolves ".." and symbolic links before the containment test: with
	 * base /opt/inst, "Setup.exe" passes, while "../Setup.exe" resolves to /opt/Setup.exe and
	 * throws IOException, as does any name resolving to the base itself.
	 */
	private static void checkInsideFolder(String baseFolder, String fileName) throws IOException {
		File base = new File(baseFolder).getCanonicalFile();
		File file = new File(base, fileName).getCanonicalFile();
		if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid package name: " + fileName);
		}
	}

	/**
	 * Creates a fresh connection per call with fixed connect and read timeouts, and copies every
	 * proxy setting from the network configuration.
	 */
	protected HTTPSConnection getHTTPSConnection(NetworkConfig networkConfig) {
		HTTPSConnection http = new HTTPSConnection();
		http.setTimeout(10000);
		http.setReadTimeout(20000);
		http.setTrusted(null);

		http.setProxyServer(networkConfig.getProxyServer());
		http.setProxyPort(networkConfig.getProxyPort());
		http.setProxyUser(networkConfig.getProxyUser());
		http.setProxyPassword(networkConfig.getProxyPassword());
		http.setProxyUseDefault(networkConfig.isProxyUseDefault());

		return http;
	}

	protected String buildInstaller(String installerPath, String targetPath, String setupFile,
			String configFile, String setupInf, String setupName) throws Exception {
		String installer = "";

		// The archive is written first; only its bare file name is returned, and it is resolved
		// again against targetPath when the exe is assembled.
		String zipFile = createInstallerArchive(setupName, setupFile, configFile, setupInf, targetPath);
		installer = createSelfExtractingExecutable(setupName, zipFile, installerPath, targetPath);
		return installer;
	}

	protected String createInstallerArchive(String artifactName, String setupFile, String configFile,
			String setupInf, String workingDirectory) throws IOException {
		String fileName = String.format("%s.7z", artifactName);
		if (log != null) log.info(String.format("Creating 7z file: %s", fileName));

		// Try-with-resources closes the 7z output after all three entries are added, which
		// completes the archive before it is read back for the exe.
		try (SevenZOutputFile zipped = new SevenZOutputFile(new File(workingDirectory + "/" + fileName))) {
			File sFile = new File(setupFile);
			// Passing each file's parent folder plus a separator as the prefix makes addEntry
			// store the entry under its bare file name.
			addEntry(sFile, zipped, sFile.getParent() + File.separator);

			sFile = new File(configFile);
			addEntry(sFile, zipped, sFile.getParent() + File.separator);

			sFile = new File(setupInf);
			addEntry(sFile, zipped, sFile.getParent() + File.separator);

			return fileName;
		}
	}

	/**
	 * Concatenates the sfx stub, its config and the 7z archive into one exe.
	 */
	protected String createSelfExtractingExecutable(String artifactName, String zipArchive, String installerPath, String workingDirectory) throws IOException {
		String fileName = String.format("%s.exe", artifactName);
		if (log != null) log.info(String.format("Creating self extracting exe: %s", fileName));
		// The exe is the byte concatenation of the sfx stub, then config.txt, then the 7z archive,
		// copied in that order; try-with-resources closes all four streams.
		try (InputStream preamble = new FileInputStream(installerPath + "/7zsd.sfx"); InputStream config = new FileInputStream(installerPath + "/config.txt"); InputStream zip = new FileInputStream(workingDirectory + "/" + zipArchive); FileOutputStream output = new FileOutputStream(workingDirectory + "/" + fileName)) {

			IOUtils.copy(preamble, output);
			IOUtils.copy(config, output);
			IOUtils.copy(zip, output);
		}

		return workingDirectory + "/" + fileName;
	}

	/**
	 * Add a single file as an entry to the archive
	 *
	 * @param fileToAdd
	 * @param zipped
	 * @param workingDirectory
	 * @throws IOException
	 */
	protected void addEntry(File fileToAdd, SevenZOutputFile zipped, String workingDirectory) throws IOException {
		// Strips the prefix from the canonical path, so /opt/inst/Setup.exe with prefix /opt/inst/
		// yields Setup.exe; replace removes the prefix wherever it occurs, not only at the start.
		String entryName = fileToAdd.getCanonicalPath().replace(workingDirectory, "");
		if (log != null) log.info(String.format("\tAdding entry %s", entryName));

		SevenZArchiveEntry entry = zipped.createArchiveEntry(fileToAdd, entryName);

		zipped.putArchiveEntry(entry);
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileToAdd))) {
			final byte[] buffer = new byte[CHUNK_SIZE];
			int len;
			// Copies the file in 128 KiB chunks into the open entry; closeArchiveEntry must follow
			// the last write and come before the next putArchiveEntry.
			while ((len = in.read(buffer)) > 0) {
				zipped.write(buffer, 0, len);
			}

			zipped.closeArchiveEntry();
		}
	}
}
