package components.core.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** The texts of the device filters come in the request's language, English when there are none in it. */
class ThreadLocalizerTest {

	static String inNewThread() throws Exception {
		String[] r = new String[1];
		Thread t = new Thread(() -> r[0] = ThreadLocalizer.getRestLocalizer().allManufacturers);
		t.start();
		t.join();
		return r[0];
	}

	@Test
	void languageOfThreadWithEnglishFallback() throws Exception {
		String en = new RestLocalizer_EN().allManufacturers, de = new RestLocalizer_DE().allManufacturers;
		ThreadLocalizer.setLocaleString("de");
		assertEquals(de, ThreadLocalizer.getRestLocalizer().allManufacturers);
		ThreadLocalizer.setLocaleString("fr");
		assertEquals(en, ThreadLocalizer.getRestLocalizer().allManufacturers);
		ThreadLocalizer.setLocaleString("");
		assertEquals(en, ThreadLocalizer.getRestLocalizer().allManufacturers);
		Locale def = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY); // a thread without a language of its own follows the system's
			assertEquals(de, inNewThread());
		} finally {
			Locale.setDefault(def);
		}
	}
}
