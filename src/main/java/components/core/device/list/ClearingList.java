/*
 * A lock-guarded list of clearings with an XML root element, adding no behaviour.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.core.device.Clearing;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ClearingList extends ReadWriteLockList<Clearing> {
}
