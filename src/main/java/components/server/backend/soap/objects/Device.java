/*
 * Flattens a network device and its customer into one XML transfer object for the SOAP interface.
 * The constructor copies the base device fields, the customer's number, company and city, and the
 * number of the device's contact. It then copies contract data and free-text references, then
 * print-specific fields only when the device has a print part. Finally it maps each notification
 * setting to a FetchTypes value. Fields that the print part would fill keep their defaults when
 * that part is absent.
 */
package components.server.backend.soap.objects;

import components.common.contacts.Contact;
import components.core.contacts.Customer;
import components.core.device.NetworkDevice;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.FetchTypes;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the XML element order; JAXB rejects the class if a mapped public field is left
 * out of the list, so a new field must be added there too.
 */
@XmlRootElement
@XmlType(
	propOrder={"agentId", "deviceId", "managed", "name", "hostName", "ipAddress", "macAddress",
			"manufacturer", "model", "sysDescription", "deviceDescription", "location",
			"printerName", "serialNo", "operator", "servicePerson", "serviceId",
			"inventoryNo", "costCentre", "locationNo", "contractType",
			"contractNo", "firmwareVersion", "salesInfo", "administrationInfo", "customerInfo", "serviceInfo",
			"deviceAdded", "lastCounterUpdate", "lastTonerUpdate", "lastTonerLevelUpdate", "lastInputTrayLevelUpdate",
			"lastOutputTrayLevelUpdate", "lastCoverStatusUpdate", "lastDeviceStatusUpdate", "lastAlertsUpdate", "isPrinter",
			"customerNo", "customerName", "customerCity", "deviceNotifications",
			"contact", "servicePartner", "building", "floor", "room",
			"reference1", "reference2", "reference3"
	})
	public class Device {
	
		public String				agentId;
		public String				deviceId;
		public boolean				managed = false;
		public String				name;
		public String				hostName;
		public String				ipAddress;
		public String				macAddress;
		public String				manufacturer;
		public String				model;
		public String				sysDescription;
		public String				deviceDescription;
		public String				location;
		// The print-part strings start empty so that a device without a print part serializes them
		// as empty elements rather than omitting them; the date fields have no default and stay
		// null.
		public String				printerName = "";
		public String				serialNo = "";
		public String				operator = "";
		public String				servicePerson = "";
		public String				serviceId = "";
		public String				inventoryNo = "";
		public String				costCentre = "";
		public String				locationNo = "";
		// Filled from the device's stored contract code through DeviceContractTypes.get.
		public DeviceContractTypes	contractType;
		public String				contractNo;
		public String				firmwareVersion = "";
		public String				salesInfo = "";
		public String				administrationInfo = "";
		public String				customerInfo = "";
		public String				serviceInfo = "";
		public Date					deviceAdded;
		public Date					lastCounterUpdate;
		public Date					lastTonerUpdate;
		public Date					lastTonerLevelUpdate;
		public Date					lastInputTrayLevelUpdate;
		public Date					lastOutputTrayLevelUpdate;
		public Date					lastCoverStatusUpdate;
		public Date					lastDeviceStatusUpdate;
		public Date					lastAlertsUpdate;
		public boolean				isPrinter = false;
		public String				customerNo = "";
		public String				customerName = "";
		public String				customerCity = "";
		public String				contact = "";
		public String				servicePartner = "";
		public String				building = "";
		public String				floor = "";
		public String				room = "";
		public String				reference1 = "";
		public String				reference2 = "";
		public String				reference3 = "";
		// Every notification starts at systemDefault; the constructor overwrites all of them
		// except doTicketNotification.
		public DeviceNotifications	deviceNotifications = new DeviceNotifications();
		
		// Needed by JAXB, which creates instances through a no-argument constructor before filling
		// them.
		public Device() {
			
		}
		
		// Both arguments must be non-null, and device.getContact() must return a contact, because
		// their fields are read without checks.
		public Device(NetworkDevice device, Customer customer) throws InterruptedException {
			this.agentId = device.agentId;
			this.deviceId = device.deviceId;
			this.managed = device.managed;
			this.name = device.name;
			this.hostName = device.hostName;
			this.ipAddress = device.ipAddress;
			this.macAddress = device.macAddress;
			this.manufacturer = device.manufacturer;
			this.model = device.model;
			this.sysDescription = device.sysDescription;
			this.deviceDescription = device.deviceDescription;
			this.location = device.location;
			this.isPrinter = device.isPrinter();
			this.deviceAdded = device.deviceAdded;
			// The customer number, name and city come from the customer's contactNo, company and
			// city.
			this.customerNo = customer.contactNo;
			this.customerName = customer.company;
			this.customerCity = customer.city;
			
			Contact loc = device.getContact();
			// locationNo holds the contact number of the device's contact, not the location text
			// copied above.
			this.locationNo = loc.contactNo;
			
			this.contractNo = device.contractNo;
			this.contractType = DeviceContractTypes.get(device.contractType);
			this.salesInfo = device.salesInfo;
			this.administrationInfo = device.administrationInfo;
			this.customerInfo = device.customerInfo;
			this.serviceInfo = device.serviceInfo;
			this.contact = device.contact;
			this.servicePartner = device.servicePartner;
			this.building = device.building;
			this.floor = device.floor;
			this.room = device.room;
			this.reference1 = device.reference1;
			this.reference2 = device.reference2;
			this.reference3 = device.reference3;
			// Without a print part these fields keep their initial values: empty strings for text
			// and null for the dates.
			if (device.printDevice != null) {
				this.printerName = device.printDevice.printerName;
				this.serialNo = device.printDevice.serialNo;
				this.operator = device.printDevice.operator;
				this.servicePerson = device.printDevice.servicePerson;
				this.serviceId = device.printDevice.serviceId;
				this.inventoryNo = device.printDevice.inventoryNo;
				this.costCentre = device.printDevice.costCentre;
				this.firmwareVersion = device.printDevice.firmwareVersion;
				this.lastCounterUpdate = device.printDevice.lastCounterUpdate;
				this.lastTonerUpdate = device.printDevice.lastTonerUpdate;
				this.lastTonerLevelUpdate = device.printDevice.lastTonerLevelUpdate;
				this.lastInputTrayLevelUpdate = device.printDevice.lastInputTrayLevelUpdate;
				this.lastOutputTrayLevelUpdate = device.printDevice.lastOutputTrayLevelUpdate;
				this.lastCoverStatusUpdate = device.printDevice.lastCoverStatusUpdate;
				this.lastDeviceStatusUpdate = device.printDevice.lastDeviceStatusUpdate;
				this.lastAlertsUpdate = device.printDevice.lastAlertsUpdate;
			}
			// Each stored notification setting is converted with FetchTypes.get;
			// doSuppliesOrderedNotification reads the device's doSuppliesOrderNotification.
			deviceNotifications.doCounterClearing = FetchTypes.get(device.doCounterClearing); 
			deviceNotifications.doCounterNotification = FetchTypes.get(device.doCounterNotification);
			deviceNotifications.doContingentWarning = FetchTypes.get(device.doContingentWarning); 
			deviceNotifications.doContingentNotification = FetchTypes.get(device.doContingentNotification);
			deviceNotifications.doContingentClearingNotification = FetchTypes.get(device.doContingentClearingNotification);
			deviceNotifications.doSuppliesOrdering = FetchTypes.get(device.doSuppliesOrdering);
			deviceNotifications.doSuppliesOrderedNotification = FetchTypes.get(device.doSuppliesOrderNotification);
			deviceNotifications.doSuppliesNotification = FetchTypes.get(device.doSuppliesNotification);
			deviceNotifications.doSuppliesChangeNotification = FetchTypes.get(device.doSuppliesChangeNotification);
		}
			
	}
