/*
 * Holds the server's system settings (log levels and log rotation limits, syslog forwarding, agent
 * loading, password length, history retention and three task schedules) and works out the on-disk
 * directories, most of them from one base data path. Each path getter returns either a path that
 * was set explicitly or an absolute path built from baseDataPath plus a fixed or stored suffix,
 * and initDirectories calls those getters to create the directory tree. While the inherited
 * inSerialize flag is set, the overridable path getters return the raw stored value instead of a
 * derived default. Both constructors build the default task schedules, and the update check gets a
 * random minute.
 */
package components.server.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.PathUtils;
import components.common.configuration.ConfigBase;
import components.common.configuration.ISystemConfig;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import java.io.File;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@JsonIgnoreProperties(value = { "templatePath", "customTplPath", "notificationPath", "backupPath", "mibWalkPath", "deviceDefinitionPath", "trackdataPath", "systemId" }, allowGetters = true, ignoreUnknown = true)
@XmlType(propOrder =
{
	"allowAgentCombine",
	"generatedPasswordLength",
	"heapSize",
	"logSoapMemory",
	"logSoapMemoryCount",
	"threadedAgentLoad",
	"threadedAgentLoadThreads",
	"historyDays",
	"logLevel",
	"logLevelScheduler",
	"logLevelSync",
	"logLevelPerformance",
	"logLevelInterface",
	"maxLogfileSize",
	"maxLogfiles",
	"maxSyncLogfileSize",
	"maxSyncLogfiles",
	"enableSyslogTarget",
	"syslogServer",
	"syslogServerPort",
	"syslogMessageHost",
	"syslogFacility",
	"syslogMailFacility",
	"syslogMessageFormat",
	"weeklyServiceRestart"	
})
public class SystemConfig extends ConfigBase implements ISystemConfig
{

	@Override
	protected int currentVersion()
	{
		return 9;
	}
	
	private String logLevel = Level.INFO.getName();
	private String logLevelSync = Level.INFO.getName();
	private String logLevelScheduler = Level.INFO.getName();
	private String logLevelInterface = Level.INFO.getName();
	private String logLevelPerformance = Level.INFO.getName();
	private boolean logSoapMemory = false;
	private int logSoapMemoryCount = 500;
	// 20 * 1024 * 1024 = 20,971,520; the sync log size limit below defaults to the same value.
	private int maxLogfileSize = 20 * 1024 * 1024;
	private int maxLogfiles = 10;
	private int maxSyncLogfileSize = 20 * 1024 * 1024;
	private int maxSyncLogfiles = 10;
	private boolean allowAgentCombine = false;
	private boolean threadedAgentLoad = false;
	private boolean weeklyServiceRestart = true;
	// Taken once when the object is created, e.g. 8 on an eight-processor host; a stored value
	// replaces it once the setter is called.
	private int threadedAgentLoadThreads = Runtime.getRuntime().availableProcessors();
	
	// Root for most derived paths; each nullable path field below replaces its derived default
	// when it is non-null.
	private String baseDataPath;
	private String embeddedDbPath;
	private String ddlPath;
	private String agentDdlPath;
	private String logFilesPath;
	private String authLogFilesPath;
	private String configPath;
	private String certPath;
	private String agentDataPath;
	private String tempPath;
	// These suffixes are joined straight onto baseDataPath (the device definition suffix onto the
	// agent data path), so they must keep their leading slash: base /opt/data plus /templates
	// gives /opt/data/templates.
	private String templatePath = "/templates";
	private String customTplPath = "/customtpls";
	private String notificationPath = "/notifications";
	private String backupPath = "/backups";
	private String mibWalkPath = "/mibwalks";
	private String deviceDefinitionPath = "/devicedefs";
	private String trackdataPath = "/taskTrack";
	private long heapSize = 0;
	private boolean enableSyslogTarget = false;
	// Defaults send to the loopback address on the standard syslog port 514, using syslog facility
	// names.
	private String syslogServer = "127.0.0.1";
	private int syslogServerPort = 514;
	private String syslogMessageHost = "";
	private String syslogFacility = "USER";
	private String syslogMailFacility = "MAIL";
	// Uses positional %n$s indexes, so arguments are picked by position rather than order, here
	// the 4th before the 3rd, then the 5th and 6th.
	private String syslogMessageFormat = "[%4$s][%3$s] - %5$s %6$s%n";

	//	History retention in days
	@ObjectPropertyChange
	private int	historyDays = 1825;

