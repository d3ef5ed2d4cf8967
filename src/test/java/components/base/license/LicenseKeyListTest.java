/*
 * Builds licence keys in memory with month runtimes and checks, within a key list, when a key
 * counts as active. A key is active within its runtime from the licence or activation date, and
 * only with a base key that is itself active. A key marked invalid and a clear key are not active.
 * The support runtime is checked apart from the licence runtime.
 */
package components.base.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Keys with made-up codes (no key code is generated), held in memory only. */
class LicenseKeyListTest {
	/**
	 * Same time of day n calendar months back, so runtime ends land near now; the 5-second delta
	 * below allows for the spread between calls.
	 */
	static Date monthsAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -n);
		return c.getTime();
	}

	static LicenseKey key(LicenseKeyTypes t, int id, int baseId, int months, Date start) {
		LicenseKey k = new LicenseKey(t);
		k.setLicenseKey("r1-" + t + id);
		k.setLicenseId(id);
		k.setBaseLicenseId(baseId);
		k.setRuntimeUnitLicense(RuntimeUnits.Months);
		k.setRuntimeLicense(months);
		k.setLicenseDate(start);
		return k;
	}

	@Test
	void keysAreActiveWithinRuntimeAndWithAnActiveBaseKey() {
		LicenseKeyList l = new LicenseKeyList();
		LicenseKey base = key(LicenseKeyTypes.ProductKey, 10, 0, 12, monthsAgo(1));
		LicenseKey ext = key(LicenseKeyTypes.ProductExtensionKey, 11, 10, 0, monthsAgo(30));
		// Base id 99 has no key in the list.
		LicenseKey orphan = key(LicenseKeyTypes.ProductExtensionKey, 12, 99, 0, monthsAgo(1));
		// One month counted from two months ago ended about a month ago.
		LicenseKey expired = key(LicenseKeyTypes.ProductKey, 13, 0, 1, monthsAgo(2));
		l.add(base);
		l.add(ext);
		l.add(orphan);
		l.add(expired);
		assertTrue(l.isLicenseActive(base));
		assertTrue(l.isLicenseActive(ext)); // runtime 0: no end
		assertNull(ext.getLicenseUntil());
		assertFalse(l.isLicenseActive(orphan));
		assertFalse(l.isLicenseActive(expired));
		assertEquals(monthsAgo(1).getTime(), expired.getLicenseUntil().getTime(), 5000);
		// the activation date counts before the licence date
		expired.setActivationDate(new Date());
		assertTrue(l.isLicenseActive(expired));
		// Deactivating the base takes its extension down with it.
		base.deactivateKey();
		assertFalse(l.isLicenseActive(ext));
		ext.setInvalid(true);
		assertFalse(ext.isLicenseActive());
		LicenseKey support = key(LicenseKeyTypes.SupportKey, 14, 10, 0, monthsAgo(13));
		support.setRuntimeUnitSupport(RuntimeUnits.Years);
		support.setRuntimeSupport(1);
		// One support year from 13 months ago has run out, while licence runtime 0 never ends.
		assertFalse(support.isSupportActive());
		assertTrue(support.isLicenseActive());
		LicenseKey cleared = new LicenseKey(LicenseKeyTypes.ProductKey);
		cleared.setLicenseKey(LicenseKey.CLEAR_KEY);
		l.add(cleared);
		assertFalse(cleared.isLicenseActive());
		assertTrue(l.hasClearKey());
		l.removeClearKeys();
		assertFalse(l.hasClearKey());
	}
}
