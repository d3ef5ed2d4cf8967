package components.server.manager;

import com.fasterxml.jackson.databind.ObjectMapper;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.mail.smtp.SMTPMailer;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.RenderType;
import components.common.tplRenderer.XLSFile;
import components.server.agentdata.Agent;
import components.server.notifications.SyncWarning;
import components.server.notifications.TwoPassAuthentication;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

/**
 * Builds the server's own notifications and hands them to the QueueManager, installs the shipped
 * templates into the template folder and loads the import/export definitions from there.
 */
public class NotificationManager {
	private static NotificationManager instance = null;

	/** templates shipped as resources under /templates, relative to the template folder */
	private static final String[] TEMPLATES = { "SyncWarning.xml", "SyncWarning.html", "TwoPassAuthentication.xml",
			"TwoPassAuthentication.html", "import/SupplyParts.xml", "import/AgentList.xml", "import/RecipientList.xml",
			"import/RecipientGroupList.xml", "import/DeviceList.xml", "csvFiles/TonerOrderHistory.xml",
			"csvFiles/EventHistory.xml", "csvFiles/CounterList.xml", "csvFiles/CounterLevelList.xml",
			"csvFiles/VerticalCounterList.xml" };

	/**
	 * The first call installs missing templates and starts the QueueManager with its stored queue.
	 */
	public static synchronized NotificationManager getInstance() throws Exception {
		if (instance == null) {
			installTemplates();
			QueueManager.initInstance();
			instance = new NotificationManager();
		}
		return instance;
	}

	/**
	 * After the store was changed: the queue is reloaded from the new store.
	 */
	public static synchronized NotificationManager reinitInstance() throws Exception {
		instance = null;
		QueueManager.reinitInstance();
		return getInstance();
	}

	/**
	 * Copies every shipped template that the template folder does not hold yet; edited templates stay.
	 */
	private static void installTemplates() {
		String tplPath = ConfigManager.getSystemConfig().getTemplatePath();
		for (String name : TEMPLATES) {
			File target = new File(tplPath + "/" + name);
			if (target.exists()) {
				continue;
			}
			try (InputStream in = NotificationManager.class.getResourceAsStream("/templates/" + name)) {
				if (in != null) {
					target.getParentFile().mkdirs();
					Files.copy(in, target.toPath());
				}
			} catch (Exception e) {
				LogManager.logger.getLog().warning("Unable to install template: " + name);
				ErrorHandler.handleException(e);
			}
		}
	}

	/**
	 * An import definition: path/import/name.xml, as Excel or CSV file.
	 */
	public static FieldRenderer loadImportTemplate(String path, String name, RenderType renderType) throws Exception {
		return loadDefinition(path + "/import/" + name + ".xml", renderType);
	}

	/**
	 * An export definition from the csvFiles folder of the template path; a group-specific file
	 * (name_group.xml) wins. Names may leave the folder ("../import/AgentList").
	 */
	public static FieldRenderer loadRendererTemplate(String name, String groupName, RenderType renderType) throws Exception {
		String base = ConfigManager.getSystemConfig().getTemplatePath() + "/csvFiles/" + name;
		if (!StringUtils.isNullOrEmpty(groupName) && new File(base + "_" + groupName + ".xml").isFile()) {
			return loadDefinition(base + "_" + groupName + ".xml", renderType);
		}
		return loadDefinition(base + ".xml", renderType);
	}

	private static FieldRenderer loadDefinition(String file, RenderType renderType) throws Exception {
		if (!new File(file).isFile()) {
			throw new Exception("Template not found: " + file);
		}
		if (renderType == RenderType.excel) {
			return XLSFile.loadDefinition(file);
		}
		return CSVFile.loadDefinition(file);
	}

	/**
	 * Warns once about every active agent whose last upload is older than the configured hours; the
	 * flag is cleared by its next sync.
	 */
	public void buildSyncWarnings() throws Exception {
		if (!ConfigManager.getSyncConfig().isWarnAgentNotSyncing()) {
			return;
		}
		String recipient = ConfigManager.getSyncConfig().getWarnAgentNotSyncingRecipient();
		long limit = new Date().getTime() - ConfigManager.getSyncConfig().getWarnAgentNotSyncingHours() * 3600000L;
		Agent agents[] = ServerManager.getInstance().getAgents().toArray(new Agent[ServerManager.getInstance().getAgents().size()]);
		for (Agent agent : agents) {
			if (agent.agentInactive || agent.dbFail || agent.syncWarningSend || agent.upSyncTimestamp == null
					|| agent.upSyncTimestamp.getTime() > limit) {
				continue;
			}
			if (StringUtils.isNullOrEmpty(recipient) && StringUtils.isNullOrEmpty(agent.warningsRecipient)) {
				continue;
			}
			try {
				// no agent id: group "0" names its recipients directly, which OutgoingQueue sends only for server mails
				SyncWarning warning = new SyncWarning(null);
				warning.build(recipient, agent);
				QueueManager.getInstance().saveNotification(warning);
				QueueManager.getInstance().queueAdd(warning);
				warning.setSend(agent, warning.notificationId);
				LogManager.logger.getLogMail().info("Sync warning queued for Agent: " + agent.agentId);
			} catch (Exception e) {
				LogManager.logger.getLogMail().severe("Unable to build the sync warning for Agent: " + agent.agentId);
				ErrorHandler.handleException(e);
			}
		}
	}

	/**
	 * Mails the one-time password of a login (set by ServerLoginService) to its target address at
	 * once; the code is not stored with the queue.
	 */
	public void buildTwoPassAuthetication(UserLogin login) throws Exception {
		if (StringUtils.isNullOrEmpty(login.passwordTarget)) {
			throw new Exception("No eMail address for the second login step of User: " + login.userLogin);
		}
		TwoPassAuthentication notification = new TwoPassAuthentication(null);
		notification.build(login.passwordTarget, login);
		SMTPMailer.getInstance(ConfigManager.getSmtpConfig(), ConfigManager.getNetworkConfig().getAllowedSSLProtocols(),
				ConfigManager.getNetworkConfig()).send(QueueManager.getInstance().getSMTPMail(notification, null),
				ConfigManager.getServerConfig().getServerId());
	}

	public void chatAgentAdded(String agentId) {
		chat("Agent " + agentId + " added");
	}

	public void chatAgentDeleted(String agentId) {
		chat("Agent " + agentId + " deleted");
	}

	/**
	 * Posts a line to the configured chat web hook, when agent changes are to be reported there.
	 * Runs on its own thread so that a slow hook does not hold up the caller.
	 */
	private void chat(String text) {
		if (!ConfigManager.getNotificationConfig().isChatNotifyAgents()
				|| StringUtils.isNullOrEmpty(ConfigManager.getNotificationConfig().getChatAgentsHook())) {
			return;
		}
		String hook = ConfigManager.getNotificationConfig().getChatAgentsHook();
		String message = text + " on server " + ConfigManager.getServerConfig().getServerId() + " ("
				+ ContactManager.getInstance().getClient().contactNo + " - " + ContactManager.getInstance().getClient().company + ")";
		new Thread(() -> {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(hook).openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				try (OutputStream out = con.getOutputStream()) {
					out.write(new ObjectMapper().writeValueAsString(Collections.singletonMap("text", message)).getBytes(StandardCharsets.UTF_8));
				}
				if (con.getResponseCode() >= 300) {
					LogManager.logger.getLog().warning("Chat hook answered " + con.getResponseCode() + " for: " + message);
				}
				con.disconnect();
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			}
		}, "ChatHook").start();
	}
}
