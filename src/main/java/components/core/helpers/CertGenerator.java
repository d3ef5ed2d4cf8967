package components.core.helpers;

import components.base.branding.Branding;
import components.common.net.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the HTTPS certificate of the server: a key and certificate for the machine's name and
 * IPv4 addresses, signed by the server's own CA. The CA is kept in a PKCS12 file (made on first
 * use, with its certificate beside it as PEM .cer and PKCS7 .p7b for browsers to import); the
 * result is a JKS keystore with one key entry under ALIAS.
 */
public class CertGenerator {
	/** The alias of the server's key entry in the keystore. */
	public static final String ALIAS = "server";
	private static final String CA_ALIAS = "ca";
	private static final String SIG_ALG = "SHA256withRSA";

	/**
	 * @param keystorePath the JKS keystore to write (replaced)
	 * @param password the password of keystore, key and CA file
	 * @param caPath the CA's PKCS12 file
	 * @param networks the machine's networks whose addresses the certificate names
	 * @param extraDns further host names (may be null)
	 * @param extraIps further IP addresses (may be null)
	 */
	public static void generateCert(String keystorePath, String password, String caPath, List<Network> networks, List<String> extraDns,
			List<String> extraIps) throws Exception {
		char[] pwd = password.toCharArray();
		KeyStore caStore = loadOrCreateCA(caPath, pwd);
		PrivateKey caKey = (PrivateKey) caStore.getKey(CA_ALIAS, pwd);
		X509Certificate caCert = (X509Certificate) caStore.getCertificate(CA_ALIAS);

		String host = InetAddress.getLocalHost().getHostName();
		Set<String> dns = new LinkedHashSet<>();
		dns.add(host);
		dns.add("localhost");
		addAll(dns, extraDns);
		Set<String> ips = new LinkedHashSet<>();
		ips.add("127.0.0.1");
		if (networks != null) {
			for (Network n : networks)
				ips.add(n.network.getAddress());
		}
		addAll(ips, extraIps);
		List<GeneralName> names = new ArrayList<>();
		for (String d : dns)
			names.add(new GeneralName(GeneralName.dNSName, d));
		for (String ip : ips)
			names.add(new GeneralName(GeneralName.iPAddress, ip));

		KeyPair kp = newKeyPair();
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder b = builder(caCert, new X500Name("CN=" + host), kp, 825);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(kp.getPublic()));
		b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert));
		X509Certificate cert = sign(b, caKey);

		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry(ALIAS, kp.getPrivate(), pwd, new Certificate[] { cert, caCert });
		store(ks, keystorePath, pwd);
	}

	private static void addAll(Set<String> set, List<String> values) {
		if (values == null)
			return;
		for (String v : values) {
			if (v != null && !v.trim().isEmpty())
				set.add(v.trim());
		}
	}

	/** Loads the CA, or makes a new one (valid 10 years) with its .cer beside it. */
	private static KeyStore loadOrCreateCA(String caPath, char[] pwd) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		File f = new File(caPath);
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				ks.load(in, pwd);
			}
			return ks;
		}
		KeyPair kp = newKeyPair();
		X500Name name = new X500Name("CN=" + Branding.serverName + " CA");
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, serial(), new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)),
				new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3650)), name, kp.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(kp.getPublic()));
		X509Certificate caCert = sign(b, kp.getPrivate());
		ks.load(null, null);
		ks.setKeyEntry(CA_ALIAS, kp.getPrivate(), pwd, new Certificate[] { caCert });
		store(ks, caPath, pwd);
		// for browsers and clients to import: PEM (.cer) and PKCS7 (.p7b)
		String base = caPath.replaceAll("\\.[pP]12$", "");
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(caCert.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		Files.write(new File(base + ".cer").toPath(), pem.getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(base + ".p7b").toPath(), CertificateFactory.getInstance("X.509").generateCertPath(List.of(caCert)).getEncoded("PKCS7"));
		return ks;
	}

	private static X509v3CertificateBuilder builder(X509Certificate issuer, X500Name subject, KeyPair kp, int days) {
		long now = System.currentTimeMillis();
		return new JcaX509v3CertificateBuilder(issuer, serial(), new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(days)),
				subject, kp.getPublic());
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048, new SecureRandom());
		return g.generateKeyPair();
	}

	private static BigInteger serial() {
		return new BigInteger(64, new SecureRandom()).abs().add(BigInteger.ONE);
	}

	private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
		ContentSigner signer = new JcaContentSignerBuilder(SIG_ALG).build(key);
		return new JcaX509CertificateConverter().getCertificate(b.build(signer));
	}

	static void store(KeyStore ks, String path, char[] pwd) throws Exception {
		File f = new File(path);
		if (f.getAbsoluteFile().getParentFile() != null)
			f.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			ks.store(out, pwd);
		}
	}
}
