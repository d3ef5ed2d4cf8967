package components.server.configuration;

import components.common.configuration.ConfigBase;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class NotificationConfig extends ConfigBase
{
    @Override
    protected int currentVersion()
    {
        return 1;
    }

    @ObjectPropertyChange
    private boolean useHtmlMails = true;

    @ObjectPropertyChange
    private boolean keepNotifications = true;

    @ObjectPropertyChange
    private boolean keepAttachments = true;

    @ObjectPropertyChange
    private int keepNotificationsDays = 180;

    private boolean chatNotifyAgents = false;
    private String chatAgentsHook = "";

    private String osc3Server = "service.vendor.example";
    
    public synchronized boolean isUseHtmlMails()
    {
        return useHtmlMails;
    }

    public synchronized void setUseHtmlMails(final boolean useHtmlMails)
    {
        this.useHtmlMails = useHtmlMails;
    }

    public synchronized boolean isKeepAttachments()
    {
        return keepAttachments;
    }

    public synchronized void setKeepAttachments(final boolean keepAttachements)
    {
        this.keepAttachments = keepAttachements;
    }
    
    public synchronized boolean isKeepNotifications()
    {
        return keepNotifications;
    }

    public synchronized void setKeepNotifications(final boolean keepNotifications)
    {
        this.keepNotifications = keepNotifications;
    }

    public synchronized int getKeepNotificationsDays()
    {
        return keepNotificationsDays;
    }

    public synchronized void setKeepNotificationsDays(final int keepNotificationsDays)
    {
        this.keepNotificationsDays = keepNotificationsDays;
    }

    public synchronized boolean isChatNotifyAgents() {
		return chatNotifyAgents;
	}

	public synchronized void setChatNotifyAgents(boolean chatNotifyAgents) {
		this.chatNotifyAgents = chatNotifyAgents;
	}

	public synchronized String getChatAgentsHook() {
		return chatAgentsHook;
	}

	public synchronized void setChatAgentsHook(String chatAgentsHook) {
		this.chatAgentsHook = chatAgentsHook;
	}

	public synchronized String getOsc3Server() {
		return osc3Server;
	}

	public synchronized void setOsc3Server(String osc3Server) {
		this.osc3Server = osc3Server;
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
    public ObjectChangesList buildChangesList(NotificationConfig origConfig, String userId) throws NoSuchFieldException,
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
    public NotificationConfig syncPropertyChanges(final NotificationConfig origConfig,
                                         final ObjectChangesList origChangeList,
                                         final ObjectChangesList changedChangeList)
            throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException
    {
        
        // Get all max changes and apply them to local config
        ObjectChangesList.syncPropertyChanges(origConfig,
                                              origChangeList.getMaxChanges(null, "NotificationConfig"),
                                              this,
                                              changedChangeList.getMaxChanges(null, "NotificationConfig"));
        
        return this;
    }

}
