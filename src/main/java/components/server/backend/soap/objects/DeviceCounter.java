/*
 * Extends a print counter record with identifying fields of its device, so the two are sent
 * together in XML and handled by the store mapper. propOrder lists only the added fields; JAXB
 * places the properties inherited from PrintCounter before them.
 */
package components.server.backend.soap.objects;

import components.common.mapper.StoreMapper;
import components.core.device.PrintCounter;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@StoreMapper.Entity
@XmlType(propOrder={"deviceId", "managed", "name", "hostName", "ipAddress", "manufacturer", "model", 
		"serialNo", "serviceId", "inventoryNo", "costCentre"})
public class DeviceCounter extends PrintCounter {
	
	public String		deviceId;
	public boolean		managed;
	public String		name;
	public String		hostName;
	public String		ipAddress;
	public String		manufacturer;
	public String		model;
	public String		serialNo;
	public String		serviceId;
	public String		inventoryNo;
	public String		costCentre;

}
