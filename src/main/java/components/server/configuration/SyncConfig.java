/*
 * Holds the settings for agent data sync: sync server address, port, credentials and timeout,
 * mail-store properties for mail sync, two task schedules, thread limits, a post speed limit and
 * the not-syncing warnings. load decodes the stored secrets after ConfigBase reads the file. save
 * encodes them only for the duration of super.save and then restores the plain values, so in
 * memory they stay decoded. update rewrites old syncPostSpeedLimit defaults by version before
 * delegating. The annotated fields and the three nested objects feed the change-list diff and
 * merge, and buildGuiClone returns a copy with the secrets masked.
 */
package components.server.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.agent.manager.AgentManager;
import components.base.branding.Branding;
import components.base.utils.StringUtils;
import components.common.configuration.ConfigBase;
import components.common.mail.store.MailStoreProperties;
import components.common.mail.store.MailStoreTypes;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;
import components.core.sync.SyncModes;
import components.server.manager.ConfigManager;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * ignoreUnknown matters for buildGuiClone's JSON round trip. Jackson writes
 * getMaxSyncWaitingThreads as a property maxSyncWaitingThreads, which has no setter, and it would
 * otherwise fail on reading it back.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncConfig extends ConfigBase
{
  @Override
  protected int currentVersion()
  {
    // This is schema version 5. update holds one migration step for each version below 3, 4 and 5,
    // so raising this number goes with adding a step there.
    return 5;
  }

  /**
   * ObjectPropertyChange marks the fields that the top-level diff and merge cover. The three
   * nested objects carry no annotation; buildChangesList and syncPropertyChanges pass them
   * explicitly by field name instead.
   */
  @ObjectPropertyChange
  private String syncServerURL = "";
  @ObjectPropertyChange
  private int syncServerPort = 443;
  @ObjectPropertyChange
  private String syncServerLoginName;
  /**
   * This value is plain in memory. save stores it encoded on disk and load decodes it again.
   */
  @ObjectPropertyChange
  private String syncServerLoginPasswd;
  @ObjectPropertyChange
  private long syncServerTimeout = 5000;
  @ObjectPropertyChange
  private boolean supportUpdates;
  @ObjectPropertyChange
  private boolean keepSyncMails = false;
  @ObjectPropertyChange
  private String syncMailSubject = Branding.agentShortName + " AgentData";
  private MailStoreProperties mailStoreConfig;
  private TaskIntervalConfig syncIntervalConfig;
  private TaskIntervalConfig mailQueueIntervalConfig;
  @ObjectPropertyChange
  private boolean syncAfterAgentdataReceive = true;
  @ObjectPropertyChange
  private boolean syncIntervalEnabled = false;
  @ObjectPropertyChange
  private int warnSyncHours = 4;
  /**
   * The default scales with the host: 4 available processors give 8 sync threads.
   */
  @ObjectPropertyChange
  private int maxSyncThreads = Runtime.getRuntime().availableProcessors() * 2;
  /**
   * This is a multiplier, not a count. getMaxSyncWaitingThreads returns it times maxSyncThreads,
   * for example 8 × 5 = 40.
   */
  @ObjectPropertyChange
  private int maxSyncWaintingThreads = 5;
  @ObjectPropertyChange
  private int syncPostSpeedLimit = 16384;
  @ObjectPropertyChange
  private boolean warnAgentNotSyncing = true;
  @ObjectPropertyChange
  private int warnAgentNotSyncingHours = 24;
  @ObjectPropertyChange
  private String warnAgentNotSyncingRecipient;
  @ObjectPropertyChange
  private boolean warnAgentNotSyncingRecipientForce;

  /**
   * The sync schedule is built with unit Day and value 1, days on, hours off and hour 1 set. The
   * mail queue schedule uses unit Minute with value 10. mailStoreConfig gets a non-null default
   * because save, checkStoreConfig and buildGuiClone dereference it directly.
   */
  public SyncConfig()
  {
    this.syncIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
    syncIntervalConfig.setDays(true);
    syncIntervalConfig.setHours(false);
    syncIntervalConfig.setHour(1, true);
    this.mailStoreConfig = new MailStoreProperties();
    this.mailQueueIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Minute, 10, true);
    this.mailQueueIntervalConfig.setHours(true);
    this.mailQueueIntervalConfig.setDays(true);
  }

  public synchronized TaskIntervalConfig getSyncIntervalConfig()
  {
    return syncIntervalConfig;
  }

  public synchronized void setSyncIntervalConfig(TaskIntervalConfig syncIntervalConfig)
  {
    this.syncIntervalConfig = syncIntervalConfig;
  }

  public synchronized String getSyncServerURL()
  {
    return syncServerURL;
  }

  public synchronized void setSyncServerURL(String syncServerURL)
  {
    this.syncServerURL = syncServerURL;
  }

  public synchronized String getSyncServerLoginName()
  {
    return syncServerLoginName;
  }

  public synchronized void setSyncServerLoginName(String syncServerLoginName)
  {
    this.syncServerLoginName = syncServerLoginName;
  }

  public synchronized String getSyncServerLoginPasswd()
  {
    return syncServerLoginPasswd;
  }

  public synchronized void setSyncServerLoginPasswd(String syncServerLoginPDW)
  {
    this.syncServerLoginPasswd = syncServerLoginPDW;
  }

  public synchronized long getSyncServerTimeout()
  {
    return syncServerTimeout;
  }

  public synchronized void setSyncServerTimeout(long syncServerTimeout)
  {
    this.syncServerTimeout = syncServerTimeout;
  }

  public synchronized boolean isSupportUpdates()
  {
    return supportUpdates;
  }

  public synchronized void setSupportUpdates(boolean supportUpdates)
  {
    this.supportUpdates = supportUpdates;
  }

  public synchronized MailStoreProperties getMailStoreConfig()
  {
    return mailStoreConfig;
  }

  public synchronized void setMailStoreConfig(MailStoreProperties mailStoreConfig)
  {
    this.mailStoreConfig = mailStoreConfig;
  }

  public synchronized boolean isSyncIntervalEnabled()
  {
    return syncIntervalEnabled;
  }

  public synchronized void setSyncIntervalEnabled(boolean syncIntervalEnabled)
  {
    this.syncIntervalEnabled = syncIntervalEnabled;
  }

  public synchronized String getSyncMailSubject()
  {
    return syncMailSubject;
  }

  public synchronized void setSyncMailSubject(String syncMailSubject)
  {
    this.syncMailSubject = syncMailSubject;
  }

  public synchronized int getSyncServerPort()
  {
    return syncServerPort;
  }

  public synchronized void setSyncServerPort(int syncServerPort)
  {
    this.syncServerPort = syncServerPort;
  }

  public synchronized TaskIntervalConfig getMailQueueIntervalConfig()
  {
    return mailQueueIntervalConfig;
  }

  public synchronized void setMailQueueIntervalConfig(TaskIntervalConfig mailQueueIntervalConfig)
  {
    this.mailQueueIntervalConfig = mailQueueIntervalConfig;
  }

  public synchronized boolean isSyncAfterAgentdataReceive()
  {
    return syncAfterAgentdataReceive;
  }

  public synchronized void setSyncAfterAgentdataReceive(boolean syncAfterAgentdataReceive)
  {
    this.syncAfterAgentdataReceive = syncAfterAgentdataReceive;
  }

  public synchronized int getWarnSyncHours()
  {
    return warnSyncHours;
  }

  public synchronized void setWarnSyncHours(int warnSyncHours)
  {
    this.warnSyncHours = warnSyncHours;
  }

  public synchronized int getMaxSyncThreads()
  {
    return maxSyncThreads;
  }
  
  /**
   * The result is derived rather than stored. It has no setter, so it can only be changed through
   * maxSyncThreads or the field default.
   */
  public synchronized int getMaxSyncWaitingThreads()
  {
    return maxSyncThreads * maxSyncWaintingThreads;
  }

  public synchronized void setMaxSyncThreads(int maxSyncThreads)
  {
    this.maxSyncThreads = maxSyncThreads;
  }

  /**
   * This read also repairs the value: a stored 0 or negative limit is overwritten with 8192 and
   * returned. update relies on that during migration.
   */
  public synchronized int getSyncPostSpeedLimit()
  {
    if (syncPostSpeedLimit <= 0) syncPostSpeedLimit = 8192;
    return syncPostSpeedLimit;
  }

  public synchronized void setSyncPostSpeedLimit(int syncPostSpeedLimit)
  {
    this.syncPostSpeedLimit = syncPostSpeedLimit;
  }

  public synchronized boolean isWarnAgentNotSyncing()
  {
    return warnAgentNotSyncing;
  }

  public synchronized void setWarnAgentNotSyncing(boolean warnAgentNotSyncing)
  {
    this.warnAgentNotSyncing = warnAgentNotSyncing;
  }

  public synchronized int getWarnAgentNotSyncingHours()
  {
    return warnAgentNotSyncingHours;
  }

  public synchronized void setWarnAgentNotSyncingHours(int warnAgentNotSyncingHours)
  {
    this.warnAgentNotSyncingHours = warnAgentNotSyncingHours;
  }

  public synchronized String getWarnAgentNotSyncingRecipient()
  {
    return warnAgentNotSyncingRecipient;
  }

  public synchronized void setWarnAgentNotSyncingRecipient(String warnAgentNotSyncingRecipient)
  {
    this.warnAgentNotSyncingRecipient = warnAgentNotSyncingRecipient;
  }

  public synchronized boolean isWarnAgentNotSyncingRecipientForce()
  {
    return warnAgentNotSyncingRecipientForce;
  }

  public synchronized void setWarnAgentNotSyncingRecipientForce(boolean warnAgentNotSyncingRecipientForce)
  {
    this.warnAgentNotSyncingRecipientForce = warnAgentNotSyncingRecipientForce;
  }

  public synchronized boolean isKeepSyncMails()
  {
    return keepSyncMails;
  }

  public synchronized void setKeepSyncMails(boolean keepSyncMails)
  {
    this.keepSyncMails = keepSyncMails;
  }

  /**
   * syncServerLoginPasswd is decoded whatever the file version. The mail-store password and client
   * secret are decoded only when version is above 0. For a version-0 file they are left as read,
   * and the file is immediately written back through save, which stores them encoded.
   */
  @Override
  public synchronized boolean load(String path) throws Exception
  {
    boolean result = super.load(path);
    if (result)
    {
      this.syncServerLoginPasswd = decodePassword(this.syncServerLoginPasswd);
      if (this.version > 0)
      {
        this.mailStoreConfig.setMailStorePasswd(decodePassword(this.mailStoreConfig.getMailStorePasswd()));
        this.mailStoreConfig.setClientSecret(decodePassword(this.mailStoreConfig.getClientSecret()));
      }
      else
        this.save(path, true, true);
    }
    return result;
  }

  /**
   * The steps run in order and cascade. A version-2 file with limit 256 becomes 1024, then 8192,
   * then 16384. A stored 0 is turned into 8192 by the getter and then into 16384 by the last step.
   */
  @Override
  public synchronized void update(String path, boolean updateTimestamp, boolean writeBak) throws Exception
  {
    if (this.version < 3)
    {
      if (getSyncPostSpeedLimit() == 256)
        setSyncPostSpeedLimit(1024);
    }
    if (this.version < 4)
    {
      if (getSyncPostSpeedLimit() == 1024 || getSyncPostSpeedLimit() == 256)
        setSyncPostSpeedLimit(8*1024);
    }    
    if (this.version < 5)
    {
      if (getSyncPostSpeedLimit() == 8*1024)
        setSyncPostSpeedLimit(16*1024);
    } 
    super.update(path, updateTimestamp, writeBak);
  }

  /**
   * Each secret is encoded in place, super.save writes the object, and the saved plain values are
   * put back afterwards. A null or empty secret is restored as "", so after a save null becomes
   * the empty string.
   */
  @Override
  public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception
  {
    String syncServerLoginPasswdOld = syncServerLoginPasswd;
    if (!StringUtils.isNullOrEmpty(syncServerLoginPasswd))
      this.syncServerLoginPasswd = this.encodePassword(this.syncServerLoginPasswd);
    else
      syncServerLoginPasswdOld = "";
    String mailStorePasswdOld = this.mailStoreConfig.getMailStorePasswd();
    if (!StringUtils.isNullOrEmpty(mailStorePasswdOld))
      this.mailStoreConfig.setMailStorePasswd(this.encodePassword(this.mailStoreConfig.getMailStorePasswd()));
    else
      mailStorePasswdOld = "";
    String clientSecretOld = this.mailStoreConfig.getClientSecret();
    if (!StringUtils.isNullOrEmpty(clientSecretOld))
      this.mailStoreConfig.setClientSecret(this.encodePassword(this.mailStoreConfig.getClientSecret()));
    else
      clientSecretOld = "";
    super.save(path, updateTimestamp, writeBak);
    this.syncServerLoginPasswd = syncServerLoginPasswdOld;
    this.mailStoreConfig.setMailStorePasswd(mailStorePasswdOld);
    this.mailStoreConfig.setClientSecret(clientSecretOld);
  }

  /**
   * The mail subject, store folder and store server must all be non-empty. The O365 IMAP and POP
   * store types also require a client id, client secret and tenant id. &= evaluates every check
   * and does not stop at the first failure.
   */
  public boolean checkStoreConfig()
  {
    boolean result = true;
    result &= !StringUtils.isNullOrEmpty(syncMailSubject);
    result &= !StringUtils.isNullOrEmpty(mailStoreConfig.getMailStoreFolder());
    result &= !StringUtils.isNullOrEmpty(mailStoreConfig.getMailStoreServer());
    MailStoreTypes type = MailStoreTypes.get(mailStoreConfig.getMailStoreType());
    if (type == MailStoreTypes.O365_IMAP || type == MailStoreTypes.O365_POP)
    {
      result &= !StringUtils.isNullOrEmpty(mailStoreConfig.getClientId()); 
      result &= !StringUtils.isNullOrEmpty(mailStoreConfig.getClientSecret()); 
      result &= !StringUtils.isNullOrEmpty(mailStoreConfig.getTenantId()); 
    }
    return result;
  }

  /**
   * The server settings count as valid when the URL is non-empty and the port is positive. A port
   * of 0 or below fails.
   */
  public boolean checkServerConfig()
  {
    boolean result = true;
    result &= !StringUtils.isNullOrEmpty(syncServerURL);
    result &= (syncServerPort > 0);
    return result;
  }

  /**
   * The sync mode is read from the agent's own config handler, not from this object. HTTP and
   * HTTPS always pass, eMail defers to checkStoreConfig, and any other mode leaves the result
   * false.
   */
  public boolean checkConfig(String agentId)
  {
    boolean result = false;
    switch (SyncModes.get(AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMode()))
    {
      case HTTPS:
      case HTTP:
        result = true;
        break;
      case eMail:
        result = checkStoreConfig();
        break;
    }
    return result;
  }

  /**
   * This is the bidirectional variant. In eMail mode it needs a valid SMTP config and a non-empty
   * receive mail address in the agent's sync config; HTTP and HTTPS pass.
   */
  public boolean checkBIDIConfig(String agentId)
  {
    boolean result = false;
    switch (SyncModes.get(AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncMode()))
    {
      case HTTPS:
      case HTTP:
        result = true;
        break;
      case eMail:
        result = ConfigManager.getSmtpConfig().checkConfig();
        result &= !StringUtils.isNullOrEmpty(AgentManager.getInstance().getConfigHandler(agentId).getSyncConfig().getSyncReceiveMailAddress());
        break;
    }
    return result;
  }

  /**
   * The annotated top-level fields are diffed first. Each nested object's differences are then
   * appended to the same list under its field name, comparing origConfig's values with this
   * config's.
   */
  public ObjectChangesList buildChangesList(SyncConfig origConfig, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException
  {
    ObjectChangesList changes = ObjectChangesList.buildChangesList(null, origConfig, this, userId);
    ObjectChangesList.buildChangesList(changes, "mailQueueIntervalConfig", null, origConfig.getMailQueueIntervalConfig(), this.getMailQueueIntervalConfig(), userId);
    ObjectChangesList.buildChangesList(changes, "syncIntervalConfig", null, origConfig.getSyncIntervalConfig(), this.getSyncIntervalConfig(), userId);
    ObjectChangesList.buildChangesList(changes, "mailStoreConfig", null, origConfig.getMailStoreConfig(), this.getMailStoreConfig(), userId);
    return changes;
  }

  /**
   * Each section of origConfig and this config is paired with the matching entries from both
   * change lists. The nested names are the same strings buildChangesList records. The method
   * returns this so calls can be chained.
   */
  public SyncConfig syncPropertyChanges(SyncConfig origConfig, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException
  {
    ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null, "SyncConfig"), this, changedChangeList.getMaxChanges(null, "SyncConfig"));
    ObjectChangesList.syncPropertyChanges(origConfig.getMailQueueIntervalConfig(), origChangeList.getMaxChanges(null, "mailQueueIntervalConfig"), this.getMailQueueIntervalConfig(), changedChangeList.getMaxChanges(null, "mailQueueIntervalConfig"));
    ObjectChangesList.syncPropertyChanges(origConfig.getSyncIntervalConfig(), origChangeList.getMaxChanges(null, "syncIntervalConfig"), this.getSyncIntervalConfig(), changedChangeList.getMaxChanges(null, "syncIntervalConfig"));
    ObjectChangesList.syncPropertyChanges(origConfig.getMailStoreConfig(), origChangeList.getMaxChanges(null, "mailStoreConfig"), this.getMailStoreConfig(), changedChangeList.getMaxChanges(null, "mailStoreConfig"));
    return this;
  }

  /**
   * The JSON round trip produces a separate copy, so the masking below leaves this config
   * untouched. Only non-empty secrets are masked, so an unset secret stays empty and can be told
   * apart from a set one.
   */
  public SyncConfig buildGuiClone() throws JSONStreamException, IOException
  {
    String json = JSONMapper.toJSON(this);
    SyncConfig obj = (SyncConfig) JSONMapper.fromJSON(json, SyncConfig.class);
    if (!StringUtils.isNullOrEmpty(obj.mailStoreConfig.getMailStorePasswd()))
      obj.mailStoreConfig.setMailStorePasswd("############");
    if (!StringUtils.isNullOrEmpty(obj.mailStoreConfig.getClientSecret()))
      obj.mailStoreConfig.setClientSecret("############");
    if (!StringUtils.isNullOrEmpty(obj.syncServerLoginPasswd))
      obj.syncServerLoginPasswd = "############";
    return obj;
  }
}
