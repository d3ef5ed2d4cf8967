package components.server.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.exceptions.LoggedException;
import components.base.license.LicenseKey;
import components.base.license.ProductTypes;
import components.base.utils.StringUtils;
import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectChangesList;
import components.server.locale.ThreadLocalizer;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationConfig extends ConfigBase
{
    @Override
    protected int currentVersion()
    {
        return 0;
    }

	private boolean allowAgentAutoRegistration = false;
	private boolean allowAgentAutoLicense = true;
	private boolean allowAgentAutoBranding = false;
	private String agentFlatKey = "";
	private LicenseKey flatKey = null;

	public synchronized boolean isAllowAgentAutoRegistration() 
	{
		return allowAgentAutoRegistration;
	}

	public synchronized void setAllowAgentAutoRegistration(boolean allowAgentAutoRegistration) 
	{
		this.allowAgentAutoRegistration = allowAgentAutoRegistration;
	}

	public synchronized boolean isAllowAgentAutoLicense() 
	{
		return allowAgentAutoLicense;
	}

	public synchronized void setAllowAgentAutoLicense(boolean allowAgentAutoLicense) 
	{
		this.allowAgentAutoLicense = allowAgentAutoLicense;
	}

	public synchronized String getAgentFlatKey() 
	{
		return agentFlatKey;
	}
	
    public synchronized boolean isAllowAgentAutoBranding()
    {
        return allowAgentAutoBranding;
    }

    public synchronized void setAllowAgentAutoBranding(boolean allowAgentAutoBranding)
    {
        this.allowAgentAutoBranding = allowAgentAutoBranding;
    }

    public synchronized void setAgentFlatKey(String agentFlatKey) throws Exception 
	{
		if (!StringUtils.isNullOrEmpty(agentFlatKey)) {
			flatKey = new LicenseKey();
			try {
				this.agentFlatKey = agentFlatKey;
				flatKey.decodeKey(this.agentFlatKey);
			} catch (Exception ex) {
				flatKey = null;
			}
		}
	}
	
	@XmlTransient
	public synchronized LicenseKey getFlatKey()
	{
		return flatKey;
	}
	
    public synchronized void setFlatKey(String agentFlatKey) throws Exception 
	{
		if (!StringUtils.isNullOrEmpty(agentFlatKey)) {
			flatKey = new LicenseKey();
			try {
				flatKey.decodeKey(agentFlatKey);
			} catch (Exception ex) {
				flatKey = null;
	            throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalid);
			}
			if (flatKey.getProductType() != ProductTypes.SCAgentFlat) {
				flatKey = null;
	            throw new LoggedException(ThreadLocalizer.getRestLocalizer().keyInvalidAgentFlat);
			} else {
				this.agentFlatKey = agentFlatKey;
			}
		}
	}

    /**
     * Creates an object changes list by comparing origConfig with this config, the latter is supposed
     * to be the most up to date one.
     *
     * @param  origConfig   Original config which was before changes have been made
     * @param  userId       Id of the user which has made the changes
     *
     * @return              Changes list containing the modifications which have been made to the config.
     *
     * @throws NoSuchFieldException
     * @throws SecurityException
     * @throws IllegalAccessException
     */
    public ObjectChangesList buildChangesList(RegistrationConfig origConfig, String userId) throws NoSuchFieldException,
            SecurityException,
            IllegalAccessException
    {
        // Get all changes
        final ObjectChangesList changes = ObjectChangesList.buildChangesList(null, origConfig, this, userId);
        // Return the list
        return changes;
    }

    /**
     * Synchronizes the tracked property changes into this config.
     *
     * @param  origConfig       Original config when the changes were made
     * @param  origChangeList   Changes list of the original config
     * @param  changedChangeList   Changes list of the changed config
     *
     * @return                  This config
     *
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     * @throws InterruptedException
     */
    public RegistrationConfig syncPropertyChanges(final RegistrationConfig origConfig,
                                         final ObjectChangesList origChangeList,
                                         final ObjectChangesList changedChangeList)
            throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException
    {
        
        // Get all max changes and apply them to local config
        ObjectChangesList.syncPropertyChanges(origConfig,
                                              origChangeList.getMaxChanges(null, "RegistrationConfig"),
                                              this,
                                              changedChangeList.getMaxChanges(null, "RegistrationConfig"));
        
        return this;
    }
	
}
