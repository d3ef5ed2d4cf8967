/*
 * Declares queries for an agent's device changes, either since a date or over a number of days
 * back, for all devices or for one device id.
 */
package components.core.interfaces;

import components.common.changedItems.ChangedItem;

import java.util.Date;
import java.util.List;

/**
 * Tracks the changes of an agent's devices.
 */
public interface IDeviceChangesTracker {

	public List<ChangedItem> getChangesSince(Date since) throws Exception;

	public List<ChangedItem> getChangesSince(String deviceId, Date since) throws Exception;

	public List<ChangedItem> getChangesDays(int days) throws Exception;

	public List<ChangedItem> getChangesDays(String deviceId, int days) throws Exception;
}
