/*
 * Turns an SMTPMail into a MIME message and sends it with JavaMail. send derives session
 * properties and transport security from the settings and lets buildMessage assemble the message.
 * It then logs in with an OAuth2 token, with a password or without a login, and closes the
 * transport in finally. Each send creates a new session, so an instance holds only settings.
 */
package components.common.mail.smtp;

import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;
import components.common.mail.store.MailUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Sends SMTPMails over the configured SMTP server (plain, SSL or STARTTLS; with a password or
 * OAuth2 login, or without login).
 */
public class SMTPMailer {
	/**
	 * Matches a body that has one of these tags followed by whitespace, "/" or ">". (?is) ignores
	 * case and lets "." span lines, so "<P>" anywhere counts but "<bold>" does not.
	 */
	private static final Pattern HTML = Pattern.compile("(?is).*<(html|body|br|p|div|table|b|a)[\\s/>].*");

	private final SMTPProperties config;
	private final String allowedSSLProtocols;
	private final ProxyConfig proxyConfig;

	private SMTPMailer(SMTPProperties config, String allowedSSLProtocols, ProxyConfig proxyConfig) {
		this.config = config;
		this.allowedSSLProtocols = allowedSSLProtocols;
		this.proxyConfig = proxyConfig;
	}

	/** A mailer for the SMTP settings; the proxy is used for OAuth2 token requests. */
	public static SMTPMailer getInstance(SMTPProperties config, String allowedSSLProtocols, ProxyConfig proxyConfig) {
		return new SMTPMailer(config, allowedSSLProtocols, proxyConfig);
	}

	/** Sends the mail; senderId (server or agent id) goes into the X-Sender-Id header. */
	public void send(SMTPMail mail, String senderId) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", config.getSmtpServer());
		props.put("mail.smtp.port", String.valueOf(config.getSmtpPort()));
		// A configured timeout of zero or less falls back to 30000 ms, for both the connect and
		// the read timeout.
		String timeout = String.valueOf(config.getSmtpTimeout() > 0 ? config.getSmtpTimeout() : 30000);
		props.put("mail.smtp.connectiontimeout", timeout);
		props.put("mail.smtp.timeout", timeout);
		// OAuth2 is used whenever both the client id and the secret are set, and it turns SMTP
		// auth on even when isSmtpAuth is false.
		boolean oAuth = !StringUtils.isNullOrEmpty(config.getClientId()) && !StringUtils.isNullOrEmpty(config.getClientSecret());
		props.put("mail.smtp.auth", String.valueOf(config.isSmtpAuth() || oAuth));
		if (oAuth) {
			props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
		}
		// Any transport other than SSL or STARTTLS gets no TLS properties.
		switch (SMTPTransports.get(config.getSmtpTransport())) {
		case SSL:
			props.put("mail.smtp.ssl.enable", "true");
			MailUtils.setSSLOptions(props, "smtp", allowedSSLProtocols, config.isTrustAllCertificates());
			break;
		case STARTTLS:
			props.put("mail.smtp.starttls.enable", "true");
			// Makes the send fail when the server offers no STARTTLS, instead of continuing
			// without encryption.
			props.put("mail.smtp.starttls.required", "true");
			MailUtils.setSSLOptions(props, "smtp", allowedSSLProtocols, config.isTrustAllCertificates());
			break;
		default:
			break;
		}
		Session session = Session.getInstance(props, null);
		MimeMessage msg = buildMessage(session, mail);
		if (!StringUtils.isNullOrEmpty(senderId)) {
			msg.setHeader("X-Sender-Id", senderId);
		}
		Transport transport = session.getTransport("smtp");
		try {
			// The token is fetched on every send and passed in place of the password, as XOAUTH2
			// expects.
			if (oAuth) {
				String token = MailUtils.getOAuth2Token(config.getTokenUrl(), config.getTenantId(), config.getClientId(), config.getClientSecret(),
						config.getTokenScope(), proxyConfig);
				transport.connect(config.getSmtpServer(), config.getSmtpPort(), config.getSmtpUser(), token);
			} else if (config.isSmtpAuth()) {
				transport.connect(config.getSmtpServer(), config.getSmtpPort(), config.getSmtpUser(), config.getSmtpPasswd());
			} else {
				transport.connect();
			}
			transport.sendMessage(msg, msg.getAllRecipients());
		} finally {
			transport.close();
		}
	}

	private MimeMessage buildMessage(Session session, SMTPMail mail) throws MessagingException, UnsupportedEncodingException {
		MimeMessage msg = new MimeMessage(session);
		// Without a sender name the address is used alone. With a name, the name is encoded as
		// UTF-8.
		if (StringUtils.isNullOrEmpty(mail.fromName)) {
			msg.setFrom(new InternetAddress(mail.from));
		} else {
			msg.setFrom(new InternetAddress(mail.from, mail.fromName, "UTF-8"));
		}
		msg.setRecipients(Message.RecipientType.TO, parseAddresses(mail.to));
		if (!StringUtils.isNullOrEmpty(mail.cc)) {
			msg.setRecipients(Message.RecipientType.CC, parseAddresses(mail.cc));
		}
		msg.setSubject(mail.subject, "UTF-8");
		msg.setSentDate(mail.sentDate != null ? mail.sentDate : new Date());
		String subtype = HTML.matcher(mail.body == null ? "" : mail.body).matches() ? "html" : "plain";
		// Without attachments the body is the whole message. Otherwise the body becomes the first
		// part of a multipart, followed by one part per attachment.
		if (mail.attachments.isEmpty()) {
			msg.setText(mail.body, "UTF-8", subtype);
		} else {
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(mail.body, "UTF-8", subtype);
			multipart.addBodyPart(text);
			for (String[] a : mail.attachments) {
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new FileDataSource(new File(a[0]))));
				// A null name falls back to the file's own name, so /tmp/report.pdf shows as
				// report.pdf. encodeText keeps non-ASCII names intact.
				part.setFileName(MimeUtility.encodeText(StringUtils.isNullOrEmpty(a[1]) ? new File(a[0]).getName() : a[1], "UTF-8", null));
				part.setDisposition(MimeBodyPart.ATTACHMENT);
				multipart.addBodyPart(part);
			}
			msg.setContent(multipart);
		}
		msg.saveChanges();
		return msg;
	}

	/** "a@x.de, b@y.de; c@z.de" -> three addresses (strict syntax check). */
	private static InternetAddress[] parseAddresses(String list) throws MessagingException {
		// Semicolons become commas because parse splits only on commas. The strict flag checks
		// each address's syntax, and null or empty input gives no addresses.
		return InternetAddress.parse(list == null ? "" : list.replace(';', ','), true);
	}
}
