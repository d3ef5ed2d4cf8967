/*
 * A sync list of toner changes, so it gets id lookup, merge and filtering; parent links back to
 * the toner and is not serialised.
 */
package components.core.device.list;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.core.device.TonerChange;
import components.core.device.Toner;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
public class TonerChangeList extends SyncList<TonerChange> {

	@XmlTransient
	@JsonIgnore
	public Toner parent;

	public TonerChangeList() {
	}

	public TonerChangeList(Toner parent) {
		this.parent = parent;
	}
}
