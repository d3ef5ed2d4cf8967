package components.base.license;

import java.util.ArrayList;

/**
 * The licence keys of an installation. The getBy... methods return new lists (the same key
 * objects).
 */
public class LicenseKeyList extends ArrayList<LicenseKey> {

	private static final long serialVersionUID = 1L;

	private LicenseKeyList filter(java.util.function.Predicate<LicenseKey> p) {
		LicenseKeyList res = new LicenseKeyList();
		for (LicenseKey k : this)
			if (p.test(k))
				res.add(k);
		return res;
	}

	public LicenseKeyList getByType(LicenseKeyTypes type) {
		return filter(k -> k.getKeyType() == type);
	}

	public LicenseKeyList getByTypeAndProduct(LicenseKeyTypes type, ProductTypes product) {
		return filter(k -> k.getKeyType() == type && k.getProductType() == product);
	}

	/** Keys of the type that belong to the base key with that licence id. */
	public LicenseKeyList getByTypeAndBaseId(LicenseKeyTypes type, int baseLicenseId) {
		return filter(k -> k.getKeyType() == type && k.getBaseLicenseId() == baseLicenseId);
	}

	public LicenseKeyList getByTypeAndId(LicenseKeyTypes type, int licenseId) {
		return filter(k -> k.getKeyType() == type && k.getLicenseId() == licenseId);
	}

	/** The key with that licence id (not the cleared marker), or null. */
	public LicenseKey getById(int licenseId) {
		for (LicenseKey k : this)
			if (k.getLicenseId() == licenseId && k.getKeyType() != null)
				return k;
		return null;
	}

	/** True when a key with this code is in the list. */
	public boolean containsKey(String code) {
		for (LicenseKey k : this)
			if (code != null && code.equals(k.getLicenseKey()))
				return true;
		return false;
	}

	/** True when the list holds the "all cleared" marker (the licences were locked). */
	public boolean hasClearKey() {
		return containsKey(LicenseKey.CLEAR_KEY);
	}

	/**
	 * The key is active itself and, when it extends a base key (base licence id), that base key
	 * is in this list and active too.
	 */
	public boolean isLicenseActive(LicenseKey key) {
		if (!key.isLicenseActive())
			return false;
		if (key.getKeyType() == LicenseKeyTypes.ProductKey || key.getKeyType() == LicenseKeyTypes.DemoKey || key.getBaseLicenseId() <= 0)
			return true;
		for (LicenseKey base : getByTypeAndId(LicenseKeyTypes.ProductKey, key.getBaseLicenseId()))
			if (base.isLicenseActive())
				return true;
		return false;
	}

	public void removeAllKeys() {
		clear();
	}

	/** Removes the "all cleared" markers. */
	public void removeClearKeys() {
		removeIf(k -> LicenseKey.CLEAR_KEY.equals(k.getLicenseKey()));
	}

	public void removeDemoKeys() {
		removeIf(k -> k.getKeyType() == LicenseKeyTypes.DemoKey);
	}

	public void removeDemoKeys(ProductTypes product) {
		removeIf(k -> k.getKeyType() == LicenseKeyTypes.DemoKey && k.getProductType() == product);
	}

	public void setAllInvalid() {
		forEach(k -> k.setInvalid(true));
	}

	public void setAllValid() {
		forEach(k -> k.setInvalid(false));
	}
}
