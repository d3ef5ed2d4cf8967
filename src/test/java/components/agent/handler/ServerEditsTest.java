package components.agent.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.common.configuration.DatabaseConfig;
import components.common.objectchanges.ObjectChangesList;
import components.core.device.NetworkDevice;
import components.core.device.PrintDevice;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** A server-side edit of a stored device (as the SOAP contract/cost centre setters make) is recorded for the down-sync. */
class ServerEditsTest {

	@Test
	void editedDeviceFieldsAreRecordedWithOldAndNewValue() throws Exception {
		String dir = Files.createTempDirectory("serveredits").toString();
		StoreHandler store = StoreHandler.getNewInstance("chg-agent", null, new DatabaseConfig("agent_chg", dir, dir, dir));
		try {
			NetworkDevice d = new NetworkDevice("chg-agent");
			d.deviceId = "chg1";
			d.contractNo = "C-1";
			d.printDevice = new PrintDevice(d);
			d.printDevice.costCentre = "CC-1";
			store.persistDevice(d);
			d.contractNo = "C-2";
			d.printDevice.costCentre = "CC-2";
			d.updateTimestamp();
			store.persistDevice(d);
			ObjectChangesList changes = new ObjectChangesList();
			store.fillObjectChanges(changes, "objectId = 'chg1'", "", 0, 0);
			List<String> got = changes.stream().map(c -> c.objectType + "." + c.propertyName + ":" + c.oldValue + ">" + c.newValue).sorted()
					.collect(Collectors.toList());
			assertEquals(List.of("NetworkDevice.contractNo:C-1>C-2", "PrintDevice.costCentre:CC-1>CC-2"), got);
		} finally {
			store.close();
		}
	}
}
