/*
 * Keeps one shared instance that turns the license keys stored in the server configuration into
 * license counts, support and license dates, and per-agent license flags, and builds update and
 * activation request messages from them. processLicenses is the main pass: it clears agent flags
 * and counters, checks the service release date against the support date, checks the MAC address
 * and lock state, totals activated client licenses from the keys, recomputes the support date and
 * then hands licenses to agents in list order. addLicenseKey decodes and validates a new key,
 * removes the existing keys it replaces, saves the configuration and reruns the pass. Between
 * passes, applyLicense and removeLicense adjust the shared counters, and checkKeys reruns the
 * calculation when the number of active tracked keys has changed.
 */
package components.server.manager;

import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.license.LicenseInfo;
import components.base.license.LicenseKey;
import components.base.license.LicenseKeyList;
import components.base.license.LicenseKeyTypes;
import components.base.license.LicenseResult;
import components.base.license.ProductTypes;
import components.base.license.RuntimeUnits;
import components.base.log.LogManager;
import components.base.mapper.DateAdapter;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.version.UpdateRequest;
import components.server.agentdata.Agent;
import components.server.agentdata.AgentList;
import components.server.backend.soap.objects.ServerAccounting;
import components.server.configuration.ServerConfig;
import components.server.locale.ThreadLocalizer;

import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Verwaltet alle Lizenz-Informationen und rechnet diese durch
 * 
 * Es wird sichergestellt dass soviele Lizenzen aktiviert sind wie für
 * Clients nötig und dass keine Clients aktiviert sind, die nicht lizenziert
 * sind
 */
@XmlRootElement
public class LicenseManager {
	/**
	 * Shared instance, created and processed by getNewInstance; getInstance returns null until
	 * then.
	 */
	private static LicenseManager instance = null;

	/**
	 * Read from the server configuration when the instance is created; used as the product id in
	 * server requests and as the agent id of generated demo keys.
	 */
	protected String serverId;
	/**
	 * Refreshed from the configuration on every calculateActiveLicenses run.
	 */
	protected String serverMac;

	/**
	 * Support licenses counted from activation and support keys under active SCServer product keys
	 * in calculateActiveLicenses.
	 */
	private int activatedSupportLicenses = 0;
	/**
	 * Number of activation keys that were counted at the last calculation; checkKeys compares the
	 * current number of active keys against it.
	 */
	private int activationKeys = 0;
	/**
	 * Number of active SCServer demo keys counted at the last calculation, which happens when no
	 * product key exists.
	 */
	private int demoKeys = 0;
	/**
	 * Set when an activation key has a nonzero license runtime, a flat key has an activation key,
	 * or a demo key is active; checkKeys does nothing while it is false.
	 */
	private boolean trackKeys = false;
	/**
	 * Total licenses of active SCServer product keys, or of active SCServer demo keys when there
	 * is no product key.
	 */
	private int clientLicenses = 0;
	/**
	 * Licenses covered by activation keys within their product key's limit, or by demo keys;
	 * applyLicense does not assign beyond it unless flat licensing is enabled.
	 */
	private int activatedClientLicenses = 0;
	/**
	 * Agents given a license since the last reset; neededLicenses moves with it, and
	 * missingLicenses counts agents that were refused one.
	 */
	private int assignedLicenses = 0;
	private int missingLicenses = 0;
	private int neededLicenses = 0;
	/**
	 * Number of active SCServerFlat product keys; flatEnabled becomes true once one of them has an
	 * activation key, which removes the assignment limit.
	 */
	private int flatKeys = 0;
	private boolean flatEnabled = false;
	/**
	 * Set by an activated interface product key or an active demo key, and cleared in
	 * resetLicenses.
	 */
	private boolean interfaceEnabled = false;
	private boolean successEnabled = false;
	private boolean xmlClientEnabled = false;
	/**
	 * Mirrors the widget flag of the server configuration; it is synced at the end of
	 * processLicenses.
	 */
	private boolean widgetServiceEnabled = false;

	/**
	 * Cached support date; null means getSupportUntil recomputes it on the next call. It is
	 * serialized through DateAdapter.
	 */
	@XmlJavaTypeAdapter(DateAdapter.class)
	private Date supportUntil = null;

	/**
	 * Prüft ob Lizenz vorhanden ist
	 * 
	 * @param agent
	 * @return
	 */
	public boolean checkLicense(Agent agent) {
		// Reads only the flag that applyLicense and removeLicense set; no counters change.
		if (!agent.hasLicense) {
			// keine Lizenz vorhanden
			return false;
		}
		return true;
	}

	/**
	 * Creates and processes the instance once; later calls return it without reprocessing. The
	 * instance is assigned before processLicenses runs, so if processing throws, the field stays
	 * set and later calls do not retry.
	 */
	public static LicenseManager getNewInstance() throws Exception {
		if (instance == null) {
			instance = new LicenseManager();
			instance.serverId = instance.getServerLicenses().getServerId();
			instance.processLicenses();

		}
		return instance;
	}

	/**
	 * Does not create the instance; callers get null before getNewInstance has run.
	 */
	public static LicenseManager getInstance() {
		return instance;
	}

	/**
	 * Fetches the configuration from ConfigManager on every call, so this class holds no copy of
	 * the key list.
	 */
	public ServerConfig getServerLicenses() {
		return ConfigManager.getServerConfig();
	}

	public void processLicenses() throws Exception {
		// Clears agent flags and counters first, so that the assignment below starts from zero.
		resetLicenses();

		// Release-Datum prüfen
		checkProductSupport();

		// MAC Gültigkeit prüfen
		checkProductLicense();

		// Lizenzen anwenden
		activatedClientLicenses = calculateActiveLicenses();

		// Support-Datum ermitteln
		supportUntil = null;
		// checkProductSupport above already called getSupportUntil, and that result was computed
		// with the previous pass's activatedClientLicenses; clearing the cache and calling again
		// recomputes the date with the fresh count.
		getSupportUntil();

		// alle Agents Prüfen für benötigte Lizenzen
		if (ServerManager.getInstance().getAgents() != null) {
			// Licenses are handed out in agent list order; once activated licenses run out, the
			// remaining agents are counted as missing.
			applyLicense(ServerManager.getInstance().getAgents());
		}

		widgetServiceEnabled = getServerLicenses().isWidgetServiceEnabled();
	}