	// Built by initIntervalConfigs in both constructors; their getters are @XmlTransient, so they
	// are not part of the XML form.
	private TaskIntervalConfig garbageCollectorIntervalConfig;
	private TaskIntervalConfig updateCheckIntervalConfig;
	private TaskIntervalConfig restartIntervalConfig;

	private int generatedPasswordLength = 5;
	// Always stored with the "Server:" prefix that setSystemId adds.
	private String systemId;
	
	// Sets the base path before any path getter can depend on it.
	public SystemConfig(String baseDataPath)
	{
		this.baseDataPath = baseDataPath;
		initIntervalConfigs();
	}
	
	// No-argument constructor for reflective creation. It leaves baseDataPath null, so
	// setBaseDataPath has to be called before the derived path getters are used; otherwise string
	// concatenation turns the null into the text "null/log" and similar.
	@SuppressWarnings("unused")
	private SystemConfig()
	{
		initIntervalConfigs();
	}
	
	private void initIntervalConfigs()
	{
		// Garbage collection runs daily at 03:15.
		garbageCollectorIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
		garbageCollectorIntervalConfig.setDays(true);
		garbageCollectorIntervalConfig.setHours(false);
		
		garbageCollectorIntervalConfig.setHour(3, true);
		garbageCollectorIntervalConfig.runMinute = 15;
		
		updateCheckIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
		updateCheckIntervalConfig.setDays(true);
		updateCheckIntervalConfig.setHours(false);
		updateCheckIntervalConfig.setHour(2, true);
		updateCheckIntervalConfig.runMinute = 0;
		
		// schedule at 2:00 am in the morning with a randomized offset (1 <= x < 59 minutes)
		int r = ThreadLocalRandom.current().nextInt(1, 59);
		// nextInt(1, 59) gives 1 to 58, so adding it to 02:00 never leaves the 2 o'clock hour: r =
		// 37 gives 02:37. Each construction draws a new value, which replaces the fixed 02:00 set
		// just above.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 2);
		c.set(Calendar.MINUTE, 0);
		c.add(Calendar.MINUTE, r);
		
		updateCheckIntervalConfig.setHours(false);
		updateCheckIntervalConfig.setHour(c.get(Calendar.HOUR_OF_DAY), true);
		updateCheckIntervalConfig.runMinute = c.get(Calendar.MINUTE);
		
		// Restart is set for 23:30, with the daily flag off and only the Saturday flag on.
		restartIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
		restartIntervalConfig.setDays(false);
		restartIntervalConfig.setHours(false);
		restartIntervalConfig.setHour(23, true);
		restartIntervalConfig.runMinute = 30;
		// restart on Saturdays
		restartIntervalConfig.runSaturday = true;
	}

	@Override
	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getLogLevelSync() {
		return logLevelSync;
	}
	
	synchronized public void setLogLevelPerformance(String logLevelPerformance) {
		this.logLevelPerformance = logLevelPerformance;
	}
	
	synchronized public String getLogLevelPerformance() {
		return logLevelPerformance;
	}

	public void setLogLevelSync(String logLevelSync) {
		this.logLevelSync = logLevelSync;
	}
	
	synchronized public String getLogLevelScheduler() {
		return logLevelScheduler;
	}

	synchronized public void setLogLevelScheduler(String logLevelScheduler) {
		this.logLevelScheduler = logLevelScheduler;
	}
	
	synchronized public String getLogLevelInterface() {
		return logLevelInterface;
	}

	synchronized public void setLogLevelInterface(String logLevelInterface) {
		this.logLevelInterface = logLevelInterface;
	}
	
	@Override
	synchronized public int getMaxLogfileSize() {
		return maxLogfileSize;
	}
	
	synchronized public void setMaxLogfileSize(int maxLogfileSize) {
		this.maxLogfileSize = maxLogfileSize;
	}
	
	@Override
	synchronized public int getMaxLogfiles() {
		return maxLogfiles;
	}
	
	synchronized public void setMaxLogfiles(int maxLogfiles) {
		this.maxLogfiles = maxLogfiles;
	}
	
	@Override
	@XmlTransient
	synchronized public String getLogFilesPath() {
		// While serializing, the raw field is returned, so an unset path stays null instead of
		// being written as the derived default. Otherwise the path falls back to baseDataPath/log,
		// e.g. /opt/data/log, resolved against the working directory when the base is relative.
		if ( this.inSerialize )
		{
			return this.logFilesPath;
		}
		if (this.logFilesPath == null) {
			File f = new File(baseDataPath + "/log");
			return f.getAbsolutePath().toString();
		}
		return this.logFilesPath;
	}
	
