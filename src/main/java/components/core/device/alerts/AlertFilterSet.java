package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;

/** The alert codes of a manufacturer that are ignored; kept as <manufacturer>.xml. */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertFilterSet {

	public String		manufacturer;
	public List<String>	filteredCodes = new ArrayList<String>();

	/** Deletes the file of this set from path; logs to log when given. */
	public boolean delete(String path, Logger log) {
		boolean done = new File(path, manufacturer + ".xml").delete();
		if (log != null)
			log.info("Alert filter set " + manufacturer + (done ? " deleted" : " not found"));
		return done;
	}
}
