/*
 * Groups the per-device notification and ordering settings as FetchTypes values for XML transfer.
 */
package components.server.backend.soap.objects;

import components.core.device.enums.FetchTypes;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeviceNotifications {
	
	/**
	 * Every setting starts at systemDefault, so a freshly built object, or one decoded without
	 * that element, keeps this value.
	 */
	public FetchTypes doCounterClearing = FetchTypes.systemDefault;
	public FetchTypes doCounterNotification = FetchTypes.systemDefault;
	public FetchTypes doContingentWarning = FetchTypes.systemDefault;
	public FetchTypes doContingentNotification = FetchTypes.systemDefault;
	public FetchTypes doContingentClearingNotification = FetchTypes.systemDefault;
	public FetchTypes doSuppliesOrdering = FetchTypes.systemDefault;
	public FetchTypes doSuppliesOrderedNotification = FetchTypes.systemDefault;
	public FetchTypes doSuppliesNotification = FetchTypes.systemDefault;
	public FetchTypes doSuppliesChangeNotification = FetchTypes.systemDefault;
	public FetchTypes doTicketNotification = FetchTypes.systemDefault;
	
}