	/**
	 * Nachricht für Update-Anfrage erstellen
	 * 
	 * @param productType
	 * @return
	 * @throws Exception
	 */
	public UpdateRequest buildUpdateRequest(int productType) throws Exception {

		// Supplies the managed and unmanaged device counts for the request.
		ServerAccounting acountingData = ServerManager.getInstance().getAccountingData(false);

		UpdateRequest updateRequest = new UpdateRequest();
		LicenseKeyList licList = getServerLicenses().getLicenses();

		updateRequest.productId = serverId;
		updateRequest.productType = productType;
		updateRequest.productBrand = Branding.brand;
		updateRequest.osVersion = RuntimeUtils.getInstance().osVersion;
		updateRequest.osName = RuntimeUtils.getInstance().osName;
		updateRequest.osArch = RuntimeUtils.getInstance().osArch;
		updateRequest.productSupportUntil = getSupportUntil();
		updateRequest.productLicenseUntil = getLicenseUntil();
		updateRequest.dealerNo = ContactManager.getInstance().getClient().contactNo;
		// These counters reflect the last pass plus any later applyLicense and removeLicense
		// calls.
		updateRequest.usedLicenses = assignedLicenses;
		updateRequest.activatedLicenses = activatedClientLicenses;
		updateRequest.neededLicenses = neededLicenses;
		updateRequest.managedDevices = acountingData.devicesManaged;
		updateRequest.unmanagedDevices = acountingData.devicesUnmanaged;
		updateRequest.javaVersion = RuntimeUtils.getInstance().javaVersion;
		updateRequest.javaVendor = RuntimeUtils.getInstance().javaVendor;
		updateRequest.javaMajorVersion = RuntimeUtils.getInstance().javaMajorVersion;
		updateRequest.javaSpecVersion = RuntimeUtils.getInstance().javaSpecVersion;

		// productType decides which extra fields are filled: 98 sets only the product line, 99
		// adds nothing here, 4 and 5 add version data from the server.service package, and 5 also
		// attaches key strings; any other value leaves these fields unset.
		switch (productType) {
		case 98:
			updateRequest.productLine = "manager";
			break;
		case 99:
			// Funktionalität befindet sich in buildCertUpdateRequest
			break;
		case 4:
			updateRequest.productLine = RuntimeUtils.getInstance().getPackage("server.service").specificationTitle;
			updateRequest.productBuildno = RuntimeUtils.getInstance().getPackage("server.service").specificationVendor;
			updateRequest.productVersion = updateRequest.productMainVersion = RuntimeUtils.getInstance()
					.getPackage("server.service").implementationVersion;
			// specificationVersion must match dd.MM.yyyy; any other text makes parse throw
			// ParseException out of this method.
			updateRequest.productReleaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(
					RuntimeUtils.getInstance().getPackage("server.service").specificationVersion);
			break;
		case 5:
			updateRequest.productLine = RuntimeUtils.getInstance().getPackage("server.service").specificationTitle;
			updateRequest.productVersion = updateRequest.productMainVersion = RuntimeUtils.getInstance()
					.getPackage("server.service").implementationVersion;
			updateRequest.productBuildno = RuntimeUtils.getInstance().getPackage("server.service").specificationVendor;
			updateRequest.productReleaseDate = new SimpleDateFormat("dd.MM.yyyy").parse(
					RuntimeUtils.getInstance().getPackage("server.service").specificationVersion);

			// Produkt Key-Liste anhängen
			for (LicenseKey key : licList.getByType(LicenseKeyTypes.ProductKey)) {
				updateRequest.productKeys.add(key.getLicenseKey());
			}

			// Addon Key-Liste anhängen
			for (LicenseKey key : licList.getByType(LicenseKeyTypes.ProductExtensionKey)) {
				updateRequest.productExtKeys.add(key.getLicenseKey());
			}

			// Support Key-Liste anhängen
			for (LicenseKey key : licList.getByType(LicenseKeyTypes.SupportKey)) {
				updateRequest.supportKeys.add(key.getLicenseKey());
			}

			break;
		default:

		}

		return updateRequest;

	}

	/**
	 * Fills the common server fields with product type 99 and puts the certificate subject into
	 * productLine and the validity dates into the two release-date fields; no device counts are
	 * included.
	 */
	public UpdateRequest buildCertUpdateRequest(String dn, Date validFrom, Date validUntil) throws Exception {
		UpdateRequest updateRequest = new UpdateRequest();

		updateRequest.productId = serverId;
		updateRequest.productType = 99;
		updateRequest.productBrand = Branding.brand;
		updateRequest.osVersion = RuntimeUtils.getInstance().osVersion;
		updateRequest.osName = RuntimeUtils.getInstance().osName;
		updateRequest.osArch = RuntimeUtils.getInstance().osArch;
		updateRequest.productSupportUntil = getSupportUntil();
		updateRequest.productLicenseUntil = getLicenseUntil();
		updateRequest.dealerNo = ContactManager.getInstance().getClient().contactNo;
		updateRequest.usedLicenses = assignedLicenses;
		updateRequest.activatedLicenses = activatedClientLicenses;
		updateRequest.neededLicenses = neededLicenses;
		updateRequest.productLine = dn;
		updateRequest.updateReleaseDate = validFrom;
		updateRequest.productReleaseDate = validUntil;
		updateRequest.javaVersion = RuntimeUtils.getInstance().javaVersion;
		updateRequest.javaVendor = RuntimeUtils.getInstance().javaVendor;
		updateRequest.javaMajorVersion = RuntimeUtils.getInstance().javaMajorVersion;
		updateRequest.javaSpecVersion = RuntimeUtils.getInstance().javaSpecVersion;

		return updateRequest;
	}

	/**
	 * Aktivierungsschlüssel für Agents erstellen
	 * 
	 * @param agentId
	 * @param produktKey
	 * @return
	 * @throws Exception
	 */
	public UpdateRequest buildAgentActivationRequest(String agentId, String produktKey, LicenseKeyList licList)
			throws Exception {
		UpdateRequest updateRequest = new UpdateRequest();

		// The agent's id is used as the product id, unlike the server requests, which use
		// serverId.
		updateRequest.productId = agentId;
		updateRequest.productType = 1;
		updateRequest.productBrand = Branding.brand;
		updateRequest.osVersion = RuntimeUtils.getInstance().osVersion;
		updateRequest.osName = RuntimeUtils.getInstance().osName;
		updateRequest.osArch = RuntimeUtils.getInstance().osArch;
		updateRequest.productSupportUntil = getSupportUntil();
		updateRequest.productLicenseUntil = getLicenseUntil();
		updateRequest.dealerNo = ContactManager.getInstance().getClient().contactNo;
		// Customer data comes from the agent's contact handler, so the agent must have one or this
		// line fails.
		updateRequest.customerNo = AgentManager.getInstance().getContactHandler(agentId).getCustomer().contactNo;
		updateRequest.customerName = AgentManager.getInstance().getContactHandler(agentId).getCustomer().company;
		updateRequest.productLine = RuntimeUtils.getInstance().getPackage("server.service").specificationTitle;
		updateRequest.productVersion = updateRequest.productMainVersion = RuntimeUtils.getInstance()
				.getPackage("server.service").implementationVersion;
		updateRequest.productBuildno = RuntimeUtils.getInstance().getPackage("server.service").specificationVendor;
		updateRequest.productReleaseDate = new SimpleDateFormat("dd.MM.yyyy")
				.parse(RuntimeUtils.getInstance().getPackage("server.service").specificationVersion);
		// Sends the single given product key plus the extension keys of the passed list, not of
		// the server's own list.
		updateRequest.productKeys.add(produktKey);
		updateRequest.javaVersion = RuntimeUtils.getInstance().javaVersion;
		updateRequest.javaVendor = RuntimeUtils.getInstance().javaVendor;
		updateRequest.javaMajorVersion = RuntimeUtils.getInstance().javaMajorVersion;
		updateRequest.javaSpecVersion = RuntimeUtils.getInstance().javaSpecVersion;

		// Addon Key-Liste anhängen
		for (LicenseKey key : licList.getByType(LicenseKeyTypes.ProductExtensionKey)) {
			updateRequest.productExtKeys.add(key.getLicenseKey());
		}

		return updateRequest;
	}

