package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.util.Map;

/** Page contingents agreed for a device and the thresholds (percent) that warn before they run out. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceContract extends SyncObject {

	public String	contractId;
	@ObjectPropertyChange
	public long	contingentMono = 0;
	@ObjectPropertyChange
	public long	contingentColor = 0;
	@ObjectPropertyChange
	public int	contingentThresholdMono = 0;
	@ObjectPropertyChange
	public int	contingentThresholdColor = 0;

	@Override
	public String getObjectId() {
		return contractId;
	}

	/**
	 * Keeps the values of orig (the server's contract) for the properties changed there later
	 * than on the agent. Returns true when there were such local changes.
	 */
	public boolean syncPropertyChanges(DeviceContract orig, ObjectChangesList origChanges, ObjectChangesList changedChanges)
			throws Exception {
		if (orig == null || origChanges == null)
			return false;
		String type = DeviceContract.class.getSimpleName();
		Map<String, ObjectChange> origMax = origChanges.getMaxChanges(null, type);
		if (origMax.isEmpty())
			return false;
		ObjectChangesList.syncPropertyChanges(orig, origMax, this,
				changedChanges == null ? null : changedChanges.getMaxChanges(null, type));
		return true;
	}

	public DeviceContract cloneContract() {
		DeviceContract c = new DeviceContract();
		SyncObject.copyFields(this, c);
		return c;
	}
}
