/*
 * Flattens one toner's SupplyWidgetData into a broker message, on top of the routing identity from
 * AmqWidgetData. It carries the device addresses and the toner's id and indexes. It also carries
 * color, type and filling type, each as a code and a name, plus the toner's status.
 */
package components.common.rabbitmq;

import components.common.widget.SupplyWidgetData;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Status of one toner of a device as a broker message.
 */
@XmlRootElement
public class AmqSupplyWidgetData extends AmqWidgetData {
	public String deviceDnsName;
	public String deviceHostName;
	public String deviceIp;
	public String tonerId;
	public int tonerIndex;
	public int colorIndex;
	public int tonerColor;
	public String tonerColorName;
	public int tonerType;
	public String tonerTypeName;
	public int tonerFillingType;
	public String tonerFillingTypeName;
	public int tonerStatusValue;
	public String tonerStatusMessageShort;
	public String tonerStatusMessageLong;

	/**
	 * The no-argument constructor is required to deserialize the message from JSON or XML.
	 */
	public AmqSupplyWidgetData() {
	}

	public AmqSupplyWidgetData(String serverId, String dealerNo, String agentId, String deviceId, String deviceSerial, SupplyWidgetData data) {
		// The ids passed in here, not values taken from data, decide the agent used in the routing
		// key when the message is published.
		super(serverId, dealerNo, agentId, deviceId, deviceSerial);
		this.deviceDnsName = data.deviceDnsName;
		this.deviceHostName = data.deviceHostName;
		this.deviceIp = data.deviceIp;
		this.tonerId = data.tonerId;
		this.tonerIndex = data.tonerIndex;
		this.colorIndex = data.colorIndex;
		this.tonerColor = data.tonerColor;
		this.tonerColorName = data.tonerColorName;
		this.tonerType = data.tonerType;
		this.tonerTypeName = data.tonerTypeName;
		this.tonerFillingType = data.tonerFillingType;
		this.tonerFillingTypeName = data.tonerFillingTypeName;
		// A null status is sent as 0, otherwise as the status enum's int value; the short and long
		// status texts are copied unchanged.
		this.tonerStatusValue = data.statusMessageValue == null ? 0 : data.statusMessageValue.getValue();
		this.tonerStatusMessageShort = data.statusMessageShort;
		this.tonerStatusMessageLong = data.statusMessageLong;
	}
}
