/*
 * Stores the server's identity, its MAC address, its license key list, and license and widget
 * flags, with every accessor synchronized on the instance. setInvalid pushes the invalid flag into
 * the license list, marking all keys invalid or valid together.
 */
package components.server.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.license.LicenseKeyList;
import components.common.configuration.ConfigBase;

import java.util.UUID;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerConfig extends ConfigBase
{
	@Override
    protected int currentVersion()
    {
        return 0;
    }

	/**
	 * Each new instance gets a fresh random UUID; a value passed to setServerId replaces it.
	 */
	protected String serverId = UUID.randomUUID().toString();
	private String macAddress = "";

	private LicenseKeyList licenses = new LicenseKeyList();
	
	@XmlTransient
	private boolean invalid = false;
	
	@XmlTransient
	private boolean supportInvalid = false;
	
	private boolean licenseLocked = false;
	private boolean widgetServiceEnabled = false;
	
	public synchronized LicenseKeyList getLicenses() 
	{
		return licenses;
	}
	
	public synchronized void setLicenses(final LicenseKeyList licenses) 
	{
		this.licenses = licenses;
	}
	
	public synchronized String getMacAddress() 
	{
		return macAddress;
	}

	public synchronized void setMacAddress(final String macAddress) 
	{
		this.macAddress = macAddress;
	}

    public synchronized boolean isInvalid()
	{
		return invalid;
	}
	
	public synchronized void setInvalid(final boolean invalid)
	{
		this.invalid = invalid;
		// true calls setAllInvalid and false calls setAllValid, so a later false undoes an earlier
		// true for every key in the list.
		if (this.invalid) {
			licenses.setAllInvalid();
		} else {
			licenses.setAllValid();
		}
	}

    public synchronized boolean isSupportInvalid()
    {
        return supportInvalid;
    }

    public synchronized void setSupportInvalid(final boolean invalid)
    {
        this.supportInvalid = invalid;
        if (this.invalid) {
            licenses.setAllInvalid();
        } else {
            licenses.setAllValid();
        }
    }
	
	@XmlElement
	public synchronized String getServerId()
	{
		return serverId;
	}
	
	public synchronized void setServerId(String serverId)
	{
		this.serverId = serverId;
	}

    public synchronized boolean isLicenseLocked()
    {
        return licenseLocked;
    }

    public synchronized void setLicenseLocked(boolean licenseLocked)
    {
        this.licenseLocked = licenseLocked;
    }

    public synchronized boolean isWidgetServiceEnabled()
    {
        return widgetServiceEnabled;
    }

    public synchronized void setWidgetServiceEnabled(boolean widgetServiceEnabled)
    {
        this.widgetServiceEnabled = widgetServiceEnabled;
    }
}
