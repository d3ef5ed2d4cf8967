/*
 * Flattens a device's ServiceWidgetData into a broker message, on top of the routing identity that
 * AmqWidgetData holds.
 */
package components.common.rabbitmq;

import components.common.widget.ServiceWidgetData;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Service status of a device as a broker message.
 */
@XmlRootElement
public class AmqServiceWidgetData extends AmqWidgetData {
	public String deviceDnsName;
	public String deviceHostName;
	public String deviceIp;
	public int serviceStatusValue;
	public String serviceStatusMessageShort;
	public String serviceStatusMessageLong;

	/**
	 * The no-argument constructor is required to deserialize the message from JSON or XML.
	 */
	public AmqServiceWidgetData() {
	}

	public AmqServiceWidgetData(String serverId, String dealerNo, String agentId, String deviceId, String deviceSerial, ServiceWidgetData data) {
		super(serverId, dealerNo, agentId, deviceId, deviceSerial);
		this.deviceDnsName = data.deviceDnsName;
		this.deviceHostName = data.deviceHostName;
		this.deviceIp = data.deviceIp;
		// A missing status becomes 0; otherwise the status enum's int value is sent, so receivers
		// get a number rather than a name.
		this.serviceStatusValue = data.statusMessageValue == null ? 0 : data.statusMessageValue.getValue();
		this.serviceStatusMessageShort = data.statusMessageShort;
		this.serviceStatusMessageLong = data.statusMessageLong;
	}
}
