package interfaces;

import interfaces.common.DeviceData;

import java.util.List;

/**
 * Contract of an external system the devices' data is pushed to. Each push returns how many
 * items the system took.
 */
public interface IServiceContract {
	void openContract(String login, String password, String endpointUrl) throws Exception;

	void setExternalSystemId(String systemId);

	/** Names of the counters the external system maps for the current system id. */
	List<String> getMappedCounters() throws Exception;

	int pushDeviceData(List<DeviceData> devices) throws Exception;

	int pushSupplyData(List<DeviceData> devices) throws Exception;

	int pushCounterData(List<DeviceData> devices) throws Exception;
}
