package components.core.sync;

import components.base.locking.ReadWriteLockList;

import javax.xml.bind.annotation.XmlRootElement;

/** Commands the server queued for an agent; they travel with the next down-sync. */
@XmlRootElement
public class RemoteCommandList extends ReadWriteLockList<RemoteCommand> {
}