	/**
	 * Prüft das Release-Datum gegen das Support-Datum
	 * 
	 * Liegt das Release-Datum des Server Dienstes nach dem Support-Datum der
	 * Lizenz, so wird ein Hinweis in die Log geschrieben und der Support als
	 * ungültig markiert
	 * 
	 * @throws ParseException
	 */
	private void checkProductSupport() throws ParseException {

		// Without the server.service package, support is marked valid and no date comparison takes
		// place.
		if (RuntimeUtils.getInstance().getPackage("server.service") == null) {
			getServerLicenses().setSupportInvalid(false);
			return;
		}

		Date releaseDate = null;
		// A release date is parsed only when specificationVersion is non-empty; otherwise the
		// comparison below is skipped.
		if (!StringUtils.isNullOrEmpty(RuntimeUtils.getInstance().getPackage("server.service").specificationVersion)) {
			releaseDate = new SimpleDateFormat("dd.MM.yyyy")
					.parse(RuntimeUtils.getInstance().getPackage("server.service").specificationVersion);
		}
		// Local variable hiding the field; getSupportUntil may return the cached date.
		Date supportUntil = getSupportUntil();

		// Without a support date, support is invalid; with a support date but no release date, the
		// flag is left as it was.
		if (supportUntil != null) {
			if (releaseDate != null) {
				// Strictly after: a release on the support date itself still counts as supported.
				if (releaseDate.after(supportUntil)) {
					// ungültiger support - Update auf aktuelle Version erzwingen
					LogManager.logger.getLog().severe(Branding.serverName
							+ " License does not contain support. Updating to this Version is not allowed. All Licenses disabled now!");
					getServerLicenses().setSupportInvalid(true);
				} else {
					getServerLicenses().setSupportInvalid(false);
				}
			}
		} else {
			// ungültiger support - Update auf aktuelle Version erzwingen
			getServerLicenses().setSupportInvalid(true);
		}

	}

	/**
	 * Marks the license file invalid when the configured MAC does not match this host; without a
	 * NetworkManager the invalid flag is left unchanged.
	 */
	private void checkProductLicense() throws SocketException {
		if (NetworkManager.getInstance() != null) {
			if (!NetworkManager.getInstance().checkMac(getServerLicenses().getMacAddress())) {
				// keine gültige Lizenz für diese Server-Adapter
				LogManager.logger.getLog()
						.severe(Branding.serverName + " Licenses File not valid. Deactivating all Licenses.");
				getServerLicenses().setInvalid(true);
			} else {
				getServerLicenses().setInvalid(false);
			}
		}
		// A lock sets the file invalid even when the MAC check above passed.
		if (getServerLicenses().isLicenseLocked()) {
			// Lizenzen gesperrt
			LogManager.logger.getLog().severe(Branding.serverName + " Licenses Locked. Deactivating all Licenses.");
			getServerLicenses().setInvalid(true);
		}

	}

	/**
	 * Produktschlüssel zurückgeben
	 * 
	 * @return
	 */
	public String getProductKey() {
		// Returns the first SCServerFlat product key, or an empty string when there is none, even
		// if SCServer product keys exist.
		LicenseKeyList licList = getServerLicenses().getLicenses();
		LicenseKeyList keyList = licList.getByType(LicenseKeyTypes.ProductKey);
		for (LicenseKey key : keyList) {
			if (key.getProductType() == ProductTypes.SCServerFlat) {
				return key.getLicenseKey();
			}
		}
		return "";
	}

	/**
	 * Support-Datum zurückgeben
	 * 
	 * es wird das höchste Support-Datum ermittelt
	 * 
	 * @return
	 */
	public synchronized Date getSupportUntil() {
		// Cached value; resetLicenses and processLicenses clear it to force a recomputation.
		if (supportUntil != null) {
			return supportUntil;
		}
		LicenseKeyList licList = getServerLicenses().getLicenses();
		// Product, extension, support and demo keys all contribute support dates.
		LicenseKeyList keyList = licList.getByType(LicenseKeyTypes.ProductKey);
		keyList.addAll(licList.getByType(LicenseKeyTypes.ProductExtensionKey));
		keyList.addAll(licList.getByType(LicenseKeyTypes.SupportKey));
		keyList.addAll(licList.getByType(LicenseKeyTypes.DemoKey));
		Date result;
		Date maxActive = null;
		Date maxInactive = null;
		int activatedSupport = 0;
		for (LicenseKey key : keyList) {
			// SimplePrint and interface keys neither add support licenses nor affect the date.
			if ((key.getProductType() == ProductTypes.SimplePrint)
					|| (key.getProductType() == ProductTypes.SCServerInterface)
					|| (key.getProductType() == ProductTypes.SCSuccessInterface)) {
				continue;
			}
			activatedSupport += key.getActivatedSupportLicesenses();
			// Latest dates are kept separately for keys with and without active support; a null
			// date never replaces a non-null maximum.
			if (key.isSupportActive()) {
				if (maxActive != null) {
					Date until = key.getSupportUntil();
					if ((until != null) && (until.compareTo(maxActive) > 0)) {
						maxActive = until;
					}
				} else {
					maxActive = key.getSupportUntil();
				}
			} else {
				if (maxInactive != null) {
					Date until = key.getSupportUntil();
					if ((until != null) && (until.compareTo(maxInactive) > 0)) {
						maxInactive = until;
					}
				} else {
					maxInactive = key.getSupportUntil();
				}
			}
		}
		// Each group falls back to the other, so the result is null only when no key supplied a
		// date.
		if (maxInactive == null) {
			maxInactive = maxActive;
		}
		if (maxActive == null) {
			maxActive = maxInactive;
		}

		// Integer division rounds the threshold down to whole hundreds: with 250 activated client
		// licenses it is 250/100*80 = 160, so 150 activated support licenses picks the inactive
		// date, while 160 or more picks the active one; below 100 the threshold is 0 and the
		// active date wins.
		if (activatedSupport < activatedClientLicenses / 100 * 80) {
			result = maxInactive;
		} else {
			result = maxActive;
		}

		// Cached until the next reset, so later calls ignore key changes until then.
		supportUntil = result;
		return result;
	}

