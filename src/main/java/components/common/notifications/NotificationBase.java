package components.common.notifications;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.RenderType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A mail to send: subject, body (text and/or a rendered body file), up to three attachments and
 * the recipients, either given directly or through a recipient group. The store maps the columns
 * by field name.
 */
@StoreMapper.Entity
public abstract class NotificationBase extends ReadWriteLockObject {
	public String notificationId = "";
	public String agentId;
	public int notificationType = NotificationTypes.unknown.getValue();
	public String subject = "";
	public String body = "";
	public String bodyFile = "";
	public String attachment1 = "";
	public String attachment1Name = "";
	public String attachment2 = "";
	public String attachment2Name = "";
	public String attachment3 = "";
	public String attachment3Name = "";
	public String recipients = "";
	public String copyRecipients = "";
	public String recipientGroupId = "0";
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp createDate = new Timestamp(System.currentTimeMillis());
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp sentDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;
	public boolean isSend = false;
	public boolean cleaned = false;
	public int tryCount = 0;

	/** Start of the names of the files this notification writes (not stored). */
	public transient String prefix = "";
	/** Subject template of the loaded body template (not stored). */
	public transient String subjectTpl = "";
	public transient RenderType renderType = RenderType.html;

	public NotificationBase(String agentId) {
		this.agentId = agentId;
	}

	public void updateNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}

	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(System.currentTimeMillis());
	}

	/** Content of a rendered body file (UTF-8). */
	public String getBody(String fileName) throws IOException {
		return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Name the mail shows for an attachment field ("attachment1" .. "attachment3"): its set name,
	 * else the file's own name.
	 */
	public String getAttachmentDisplayName(String fieldName) {
		String path;
		String name;
		switch (fieldName) {
		case "attachment1":
			path = attachment1;
			name = attachment1Name;
			break;
		case "attachment2":
			path = attachment2;
			name = attachment2Name;
			break;
		case "attachment3":
			path = attachment3;
			name = attachment3Name;
			break;
		default:
			return null;
		}
		if (!StringUtils.isNullOrEmpty(name)) {
			return name;
		}
		return StringUtils.isNullOrEmpty(path) ? null : new File(path).getName();
	}

	/** False when a body file is named but missing, or there is no body at all. */
	public boolean checkBody() {
		if (!StringUtils.isNullOrEmpty(bodyFile)) {
			return new File(bodyFile).isFile();
		}
		return !StringUtils.isNullOrEmpty(body);
	}

	/** False when a named attachment file is missing. */
	public boolean checkAttachements() {
		for (String a : new String[] { attachment1, attachment2, attachment3 }) {
			if (!StringUtils.isNullOrEmpty(a) && !new File(a).isFile()) {
				return false;
			}
		}
		return true;
	}

	/** File name for an export of this notification: prefix, name and time, e.g. "SyncWarning_4711_20240101_120000". */
	public String getExportName(String name) {
		String n = (prefix == null ? "" : prefix) + name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return n.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
	}

	/** Takes the subject template from a loaded body template. */
	protected void parseSubjectTplLine(HTMLDoc tplFile) {
		String tpl = tplFile.getSubjectTpl();
		if (!StringUtils.isNullOrEmpty(tpl)) {
			this.subjectTpl = tpl;
		}
	}
}
