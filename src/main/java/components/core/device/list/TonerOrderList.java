/*
 * Holds the toner orders of one toner, with an optional link back to that toner.
 */
package components.core.device.list;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.core.device.TonerOrder;
import components.core.device.Toner;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class TonerOrderList extends SyncList<TonerOrder> {

	/**
	 * Skipped by XML and JSON, so serializing the list never walks back into the toner.
	 */
	@XmlTransient
	@JsonIgnore
	public Toner parent;

	public TonerOrderList() {
	}

	public TonerOrderList(Toner parent) {
		this.parent = parent;
	}
}