	/**
	 * Lizenz-Datum zurückgeben
	 * 
	 * es wird das höchste Lizenz-Datum ermittelt
	 * 
	 * @return
	 */
	public synchronized Date getLicenseUntil() {
		if (supportUntil != null) {
			return supportUntil;
		}
		// Product, extension and demo keys are used here; support keys and SimplePrint keys are
		// not.
		LicenseKeyList licList = getServerLicenses().getLicenses();
		LicenseKeyList keyList = licList.getByType(LicenseKeyTypes.ProductKey);
		keyList.addAll(licList.getByType(LicenseKeyTypes.ProductExtensionKey));
		keyList.addAll(licList.getByType(LicenseKeyTypes.DemoKey));
		Date result;
		Date maxActive = null;
		Date maxInactive = null;
		for (LicenseKey key : keyList) {
			if (key.getProductType() == ProductTypes.SimplePrint) {
				continue;
			}
			// Keys are grouped by whether support is active, but the value compared is the license
			// date.
			if (key.isSupportActive()) {
				if (maxActive != null) {
					Date until = key.getLicenseUntil();
					if ((until != null) && (until.compareTo(maxActive) > 0)) {
						maxActive = until;
					}
				} else {
					maxActive = key.getLicenseUntil();
				}
			} else {
				if (maxInactive != null) {
					Date until = key.getLicenseUntil();
					if ((until != null) && (until.compareTo(maxInactive) > 0)) {
						maxInactive = until;
					}
				} else {
					maxInactive = key.getLicenseUntil();
				}
			}
		}
		// The latest date from keys with active support wins; the other group is used only when
		// that gives null. The result is not cached.
		result = maxActive;
		if (result == null) {
			result = maxInactive;
		}

		return result;
	}

	/**
	 * Prüfen ob Support gültig ist
	 * 
	 * @return
	 */
	public synchronized boolean hasSupport() {
		// True only for a known support date later than the current time; null gives false.
		boolean valid = false;
		Date supportUntil = getSupportUntil();
		if (supportUntil != null) {
			if (supportUntil.after(new Date())) {
				valid = true;
			}

		} else {
			valid = false;
		}

		return valid;
	}

	/**
	 * A release after the support date is refused, as is any release when no support date exists;
	 * a null release date is accepted.
	 */
	public boolean checkReleaseDate(Date releaseDate) {
		Date supportUntil = getSupportUntil();
		if ((releaseDate != null) && (supportUntil != null)) {
			if (releaseDate.after(supportUntil)) {
				return false;
			}
			return true;
		}
		if (releaseDate != null) {
			return false;
		}
		return true;
	}

	public void checkKeys() throws Exception {
		// Nothing is tracked unless calculateActiveLicenses set trackKeys.
		if (!trackKeys) {
			return;
		}
		int keys = 0;
		// Counts demo keys that are active now; a different count than at the last calculation
		// means one expired or became active, so reset, count and assignment rerun without the
		// support and MAC checks.
		if (demoKeys > 0) {
			for (LicenseKey dkey : getServerLicenses().getLicenses().getByType(LicenseKeyTypes.DemoKey)) {
				if (dkey.isLicenseActive()) {
					keys++;
				}
			}
			if (keys != demoKeys) {
				resetLicenses();
				activatedClientLicenses = calculateActiveLicenses();
				applyLicense(ServerManager.getInstance().getAgents());
			}
		}
		// Same check for activation keys, which may carry a license runtime that ends.
		if (activationKeys > 0) {
			for (LicenseKey akey : getServerLicenses().getLicenses().getByType(LicenseKeyTypes.ActivationKey)) {
				if (akey.isLicenseActive()) {
					keys++;
				}
			}
			if (keys != activationKeys) {
				resetLicenses();
				activatedClientLicenses = calculateActiveLicenses();
				applyLicense(ServerManager.getInstance().getAgents());
			}
		}
		// A change in active flat keys reruns the full processLicenses pass, including the support
		// and MAC checks.
		if (flatEnabled) {
			LicenseKeyList keyList = getServerLicenses().getLicenses().getByType(LicenseKeyTypes.ProductKey);
			for (LicenseKey key : keyList) {
				if ((key.getProductType() == ProductTypes.SCServerFlat) && isLicenseActive(key)) {
					keys++;
				}
			}
			if (keys != flatKeys) {
				processLicenses();
			}
		}
	}

	/**
	 * Asks the key list rather than the key itself whether the key is active.
	 */
	private boolean isLicenseActive(LicenseKey key) {
		return getServerLicenses().getLicenses().isLicenseActive(key);
	}

	public void addDemoLicense(int days, int licenses) {

		// Builds an SCServer demo key bound to this server's id, with the given license count and
		// a runtime in days starting now.
		LicenseKey key = new LicenseKey(LicenseKeyTypes.DemoKey);
		key.setAgentId(serverId);
		key.setProductType(ProductTypes.SCServer);
		key.setDealerNo(0);
		key.setNumberOfLicesenses(licenses);
		key.setLicenseId(0);
		key.setBaseLicenseId(0);
		key.setRuntimeUnitLicense(RuntimeUnits.Days);
		key.setRuntimeLicense(days);
		key.setActivationDate(new Date());

		try {
			// The key is generated before anything is removed, so a generation failure leaves the
			// existing demo keys in place.
			String skey = key.generateKey();
			// Existing SCServer demo keys are removed, then the new key goes through addLicenseKey
			// validation; failures, such as an existing product key, are reported to ErrorHandler
			// instead of being thrown.
			getInstance().getServerLicenses().getLicenses().removeDemoKeys(ProductTypes.SCServer);
			getInstance().addLicenseKey(skey);
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
	}

	public LicenseResult addLicenseKey(String keyCode) throws Exception {
		LicenseResult result = new LicenseResult();

		LicenseKey key = new LicenseKey();

		// A fixed code removes all keys, stores one invalid, deactivated SCServer key with zero
		// licenses, saves and reprocesses; the returned result is empty and no decoding happens.
		if (keyCode.equals("00900-00900-00000-00876-123456")) {
			// removes all LicenseKeys and locks the system
			getServerLicenses().getLicenses().removeAllKeys();
			key.setLicenseKey("00000-00000-00000-00000-000000");
			key.setAddDate(new Date());
			key.setLicenseDate(new Date());
			key.setInvalid(true);
			key.setProductType(ProductTypes.SCServer);
			key.deactivateKey();
			key.setActivatedLicesenses(0);
			key.setNumberOfLicesenses(0);
			getServerLicenses().getLicenses().add(key);
			getServerLicenses().save(ConfigManager.getSystemConfig().getConfigPath(), true, true, false);
			LogManager.logger.getLog()
					.info("All LicenseKeys have been removed and locked by code: 00000-00000-00000-00000-000000");
			processLicenses();

			return result;
		} else {
			// A second fixed code replaces all keys with a 60-day, 100-license demo key;
			// addDemoLicense already saves and reprocesses, and both steps repeat here.
			if (keyCode.equals("00900-00900-00000-00876-654321")) {
				// reset Licenses
				getServerLicenses().getLicenses().removeAllKeys();
				addDemoLicense(60, 100);
				getServerLicenses().save(ConfigManager.getSystemConfig().getConfigPath(), true, true, false);
				processLicenses();

				return result;
			} else {
				// A third fixed code removes all keys without adding any, then saves and
				// reprocesses.
				if (keyCode.equals("00000-00000-00000-00000-000000")) {
					// remove all LicenseKeys
					getServerLicenses().getLicenses().removeAllKeys();
					getServerLicenses().save(ConfigManager.getSystemConfig().getConfigPath(), true, true, false);
					processLicenses();
					LogManager.logger.getLog()
							.info("All LicenseKeys have been removed by code: 00000-00000-00000-00000-000000");

					return result;
				}
			}
		}

		// check Key
		try {
			// Any decoding failure is reported as an invalid key.
			key.decodeKey(keyCode);
		} catch (Exception ex) {
			throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalid);
		}

		// Runs before the duplicate check, so keys removed here do not count as existing.
		getServerLicenses().getLicenses().removeClearKeys();

		// check if license already exists
		if (getServerLicenses().getLicenses().getById(key.getLicenseId()) != null) {
			throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyExists);
		}