	public void setLogFilesPath(String logFilesPath) {
		this.logFilesPath = logFilesPath;
	}
	
	@XmlTransient
	synchronized public String getAuthLogFilesPath() {
		if ( this.inSerialize )
		{
			return this.authLogFilesPath;
		}
		if (this.authLogFilesPath == null) {
			File f = new File(baseDataPath + "/authlog");
			return f.getAbsolutePath().toString();
		}
		return authLogFilesPath;
	}
	
	public void setAuthLogFilesPath(String authLogFilesPath) {
		this.authLogFilesPath = authLogFilesPath;
	}
	
	@XmlTransient
	public String getConfigPath() {
		if ( this.inSerialize )
		{
			return this.configPath;
		}
		if (this.configPath == null) {
			File f = new File(baseDataPath + "/config");
			return f.getAbsolutePath().toString();
		}
		return this.configPath;
	}

	public void setConfigPath(String configPath) {
		this.configPath = configPath;
	}
	
	@XmlTransient
	public String getCertPath() {
		if ( this.inSerialize )
		{
			return this.certPath;
		}
		if (this.certPath == null) {
			File f = new File(baseDataPath + "/certs");
			return f.getAbsolutePath().toString();
		}
		return this.certPath;
	}
	
	@XmlTransient
	public String getInstallerPath() {
		File f = new File(baseDataPath + "/installer");
		return f.getAbsolutePath().toString();		
	}	

	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}
	
	@XmlTransient
	public String getDdlPath() {
		if ( this.inSerialize )
		{
			return this.ddlPath;
		}
		// Unlike the other defaults, this resolves "ddl" against the process working directory,
		// not against baseDataPath.
		if ( ddlPath == null )
		{
			return Paths.get("ddl").toAbsolutePath().toString();
		}
		
		return ddlPath;
	}

	public void setDdlPath(String ddlPath) {
		this.ddlPath = ddlPath;
	}
	
	public void setEmbeddedDbPath(String embeddedDbPath) {
		this.embeddedDbPath = embeddedDbPath;		
	}

	@XmlTransient
	public String getTempPath() {
		if ( this.inSerialize )
		{
			return this.tempPath;
		}
		if (this.tempPath == null) {
			File f = new File(baseDataPath + "/temp");
			return f.getAbsolutePath().toString();
		}
		return this.tempPath;
	}
	
	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}
	
	@XmlTransient
	public String getAgentDataPath() {
		if ( this.inSerialize )
		{
			return this.agentDataPath;
		}
		if (this.agentDataPath == null) {
			File f = new File(baseDataPath + "/agents");
			return f.getAbsolutePath().toString();
		}
		return this.agentDataPath;
	}
	
	public void setAgentDataPath(String agentDataPath) {
		this.agentDataPath = agentDataPath;
	}
	
	// Nested under whatever getLogFilesPath returns, so an overridden log path moves the agent
	// logs with it.
	public String getAgentLogFilesPath() {
		File f = new File(this.getLogFilesPath() + "/agents");
		return f.getAbsolutePath().toString();
	}
	
	@XmlTransient
	synchronized public String getTrackdataPath() {
		// Has no inSerialize branch: the stored suffix is always joined to the current base path.
		File f = new File(getBaseDataPath() + trackdataPath);
		return f.getAbsolutePath().toString();
	}

	synchronized public void setTrackdataPath(String trackdataPath) {
		this.trackdataPath = trackdataPath;
	}

	public boolean initDirectories() {
		// &= runs every createDirectory call even after one fails, so every directory is attempted
		// and the result is false if any call reports false. Parents come before their children:
		// log before agents, notifications before attachments, custom templates before csvFiles
		// and import.
		boolean result = true;
		
		result &= PathUtils.createDirectory(this.getConfigPath());
		result &= PathUtils.createDirectory(this.getCertPath());
		result &= PathUtils.createDirectory(this.getLogFilesPath());
		result &= PathUtils.createDirectory(this.getAuthLogFilesPath());
		result &= PathUtils.createDirectory(this.getAgentLogFilesPath());
		result &= PathUtils.createDirectory(this.getDdlPath());
		result &= PathUtils.createDirectory(this.getTempPath());
		result &= PathUtils.createDirectory(this.getNotificationPath());
		result &= PathUtils.createDirectory(this.getAttachmentPath());
		result &= PathUtils.createDirectory(this.getTemplatePath());
		result &= PathUtils.createDirectory(this.getBackupPath());
		result &= PathUtils.createDirectory(this.getMibWalkPath());
		result &= PathUtils.createDirectory(this.getDeviceDefinitionPath());
		result &= PathUtils.createDirectory(this.getCustomTplPath());
		result &= PathUtils.createDirectory(this.getTrackdataPath());
		result &= PathUtils.createDirectory(this.getCustomTplPath() + "/csvFiles");
		result &= PathUtils.createDirectory(this.getCustomTplPath() + "/import");
		
		return result;
	}

	@XmlTransient
	public String getEmbeddedDbPath() {
		if ( this.inSerialize )
		{
			return this.embeddedDbPath;
		}
		if (this.embeddedDbPath == null) {
			File f = new File(baseDataPath + "/db");
			return f.getAbsolutePath().toString();
		}
		return this.embeddedDbPath;
	}
	
	synchronized public void setBaseDataPath(String baseDataPath) {
		this.baseDataPath = baseDataPath;		
	}

	@XmlTransient
	public String getAgentDdlPath() {
		if ( this.inSerialize )
		{
			return this.agentDdlPath;
		}		
		if ( agentDdlPath == null )
		{
			// Like getDdlPath, this default is relative to the working directory ("ddl/agent"),
			// not to the base path.
			return Paths.get("ddl/agent").toAbsolutePath().toString();
		}
		return agentDdlPath;
	}

	public void setAgentDdlPath(String ddlPath) {
		this.agentDdlPath = ddlPath;
	}

	synchronized public String getAttachmentPath() {
		// A plain string join with no File normalisation, e.g.
		// /opt/data/notifications/attachments.
		return getNotificationPath() + "/attachments";
	}
	
	@XmlTransient
	synchronized public String getNotificationPath() {
		File f = new File(getBaseDataPath() + notificationPath);
		return f.getAbsolutePath().toString();
	}

	synchronized public void setNotificationPath(String notificationPath) {
		this.notificationPath = notificationPath;
	}

	@XmlTransient
	synchronized public String getBaseDataPath() {
		return baseDataPath;
	}
	
	@XmlTransient
	public String getBrandingPath() {
		File f = new File(getBaseDataPath() + "/branding");
		return f.getAbsolutePath().toString();
	}
	
	// Defaults to 1825 days, i.e. 5 × 365.
	synchronized public int getHistoryDays() {
		return historyDays;
	}

	synchronized public void setHistoryDays(int historyDays) {
		this.historyDays = historyDays;
	}

	@XmlTransient
	synchronized public TaskIntervalConfig getGarbageCollectorIntervalConfig() {
		return garbageCollectorIntervalConfig;
	}

	synchronized public void setGarbageCollectorIntervalConfig(TaskIntervalConfig garbageCollectorIntervalConfig) {
		this.garbageCollectorIntervalConfig = garbageCollectorIntervalConfig;
	}
	
	@XmlTransient
	synchronized public TaskIntervalConfig getUpdateCheckIntervalConfig() {
		return updateCheckIntervalConfig;
	}

	synchronized public void setUpdateCheckIntervalConfig(TaskIntervalConfig updateCheckIntervalConfig) {
		this.updateCheckIntervalConfig = updateCheckIntervalConfig;
	}	

	@XmlTransient
	synchronized public String getTemplatePath() {
		File f = new File(getBaseDataPath() + templatePath);
		return f.getAbsolutePath().toString();
	}

	synchronized public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	@XmlTransient
	public String getBackupPath() {
		File f = new File(getBaseDataPath() + backupPath);
		return f.getAbsolutePath().toString();
	}

	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	synchronized public void setMibWalkPath(String mibWalkPath) {
		this.mibWalkPath = mibWalkPath;
	}

	@XmlTransient
	synchronized public String getMibWalkPath() {
		File f = new File(getBaseDataPath() + mibWalkPath);
		return f.getAbsolutePath().toString();
	}

	@XmlTransient
	synchronized public String getDeviceDefinitionPath() {
		// Sits under the agent data path, so a custom agentDataPath moves it too; by default it is
		// /opt/data/agents/devicedefs for base /opt/data.
		File f = new File(getAgentDataPath() + deviceDefinitionPath);
		return f.getAbsolutePath().toString();
	}
	
	public void setDeviceDefinitionPath(String deviceDefinitionPath) {
		this.deviceDefinitionPath = deviceDefinitionPath;
	}

	synchronized public boolean isAllowAgentCombine() {
		return allowAgentCombine;
	}

	synchronized public void setAllowAgentCombine(boolean allowAgentCombine) {
		this.allowAgentCombine = allowAgentCombine;
	}

	@XmlTransient
	synchronized public String getCustomTplPath() {
		File f = new File(getBaseDataPath() + customTplPath);
		return f.getAbsolutePath().toString();		
	}

	synchronized public int getGeneratedPasswordLength() {
		return generatedPasswordLength;
	}

	synchronized public void setGeneratedPasswordLength(int generatedPasswordLength) {
		this.generatedPasswordLength = generatedPasswordLength;
	}

	synchronized public long getHeapSize() {
		return heapSize;
	}

	synchronized public void setHeapSize(long heapSize) {
		this.heapSize = heapSize;
	}

	synchronized public boolean isLogSoapMemory() {
		return logSoapMemory;
	}

	synchronized public void setLogSoapMemory(boolean logSoapMemory) {
		this.logSoapMemory = logSoapMemory;
	}

	synchronized public int getLogSoapMemoryCount() {
		return logSoapMemoryCount;
	}

	synchronized public void setLogSoapMemoryCount(int logSoapMemoryCount) {
		this.logSoapMemoryCount = logSoapMemoryCount;
	}

	synchronized public boolean isThreadedAgentLoad() {
		return threadedAgentLoad;
	}
	
	synchronized public void setThreadedAgentLoad(boolean threadedAgentLoad) {
		this.threadedAgentLoad = threadedAgentLoad;
	}
	
	synchronized public int getThreadedAgentLoadThreads() {
		return threadedAgentLoadThreads;
	}
	
	synchronized public void setThreadedAgentLoadThreads(int threadedAgentLoadThreads) {
		this.threadedAgentLoadThreads = threadedAgentLoadThreads;
	}

	synchronized public int getMaxSyncLogfileSize() {
		return maxSyncLogfileSize;
	}

	synchronized public void setMaxSyncLogfileSize(int maxSyncLogfileSize) {
		this.maxSyncLogfileSize = maxSyncLogfileSize;
	}

	synchronized public int getMaxSyncLogfiles() {
		return maxSyncLogfiles;
	}

	synchronized public void setMaxSyncLogfiles(int maxSyncLogfiles) {
		this.maxSyncLogfiles = maxSyncLogfiles;
	}

	synchronized public boolean isEnableSyslogTarget() {
		return enableSyslogTarget;
	}

	synchronized public void setEnableSyslogTarget(boolean enableSyslogTarget) {
		this.enableSyslogTarget = enableSyslogTarget;
	}

	synchronized public String getSyslogServer() {
		return syslogServer;
	}

	synchronized public void setSyslogServer(String syslogServer) {
		this.syslogServer = syslogServer;
	}

	synchronized public int getSyslogServerPort() {
		return syslogServerPort;
	}

	synchronized public void setSyslogServerPort(int syslogServerPort) {
		this.syslogServerPort = syslogServerPort;
	}
	
	synchronized public String getSyslogMessageHost() {
		return syslogMessageHost;
	}
	
	synchronized public void setSyslogMessageHost(String syslogMessageHost) {
		this.syslogMessageHost = syslogMessageHost;
	}

	synchronized public String getSyslogFacility() {
		return syslogFacility;
	}

	synchronized public void setSyslogFacility(String syslogFacility) {
		this.syslogFacility = syslogFacility;
	}

	synchronized public String getSyslogMailFacility() {
		return syslogMailFacility;
	}

	synchronized public void setSyslogMailFacility(String syslogMailFacility) {
		this.syslogMailFacility = syslogMailFacility;
	}

	synchronized public String getSyslogMessageFormat() {
		return syslogMessageFormat;
	}

	synchronized public void setSyslogMessageFormat(String syslogMessageFormat) {
		this.syslogMessageFormat = syslogMessageFormat;
	}

	synchronized public boolean isWeeklyServiceRestart() {
		return weeklyServiceRestart;
	}

	synchronized public void setWeeklyServiceRestart(boolean weeklyServiceRestart) {
		this.weeklyServiceRestart = weeklyServiceRestart;
	}

	@XmlTransient
	synchronized public TaskIntervalConfig getRestartIntervalConfig() {
		return restartIntervalConfig;
	}

	synchronized public void setRestartIntervalConfig(TaskIntervalConfig restartIntervalConfig) {
		this.restartIntervalConfig = restartIntervalConfig;
	}
	
	@XmlTransient
	public String getSystemId() {
		return systemId;
	}
	
	public void setSystemId(String systemId) {
		// The prefix is added on every call, so passing back a value read from getSystemId
		// ("Server:abc") stores "Server:Server:abc".
		this.systemId = "Server:" + systemId;
	}
	
	
}
