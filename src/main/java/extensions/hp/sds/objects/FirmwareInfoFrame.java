/*
 * Holds a device's installed firmware version and the list of firmware images on offer, which can
 * be reordered in place by one of the image fields.
 */
package extensions.hp.sds.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Installed firmware of a device and the images SDS offers for it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmwareInfoFrame {
	public String CurrentVersion;
	public List<FirmwareImage> FirmwareImageInfo = new ArrayList<FirmwareImage>();

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class FirmwareImage {
		public String Version;
		public Date ReleaseDate;
		public String Description;
	}

	/**
	 * Keys name public FirmwareImage fields, e.g. ReleaseDate, and Version compares as text.
	 */
	public void sortBy(Map<String, String> sorts) throws Exception {
		EventLog.sortList(FirmwareImageInfo, sorts);
	}
}
