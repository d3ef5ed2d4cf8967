package interfaces.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A device as pushed to an external system; filled from same-named device fields.
 */
public class DeviceData {
	public String deviceId;
	public String name;
	public String hostName;
	public String ipAddress;
	public String macAddress;
	public String manufacturer;
	public String model;
	public String location;
	public String contractNo;
	public String serialNo;
	public String serviceId;
	public String inventoryNo;
	public String costCentre;
	public String firmwareVersion;
	public CounterData counterData;
	public List<SupplyData> supplyData = new ArrayList<SupplyData>();
}
