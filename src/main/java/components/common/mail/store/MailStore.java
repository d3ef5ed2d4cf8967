/*
 * Wraps a javax.mail Store and one open Folder for a MailStoreProperties mailbox. Calls must run
 * in order: initProperties sets the type and the session properties, connect opens the store and
 * folder, the search, attachment, append and delete methods work on that folder, and disconnect
 * closes both. Deleting only sets the DELETED flag, and disconnect closes the folder with expunge,
 * which removes the flagged messages.
 */
package components.common.mail.store;

import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * One connection to a POP3 or IMAP mailbox folder: search by subject, read attachments, delete
 * messages and (IMAP) put messages back. Deletions take effect on disconnect.
 */
public class MailStore {
	private MailStoreProperties mailStoreConfig;
	private MailStoreTypes type;
	private Properties props;
	private Store store;
	private Folder folder;

	public void initProperties(MailStoreProperties config, String allowedSSLProtocols) {
		this.mailStoreConfig = config;
		this.type = MailStoreTypes.get(config.getMailStoreType());
		// SSL types add an "s", so IMAP_SSL gives "imaps" and the host goes under
		// "mail.imaps.host".
		String protocol = getProtocolName();
		props = new Properties();
		props.put("mail.store.protocol", protocol);
		props.put("mail." + protocol + ".host", config.getMailStoreServer());
		// Zero or less leaves the port unset, so the protocol's default port applies.
		if (config.getMailStorePort() > 0) {
			props.put("mail." + protocol + ".port", String.valueOf(config.getMailStorePort()));
		}
		props.put("mail." + protocol + ".connectiontimeout", "60000");
		props.put("mail." + protocol + ".timeout", "300000");
		// SSL options are needed both for SSL from the start and for STARTTLS, since both
		// negotiate TLS.
		if (type.isSsl() || type.getStartTls() > 0) {
			MailUtils.setSSLOptions(props, protocol, allowedSSLProtocols, config.isTrustAllCertificates());
		}
		if (type.getStartTls() > 0) {
			props.put("mail." + protocol + ".starttls.enable", "true");
			// STARTTLS level 1 uses it when the server offers it; level 2 makes the connection
			// fail without it.
			props.put("mail." + protocol + ".starttls.required", String.valueOf(type.getStartTls() == 2));
		}
		if (type.isOAuth()) {
			props.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
			// The access token passed as the password in connect is then sent with XOAUTH2.
			props.put("mail." + protocol + ".sasl.enable", "false");
		}
	}

	/** Opens the store and its folder for reading and writing. */
	public void connect(ProxyConfig networkConfig) throws MessagingException, IOException {
		// OAuth2 types fetch a new token on every connect; a failed token request throws
		// IOException before any mail connection is tried.
		String password = mailStoreConfig.getMailStorePasswd();
		if (type.isOAuth()) {
			password = MailUtils.getOAuth2Token(mailStoreConfig.getTokenUrl(), mailStoreConfig.getTenantId(), mailStoreConfig.getClientId(),
					mailStoreConfig.getClientSecret(), mailStoreConfig.getTokenScope(), networkConfig);
		}
		Session session = Session.getInstance(props, null);
		store = session.getStore(getProtocolName());
		store.connect(mailStoreConfig.getMailStoreServer(), mailStoreConfig.getMailStorePort() > 0 ? mailStoreConfig.getMailStorePort() : -1,
				mailStoreConfig.getMailStoreUser(), password);
		String name = StringUtils.isNullOrEmpty(mailStoreConfig.getMailStoreFolder()) ? "INBOX" : mailStoreConfig.getMailStoreFolder();
		// POP3 always opens INBOX, whatever folder is configured; the not-found message still
		// names the configured folder.
		folder = store.getFolder(type.isImap() ? name : "INBOX");
		if (!folder.exists()) {
			throw new MessagingException("Mail folder not found: " + name);
		}
		folder.open(Folder.READ_WRITE);
	}

	/** Closes the folder (removing deleted messages) and the store. */
	public void disconnect() throws MessagingException {
		try {
			if (folder != null && folder.isOpen()) {
				// true expunges the messages flagged by deleteMessage.
				folder.close(true);
			}
		} finally {
			// Cleared in finally, so a failing folder close still closes the store and a later
			// connect starts fresh.
			folder = null;
			if (store != null && store.isConnected()) {
				store.close();
			}
			store = null;
		}
	}

	/**
	 * Messages whose subject starts with the text, or matches it as a regular expression when it
	 * starts with "REGEX!".
	 */
	public List<Message> searchSubjectStartsWith(boolean ignoreCase, String subject) throws MessagingException {
		List<Message> result = new ArrayList<>();
		Message[] messages = folder.getMessages();
		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.ENVELOPE);
		// Loads the envelopes, subjects included, for all messages in one batch instead of one
		// request per subject.
		folder.fetch(messages, fp);
		Pattern regex = null;
		if (subject.startsWith("REGEX!")) {
			// Strips the 6 characters of "REGEX!", so "REGEX!Order \d+" compiles "Order \d+";
			// matches() then needs the whole subject to match, not just its start.
			regex = Pattern.compile(subject.substring(6), ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
		}
		for (Message m : messages) {
			String s = m.getSubject();
			// Messages already flagged deleted are skipped, so a second search in the same session
			// does not return them again.
			if (s == null || m.isSet(Flags.Flag.DELETED)) {
				continue;
			}
			boolean match;
			if (regex != null) {
				match = regex.matcher(s).matches();
			} else if (ignoreCase) {
				match = s.toLowerCase().startsWith(subject.toLowerCase());
			} else {
				match = s.startsWith(subject);
			}
			if (match) {
				result.add(m);
			}
		}
		return result;
	}

	/** The parts of a message that carry a file name, nested multiparts included. */
	public List<BodyPart> getAttachments(Message message) throws MessagingException, IOException {
		List<BodyPart> result = new ArrayList<>();
		// A single-part message gives an empty list, even when its body has a file name.
		if (message.isMimeType("multipart/*")) {
			addAttachments((Multipart) message.getContent(), result);
		}
		return result;
	}

	private void addAttachments(Multipart multipart, List<BodyPart> result) throws MessagingException, IOException {
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			if (part.isMimeType("multipart/*")) {
				addAttachments((Multipart) part.getContent(), result);
			} else if (part.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
				// A part counts when it has a file name or an attachment disposition, so inline
				// parts with a file name are included.
				result.add(part);
			}
		}
	}

	/** Puts a message into the folder (IMAP only). */
	public void addMessage(MimeMessage message) throws MessagingException {
		message.saveChanges();
		folder.appendMessages(new Message[] { message });
	}

	/** Marks a message deleted; it is removed on disconnect. */
	public void deleteMessage(Message message) throws MessagingException {
		message.setFlag(Flags.Flag.DELETED, true);
	}

	public MailStoreProperties getMailStoreConfig() {
		return mailStoreConfig;
	}

	private String getProtocolName() {
		return type.getProtocol() + (type.isSsl() ? "s" : "");
	}
}
