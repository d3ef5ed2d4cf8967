package extensions.kyocera.kfs.objects;

import java.util.Hashtable;
import java.util.Map;

/**
 * A string map wrapped in a bean, so a map of maps can be written to the config files.
 */
public class SHashtable {
	public Map<String, String> subHash = new Hashtable<String, String>();
}
