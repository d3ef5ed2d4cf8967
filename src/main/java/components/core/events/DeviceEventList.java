/*
 * A synchronized list of device events whose sync hands the received batch to the agent's store
 * handler in one call.
 */
package components.core.events;

import components.agent.interfaces.IAgentHandlers;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.list.SyncList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeviceEventList extends SyncList<DeviceEvent> {

	/** Stores the events the other side sent. */
	public void sync(DeviceEventList events, ObjectChangesList localChanges, ObjectChangesList remoteChanges, IAgentHandlers agentHandler,
			boolean force) throws Exception {
		// An empty batch makes no store call.
		if (events.size() > 0)
			agentHandler.getStoreHandler().persistEvents(events);
	}
}
