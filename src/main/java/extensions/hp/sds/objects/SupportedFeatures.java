package extensions.hp.sds.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote functions a device supports (e.g. PowerCycle, FirmwareUpdate, RemoteEws, Credentials).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SupportedFeatures {
	public List<String> Features = new ArrayList<String>();
}
