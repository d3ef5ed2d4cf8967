/*
 * Holds the update settings: which automatic updates are on, whether and whom to notify after an
 * update, and the endpoint addresses and credentials used for updating. The endpoint, login,
 * password and testMode fields are marked @XmlTransient and take their values from field defaults
 * or setters. Edits are compared and merged through ObjectChangesList by buildChangesList and
 * syncPropertyChanges.
 */
package components.server.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateConfig extends ConfigBase
{

	@Override
	protected int currentVersion()
	{
		return 0;
	}
	
	@XmlTransient
	private String serverUpdateUrl = "update.vendor.example/update/server";
	
	@XmlTransient
	private String keyUpdateUrl = "update.vendor.example/update/key";
	
	@XmlTransient
	private String jreUpdateUrl = "update.vendor.example/update/jre";
	
	@XmlTransient
	private String updateLogin = "update";
	
	@XmlTransient
	private String updatePasswd = "<UPDATE_PASSWORD>";
	
	@ObjectPropertyChange
	private boolean autoServerUpdate = true;
	
	@ObjectPropertyChange
	private boolean autoKeyUpdate = true;

	@ObjectPropertyChange
	private boolean notifyAfterUpdate = false;
	
	@ObjectPropertyChange
	private String notifyRecipient = "";
	
	@XmlTransient
	private boolean testMode = false;

	synchronized public boolean isAutoServerUpdate()
	{
		return autoServerUpdate;
	}

	synchronized public void setAutoServerUpdate(boolean autoServerUpdate)
	{
		this.autoServerUpdate = autoServerUpdate;
	}

	synchronized public boolean isAutoKeyUpdate()
	{
		return autoKeyUpdate;
	}

	synchronized public void setAutoKeyUpdate(boolean autoKeyUpdate)
	{
		this.autoKeyUpdate = autoKeyUpdate;
	}

	synchronized public boolean isNotifyAfterUpdate()
	{
		return notifyAfterUpdate;
	}

	synchronized public void setNotifyAfterUpdate(boolean notifyAfterUpdate)
	{
		this.notifyAfterUpdate = notifyAfterUpdate;
	}

	synchronized public String getNotifyRecipient()
	{
		return notifyRecipient;
	}

	synchronized public void setNotifyRecipient(String notifyRecipient)
	{
		this.notifyRecipient = notifyRecipient;
	}

	@XmlTransient
	synchronized public String getServerUpdateUrl()
	{
		return serverUpdateUrl;
	}
	
	@XmlTransient
	synchronized public String getKeyUpdateUrl()
	{
		return keyUpdateUrl;
	}
	
	@XmlTransient
	synchronized public String getJREUpdateUrl()
	{
		return jreUpdateUrl;
	}
	
	synchronized public void setServerUpdateUrl(String serverUpdateUrl)
	{
		this.serverUpdateUrl = serverUpdateUrl;
	}
	
	synchronized public void setKeyUpdateUrl(String keyUpdateUrl)
	{
		this.keyUpdateUrl = keyUpdateUrl;
	}

	synchronized public void setJREUpdateUrl(String jreUpdateUrl)
	{
		this.jreUpdateUrl = jreUpdateUrl;
	}
	
	synchronized public String getUpdateLogin()
	{
		return updateLogin;
	}
	
	synchronized public String getUpdatePasswd()
	{
		return updatePasswd;
	}
	
	synchronized public boolean isAutoUpdateEnabled()
	{
		// Non-short-circuit OR on two booleans: true when either flag is on, e.g. server updates
		// off and key updates on gives true.
		return autoServerUpdate | autoKeyUpdate;
	}

	synchronized public boolean isTestMode()
	{
		return testMode;
	}

	synchronized public void setTestMode(boolean testMode)
	{
		this.testMode = testMode;
	}
	
	/**
	 * Passes null as the first argument, origConfig as the earlier state and this as the edited
	 * state, and records userId with the changes; exceptions from the comparison propagate to the
	 * caller.
	 */
	public ObjectChangesList buildChangesList(UpdateConfig origConfig, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException
	{
		ObjectChangesList changes = ObjectChangesList.buildChangesList( null, origConfig, this, userId );
		
		return changes;
	}

	public UpdateConfig syncPropertyChanges(UpdateConfig origConfig, ObjectChangesList origChangeList, ObjectChangesList changedChangeList) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException
	{		
		// Each list is reduced with getMaxChanges under the "UpdateConfig" key before the merge
		// into this object; returning this lets the caller chain the call.
		ObjectChangesList.syncPropertyChanges(origConfig, origChangeList.getMaxChanges(null, "UpdateConfig"), this, changedChangeList.getMaxChanges(null, "UpdateConfig") );
		
		return this;
	}	
		
}
