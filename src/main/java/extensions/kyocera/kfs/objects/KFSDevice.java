/*
 * Maps one KFS device, its group and its attributes, including the serial of each of the four
 * toner colours.
 */
package extensions.kyocera.kfs.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A device managed in KFS with the toner serials it reports.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KFSDevice {
	public String deviceId;
	public String groupId;
	/**
	 * Starts as an empty object, so lookups can read attributes when the JSON omits them.
	 */
	public Attributes attributes = new Attributes();

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Attributes {
		public String serialNumber;
		public String macAddress;
		public String ipAddress;
		public String modelName;
		public String blackTonerSerialNumber;
		public String cyanTonerSerialNumber;
		public String magentaTonerSerialNumber;
		public String yellowTonerSerialNumber;
	}
}
