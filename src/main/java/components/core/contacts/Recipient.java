/*
 * A contact with plain public opt-in flags; being public fields, they can be reached and copied by
 * SyncList.syncPropertyChanges, which looks up fields with getField. Only four of the flags are
 * annotated ObjectPropertyChange.
 */
package components.core.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.contacts.Contact;
import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A contact that receives notification mails; each flag opts in to one kind of notification.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Recipient extends Contact {
	public boolean receiveContingentNotifications;
	public boolean receiveContingentWarnings;
	public boolean receiveCounterClearings;
	@ObjectPropertyChange
	public boolean receiveCounterNotifications;
	public boolean receiveEventNotifications;
	public boolean receiveNewDeviceNotifications;
	public boolean receiveSuppliesChangeRequests;
	public boolean receiveSuppliesChanges;
	@ObjectPropertyChange
	public boolean receiveSuppliesNotifications;
	public boolean receiveSuppliesOrderNotifications;
	@ObjectPropertyChange
	public boolean receiveSuppliesOrders;
	@ObjectPropertyChange
	public boolean receiveTickets;
}
