package components.agent.history;

import components.core.device.PrintCounter;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A print counter reading together with the identity of its device, for counter history lists.
 */
@XmlRootElement
public class CounterHistory extends PrintCounter {
	public String deviceId;
	public String name;
	public String hostName;
	public String ipAddress;
	public String manufacturer;
	public String model;
	public String location;
	public String group;
	public String serialNo;
	public String serviceId;
	public String inventoryNo;
	public String costCentre;
}