		// Only the five server product types are accepted.
		if ((key.getProductType() != ProductTypes.SCServer) && (key.getProductType() != ProductTypes.SCServerFlat)
				&& (key.getProductType() != ProductTypes.SCServerInterface)
				&& (key.getProductType() != ProductTypes.SCSuccessInterface)
				&& (key.getProductType() != ProductTypes.SCXMLClientInterface)) {
			throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalidProduct);
		}

		// The key type decides which stored keys are removed first and which base key must already
		// exist.
		switch (key.getKeyType()) {
		case ProductKey:
			// A new product key replaces all demo keys.
			getServerLicenses().getLicenses().removeDemoKeys(); // remove DemoKeys

			switch (key.getProductType()) {
			// An SCServer product key replaces any flat product keys together with their
			// activation and extension keys; each list is cloned because entries are removed while
			// iterating.
			case SCServer:
				LicenseKeyList keyList = getServerLicenses().getLicenses().getByTypeAndProduct(
						LicenseKeyTypes.ProductKey, ProductTypes.SCServerFlat);
				for (LicenseKey oKey : (LicenseKeyList) keyList.clone()) {
					// get ActivationKeys for Flat
					LicenseKeyList aKeyList = getServerLicenses().getLicenses().getByTypeAndBaseId(
							LicenseKeyTypes.ActivationKey, oKey.getLicenseId());
					for (LicenseKey aKey : (LicenseKeyList) aKeyList.clone()) {
						getServerLicenses().getLicenses().remove(aKey);
					}

					// get Extension Keys for Flat
					LicenseKeyList eKeyList = getServerLicenses().getLicenses().getByTypeAndBaseId(
							LicenseKeyTypes.ProductExtensionKey, oKey.getLicenseId());
					for (LicenseKey eKey : (LicenseKeyList) eKeyList.clone()) {
						getServerLicenses().getLicenses().remove(eKey);
					}

					getServerLicenses().getLicenses().remove(oKey);
				}
				break;

			// A flat product key replaces SCServer product keys with their activation and support
			// keys, earlier flat product keys, and flat extension keys, each with its activation
			// keys.
			case SCServerFlat:
				keyList = getServerLicenses().getLicenses().getByTypeAndProduct(LicenseKeyTypes.ProductKey,
						ProductTypes.SCServer);
				for (LicenseKey oKey : (LicenseKeyList) keyList.clone()) {
					// get ActivationKeys for Server
					LicenseKeyList aKeyList = getServerLicenses().getLicenses().getByTypeAndBaseId(
							LicenseKeyTypes.ActivationKey, oKey.getLicenseId());
					for (LicenseKey aKey : (LicenseKeyList) aKeyList.clone()) {
						getServerLicenses().getLicenses().remove(aKey);
					}

					// get SupportKeys for Server
					LicenseKeyList sKeyList = getServerLicenses().getLicenses().getByTypeAndBaseId(
							LicenseKeyTypes.SupportKey, oKey.getLicenseId());
					for (LicenseKey sKey : (LicenseKeyList) sKeyList.clone()) {
						getServerLicenses().getLicenses().remove(sKey);
					}

					getServerLicenses().getLicenses().remove(oKey);
				}

				keyList = getServerLicenses().getLicenses().getByTypeAndProduct(LicenseKeyTypes.ProductKey,
						ProductTypes.SCServerFlat);
				for (LicenseKey oKey : (LicenseKeyList) keyList.clone()) {
					// get ActivationKeys for Flat
					LicenseKeyList aKeyList = getServerLicenses().getLicenses().getByTypeAndBaseId(
							LicenseKeyTypes.ActivationKey, oKey.getLicenseId());
					for (LicenseKey aKey : (LicenseKeyList) aKeyList.clone()) {
						getServerLicenses().getLicenses().remove(aKey);
					}

					getServerLicenses().getLicenses().remove(oKey);
				}

				keyList = getServerLicenses().getLicenses().getByTypeAndProduct(LicenseKeyTypes.ProductExtensionKey,
						ProductTypes.SCServerFlat);
				for (LicenseKey oKey : (LicenseKeyList) keyList.clone()) {
					// get ActivationKeys for Flat
					LicenseKeyList aKeyList = getServerLicenses().getLicenses().getByTypeAndBaseId(
							LicenseKeyTypes.ActivationKey, oKey.getLicenseId());
					for (LicenseKey aKey : (LicenseKeyList) aKeyList.clone()) {
						getServerLicenses().getLicenses().remove(aKey);
					}

					getServerLicenses().getLicenses().remove(oKey);
				}
				break;

			// Each interface product key replaces earlier product keys of the same interface and
			// their activation keys.
			case SCServerInterface:
				keyList = getServerLicenses().getLicenses().getByTypeAndProduct(LicenseKeyTypes.ProductKey,
						ProductTypes.SCServerInterface);
				for (LicenseKey oKey : (LicenseKeyList) keyList.clone()) {
					// get ActivationKeys for Interface
					LicenseKeyList aKeyList = getServerLicenses().getLicenses().getByTypeAndBaseId(
							LicenseKeyTypes.ActivationKey, oKey.getLicenseId());
					for (LicenseKey aKey : (LicenseKeyList) aKeyList.clone()) {
						getServerLicenses().getLicenses().remove(aKey);
					}

					getServerLicenses().getLicenses().remove(oKey);
				}
				break;

			case SCSuccessInterface:
				keyList = getServerLicenses().getLicenses().getByTypeAndProduct(LicenseKeyTypes.ProductKey,
						ProductTypes.SCSuccessInterface);
				for (LicenseKey oKey : (LicenseKeyList) keyList.clone()) {
					// get ActivationKeys for Interface
					LicenseKeyList aKeyList = getServerLicenses().getLicenses().getByTypeAndBaseId(
							LicenseKeyTypes.ActivationKey, oKey.getLicenseId());
					for (LicenseKey aKey : (LicenseKeyList) aKeyList.clone()) {
						getServerLicenses().getLicenses().remove(aKey);
					}

					getServerLicenses().getLicenses().remove(oKey);
				}
				break;

			case SCXMLClientInterface:
				keyList = getServerLicenses().getLicenses().getByTypeAndProduct(LicenseKeyTypes.ProductKey,
						ProductTypes.SCXMLClientInterface);
				for (LicenseKey oKey : (LicenseKeyList) keyList.clone()) {
					// get ActivationKeys for Interface
					LicenseKeyList aKeyList = getServerLicenses().getLicenses().getByTypeAndBaseId(
							LicenseKeyTypes.ActivationKey, oKey.getLicenseId());
					for (LicenseKey aKey : (LicenseKeyList) aKeyList.clone()) {
						getServerLicenses().getLicenses().remove(aKey);
					}

					getServerLicenses().getLicenses().remove(oKey);
				}
				break;
			}
			break;

		case ProductExtensionKey:
			LicenseKey baseKey = null;
			// check if Product exist
			if ((key.getBaseLicenseId() > 0) && (key.getProductType() == ProductTypes.SCServerFlat)) {
				LicenseKeyList keyList = getServerLicenses().getLicenses()
						.getByTypeAndId(LicenseKeyTypes.ProductKey, key.getBaseLicenseId());
				if (keyList.size() > 0) {
					baseKey = keyList.get(0);
				} else {
					if (keyList.size() == 0) {
						throw new LoggedException(ThreadLocalizer.getRestLocalizer().baseKeyNotFound);
					}
				}
			}

			// Activation keys of the flat base get their license and support runtimes set to zero.
			if (baseKey != null) {
				LicenseKeyList keyList = getServerLicenses().getLicenses()
						.getByTypeAndBaseId(LicenseKeyTypes.ActivationKey, baseKey.getLicenseId());
				for (LicenseKey k : keyList) {
					k.setRuntimeLicense(0);
					k.setRuntimeSupport(0);
				}
			}
			break;

		case ActivationKey:
			switch (key.getProductType()) {
			case SCServer:
			case SCServerFlat:
				// An activation key must be issued for this server's id and name an existing
				// product key.
				if (!getServerLicenses().getServerId().equals(key.getAgentId())) {
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalidAgent);
				}

				LicenseKeyList keyList = getServerLicenses().getLicenses().getByTypeAndId(LicenseKeyTypes.ProductKey,
						key.getBaseLicenseId());
				if (keyList.size() == 0) {
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyNotFound);
				}

				// Under a flat base the runtimes are zeroed; otherwise the runtime units and
				// values are copied from the base product key.
				if (keyList.get(0).getProductType() == ProductTypes.SCServerFlat) {
					key.setRuntimeLicense(0);
					key.setRuntimeSupport(0);
				} else {
					key.setRuntimeUnitSupport(keyList.get(0).getRuntimeUnitSupport());
					key.setRuntimeSupport(keyList.get(0).getRuntimeSupport());
					key.setRuntimeUnitLicense(keyList.get(0).getRuntimeUnitLicense());
					key.setRuntimeLicense(keyList.get(0).getRuntimeLicense());
				}
				break;
			case SCServerInterface:
			case SCSuccessInterface:
				if (!getServerLicenses().getServerId().equals(key.getAgentId())) {
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalidAgent);
				}

				keyList = getServerLicenses().getLicenses().getByTypeAndId(LicenseKeyTypes.ProductKey,
						key.getBaseLicenseId());
				if (keyList.size() == 0) {
					throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyNotFound);
				}
				// Interface activations likewise need this server's id and an existing base key,
				// and have their runtimes set to zero.
				key.setRuntimeLicense(0);
				key.setRuntimeSupport(0);
				break;
			}
			break;

		// MAC activation and support keys need an existing base product key.
		case MacActivationKey:
		case SupportKey:
			// check if Product exist
			LicenseKeyList keyList = getServerLicenses().getLicenses().getByTypeAndId(LicenseKeyTypes.ProductKey,
					key.getBaseLicenseId());
			if (keyList.size() == 0) {
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyNotFound);
			}
			break;

		// A demo key must be issued for this server and is refused once any product key exists;
		// older demo keys are dropped.
		case DemoKey:
			if (!getServerLicenses().getServerId().equals(key.getAgentId())) {
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalidAgent);
			}
			keyList = getServerLicenses().getLicenses().getByType(LicenseKeyTypes.ProductKey);
			if (keyList.size() > 0) {
				throw new LoggedException(ThreadLocalizer.getRestLocalizer().licenseAllreadyExists);
			}
			getServerLicenses().getLicenses().removeDemoKeys(); // remove DemoKeys
			break;

		default:
			throw new LoggedException("Invalid Key Type");
		}

		// add LicenseKey
		getServerLicenses().getLicenses().add(key);

		// save file
		key.setAddDate(new Date());
		// The key is added and stamped before the configuration is saved, then the pass reruns and
		// the dealer code is updated from the new key set.
		getServerLicenses().save(ConfigManager.getSystemConfig().getConfigPath(), true, true, false);

		// process license keys
		processLicenses();

		// set ContactCode
		setLicenseDealerCode();

		return result;
	}

	public void setLicenseDealerCode() {
		// The dealer number comes from the first product key; zero, including when there is no
		// product key, leaves the contact data unchanged.
		int dealerNo = getLicenseDealerCode();

		// Dealer no in contacts schreiben
		if (dealerNo > 0) {
			ContactManager.getInstance().getClient().contactNo = String.valueOf(dealerNo);
			// Persistence failures are reported to ErrorHandler and not thrown.
			try {
				ContactManager.getInstance().getClient().updateTimestamp();
				ContactManager.getInstance().persistClient();
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}
		}
	}

	/**
	 * Returns the dealer number of the first product key in list order, or 0 when none exists.
	 */
	public synchronized int getLicenseDealerCode() {
		int dealerNo = 0;
		LicenseKeyList licList = getServerLicenses().getLicenses();
		LicenseKeyList keyList = licList.getByType(LicenseKeyTypes.ProductKey);
		if (keyList.size() > 0) {
			LicenseKey key = keyList.get(0);
			dealerNo = key.getDealerNo();
		}
		return dealerNo;
	}

	public synchronized int getActivatedSupportLicenses() {
		return activatedSupportLicenses;
	}

	public synchronized void setActivatedSupportLicenses(int activatedSupportLicenses) {
		this.activatedSupportLicenses = activatedSupportLicenses;
	}

	public synchronized String getServerId() {
		return serverId;
	}

	/**
	 * Lizenz für Agents zuweisen
	 * 
	 * @param agents
	 */
	public void applyLicense(AgentList agents) {
		// Agents are processed in list order, so those earlier in the list get the licenses first.
		for (Agent agent : agents) {
			applyLicense(agent);
		}
	}

	public void applyLicense(Agent agent) {
		// Agents that already hold a license are skipped, so repeated calls do not count them
		// twice.
		if (!agent.hasLicense) {
			// Example: with 10 activated licenses and 10 assigned, the eleventh agent is counted
			// as missing; with flat licensing every agent gets a license.
			if ((assignedLicenses >= activatedClientLicenses) && (!flatEnabled)) {
				// keine Lizenz vorhanden
				agent.hasLicense = false;
				missingLicenses++;
			} else {
				agent.hasLicense = true;
				assignedLicenses++;
				neededLicenses++;
			}
		}
	}

	/**
	 * Freie zu nutzende Lizenzen ermitteln
	 * 
	 * @return
	 */
	public int calculateActiveLicenses() {
		// Resets all counts before recounting; the interface flags are not reset here but in
		// resetLicenses.
		clientLicenses = 0;
		activatedClientLicenses = 0;
		activatedSupportLicenses = 0;
		activationKeys = 0;
		demoKeys = 0;
		flatKeys = 0;
		flatEnabled = false;
		trackKeys = false;
		serverMac = getServerLicenses().getMacAddress();

		LicenseKeyList keyList = getServerLicenses().getLicenses().getByType(LicenseKeyTypes.ProductKey);
		// When product keys exist, demo keys are ignored entirely.
		if (keyList.size() > 0) {
			for (LicenseKey key : keyList) {
				// Per-key activation counts are rebuilt from zero on each run.
				key.setActivatedLicesenses(0);
				key.setActivatedSupportLicesenses(0);
				if (isLicenseActive(key)) {
					switch (key.getProductType()) {
					case SCServer:
						clientLicenses += key.getNumberOfLicesenses();
						LicenseKeyList aKeyList = getServerLicenses().getLicenses()
								.getByTypeAndBaseId(LicenseKeyTypes.ActivationKey, key.getLicenseId());
						for (LicenseKey akey : aKeyList) {
							akey.setActivatedLicesenses(0);
							// An activation key counts only while active and while it fits the
							// product key's remaining capacity: with 10 licenses and activation
							// keys of 6 and 5, the first counts, the second is skipped because 6+5
							// > 10, and 6 licenses are activated.
							if ((akey.isLicenseActive()) && ((key.getActivatedLicesenses()
									+ akey.getNumberOfLicesenses()) <= key.getNumberOfLicesenses())) {
								activatedClientLicenses += akey.getNumberOfLicesenses();
								key.setActivatedLicesenses(key.getActivatedLicesenses() + akey.getNumberOfLicesenses());
								activationKeys += 1;
								if (akey.getRuntimeLicense() > 0) {
									trackKeys = true;
								}
							}
							akey.setActivatedSupportLicesenses(0);
							// Support is counted under the product key's support flag, with the
							// same capacity rule applied to the key's support total.
							if ((key.isSupportActive()) && ((key.getActivatedSupportLicesenses()
									+ akey.getNumberOfLicesenses()) <= key.getNumberOfLicesenses())) {
								activatedSupportLicenses += akey.getNumberOfLicesenses();
								key.setActivatedSupportLicesenses(
										key.getActivatedSupportLicesenses() + akey.getNumberOfLicesenses());
							}
						}
						aKeyList = getServerLicenses().getLicenses().getByTypeAndBaseId(LicenseKeyTypes.SupportKey,
								key.getLicenseId());
						for (LicenseKey akey : aKeyList) {
							akey.setActivatedSupportLicesenses(0);
							if (akey.isSupportActive()) {
								int supportLics = akey.getNumberOfLicesenses();
								// A support key covers at most the licenses activated so far; a
								// 15-license support key over 10 activated licenses adds 10.
								if (supportLics > key.getActivatedLicesenses()) {
									supportLics = key.getActivatedLicesenses();
								}
								if ((key.getActivatedSupportLicesenses() + supportLics) <= key
										.getNumberOfLicesenses()) {
									activatedSupportLicenses += supportLics;
									key.setActivatedSupportLicesenses(
											key.getActivatedSupportLicesenses() + supportLics);
								}
							}
						}
						break;

					// Every active flat product key is counted, but flat licensing is enabled only
					// when it has at least one activation key; the loop stops after the first one.
					case SCServerFlat:
						flatKeys++;

						for (LicenseKey akey : getServerLicenses().getLicenses().getByTypeAndBaseId(
								LicenseKeyTypes.ActivationKey, key.getLicenseId())) {
							akey.setActivatedLicesenses(0);
							akey.setActivatedSupportLicesenses(0);
							flatEnabled = true;
							trackKeys = true;
							break;
						}
						break;

					// An interface is enabled when its product key has an activation key; only the
					// first is marked with one activated license.
					case SCServerInterface:
						for (LicenseKey akey : getServerLicenses().getLicenses().getByTypeAndBaseId(
								LicenseKeyTypes.ActivationKey, key.getLicenseId())) {
							akey.setActivatedLicesenses(1);
							akey.setActivatedSupportLicesenses(0);
							interfaceEnabled = true;
							break;
						}
						break;

					case SCSuccessInterface:
						for (LicenseKey akey : getServerLicenses().getLicenses().getByTypeAndBaseId(
								LicenseKeyTypes.ActivationKey, key.getLicenseId())) {
							akey.setActivatedLicesenses(1);
							akey.setActivatedSupportLicesenses(0);
							successEnabled = true;
							break;
						}
						break;

					case SCXMLClientInterface:
						for (LicenseKey akey : getServerLicenses().getLicenses().getByTypeAndBaseId(
								LicenseKeyTypes.ActivationKey, key.getLicenseId())) {
							akey.setActivatedLicesenses(1);
							akey.setActivatedSupportLicesenses(0);
							xmlClientEnabled = true;
							break;
						}
						break;
					}
				}
			}
		} else {
			// Without product keys, each active SCServer demo key is fully activated and enables
			// all three interfaces.
			LicenseKeyList dlKeyList = getServerLicenses().getLicenses().getByType(LicenseKeyTypes.DemoKey);
			for (LicenseKey key : dlKeyList) {
				if (key.isLicenseActive()) {
					switch (key.getProductType()) {
					case SCServer:
						key.setActivatedLicesenses(key.getNumberOfLicesenses());
						key.setActivatedSupportLicesenses(key.getNumberOfLicesenses());
						clientLicenses += key.getNumberOfLicesenses();
						activatedClientLicenses += key.getNumberOfLicesenses();
						demoKeys += 1;
						trackKeys = true;

						interfaceEnabled = true;
						successEnabled = true;
						xmlClientEnabled = true;
						break;
					}
				}
			}
		}

		return activatedClientLicenses;
	}

	public void resetLicenses() throws Exception {
		// What to do with Agents if licenses expired ?
		if (ServerManager.getInstance().getAgents() != null) {
			// Clears every agent's flag so that applyLicense reassigns from scratch.
			for (Agent agent : ServerManager.getInstance().getAgents()) {
				agent.hasLicense = false;
			}
		}
		// Forces getSupportUntil to recompute with the next count.
		supportUntil = null;
		neededLicenses = 0;
		missingLicenses = 0;
		assignedLicenses = 0;
		interfaceEnabled = false;
		successEnabled = false;
		xmlClientEnabled = false;
	}

	/**
	 * Lizenz vom Agent entfernen
	 * 
	 * @param agent
	 */
	public void removeLicense(Agent agent) {
		// Counterpart of applyLicense for a licensed agent; the freed license is not passed to an
		// agent counted as missing, and missingLicenses is unchanged.
		if (agent.hasLicense) {
			agent.hasLicense = false;
			assignedLicenses--;
			neededLicenses--;
		}
	}

	public synchronized int getClientLicenses() {
		return clientLicenses;
	}

	public synchronized void setClientLicenses(int clientLicenses) {
		this.clientLicenses = clientLicenses;
	}

	public synchronized int getActivatedClientLicenses() {
		return activatedClientLicenses;
	}

	public synchronized void setActivatedClientLicenses(int activatedClientLicenses) {
		this.activatedClientLicenses = activatedClientLicenses;
	}

	public synchronized int getAssignedLicenses() {
		return assignedLicenses;
	}

	public synchronized int getMissingLicenses() {
		return missingLicenses;
	}

	public synchronized int getNeededLicenses() {
		return neededLicenses;
	}

	public synchronized int getFlatKeys() {
		return flatKeys;
	}

	public synchronized void setFlatKeys(int flatKeys) {
		this.flatKeys = flatKeys;
	}

	public synchronized boolean isInterfaceEnabled() {
		return interfaceEnabled;
	}

	public synchronized void setInterfaceEnabled(boolean interfaceEnabled) {
		this.interfaceEnabled = interfaceEnabled;
	}

	public synchronized boolean isSuccessEnabled() {
		return successEnabled;
	}

	public synchronized void setSuccessEnabled(boolean successEnabled) {
		this.successEnabled = successEnabled;
	}

	public synchronized boolean isXmlClientEnabled() {
		// The development GUI setting enables the XML client regardless of the licenses.
		if (RuntimeUtils.getInstance().useDevGUI) {
			return true;
		}
		return xmlClientEnabled;
	}

	public synchronized void setXmlClientEnabled(boolean xmlClientEnabled) {
		this.xmlClientEnabled = xmlClientEnabled;
	}

	public synchronized boolean isWidgetServiceEnabled() {
		return widgetServiceEnabled;
	}

	/**
	 * The configuration flag is always updated, but the file is saved only when the value differs
	 * from the current one.
	 */
	public synchronized void setWidgetServiceEnabled(boolean widgetServiceEnabled) throws Exception {
		getServerLicenses().setWidgetServiceEnabled(widgetServiceEnabled);
		if (this.widgetServiceEnabled != widgetServiceEnabled) {
			getServerLicenses().save(ConfigManager.getSystemConfig().getConfigPath(), true, true, false);
		}
		this.widgetServiceEnabled = widgetServiceEnabled;
	}

	/**
	 * Returns the agent count, or 0 when there is no agent list or the lookup throws.
	 */
	public int getAgents() {
		try {
			if (ServerManager.getInstance().getAgents() == null) {
				return 0;
			} else {
				return ServerManager.getInstance().getAgents().size();
			}
		} catch (Exception e) {
			return 0;
		}
	}

	public synchronized String getServerMac() {
		return serverMac;
	}

	public synchronized boolean isFlatEnabled() {
		return flatEnabled;
	}

	public LicenseInfo getLicenseInfo() {
		LicenseInfo licenseInfo = new LicenseInfo();

		// Finds the product or extension key with the latest license date, skipping SimplePrint
		// keys.
		LicenseKey lastKey = null;
		LicenseKeyList keyList = getServerLicenses().getLicenses().getByType(LicenseKeyTypes.ProductKey);
		keyList.addAll(getServerLicenses().getLicenses().getByType(LicenseKeyTypes.ProductExtensionKey));
		for (LicenseKey key : keyList) {
			if (key.getProductType() == ProductTypes.SimplePrint) {
				continue;
			}
			// The first key sets the date even when it is null; later keys replace it only with a
			// later non-null date.
			if (licenseInfo.getLicenseUntil() == null) {
				licenseInfo.setLicenseUntil(key.getLicenseUntil());
				lastKey = key;
				continue;
			}
			Date until = key.getLicenseUntil();
			if ((until != null) && (until.compareTo(licenseInfo.getLicenseUntil()) > 0)) {
				licenseInfo.setLicenseUntil(until);
				lastKey = key;
			}
		}
		// The license type follows the key with the latest date; a per-device key shows no end
		// date.
		if (lastKey != null) {
			if (lastKey.getProductType() == ProductTypes.SCServerFlat) {
				licenseInfo.setLicenseType("Flat Rate");
				licenseInfo.setLicenseValid(lastKey.isLicenseActive());
			} else if (lastKey.getProductType() == ProductTypes.SCServer) {
				licenseInfo.setLicenseType("per Device");
				licenseInfo.setLicenseValid(lastKey.isLicenseActive());
				licenseInfo.setLicenseUntil(null);
			} else {
				licenseInfo.setLicenseType("");
				licenseInfo.setLicenseValid(false);
			}
		} else {
			// Demo keys are considered only when no product or extension key qualified.
			for (LicenseKey key : getServerLicenses().getLicenses().getByType(LicenseKeyTypes.DemoKey)) {
				if (key.getProductType() == ProductTypes.SimplePrint) {
					continue;
				}
				if (licenseInfo.getLicenseUntil() == null) {
					licenseInfo.setLicenseUntil(key.getLicenseUntil());
					lastKey = key;
					continue;
				}
				Date until = key.getLicenseUntil();
				if ((until != null) && (until.compareTo(licenseInfo.getLicenseUntil()) > 0)) {
					licenseInfo.setLicenseUntil(until);
					lastKey = key;
				}
			}
			if (lastKey != null) {
				licenseInfo.setLicenseType("Demo");
				licenseInfo.setLicenseValid(lastKey.isLicenseActive());
			}
		}
		// The support date may be the cached value from the last pass.
		licenseInfo.setSupportUntil(getSupportUntil());

		return licenseInfo;
	}

}
