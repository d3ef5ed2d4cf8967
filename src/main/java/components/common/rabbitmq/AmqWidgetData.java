package components.common.rabbitmq;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A widget message for the broker: which server, dealer, agent and device it belongs to.
 */
@XmlRootElement
public class AmqWidgetData {
	public String serverId;
	public String dealerNo;
	public String agentId;
	public String deviceId;
	public String deviceSerial;
	public Date timestamp = new Date();

	public AmqWidgetData() {
	}

	public AmqWidgetData(String serverId, String dealerNo, String agentId, String deviceId, String deviceSerial) {
		this.serverId = serverId;
		this.dealerNo = dealerNo;
		this.agentId = agentId;
		this.deviceId = deviceId;
		this.deviceSerial = deviceSerial;
	}
}
