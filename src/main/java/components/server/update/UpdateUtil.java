/*
 * Checks for, downloads, validates and launches server and JRE updates, and fetches license keys,
 * agent activations, booked services, backup targets and certificate renewals from remote update
 * endpoints. Each remote call gets a new HTTPS connection from getHTTPSConnection, posts an
 * UpdateRequest to a URL from UpdateConfig, and decodes the reply, usually Base64, into an
 * UpdateRequest or an XML-mapped object. A downloaded archive passes through getUpdateArchivePath,
 * is written to the temp path and is unpacked and checked by checkUpdate. An accepted package
 * leads a delayed thread to stop the server with the resulting UpdateInfo, and runUpdate,
 * runJREUpdate and runRestart start the bundled updater jar. Results go into the shared
 * ConfigManager, LicenseManager, ServerManager and ExtensionManager singletons.
 */
package components.server.update;

import components.agent.interfaces.IAgentHandlers;
import components.base.branding.Branding;
import components.base.cipher.Utils;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.net.HTTPSConnection;
import components.base.services.AgentService;
import components.base.services.AgentServiceList;
import components.base.utils.Base64;
import components.base.utils.FileUtils;
import components.base.utils.JavaProcess;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;
import components.core.helpers.CertLoader;
import components.core.update.UpdateProductTypes;
import components.server.backend.ServerBackendService;
import components.server.configuration.BackupConfig;
import components.server.configuration.NetworkConfig;
import components.server.configuration.UpdateConfig;
import components.server.locale.ThreadLocalizer;
import components.server.manager.ConfigManager;
import components.server.manager.ExtensionManager;
import components.server.manager.LicenseManager;
import components.server.manager.ServerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.xml.bind.DatatypeConverter;

/**
 * Holds only static methods and no fields of its own, so all state it changes lives in the manager
 * singletons it calls.
 */
public class UpdateUtil
{
    /**
     * Dispatches on the exact, case-sensitive type string: "server" also uses supportUntil, while
     * "jre" ignores it. A null updateType makes the string switch throw NullPointerException.
     */
    public static UpdateInfo checkUpdate(String tempPath, String archive, Date supportUntil, String updateType) throws Exception
    {
        switch (updateType)
        {
            case "server":
                return checkServerUpdate(tempPath, archive, supportUntil);

            case "jre":
                return checkJREUpdate(tempPath, archive);
        }

        // Reached only for a type other than the two cases, before any temp directory is created;
        // the download methods treat null as nothing to stop the server for.
        return null;
    }

    /**
     * Unzips into a new temp subdirectory, deletes the archive, and then checks version.nfo,
     * jreupdater.jar, the product type, the version order and the target OS before returning an
     * UpdateInfo that points at the extracted folder. A rejected package has its folder removed in
     * finally; an accepted one keeps it for runJREUpdate.
     */
    public static UpdateInfo checkJREUpdate(String tempPath, String archive) throws Exception
    {
        // Only paths that set this flag before throwing remove the extracted directory in the
        // finally block, so each new rejection must set it first.
        boolean failed = false;

        // Dateien entpacken
        String exportDir = Files.createTempDirectory(Paths.get(tempPath), "jreUpdate").toAbsolutePath().toString();
        ZipUtils.unzipArchive(archive, exportDir, false);
        // The archive is deleted right after extraction, whatever the validation outcome, so a
        // rejected package has to be downloaded again.
        PathUtils.delete(archive, false);

        try
        {
            // Version prüfen
            Properties version = null;
            // throwInvalidUpdatePackage always throws, so version is non-null on every path that
            // reaches the property reads below.
            if (FileUtils.exists(exportDir + "/version.nfo"))
            {
                version = new Properties();
                version.load(new FileInputStream(exportDir + "/version.nfo"));
            }
            else
            {
                failed = true;
                throwInvalidUpdatePackage();
            }

            // UpdateProgramm prüfen
            if (!FileUtils.exists(exportDir + "/jreupdater.jar"))
            {
                // runJREUpdate starts this jar from the extracted folder, so a package without it
                // is refused here.
                failed = true;
                throwInvalidUpdatePackage();
            }

            // Produkttyp prüfen
            if (!version.getProperty("product.type").equals("98"))
            {
                // Compared as a string against the literal, so values such as "098" or " 98" are
                // rejected too.
                failed = true;
                throwInvalidUpdatePackage();
            }

            // Downgrade prüfen
            if (RuntimeUtils.getInstance().compareJREVersion(
                    RuntimeUtils.getInstance().javaVersion, RuntimeUtils.getInstance().javaMajorVersion,
                    version.getProperty("product.version"), version.getProperty("product.buildno")) < 0)
            {
                // The running JRE's version and major version go first and the package's version
                // and build second; a negative result is refused as a downgrade, while zero and
                // positive results pass.
                failed = true;
                throw new Exception(ThreadLocalizer.getRestLocalizer().downgradeNotAllowed);
            }

            // OS Prüfen
            String arch = version.getProperty("product.osarch");
            // Only product.osarch and product.osname from the package are checked; both are
            // compared case-insensitively.
            String os = version.getProperty("product.osname");
            // isRaspberry is tested first, so its fixed arm/linux rule wins over the Windows and
            // Unix branches, which compare the package arch with the running osArch.
            if (RuntimeUtils.getInstance().isRaspberry())
            {
                if (!arch.equalsIgnoreCase("arm") || !os.equalsIgnoreCase("linux"))
                {
                    failed = true;
                    throw new Exception(ThreadLocalizer.getRestLocalizer().jreWrongPackageOs);
                }
            }
            else if (RuntimeUtils.getInstance().isWindows())
            {
                if (!arch.equalsIgnoreCase(RuntimeUtils.getInstance().osArch) ||
                        !os.equalsIgnoreCase("windows"))
                {
                    failed = true;
                    throw new Exception(ThreadLocalizer.getRestLocalizer().jreWrongPackageOs);
                }
            }
            else if (RuntimeUtils.getInstance().isUnix())
            {
                if (!arch.equalsIgnoreCase(RuntimeUtils.getInstance().osArch) ||
                        !os.equalsIgnoreCase("linux"))
                {
                    failed = true;
                    throw new Exception(ThreadLocalizer.getRestLocalizer().jreWrongPackageOs);
                }
            }
            else if (RuntimeUtils.getInstance().isMac())
            {
                // Mac hosts always reject a JRE package, whatever it declares; a host matching
                // none of the four checks skips the OS check entirely.
                failed = true;
                throw new Exception(ThreadLocalizer.getRestLocalizer().jreWrongPackageOs);
            }

            // Entpacken unter Linux
            if (RuntimeUtils.getInstance().isUnix())
            {
                // Only on Unix is jre.tar.gz expanded here, into exportDir/jre with its top
                // directory stripped. runJREUpdate uses updatePath/jre on Windows as well, and
                // nothing here creates it there, so it has to come from the zip itself.
                PathUtils.createDirectory(exportDir + "/jre");
                unpackTar(exportDir + "/jre.tar.gz", exportDir + "/jre");
                FileUtils.delete(exportDir + "/jre.tar.gz");
            }

            // UpdateInfo erzeugen
            UpdateInfo info = new UpdateInfo();
            // updateBuild is never set for JRE packages, so stopServer receives whatever default
            // UpdateInfo gives it.
            info.updatePath = exportDir;
            info.updateVersion = version.getProperty("product.version");
            info.updateType = "jre";
            return info;
        }
        finally
        {
            // Runs on both return and throw; the flag separates a rejected package, whose folder
            // is removed recursively, from an accepted one that must stay for the updater.
            if (failed)
            {
                // Temp Verzeichnis löschen bei Fehler
                PathUtils.delete(exportDir, true);
            }
        }
    }

