/*
 * Adds to the SMTP properties the record timestamp that SyncedConfig asks for, so that interface's
 * default methods (updateTimestamp, needsSync, syncPropertyChanges) work on this config. read and
 * write wrap the base file I/O: the password and client secret are decoded after a successful read
 * and encoded only while writing, so in memory they are always held plain. checkConfig tells
 * whether mail can be sent, and buildGuiClone hands the GUI a copy with masked secrets.
 */
package components.core.configuration;

import components.base.utils.StringUtils;
import components.common.mail.smtp.SMTPProperties;
import components.common.mapper.JSONMapper;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import java.io.File;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The SMTP settings kept in a config file (the server's and each agent's), with how often the mail
 * queue is worked off. The secrets are encoded in the file.
 */
@XmlRootElement
public class SmtpConfig extends SMTPProperties implements SyncedConfig {
	private static final String MASK = "############";

	private Date recordTimestamp;
	private TaskIntervalConfig mailQueueIntervalConfig;

	public SmtpConfig() {
		// The mail queue interval starts at unit Minute with value 5.
		mailQueueIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 5, true);
		mailQueueIntervalConfig.setDays(true);
		mailQueueIntervalConfig.setHours(true);
	}

	@Override
	public Date getRecordTimestamp() {
		return recordTimestamp;
	}

	@Override
	public void setRecordTimestamp(Date recordTimestamp) {
		this.recordTimestamp = recordTimestamp;
	}

	/**
	 * Decodes only when the base read succeeded, so a failed read leaves the fields as they were.
	 */
	@Override
	protected synchronized boolean read(File file, boolean secure) throws Exception {
		boolean res = super.read(file, secure);
		if (res) {
			smtpPasswd = decodePassword(smtpPasswd);
			clientSecret = decodePassword(clientSecret);
		}
		return res;
	}

	@Override
	protected synchronized void write(File file, boolean secure, boolean updateTimestamp, boolean writeBak) throws Exception {
		// The plain values are saved first, so that the finally block can put them back.
		String passwd = smtpPasswd, secret = clientSecret;
		if (updateTimestamp)
			updateTimestamp();
		smtpPasswd = encodePassword(passwd);
		clientSecret = encodePassword(secret);
		// The finally block restores the plain secrets even when the base write throws, so the
		// live object never keeps the encoded values.
		try {
			super.write(file, secure, updateTimestamp, writeBak);
		} finally {
			smtpPasswd = passwd;
			clientSecret = secret;
		}
	}

	/** Server and sender are set, and a login when authentication is on. */
	public synchronized boolean checkConfig() {
		// A port of 0 or below fails the check.
		boolean result = !StringUtils.isNullOrEmpty(smtpServer) && smtpPort > 0 && !StringUtils.isNullOrEmpty(senderAddress);
		// With authentication on, either secret is enough: a user with only a client secret
		// passes.
		if (smtpAuth)
			result &= !StringUtils.isNullOrEmpty(smtpUser) && (!StringUtils.isNullOrEmpty(smtpPasswd) || !StringUtils.isNullOrEmpty(clientSecret));
		return result;
	}

	/** A copy for the GUI with the set secrets masked. */
	public SmtpConfig buildGuiClone() throws Exception {
		// The JSON round trip makes a separate object, so masking never touches the live secrets.
		SmtpConfig obj = JSONMapper.fromJSON(JSONMapper.toJSON(this), SmtpConfig.class);
		// Empty secrets stay empty, so the GUI can tell an unset secret from a set one.
		if (!StringUtils.isNullOrEmpty(obj.smtpPasswd))
			obj.smtpPasswd = MASK;
		if (!StringUtils.isNullOrEmpty(obj.clientSecret))
			obj.clientSecret = MASK;
		return obj;
	}

	public synchronized void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	public synchronized void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	/**
	 * Returns the live object, so changes made by callers change this config.
	 */
	public synchronized TaskIntervalConfig getMailQueueIntervalConfig() {
		return mailQueueIntervalConfig;
	}
}
