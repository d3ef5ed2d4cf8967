/*
 * Checks the certificate handling of the server's HTTPS port. It generates a certificate signed by
 * the server's own root, downloads that root as PEM and as PKCS7, and uploads a PKCS12 keystore.
 * The presented certificate is read over a TLS socket whose context accepts any chain. A change
 * only shows after the GUI restarts, so served(Predicate) polls until the new certificate and the
 * plain HTTP login page both answer. The test finishes by generating a fresh certificate, so that
 * the port again serves one issued by the server root.
 */
package components.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertificateTest {

	/** A TLS context that takes any certificate, to look at what the server presents. */
	static SSLContext trustAll() throws Exception {
		// The trust manager methods have empty bodies and reject nothing. The null key managers
		// and null random source select the provider defaults.
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {
			}

			public void checkServerTrusted(X509Certificate[] c, String a) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return ctx;
	}

	/** The certificate the HTTPS port presents now. */
	static X509Certificate served() throws Exception {
		// getSession runs the handshake. Element 0 of the peer chain is the server's own
		// certificate.
		try (SSLSocket s = (SSLSocket) trustAll().getSocketFactory().createSocket("localhost", TestServer.securePort)) {
			return (X509Certificate) s.getSession().getPeerCertificates()[0];
		}
	}

	/** Waits for the GUI restart that puts a certificate matching ok on the HTTPS port. */
	static X509Certificate served(Predicate<X509Certificate> ok) throws Exception {
		// Retries every 200 ms for up to 30 seconds; any exception during the restart just leads
		// to another try.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			try {
				X509Certificate c = served();
				// The HTTP login page must also answer 200. A matching certificate alone does not
				// show that the restart has finished.
				if (ok.test(c) && TestServer.client(null, null).send(HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port + "/login/")).build(),
						HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
					return c;
				}
			} catch (Exception e) {
				// restarting
			}
			Thread.sleep(200);
		}
		throw new AssertionError("certificate not replaced");
	}

	/**
	 * Plain GET on the HTTP port that returns the raw body bytes, used for the binary certificate
	 * downloads.
	 */
	static byte[] bytes(HttpClient c, String path) throws Exception {
		return c.send(HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port + path)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	/**
	 * Builds a multipart body by hand with the fixed boundary t1b: a pwdInput field first, then
	 * the file part, then the closing delimiter with its trailing dashes. Every line ends in CRLF,
	 * as multipart requires.
	 */
	static String upload(HttpClient c, byte[] p12, String pwd) throws Exception {
		String b = "t1b";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"pwdInput\"\r\n\r\n" + pwd + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"fileUpload\"; filename=\"t1.p12\"\r\nContent-Type: application/x-pkcs12\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.write(p12);
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return c.send(HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.port + "/json/server/uploadCert"))
				.header("Content-Type", "multipart/form-data; boundary=" + b).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	/** A PKCS12 file with a self-signed key for CN=t1-upload. */
	static byte[] selfSigned(String pwd) throws Exception {
		// A 2048-bit RSA key with serial 10. It is valid from one day before now to 30 days after,
		// at 86400000 ms per day. Issuer and subject are the same name, which makes it
		// self-signed.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name n = new X500Name("CN=t1-upload");
		long now = System.currentTimeMillis();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.TEN, new Date(now - 86400000L),
				new Date(now + 30 * 86400000L), n, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty store, which a KeyStore needs before setKeyEntry.
		// The key entry and the store share one password.
		ks.load(null, null);
		ks.setKeyEntry("k", kp.getPrivate(), pwd.toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, pwd.toCharArray());
		return out.toByteArray();
	}

	@Test
	void generateDownloadAndUploadCertificate() throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		TestServer.start();
		X509Certificate before = served();
		// Asks for an extra DNS name and an extra IP. The next call waits for a certificate that
		// differs from the one served before.
		String res = TestServer.get(TestServer.admin(), "/json/server/generateCert?extraDns=t1.example&extraIp=10.1.2.3");
		assertTrue(res.contains("\"success\":true"), res);
		X509Certificate gen = served(c -> !c.equals(before));
		String names = gen.getSubjectAlternativeNames().toString();
		assertTrue(names.contains("t1.example") && names.contains("10.1.2.3") && names.contains("localhost"), names);

		HttpClient admin = TestServer.admin();
		byte[] pem = bytes(admin, "/json/server/rootCert");
		assertTrue(new String(pem, StandardCharsets.US_ASCII).startsWith("-----BEGIN CERTIFICATE-----"));
		X509Certificate root = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(pem));
		// verify throws unless the generated certificate was signed with the root's key.
		gen.verify(root.getPublicKey());
		// The first certificate in the PKCS7 download must equal the PEM root.
		assertEquals(root, cf.generateCertificates(new ByteArrayInputStream(bytes(admin, "/json/server/rootCertPKCS7"))).iterator().next());

		byte[] p12 = selfSigned("t1-pwd");
		// A wrong password is refused, and the port keeps serving the generated certificate.
		assertTrue(upload(admin, p12, "wrong").contains("\"success\":false"));
		assertEquals(gen, served());
		res = upload(admin, p12, "t1-pwd");
		assertTrue(res.contains("\"success\":true"), res);
		try {
			served(c -> c.getSubjectX500Principal().getName().equals("CN=t1-upload"));
		} finally {
			// back to a certificate of the server's own root
			TestServer.get(TestServer.admin(), "/json/server/generateCert");
			served(c -> c.getIssuerX500Principal().equals(root.getSubjectX500Principal()));
		}
	}
}
