package components.base.license;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A licence key and the state of its use.
 *
 * Key format: "ddddd-ddddd-ddddd-ddddd-cccccc", 20 payload digits and a 6-digit check value.
 * Payload digits (left to right):
 * <pre>
 *  1      key type (LicenseKeyTypes ordinal)
 *  1      product (ProductTypes ordinal)
 *  5      licence id
 *  5      reference: dealer no. (ProductKey), activation day since 2000-01-01 (DemoKey, 0 = none),
 *         base licence id (all other types)
 *  4      number of licences
 *  1+3    runtime unit (0 = unlimited, 1 + RuntimeUnits ordinal) and runtime (0-999); for a
 *         SupportKey the support runtime, else the licence runtime (support runs as long)
 * </pre>
 * Only a code that generateKey wrote in this process decodes (the program's own demo licence);
 * the vendor's check of other codes is not part of this project.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseKey {

	/** The code that LicenseKeyList treats as "all keys cleared" (it never decodes). */
	public static final String CLEAR_KEY = "00000-00000-00000-00000-000000";

	private static final Pattern FORMAT = Pattern.compile("(\\d{5})-(\\d{5})-(\\d{5})-(\\d{5})-(\\d{6})");
	private static final long DAY0 = 946684800000L; // 2000-01-01 UTC
	private static final Map<String, String> issuedKeys = new ConcurrentHashMap<>();

	private String licenseKey;
	private LicenseKeyTypes keyType;
	private ProductTypes productType;
	private String agentId;
	private int dealerNo;
	private int licenseId;
	private int baseLicenseId;
	private int numberOfLicesenses;
	private RuntimeUnits runtimeUnitLicense;
	private int runtimeLicense;
	private RuntimeUnits runtimeUnitSupport;
	private int runtimeSupport;
	private int activatedLicesenses;
	private int activatedSupportLicesenses;
	private Date activationDate;
	private Date licenseDate;
	private Date addDate;
	private boolean invalid;
	private boolean deactivated;

	public LicenseKey() {
	}

	public LicenseKey(LicenseKeyTypes keyType) {
		this.keyType = keyType;
	}

	// ---- key code

	/** Writes this key's fields as a key code (also kept as getLicenseKey()). */
	public String generateKey() {
		if (keyType == null || productType == null)
			throw new IllegalArgumentException("Key type and product are required");
		String bound = keyType.isBound() ? agentId : "";
		if (keyType.isBound() && (bound == null || bound.isEmpty()))
			throw new IllegalArgumentException("A " + keyType + " needs the id it is bound to");
		int ref;
		if (keyType == LicenseKeyTypes.ProductKey)
			ref = dealerNo;
		else if (keyType == LicenseKeyTypes.DemoKey)
			ref = activationDate == null ? 0 : (int) TimeUnit.MILLISECONDS.toDays(activationDate.getTime() - DAY0);
		else
			ref = baseLicenseId;
		boolean support = keyType == LicenseKeyTypes.SupportKey;
		RuntimeUnits unit = support ? runtimeUnitSupport : runtimeUnitLicense;
		int runtime = support ? runtimeSupport : runtimeLicense;
		String payload = field(keyType.ordinal(), 1) + field(productType.ordinal(), 1) + field(licenseId, 5) + field(ref, 5)
				+ field(numberOfLicesenses, 4) + field(unit == null || runtime == 0 ? 0 : unit.ordinal() + 1, 1)
				+ field(unit == null ? 0 : runtime, 3);
		licenseKey = payload.substring(0, 5) + "-" + payload.substring(5, 10) + "-" + payload.substring(10, 15) + "-"
				+ payload.substring(15, 20) + "-" + check(payload, bound);
		issuedKeys.put(licenseKey, bound);
		return licenseKey;
	}

	/**
	 * Reads a key code into this key's fields. Throws on anything that is not a code generateKey
	 * wrote in this process; the fields are then not to be used.
	 */
	public void decodeKey(String code) throws Exception {
		Matcher m = FORMAT.matcher(code == null ? "" : code);
		if (!m.matches())
			throw new Exception("Invalid key format");
		String payload = m.group(1) + m.group(2) + m.group(3) + m.group(4);
		int type = digits(payload, 0, 1), product = digits(payload, 1, 1), unit = digits(payload, 16, 1);
		if (type >= LicenseKeyTypes.values().length || product >= ProductTypes.values().length || unit > RuntimeUnits.values().length)
			throw new Exception("Invalid key");
		LicenseKeyTypes kt = LicenseKeyTypes.values()[type];
		String bound = issuedKeys.get(code);
		if (bound == null)
			throw new Exception("Invalid key");

		keyType = kt;
		productType = ProductTypes.values()[product];
		agentId = kt.isBound() ? bound : null;
		licenseId = digits(payload, 2, 5);
		int ref = digits(payload, 7, 5);
		dealerNo = kt == LicenseKeyTypes.ProductKey ? ref : 0;
		baseLicenseId = kt == LicenseKeyTypes.ProductKey || kt == LicenseKeyTypes.DemoKey ? 0 : ref;
		activationDate = kt == LicenseKeyTypes.DemoKey && ref > 0 ? new Date(DAY0 + TimeUnit.DAYS.toMillis(ref)) : null;
		numberOfLicesenses = digits(payload, 12, 4);
		RuntimeUnits ru = unit == 0 ? null : RuntimeUnits.values()[unit - 1];
		int runtime = unit == 0 ? 0 : digits(payload, 17, 3);
		runtimeUnitSupport = ru;
		runtimeSupport = runtime;
		runtimeUnitLicense = kt == LicenseKeyTypes.SupportKey ? null : ru;
		runtimeLicense = kt == LicenseKeyTypes.SupportKey ? 0 : runtime;
		// only a code this class writes from these fields is a key (no other digit combination)
		if (!code.equals(generateKey()))
			throw new Exception("Invalid key");
	}

	private static String field(int value, int width) {
		String s = Integer.toString(value);
		if (value < 0 || s.length() > width)
			throw new IllegalArgumentException("Value " + value + " does not fit the key (" + width + " digits)");
		return "0".repeat(width - s.length()) + s;
	}

	private static int digits(String payload, int start, int width) {
		return Integer.parseInt(payload.substring(start, start + width));
	}

	private static String check(String payload, String bound) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest((payload + "|" + bound).getBytes(StandardCharsets.UTF_8));
			return String.format("%06d", new BigInteger(1, h).mod(BigInteger.valueOf(1000000)).intValue());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- state

	/** Stops the key (it counts as inactive from now on). */
	public void deactivateKey() {
		deactivated = true;
	}

	private Date start() {
		return activationDate != null ? activationDate : licenseDate != null ? licenseDate : addDate;
	}

	private Date end(RuntimeUnits unit, int runtime) {
		Date start = start();
		if (unit == null || runtime <= 0 || start == null)
			return null;
		Calendar c = Calendar.getInstance();
		c.setTime(start);
		c.add(unit.calendarField, runtime);
		return c.getTime();
	}

	/** End of the licence; null when it does not end. */
	public Date getLicenseUntil() {
		return end(runtimeUnitLicense, runtimeLicense);
	}

	/** End of the support; null when it does not end. */
	public Date getSupportUntil() {
		return end(runtimeUnitSupport, runtimeSupport);
	}

	private boolean usable() {
		return !invalid && !deactivated && licenseKey != null && !CLEAR_KEY.equals(licenseKey);
	}

	public boolean isLicenseActive() {
		Date until = getLicenseUntil();
		return usable() && (until == null || until.after(new Date()));
	}

	public boolean isSupportActive() {
		Date until = getSupportUntil();
		return usable() && (until == null || until.after(new Date()));
	}

	// ---- properties

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public LicenseKeyTypes getKeyType() {
		return keyType;
	}

	public ProductTypes getProductType() {
		return productType;
	}

	public void setProductType(ProductTypes productType) {
		this.productType = productType;
	}

	public String getAgentId() {
		return agentId;
	}

	/** The id a bound key belongs to. */
	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public int getDealerNo() {
		return dealerNo;
	}

	public void setDealerNo(int dealerNo) {
		this.dealerNo = dealerNo;
	}

	public int getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(int licenseId) {
		this.licenseId = licenseId;
	}

	public int getBaseLicenseId() {
		return baseLicenseId;
	}

	public void setBaseLicenseId(int baseLicenseId) {
		this.baseLicenseId = baseLicenseId;
	}

	public int getNumberOfLicesenses() {
		return numberOfLicesenses;
	}

	public void setNumberOfLicesenses(int numberOfLicesenses) {
		this.numberOfLicesenses = numberOfLicesenses;
	}

	public RuntimeUnits getRuntimeUnitLicense() {
		return runtimeUnitLicense;
	}

	public void setRuntimeUnitLicense(RuntimeUnits runtimeUnitLicense) {
		this.runtimeUnitLicense = runtimeUnitLicense;
	}

	public int getRuntimeLicense() {
		return runtimeLicense;
	}

	public void setRuntimeLicense(int runtimeLicense) {
		this.runtimeLicense = runtimeLicense;
	}

	public RuntimeUnits getRuntimeUnitSupport() {
		return runtimeUnitSupport;
	}

	public void setRuntimeUnitSupport(RuntimeUnits runtimeUnitSupport) {
		this.runtimeUnitSupport = runtimeUnitSupport;
	}

	public int getRuntimeSupport() {
		return runtimeSupport;
	}

	public void setRuntimeSupport(int runtimeSupport) {
		this.runtimeSupport = runtimeSupport;
	}

	public int getActivatedLicesenses() {
		return activatedLicesenses;
	}

	public void setActivatedLicesenses(int activatedLicesenses) {
		this.activatedLicesenses = activatedLicesenses;
	}

	public int getActivatedSupportLicesenses() {
		return activatedSupportLicesenses;
	}

	public void setActivatedSupportLicesenses(int activatedSupportLicesenses) {
		this.activatedSupportLicesenses = activatedSupportLicesenses;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public void setLicenseDate(Date licenseDate) {
		this.licenseDate = licenseDate;
	}

	public Date getAddDate() {
		return addDate;
	}

	public void setAddDate(Date addDate) {
		this.addDate = addDate;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}
}
