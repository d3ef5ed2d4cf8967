package extensions.kyocera.kfs.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A KFS device group (a customer's licence); groups form a tree over parentGroupId.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KFSGroup {
	public String groupId;
	public String parentGroupId;
	public Attributes attributes = new Attributes();

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Attributes {
		public String groupName;
		public String customerName;
		public String customerId;
		public int totalDeviceCount;
		public int managedDeviceCount;
		public boolean expired;
	}
}
