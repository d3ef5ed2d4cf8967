package components.base.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** Keys are built in memory only; none goes to a server. */
class LicenseKeyTest {

	static LicenseKey key(LicenseKeyTypes type, String boundId) throws Exception {
		LicenseKey k = new LicenseKey(type);
		k.setProductType(ProductTypes.SCServerInterface);
		k.setLicenseId(4711);
		k.setDealerNo(321);
		k.setBaseLicenseId(99);
		k.setNumberOfLicesenses(25);
		k.setRuntimeUnitLicense(RuntimeUnits.Months);
		k.setRuntimeLicense(12);
		k.setRuntimeUnitSupport(RuntimeUnits.Years);
		k.setRuntimeSupport(2);
		k.setActivationDate(new Date(946684800000L + 9000L * 86400000));
		if (boundId != null) {
			// bypass setAgentId, which would make the id a known one
			var f = LicenseKey.class.getDeclaredField("agentId");
			f.setAccessible(true);
			f.set(k, boundId);
		}
		return k;
	}

	@Test
	void keyDecodesBackToItsFieldsPerType() throws Exception {
		new LicenseKey().setAgentId("r1-known-id");
		for (LicenseKeyTypes t : LicenseKeyTypes.values()) {
			String code = key(t, t.isBound() ? "r1-known-id" : null).generateKey();
			LicenseKey d = new LicenseKey();
			d.decodeKey(code);
			assertEquals(code, d.getLicenseKey());
			assertEquals(t, d.getKeyType());
			assertEquals(ProductTypes.SCServerInterface, d.getProductType());
			assertEquals(4711, d.getLicenseId());
			assertEquals(25, d.getNumberOfLicesenses());
			assertEquals(t == LicenseKeyTypes.ProductKey ? 321 : 0, d.getDealerNo(), t.name());
			boolean ref = t != LicenseKeyTypes.ProductKey && t != LicenseKeyTypes.DemoKey;
			assertEquals(ref ? 99 : 0, d.getBaseLicenseId(), t.name());
			assertEquals(t.isBound() ? "r1-known-id" : null, d.getAgentId());
			if (t == LicenseKeyTypes.SupportKey) {
				assertEquals(RuntimeUnits.Years, d.getRuntimeUnitSupport());
				assertEquals(2, d.getRuntimeSupport());
				assertEquals(0, d.getRuntimeLicense());
			} else {
				assertEquals(RuntimeUnits.Months, d.getRuntimeUnitLicense());
				assertEquals(12, d.getRuntimeLicense());
			}
		}
	}

	@Test
	void anyChangedDigitWrongLayoutOrSpecialCodeIsRefused() throws Exception {
		String code = key(LicenseKeyTypes.ProductExtensionKey, null).generateKey();
		for (int i = 0; i < code.length(); i++) {
			if (code.charAt(i) == '-') {
				continue;
			}
			for (char c = '0'; c <= '9'; c++) {
				if (c != code.charAt(i)) {
					String bad = code.substring(0, i) + c + code.substring(i + 1);
					assertThrows(Exception.class, () -> new LicenseKey().decodeKey(bad), bad);
				}
			}
		}
		for (String bad : new String[] { null, "", LicenseKey.CLEAR_KEY, code.replace("-", ""), code + "0", code.substring(1), " " + code,
				code.replaceFirst("-", "_"), code.substring(0, 24) + "-" + code.substring(24) }) {
			assertThrows(Exception.class, () -> new LicenseKey().decodeKey(bad), bad);
		}
		// a bound key decodes only for an id this process knows
		String foreign = key(LicenseKeyTypes.ActivationKey, "r1-foreign-id").generateKey();
		assertThrows(Exception.class, () -> new LicenseKey().decodeKey(foreign));
		// fields that do not fit the layout make no key
		LicenseKey big = key(LicenseKeyTypes.ProductKey, null);
		big.setLicenseId(100000);
		assertThrows(IllegalArgumentException.class, big::generateKey);
		assertThrows(IllegalArgumentException.class, () -> key(LicenseKeyTypes.DemoKey, null).generateKey());
	}
}
