package components.core.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Reads the server certificate from the keystore and puts an uploaded one (a PKCS12/PFX file
 * with key and chain) in its place.
 */
public class CertLoader {

	/**
	 * The certificate of the key entry alias, or of the first key entry when there is no such
	 * alias; null when the keystore holds none.
	 */
	public static X509Certificate loadCertificate(String alias, char[] password, String keystorePath) throws Exception {
		KeyStore ks = load(keystorePath, "JKS", password);
		String a = ks.isKeyEntry(alias) ? alias : firstKeyAlias(ks);
		return a == null ? null : (X509Certificate) ks.getCertificate(a);
	}

	/**
	 * Replaces the server's key entry (CertGenerator.ALIAS) in the keystore by the first key entry
	 * of the PKCS12 file, with its chain.
	 */
	public static void importPKCS12File(String keystorePath, String keystorePassword, String p12Path, String p12Password) throws Exception {
		char[] p12Pwd = p12Password == null ? new char[0] : p12Password.toCharArray();
		KeyStore p12 = load(p12Path, "PKCS12", p12Pwd);
		String src = firstKeyAlias(p12);
		if (src == null)
			throw new Exception("The certificate file holds no private key");
		Key key = p12.getKey(src, p12Pwd);
		Certificate[] chain = p12.getCertificateChain(src);
		if (!(key instanceof PrivateKey) || chain == null || chain.length == 0)
			throw new Exception("The certificate file holds no private key with certificate");
		((X509Certificate) chain[0]).checkValidity();

		char[] pwd = keystorePassword.toCharArray();
		KeyStore ks = new File(keystorePath).isFile() ? load(keystorePath, "JKS", pwd) : load(null, "JKS", pwd);
		for (String a : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(a))
				ks.deleteEntry(a);
		}
		ks.setKeyEntry(CertGenerator.ALIAS, key, pwd, chain);
		CertGenerator.store(ks, keystorePath, pwd);
	}

	private static KeyStore load(String path, String type, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		if (path == null) {
			ks.load(null, null);
			return ks;
		}
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, password);
		}
		return ks;
	}

	private static String firstKeyAlias(KeyStore ks) throws Exception {
		for (String a : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(a))
				return a;
		}
		return null;
	}
}
