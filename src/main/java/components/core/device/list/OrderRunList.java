/*
 * A lock-guarded list of order runs with an XML root element and no further behaviour.
 */
package components.core.device.list;

import components.base.locking.ReadWriteLockList;
import components.core.device.OrderRun;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class OrderRunList extends ReadWriteLockList<OrderRun> {
}
