package components.base.services;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A vendor service (serviceType) booked for an agent or the server (agentId). An empty agentId
 * stands for a booking of the server that covers all agents. The connector and running fields
 * are the live state shown in the GUI, not stored.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AgentService {

	private String agentId;
	private int serviceType;
	private boolean serviceEnabled;
	private Date subscriptionDate;
	private Date unsubscriptionDate;
	private Date subscriptionFreeUntil;
	@XmlTransient
	private String connectorId;
	@XmlTransient
	private String connectorUrl;
	@XmlTransient
	private int connectorState;
	@XmlTransient
	private String connectorStateText;
	@XmlTransient
	private boolean serviceRunning;

	public AgentService() {
	}

	public AgentService(String agentId, int serviceType, boolean serviceEnabled, Date subscriptionDate, Date unsubscriptionDate,
			Date subscriptionFreeUntil) {
		this.agentId = agentId;
		this.serviceType = serviceType;
		this.serviceEnabled = serviceEnabled;
		this.subscriptionDate = subscriptionDate;
		this.unsubscriptionDate = unsubscriptionDate;
		this.subscriptionFreeUntil = subscriptionFreeUntil;
	}

	public AgentService(String agentId, int serviceType, boolean serviceEnabled, Date subscriptionDate, Date unsubscriptionDate,
			Date subscriptionFreeUntil, String connectorId) {
		this(agentId, serviceType, serviceEnabled, subscriptionDate, unsubscriptionDate, subscriptionFreeUntil);
		this.connectorId = connectorId;
	}

	/** Enabled and not ended by an unsubscription date in the past. */
	public boolean isServiceNeeded() {
		return serviceEnabled && (unsubscriptionDate == null || unsubscriptionDate.after(new Date()));
	}

	public String getAgentId() {
		return agentId;
	}

	public int getServiceType() {
		return serviceType;
	}

	public boolean isServiceEnabled() {
		return serviceEnabled;
	}

	public void setServiceEnabled(boolean serviceEnabled) {
		this.serviceEnabled = serviceEnabled;
	}

	public Date getSubscriptionDate() {
		return subscriptionDate;
	}

	public Date getUnsubscriptionDate() {
		return unsubscriptionDate;
	}

	public Date getSubscriptionFreeUntil() {
		return subscriptionFreeUntil;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public String getConnectorUrl() {
		return connectorUrl;
	}

	public void setConnectorUrl(String connectorUrl) {
		this.connectorUrl = connectorUrl;
	}

	/** 0 no connector, 1 ok, 2 failing (see the state text). */
	public int getConnectorState() {
		return connectorState;
	}

	public void setConnectorState(int connectorState) {
		this.connectorState = connectorState;
	}

	public String getConnectorStateText() {
		return connectorStateText;
	}

	public void setConnectorStateText(String connectorStateText) {
		this.connectorStateText = connectorStateText;
	}

	public boolean isServiceRunning() {
		return serviceRunning;
	}

	public void setServiceRunning(boolean serviceRunning) {
		this.serviceRunning = serviceRunning;
	}
}