    /**
     * Always throws with the localized invalid-package message; callers rely on this so they never
     * go on to read a Properties object that was not loaded.
     */
    protected static void throwInvalidUpdatePackage() throws Exception
    {
        throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);
    }

    /**
     * Rejects server-supplied file names that are empty or that resolve outside tempPath. Both
     * paths are canonicalised first, so "../x" fails the prefix test and "." resolves to the base
     * itself and is refused. Example: tempPath /tmp with fileName upd.zip yields /tmp/upd.zip.
     */
    private static String getUpdateArchivePath(String tempPath, String fileName) throws Exception
    {
        if (StringUtils.isNullOrEmpty(fileName))
            throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);

        File base = new File(tempPath).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling such as /tmp-other does not
        // count as inside /tmp.
        if (!target.toPath().startsWith(base.toPath()) || target.equals(base))
            throw new Exception(ThreadLocalizer.getRestLocalizer().invalidUpdatePackage);

        // Returns the plain joined path; the canonical form is used only for the containment
        // check.
        return tempPath + "/" + fileName;
    }

    /**
     * Runs the system tar with an argument array, so paths are not parsed by a shell; xvzpf
     * extracts a gzip archive verbosely and keeps permissions, and --strip 1 drops the top
     * directory. waitFor blocks until tar ends, and only exit code 0 returns true.
     */
    protected static boolean unpackTar(String archive, String destination) throws Exception
    {
        Process p = Runtime.getRuntime().exec(new String[]{"tar", "xvzpf", archive, "-C", destination, "--strip", "1"});
        int res = p.waitFor();
        return res == 0;
    }

    /**
     * Extracts only the entries that match the wildcard subPath and strips two leading components,
     * so an entry top/jre/bin/java lands as destination/bin/java.
     */
    protected static boolean unpackTar(String archive, String destination, String subPath) throws Exception
    {
        Process p = Runtime.getRuntime().exec(new String[]{"tar", "xvzpf", archive, "-C", destination, "--wildcards", subPath, "--strip", "2"});
        int res = p.waitFor();
        return res == 0;
    }

    /**
     * Follows the unzip, validate and clean-up-on-rejection pattern of checkJREUpdate, but reads
     * lib/version.nfo and lib/brand.nfo, requires updater.jar, and checks brand, support expiry
     * and dotted version order. The running service's package metadata supplies the brand
     * (specificationTitle), the release date (specificationVersion) and the current version
     * (implementationVersion).
     */
    public static UpdateInfo checkServerUpdate(String tempPath, String archive, Date supportUntil) throws Exception
    {
        boolean failed = false;

        // Dateien entpacken
        String exportDir = Files.createTempDirectory(Paths.get(tempPath), "serverUpdate").toAbsolutePath().toString();
        ZipUtils.unzipArchive(archive, exportDir, false);
        PathUtils.delete(archive, false);

        try
        {
            Properties version = null;
            Properties brand = null;

            // Both info files are required; because the throwing helper never returns, version and
            // brand are non-null when their properties are read.
            if (FileUtils.exists(exportDir + "/lib/version.nfo"))
            {
                version = new Properties();
                version.load(new FileInputStream(exportDir + "/lib/version.nfo"));
            }
            else
            {
                failed = true;
                throwInvalidUpdatePackage();
            }

            if (FileUtils.exists(exportDir + "/lib/brand.nfo"))
            {
                brand = new Properties();
                brand.load(new FileInputStream(exportDir + "/lib/brand.nfo"));
            }
            else
            {
                failed = true;
                throwInvalidUpdatePackage();
            }

            // UpdateProgramm prüfen
            if (!FileUtils.exists(exportDir + "/updater.jar"))
            {
                // runUpdate starts this jar from the extracted folder, so a package without it is
                // refused.
                failed = true;
                throwInvalidUpdatePackage();
            }

            // Brand prüfen
            if (!brand.getProperty("brand").equalsIgnoreCase(RuntimeUtils.getInstance().getPackage("server.service").specificationTitle))
            {
                // The package brand must equal the running service's specification title, ignoring
                // case; a mismatch gets its own message rather than the generic invalid-package
                // text.
                failed = true;
                throw new Exception(ThreadLocalizer.getRestLocalizer().updateWrongBrand);
            }

            // Support prüfen
            Date releaseDate = null;
            // The release date is parsed as dd.MM.yyyy from the installed service's specification
            // version; an empty or unparsable value leaves it null and turns the support check off
            // without logging.
            try
            {
                if (!StringUtils.isNullOrEmpty(RuntimeUtils.getInstance().getPackage("server.service").specificationVersion))
                {
                    releaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(RuntimeUtils.getInstance().getPackage("server.service").specificationVersion);
                }
            }
            catch (Exception e)
            {
                // kein Log nötig
            }

            // Refused only when both dates are known and the installed release date lies after the
            // support end, for example a release of 01.06.2020 against support until 31.12.2019.
            // The date compared is the installed build's, not one read from the package.
            if (supportUntil != null && releaseDate != null)
            {
                if (releaseDate.after(supportUntil))
                {
                    failed = true;
                    throw new Exception(ThreadLocalizer.getRestLocalizer().noUpdateSupport);
                }
            }

            // Downgrade prüfen
            String[] uversions = version.getProperty("version.server").split("\\.");
            // Walks the parts of the installed version and compares each as an integer: a larger
            // update part ends the loop, a smaller one throws downgrade, and an equal one
            // continues. Installed 2.4.10 against update 2.5.0 stops at index 1 (5 > 4), update
            // 2.4.9 throws at index 2 (9 < 10), and identical versions pass. The update needs at
            // least as many parts as the installed version for the indexing to succeed.
            String[] aversions = RuntimeUtils.getInstance().getPackage("server.service").implementationVersion.split("\\.");

            for (int i = 0; i < aversions.length; i++)
            {
                if (Integer.parseInt(uversions[i]) < Integer.parseInt(aversions[i]))
                {
                    failed = true;
                    throw new Exception(ThreadLocalizer.getRestLocalizer().downgradeNotAllowed);
                }
                else if (Integer.parseInt(uversions[i]) > Integer.parseInt(aversions[i]))
                {
                    // kein weiterer Vergleich nötig
                    break;
                }
            }

            // UpdateInfo erzeugen
            UpdateInfo info = new UpdateInfo();
            // updateBuild is filled only on this path, from version.serverbuildno, and reaches
            // stopServer together with the version.
            info.updatePath = exportDir;
            info.updateVersion = version.getProperty("version.server");
            info.updateBuild = version.getProperty("version.serverbuildno");
            info.updateType = "server";
            return info;
        }
        finally
        {
            // Removes the extracted folder only for rejected packages; an accepted one stays for
            // runUpdate.
            if (failed)
            {
                // Temp Verzeichnis löschen bei Fehler
                PathUtils.delete(exportDir, true);
            }
        }
    }

    /**
     * Starts the updater.jar inside the extracted update, passing the update folder, the
     * lower-cased brand title, the installation path and the platform's service name. The two
     * branches differ only in the service name, and on a host that is neither Unix nor Windows
     * nothing is started.
     */
    public static void runUpdate(String systemPath, String updatePath) throws Exception
    {
        if (RuntimeUtils.getInstance().isUnix())
        {
            JavaProcess.execJar(
                    updatePath + "/updater.jar", updatePath,
                    RuntimeUtils.getInstance().getPackage("server.service").specificationTitle.toLowerCase(),
                    systemPath, Branding.serverNixServiceName);
        }
        else if (RuntimeUtils.getInstance().isWindows())
        {
            JavaProcess.execJar(
                    updatePath + "/updater.jar", updatePath,
                    RuntimeUtils.getInstance().getPackage("server.service").specificationTitle.toLowerCase(),
                    systemPath, Branding.serverWinServiceName);
        }
    }

    /**
     * Calls the longer execJar overload; its first argument is the jre folder prepared by
     * checkJREUpdate, and it also gets the current javaHome and the literal "server".
     */
    public static void runJREUpdate(String systemPath, String updatePath) throws Exception
    {
        if (RuntimeUtils.getInstance().isUnix())
        {
            JavaProcess.execJar(
                    updatePath + "/jre", updatePath + "/jreupdater.jar",
                    updatePath,
                    RuntimeUtils.getInstance().getPackage("server.service").specificationTitle.toLowerCase(),
                    systemPath, Branding.serverNixServiceName,
                    RuntimeUtils.getInstance().javaHome,
                    "server");
        }
        else if (RuntimeUtils.getInstance().isWindows())
        {
            JavaProcess.execJar(
                    updatePath + "/jre", updatePath + "/jreupdater.jar",
                    updatePath,
                    RuntimeUtils.getInstance().getPackage("server.service").specificationTitle.toLowerCase(),
                    systemPath, Branding.serverWinServiceName,
                    RuntimeUtils.getInstance().javaHome,
                    "server");
        }
    }

    /**
     * Unlike runUpdate, takes updater.jar from the installation path, so no extracted package has
     * to exist; updatePath is still passed as the second argument.
     */
    public static void runRestart(String systemPath, String updatePath) throws Exception
    {
        if (RuntimeUtils.getInstance().isUnix())
        {
            JavaProcess.execJar(
                    systemPath + "/updater.jar", updatePath,
                    RuntimeUtils.getInstance().getPackage("server.service").specificationTitle.toLowerCase(),
                    systemPath, Branding.serverNixServiceName);
        }
        else if (RuntimeUtils.getInstance().isWindows())
        {
            JavaProcess.execJar(
                    systemPath + "/updater.jar", updatePath,
                    RuntimeUtils.getInstance().getPackage("server.service").specificationTitle.toLowerCase(),
                    systemPath, Branding.serverWinServiceName);
        }
    }

    /**
     * Asks for a JRE update first and falls back to the server check when that check throws or
     * reports nothing available. A pending JRE update therefore hides any server update until it
     * is dealt with. Exceptions from the JRE check are swallowed, while those from the server
     * check reach the caller.
     */
    public static UpdateRequest checkForUpdatePackage(boolean auto) throws Exception
    {
        UpdateRequest uResponse = null;
        try
        {
            // Zuerst nach JRE Update suchen
            uResponse = checkForJREUpdate(auto);
        }
        catch (Exception e)
        {
        }

        // uResponse stays null here when the JRE check threw, and the server check then runs as
        // the fallback.
        if (uResponse != null)
        {
            // Falls kein JRE Update vorhanden, nach Server Update suchen
            if (!uResponse.updateAvailable)
            {
                uResponse = checkForServerUpdate(auto);
            }
        }
        else
        {
            uResponse = checkForServerUpdate(auto);
        }

        return uResponse;
    }

    /**
     * Posts a server-update request to checkVersion and decodes the Base64 reply into an
     * UpdateRequest carrying a localized resultMessage. On 200 with success it picks one of three
     * texts: available with version and release date, available but not covered by support, or
     * none. A 500 raises the server's own message, and any other status raises the generic error
     * with the code.
     */
    public static UpdateRequest checkForServerUpdate(boolean auto) throws Exception
    {
        UpdateConfig uConfig = ConfigManager.getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(ConfigManager.getNetworkConfig());

        UpdateRequest uRequest = LicenseManager.getInstance().buildUpdateRequest(UpdateProductTypes.serverUpdate.getValue());
        // The caller's auto flag is copied into the request; the service-sync methods further down
        // always set it to true.
        uRequest.autoRequest = auto;

        http.sendUpdateRequest(uConfig.getServerUpdateUrl() + "/checkVersion", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);

        if (http.getResponse() == 200)
        {
            StringWriter base64String = new StringWriter();
            FileUtils.rewrite(http.getResponseStream(), base64String);
            UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());

            if (uResponse.success)
            {
                if (uResponse.updateAvailable)
                {
                    if (uResponse.updateUseable)
                    {
                        // updateReleaseDate must be set whenever updateUseable is true, because
                        // SimpleDateFormat.format throws on null.
                        uResponse.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().serverUpdateAvailable,
                                uResponse.updateVersion,
                                new SimpleDateFormat("dd.MM.yyyy").format(uResponse.updateReleaseDate));
                    }
                    else
                    {
                        uResponse.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().serverUpdateAvailableNoSupport,
                                uResponse.updateVersion);
                    }
                }
                else
                {
                    // String.format ignores the extra empty argument if the localized text has no
                    // placeholder.
                    uResponse.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().noServerUpdateAvailable, "");
                }

                // Only successful checks are logged here; the error paths throw without logging.
                LogManager.logger.getLog().info(uResponse.resultMessage);
                return uResponse;
            }

            // A 200 reply with success false still counts as an error, and its resultMessage is
            // wrapped in the same text used for a 500.
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
        }
        else if (http.getResponse() == 500)
        {
            StringWriter base64String = new StringWriter();
            FileUtils.rewrite(http.getResponseStream(), base64String);
            UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
        }

        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
    }

    /**
     * Mirrors checkForServerUpdate against the JRE update URL, but has only the available and
     * not-available messages, with no support-coverage case and no release date.
     */
    public static UpdateRequest checkForJREUpdate(boolean auto) throws Exception
    {
        UpdateConfig uConfig = ConfigManager.getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(ConfigManager.getNetworkConfig());

        UpdateRequest uRequest = LicenseManager.getInstance().buildUpdateRequest(UpdateProductTypes.jreUpdate.getValue());
        uRequest.autoRequest = auto;

        http.sendUpdateRequest(uConfig.getJREUpdateUrl() + "/checkVersion", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);

        if (http.getResponse() == 200)
        {
            StringWriter base64String = new StringWriter();
            FileUtils.rewrite(http.getResponseStream(), base64String);
            UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());

            if (uResponse.success)
            {
                if (uResponse.updateAvailable)
                {
                    uResponse.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().jreUpdateAvailable, uResponse.updateVersion);
                }
                else
                {
                    uResponse.resultMessage = String.format(ThreadLocalizer.getRestLocalizer().noJREUpdateAvailable, "");
                }

                LogManager.logger.getLog().info(uResponse.resultMessage);
                return uResponse;
            }

            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
        }
        else if (http.getResponse() == 500)
        {
            StringWriter base64String = new StringWriter();
            FileUtils.rewrite(http.getResponseStream(), base64String);
            UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
        }

        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
    }

    /**
     * Downloads the package named by uRequest.updateFileName from getVersion, writes it into the
     * system temp path and validates it through checkUpdate against the license's support end. An
     * accepted package leads to a deferred server stop that hands the extracted folder over;
     * updateFileName must therefore be set before the call.
     */
    public static void getServerUpdate(UpdateRequest uRequest) throws Exception
    {
        UpdateConfig uConfig = ConfigManager.getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(ConfigManager.getNetworkConfig());

        http.sendUpdateRequest(uConfig.getServerUpdateUrl() + "/getVersion", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);

        if (http.getResponse() == 200)
        {
            // The Success header decides whether the body is the archive or a Base64 error reply;
            // a missing header makes equals throw NullPointerException.
            String success = http.getHeaderField("Success");
            if (success.equals("true"))
            {
                String temp = ConfigManager.getSystemConfig().getTempPath();
                // The file name comes from the request object, so it is confined to the temp
                // directory before anything is written.
                String archivePath = getUpdateArchivePath(temp, uRequest.updateFileName);
                FileUtils.rewrite(http.getResponseStream(), archivePath);

                // A rejected package throws from here, and checkServerUpdate has already removed
                // its extracted folder.
                final UpdateInfo update = checkUpdate(temp, archivePath,
                        LicenseManager.getInstance().getSupportUntil(), "server");

                if (update != null)
                {
                    // The stop runs on its own thread after a one-second sleep, so this method
                    // returns first instead of blocking during shutdown.
                    Thread thread = new Thread("Shutdown")
                    {
                        public void run()
                        {
                            try
                            {
                                sleep(1000);
                                // The literal "server" matches the type passed to checkUpdate, and
                                // the version and build come from the validated package.
                                ServerBackendService.getInstance().stopServer(
                                        update.updatePath, update.updateVersion,
                                        update.updateBuild, "server");
                            }
                            catch (Exception e)
                            {
                                // The calling method has already returned by now, so failures in
                                // the thread go to the central handler instead.
                                ErrorHandler.handleException(e);
                            }
                        }
                    };
                    thread.start();
                }
            }
            else
            {
                // When Success is not "true", the body is a Base64-encoded UpdateRequest that
                // carries the server's error message.
                StringWriter base64String = new StringWriter();
                FileUtils.rewrite(http.getResponseStream(), base64String);
                UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
            }
        }
        else
        {
            // Every non-200 status, 500 included, gets the generic status-code message here,
            // unlike the check methods, which decode a 500 body.
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
        }
    }

    /**
     * Same download, validate and deferred-stop flow as getServerUpdate, for a JRE package;
     * supportUntil is passed but checkUpdate ignores it for "jre", and updateBuild stays unset.
     */
    public static void getJREUpdate(UpdateRequest uRequest) throws Exception
    {
        UpdateConfig uConfig = ConfigManager.getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(ConfigManager.getNetworkConfig());

        http.sendUpdateRequest(uConfig.getJREUpdateUrl() + "/getVersion", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);

        if (http.getResponse() == 200)
        {
            String success = http.getHeaderField("Success");
            if (success.equals("true"))
            {
                String temp = ConfigManager.getSystemConfig().getTempPath();
                String archivePath = getUpdateArchivePath(temp, uRequest.updateFileName);
                FileUtils.rewrite(http.getResponseStream(), archivePath);

                final UpdateInfo update = checkUpdate(temp, archivePath,
                        LicenseManager.getInstance().getSupportUntil(), "jre");

                if (update != null)
                {
                    Thread thread = new Thread("Shutdown")
                    {
                        public void run()
                        {
                            try
                            {
                                sleep(1000);
                                ServerBackendService.getInstance().stopServer(
                                        update.updatePath, update.updateVersion,
                                        update.updateBuild, "jre");
                            }
                            catch (Exception e)
                            {
                                ErrorHandler.handleException(e);
                            }
                        }
                    };
                    thread.start();
                }
            }
            else
            {
                StringWriter base64String = new StringWriter();
                FileUtils.rewrite(http.getResponseStream(), base64String);
                UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
                throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
            }
        }
        else
        {
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
        }
    }

    /**
     * Asks getKeyUpdate for new extension and support keys and builds a resultMessage that lists
     * each key found and ends with the import prompt; nothing is stored here, since getKeyUpdate
     * adds the keys. With both lists empty, only the no-keys message is set and updateAvailable
     * keeps whatever the server sent.
     */
    public static UpdateRequest checkForKeyUpdate(boolean auto) throws Exception
    {
        UpdateConfig uConfig = ConfigManager.getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(ConfigManager.getNetworkConfig());

        UpdateRequest uRequest = LicenseManager.getInstance().buildUpdateRequest(UpdateProductTypes.serverKeyUpdate.getValue());
        uRequest.autoRequest = auto;

        http.sendUpdateRequest(uConfig.getKeyUpdateUrl() + "/getKeyUpdate", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);

        if (http.getResponse() == 200)
        {
            StringWriter base64String = new StringWriter();
            FileUtils.rewrite(http.getResponseStream(), base64String);
            UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());

            if (uResponse.success)
            {
                // Cleared first because the loops below append to it.
                uResponse.resultMessage = "";

                // Both lists must be non-null in a successful reply; size() <= 0 simply means
                // empty.
                if (uResponse.newProductExtKeys.size() <= 0 &&
                        uResponse.newSupportKeys.size() <= 0)
                {
                    uResponse.resultMessage = ThreadLocalizer.getRestLocalizer().noKeysAvailable;
                }
                else
                {
                    // Both flags are forced true whenever at least one key arrived, whatever the
                    // server set.
                    uResponse.updateUseable = true;
                    uResponse.updateAvailable = true;

                    // Two extension keys and one support key, for example, give three appended
                    // texts, one per key, followed by the import text.
                    for (String key : uResponse.newProductExtKeys)
                    {
                        uResponse.resultMessage = uResponse.resultMessage +
                                String.format(ThreadLocalizer.getRestLocalizer().extensionKeysFound, key);
                    }

                    for (String key : uResponse.newSupportKeys)
                    {
                        uResponse.resultMessage = uResponse.resultMessage +
                                String.format(ThreadLocalizer.getRestLocalizer().supportKeysFound, key);
                    }

                    uResponse.resultMessage = uResponse.resultMessage + ThreadLocalizer.getRestLocalizer().importKeys;
                }

                return uResponse;
            }

            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
        }
        else if (http.getResponse() == 500)
        {
            StringWriter base64String = new StringWriter();
            FileUtils.rewrite(http.getResponseStream(), base64String);
            UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
        }

        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
    }

    /**
     * Adds every extension and support key in the given request to the server license store and
     * appends the success text; with both lists empty, the request is left unchanged. Unlike
     * getAgentActivation, no check for keys already present is made before addLicenseKey.
     */
    public static void getKeyUpdate(UpdateRequest uRequest) throws Exception
    {
        if (uRequest.newProductExtKeys.size() > 0 || uRequest.newSupportKeys.size() > 0)
        {
            for (String key : uRequest.newProductExtKeys)
            {
                LicenseManager.getInstance().addLicenseKey(key);
            }

            for (String key : uRequest.newSupportKeys)
            {
                LicenseManager.getInstance().addLicenseKey(key);
            }

            // Appended to the existing message, so a request filled by checkForKeyUpdate ends up
            // with both the key list and the success text.
            uRequest.resultMessage = uRequest.resultMessage + ThreadLocalizer.getRestLocalizer().keyUpdateSuccess;
        }
    }

    /**
     * Sends the caller-built request to getActivationKey and adds every product, activation and
     * extension key from a successful reply to the agent's own license handler. A 200 reply
     * without success throws the raw server message with no localized wrapper, and a successful
     * message is written through the synchronous log.
     */
    public static UpdateRequest getAgentActivation(IAgentHandlers agentData, boolean auto, UpdateRequest uRequest) throws Exception
    {
        UpdateConfig uConfig = ConfigManager.getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(ConfigManager.getNetworkConfig());

        uRequest.autoRequest = auto;

        http.sendUpdateRequest(uConfig.getKeyUpdateUrl() + "/getActivationKey", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);

        if (http.getResponse() == 200)
        {
            StringWriter base64String = new StringWriter();
            FileUtils.rewrite(http.getResponseStream(), base64String);
            UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());

            if (uResponse.success)
            {
                for (String key : uResponse.productKeys)
                {
                    // Skips keys already in the agent's license map, so running the activation
                    // again does not add them a second time.
                    if (!agentData.getLicenseHandler().getAgentLicenses().getLicenses().containsKey(key))
                        agentData.getLicenseHandler().addLicenseKey(key);
                }

                for (String key : uResponse.activationKeys)
                {
                    if (!agentData.getLicenseHandler().getAgentLicenses().getLicenses().containsKey(key))
                        agentData.getLicenseHandler().addLicenseKey(key);
                }

                for (String key : uResponse.newProductExtKeys)
                {
                    if (!agentData.getLicenseHandler().getAgentLicenses().getLicenses().containsKey(key))
                        agentData.getLicenseHandler().addLicenseKey(key);
                }

                LogManager.logger.getLogSync().info(uResponse.resultMessage);
                return uResponse;
            }

            throw new Exception(uResponse.resultMessage);
        }
        else if (http.getResponse() == 500)
        {
            StringWriter base64String = new StringWriter();
            FileUtils.rewrite(http.getResponseStream(), base64String);
            UpdateRequest uResponse = UpdateRequest.fromBase64(base64String.toString());
            throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError500, uResponse.resultMessage));
        }

        throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, http.getResponse()));
    }

    /**
     * Refreshes the booked agent services from getAgentsServices: a 200 reply is Base64 XML mapped
     * to an AgentServiceList, which is then stored, resolved and saved. Any other status, or a
     * connection or parsing failure, is only logged and leaves the previous list in place. After
     * either outcome, initBookedService runs with an empty id, zero and false.
     */
    public static void checkAgentsServices() throws Exception
    {
        UpdateConfig uConfig = ConfigManager.getUpdateConfig();
        UpdateRequest uRequest = LicenseManager.getInstance().buildUpdateRequest(UpdateProductTypes.serverUpdate.getValue());
        HTTPSConnection http = getHTTPSConnection(ConfigManager.getNetworkConfig());
        // autoRequest is always true for this call; the check methods take it from their caller
        // instead.
        uRequest.autoRequest = true;

        try
        {
            http.sendUpdateRequest(uConfig.getKeyUpdateUrl() + "/getAgentsServices", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);

            int response = http.getResponse();

            if (response == 200)
            {
                StringWriter base64String = new StringWriter();
                FileUtils.rewrite(http.getResponseStream(), base64String);
                // Unlike the version checks, the decoded body here is XML for a service list, not
                // a serialized UpdateRequest.
                String xml = new String(Base64.decode(base64String.toString()));

                AgentServiceList asList = (AgentServiceList)XMLMapper.fromXML(xml, AgentServiceList.class);
                ServerManager.getInstance().setAgentsServices(asList);
                // setAgentsServices must run first, because resolve and save take no arguments and
                // work on the list that the manager holds.
                ServerManager.getInstance().resolveAgentsServices();
                ServerManager.getInstance().saveAgentsServices();
            }
            else
            {
                // Agent Services konnten nicht aktualisiert werden
                LogManager.logger.getLog().warning("Unable to retrieve ExampleVendor Service Licenses");
            }
        }
        catch (Exception ex)
        {
            // Server ist nicht erreichbar
            LogManager.logger.getLog().warning("Unable to connect to ExampleVendor Service License Services");
        }

        // Gebuchte Services initialisieren
        ExtensionManager.getInstance().initBookedService("", 0, false);
    }

    /**
     * Aligns the backup configuration with the booked backup target and returns true only when the
     * local backup config was changed. Status 9000 restores a held config from backupConfig.hold
     * and deletes that file. A 200 reply carries plain XML, not Base64, whose decoded config
     * replaces the current one when it differs. Other statuses and all exceptions are logged and
     * give false.
     */
    public static boolean getBackupService() throws Exception
    {
        boolean result = false;

        UpdateConfig uConfig = ConfigManager.getUpdateConfig();
        UpdateRequest uRequest = LicenseManager.getInstance().buildUpdateRequest(UpdateProductTypes.serverUpdate.getValue());
        HTTPSConnection http = getHTTPSConnection(ConfigManager.getNetworkConfig());
        uRequest.autoRequest = true;

        try
        {
            http.sendUpdateRequest(uConfig.getServerUpdateUrl() + "/getBackupTarget", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);

            int response = http.getResponse();

            if (response == 9000)
            {
                LogManager.logger.getLog().warning("No booked Backupservice found.");
                // The hold file is written only before the first replacement and deleted on
                // restore, so restoring it brings back the config that was in force before any
                // remote one was applied.
                if (new File(ConfigManager.getSystemConfig().getConfigPath() + "/backupConfig.hold").exists())
                {
                    ConfigManager.getBackupConfig().load(ConfigManager.getSystemConfig().getConfigPath(), "backupConfig.hold");
                    ConfigManager.getBackupConfig().save(ConfigManager.getSystemConfig().getConfigPath(), true, false);
                    new File(ConfigManager.getSystemConfig().getConfigPath() + "/backupConfig.hold").delete();
                    result = true;
                }
            }
            else if (response == 200)
            {
                StringWriter xml = new StringWriter();
                FileUtils.rewrite(http.getResponseStream(), xml);
                BackupConfig backupConfig = (BackupConfig)XMLMapper.fromXML(xml.toString(), BackupConfig.class);
                // The password is decoded before the equals check, so the comparison with the
                // current config uses the decoded value.
                backupConfig.setBackupPassword(decodePassword(backupConfig.getBackupPassword()));
                // An identical target leaves both files untouched and the method returns false.
                if (!backupConfig.equals(ConfigManager.getBackupConfig()))
                {
                    // cache alte config und setze dann neue
                    if (!new File(ConfigManager.getSystemConfig().getConfigPath() + "/backupConfig.hold").exists())
                    {
                        // Saved only when no hold file exists yet, so later target changes keep
                        // the original config instead of overwriting it with an intermediate one.
                        ConfigManager.getBackupConfig().save(ConfigManager.getSystemConfig().getConfigPath(), true,
                                "backupConfig.hold");
                    }
                    ConfigManager.setBackupConfig(backupConfig);
                    ConfigManager.getBackupConfig().save(ConfigManager.getSystemConfig().getConfigPath(), true, false);
                    result = true;
                }
            }
            else
            {
                LogManager.logger.getLog().warning("Unable to retrieve ExampleVendor Backup Services");
            }
        }
        catch (Exception ex)
        {
            LogManager.logger.getLog().warning("Unable to connect to ExampleVendor Backup License Services");
        }

        return result;
    }

    /**
     * Base64-decodes the value and decrypts it with Utils.passwordDecrypt, turning the bytes into
     * text with the platform default charset. A null or empty input, or any decryption failure,
     * returns the argument unchanged, so a value that is not encrypted passes through.
     */
    protected static String decodePassword(String password)
    {
        if (!StringUtils.isNullOrEmpty(password))
        {
            byte[] pwdBytes = DatatypeConverter.parseBase64Binary(password);

            byte[] crypted = DatatypeConverter.parseBase64Binary(password);
            try {
                pwdBytes = Utils.passwordDecrypt("DECRYPT_KEY_PLACEHOLDER", crypted);
                return new String(pwdBytes);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return password;
    }

    /**
     * Books (bookingType 1) or cancels a service type for an agent through bookAgentsServices,
     * replaces the local entry with the returned one, saves the list and initialises the service.
     * Statuses 200 and 220 both carry a list, and 220 becomes an already-booked or not-booked
     * error only after that list is stored. Every other status and any exception ends as the
     * localized no-connection error.
     */
    public static void bookAgentsServices(String agentId, int serviceType, int bookingType) throws Exception
    {
        /* Prüfen ob Agent Aktiv ist. */
        if (bookingType == 1)
        {
            // Only activation is blocked for inactive agents, so cancelling still works; getAgent
            // must know the id for the flag to be read.
            if (ServerManager.getInstance().getAgent(agentId).agentInactive)
            {
                LogManager.logger.getLog().warning(
                        "Failed to activate AgentService Type: " + serviceType +
                                " for AgentId: " + agentId + ". Agent flagged as inactive.");

                throw new LoggedException(ThreadLocalizer.getRestLocalizer().agentInactive);
            }
        }

        UpdateConfig uConfig = ConfigManager.getUpdateConfig();
        UpdateRequest uRequest = LicenseManager.getInstance().buildUpdateRequest(UpdateProductTypes.serverUpdate.getValue());
        HTTPSConnection http = getHTTPSConnection(ConfigManager.getNetworkConfig());
        uRequest.autoRequest = true;

        // The starting value is neither 220 nor 230, and every path that leaves the try normally
        // has overwritten it with the real status.
        int response = 9000;

        try
        {
            uRequest.bookingClientId = agentId;
            uRequest.bookingServiceType = serviceType;
            uRequest.bookingType = bookingType;

            http.sendUpdateRequest(uConfig.getKeyUpdateUrl() + "/bookAgentsServices", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);

            response = http.getResponse();

            if (response == 200 || response == 220)
            {
                // 200=OK, Service wurde gebucht/deactiviert | 220= Fehler, Service bereits gebucht/nicht gebucht
                StringWriter base64String = new StringWriter();
                FileUtils.rewrite(http.getResponseStream(), base64String);
                String xml = new String(Base64.decode(base64String.toString()));

                AgentServiceList asList = (AgentServiceList)XMLMapper.fromXML(xml, AgentServiceList.class);
                AgentService bookedService = asList.getAgentService(agentId, serviceType);

                // Aktualisiere Services
                AgentService oldService = ServerManager.getInstance().getAgentsServices().getAgentService(agentId, serviceType);
                // Removing the old entry before adding the returned one keeps a single entry for
                // this agent and service type, provided there was at most one before.
                if (oldService != null)
                {
                    ServerManager.getInstance().getAgentsServices().remove(oldService);
                }

                ServerManager.getInstance().getAgentsServices().add(bookedService);
                ServerManager.getInstance().saveAgentsServices();
            }
            else if (response == 230)
            {
                // Status 230 only logs here and is turned into an exception after the try.
                LogManager.logger.getLog().warning("Unknown or Invalid DealerCode in Service booking request");
            }
            else
            {
                // Agent Services konnten nicht aktualisiert werden
                LogManager.logger.getLog().warning("Unable to retrieve external Service Licenses");
                // This throw lies inside the try, so the catch below replaces it with the
                // no-connection message.
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().updateServerError);
            }
        }
        catch (Exception ex)
        {
            // Server ist nicht erreichbar
            LogManager.logger.getLog().warning("Unable to connect to external Service License Services");
            // Every failure in the request, in decoding or in the list update ends here as
            // updateServerNoConnect.
            throw new LoggedException(ThreadLocalizer.getRestLocalizer().updateServerNoConnect);
        }

        // Fehler melden
        if (response == 220)
        {
            // The list was already updated above for 220; only now is the status reported, as
            // already booked for activation and as not booked for cancellation.
            if (bookingType == 1)
            {
                LogManager.logger.getLog().warning(
                        "Failed to activate AgentService Type: " + serviceType +
                                " for AgentId: " + agentId + ". Service already booked");

                throw new LoggedException(ThreadLocalizer.getRestLocalizer().serviceAlreadyBooked);
            }
            else
            {
                LogManager.logger.getLog().warning(
                        "Failed to deactivate AgentService Type: " + serviceType +
                                " for AgentId: " + agentId + ". Service not booked");

                throw new LoggedException(ThreadLocalizer.getRestLocalizer().serviceNotBooked);
            }
        }
        else if (response == 230)
        {
            // 230 is reported with the generic status text, and no service is initialised.
            throw new LoggedException(String.format(ThreadLocalizer.getRestLocalizer().updateServerError, response));
        }

        // Lade Service
        ExtensionManager.getInstance().initBookedService(agentId, serviceType, true);
    }

    /**
     * Same booking flow and endpoint as bookAgentsServices, with the server id as the booking
     * client. It has no inactive-agent check, and 230 is reported as a missing customer name
     * instead of a generic status error.
     */
    public static void bookServerServices(String serverId, int serviceType, int bookingType) throws Exception
    {
        UpdateConfig uConfig = ConfigManager.getUpdateConfig();
        UpdateRequest uRequest = LicenseManager.getInstance().buildUpdateRequest(UpdateProductTypes.serverUpdate.getValue());
        HTTPSConnection http = getHTTPSConnection(ConfigManager.getNetworkConfig());
        uRequest.autoRequest = true;

        int response = 9000;

        try
        {
            uRequest.bookingClientId = serverId;
            uRequest.bookingServiceType = serviceType;
            uRequest.bookingType = bookingType;

            http.sendUpdateRequest(uConfig.getKeyUpdateUrl() + "/bookAgentsServices", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);

            response = http.getResponse();

            if (response == 200 || response == 220)
            {
                // 200=OK, Service wurde gebucht/deactiviert | 220= Fehler, Service bereits gebucht/nicht gebucht
                StringWriter base64String = new StringWriter();
                FileUtils.rewrite(http.getResponseStream(), base64String);
                String xml = new String(Base64.decode(base64String.toString()));

                AgentServiceList asList = (AgentServiceList)XMLMapper.fromXML(xml, AgentServiceList.class);
                AgentService bookedService = asList.getAgentService(serverId, serviceType);

                // Aktualisiere Services
                AgentService oldService = ServerManager.getInstance().getAgentsServices().getAgentService(serverId, serviceType);
                if (oldService != null)
                {
                    ServerManager.getInstance().getAgentsServices().remove(oldService);
                }

                ServerManager.getInstance().getAgentsServices().add(bookedService);
                ServerManager.getInstance().saveAgentsServices();
            }
            else if (response == 230)
            {
                // wird nach dem Request gemeldet
            }
            else
            {
                // Agent Services konnten nicht aktualisiert werden
                LogManager.logger.getLog().warning("Unable to retrieve external Service Licenses");
                throw new LoggedException(ThreadLocalizer.getRestLocalizer().updateServerError);
            }
        }
        catch (Exception ex)
        {
            // Server ist nicht erreichbar
            LogManager.logger.getLog().warning("Unable to connect to external Service License Services");
            throw new LoggedException(ThreadLocalizer.getRestLocalizer().updateServerNoConnect);
        }

        // Fehler melden
        if (response == 220)
        {
            if (bookingType == 1)
            {
                LogManager.logger.getLog().warning(
                        "Failed to activate ServerService Type: " + serviceType +
                                " for ServerId: " + serverId + ". Service already booked");

                throw new LoggedException(ThreadLocalizer.getRestLocalizer().serviceAlreadyBooked);
            }
            else
            {
                LogManager.logger.getLog().warning(
                        "Failed to deactivate ServerService Type: " + serviceType +
                                " for ServerId: " + serverId + ". Service not booked");

                throw new LoggedException(ThreadLocalizer.getRestLocalizer().serviceNotBooked);
            }
        }
        else if (response == 230)
        {
            LogManager.logger.getLog().warning(
                    "Customer name not set. Without customer name service booking not possible.");

            throw new LoggedException(ThreadLocalizer.getRestLocalizer().serviceBookingWithoutCustomerName);
        }

        // Lade Service
        ExtensionManager.getInstance().initBookedService(serverId, serviceType, true);
    }

    /**
     * Returns the full subject DN string of the certificate stored in server.jks, for example
     * "CN=host, O=org". A missing keystore, a null certificate or a load failure gives an empty
     * string, and a failure is also passed to ErrorHandler.
     */
    public static String getCertCn() throws Exception
    {
        if (!new File(ConfigManager.getSystemConfig().getCertPath()+"/server.jks").exists())
            return "";

        try {
            // Uses the same fixed alias and keystore password as checkCertificateUpdate and its
            // PKCS#12 import.
            X509Certificate ca = CertLoader.loadCertificate("simpleclicks", "KEYSTORE_PASSWORD".toCharArray(),
                    ConfigManager.getSystemConfig().getCertPath()+"/server.jks");

            if (ca != null)
            {
                return ca.getSubjectDN().toString();
            }
        }
        catch (Exception e2)
        {
            ErrorHandler.handleException(e2);
            return "";
        }
        return "";
    }

    /**
     * Renews the server certificate only when the installed one has one of three exact wildcard
     * subjects. It sends subject and validity to getCertUpdate, and on a 200 reply with Success
     * "true" it imports the returned PKCS#12 file into server.jks and schedules a restart. Other
     * certificates, a missing keystore and status 9000 change nothing, and failures are logged or
     * handled, never thrown.
     */
    public static void checkCertificateUpdate() throws Exception
    {
        if (!new File(ConfigManager.getSystemConfig().getCertPath()+"/server.jks").exists())
            return;
        UpdateConfig uConfig = ConfigManager.getUpdateConfig();
        HTTPSConnection http = getHTTPSConnection(ConfigManager.getNetworkConfig());
        try
        {
            X509Certificate ca = CertLoader.loadCertificate("simpleclicks", "KEYSTORE_PASSWORD".toCharArray(),
                    ConfigManager.getSystemConfig().getCertPath()+"/server.jks");

            if (ca != null)
            {
                LogManager.logger.getLog().info("Installed Server Certificate: "+ca.getSubjectDN());

                // Exact comparison of the whole DN string, so a subject with further attributes
                // such as O= does not match.
                if (ca.getSubjectDN().toString().equals("CN=*.vendor-a.example") ||
                        ca.getSubjectDN().toString().equals("CN=*.vendor-b.example") ||
                        ca.getSubjectDN().toString().equals("CN=*.vendor-c.example"))
                {
                    // The request carries the subject together with the notBefore and notAfter
                    // dates of the installed certificate.
                    UpdateRequest uRequest = LicenseManager.getInstance().buildCertUpdateRequest(
                            ca.getSubjectDN().toString(), ca.getNotBefore(), ca.getNotAfter());
                    uRequest.autoRequest = true;

                    try
                    {
                        http.sendUpdateRequest(uConfig.getServerUpdateUrl() + "/getCertUpdate", uRequest.productId, uConfig.getUpdateLogin(), uConfig.getUpdatePasswd(), uRequest);

                        int response = http.getResponse();

                        if (response == 9000)
                        {
                            LogManager.logger.getLog().warning("No Certificate Update found.");
                        }
                        else if (response == 200)
                        {
                            String success = http.getHeaderField("Success");
                            // A missing Success header throws here and ends in the enclosing
                            // catch, which logs the connection warning.
                            if (success.equals("true"))
                            {
                                // The same generated name is used for writing, importing and
                                // deleting the downloaded file in the temp directory.
                                String certFileName = FileUtils.getUniqueName("pfx");

                                try
                                {
                                    // Import Cert
                                    LogManager.logger.getLog().info("Installing updated Server Certificate.");

                                    FileUtils.rewrite(http.getResponseStream(), ConfigManager.getSystemConfig().getTempPath()+"/"+certFileName);
                                    CertLoader.importPKCS12File(ConfigManager.getSystemConfig().getCertPath()+"/server.jks", "KEYSTORE_PASSWORD", ConfigManager.getSystemConfig().getTempPath()+"/"+certFileName, "PFX_PASSWORD");
                                    // Submitted only if the import did not throw; it runs on a new
                                    // single-thread executor, so this method goes on to the
                                    // finally block while the restart waits one second, and
                                    // restart errors are dropped.
                                    Executors.newSingleThreadExecutor().submit(new Thread()
                                    {
                                        public void run()
                                        {
                                            try
                                            {
                                                sleep(1000);
                                                ServerBackendService.getInstance().restartServer();
                                            }
                                            catch (Exception e)
                                            {
                                            }
                                        }
                                    });
                                }
                                catch (Exception ex)
                                {
                                    ErrorHandler.handleException(ex);
                                }
                                finally
                                {
                                    // Deletes the downloaded certificate file whether or not the
                                    // import succeeded.
                                    if (FileUtils.exists(ConfigManager.getSystemConfig().getTempPath()+"/"+certFileName))
                                        FileUtils.delete(ConfigManager.getSystemConfig().getTempPath()+"/"+certFileName);
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        LogManager.logger.getLog().warning("Unable to connect to ExampleVendor Certificate Services");
                    }
                }
            }
        }
        catch (Exception e2)
        {
            // Keystore load failures are handed to ErrorHandler rather than thrown, so callers
            // never see an exception from this method.
            ErrorHandler.handleException(e2);
        }
    }

    /**
     * Builds a new connection for each call with a timeout of 10000 and the proxy settings from
     * NetworkConfig; no connection is shared between the methods above.
     */
    private static HTTPSConnection getHTTPSConnection(NetworkConfig networkConfig)
    {
        HTTPSConnection http = new HTTPSConnection();
        http.setTimeout(10000);
        http.setTrusted(null);
        http.setProxyServer(networkConfig.getProxyServer());
        http.setProxyPort(networkConfig.getProxyPort());
        http.setProxyUser(networkConfig.getProxyUser());
        http.setProxyPassword(networkConfig.getProxyPassword());
        http.setProxyUseDefault(networkConfig.isProxyUseDefault());
        return http;
    }
}
