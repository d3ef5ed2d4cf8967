package components.core.device.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;

/** How alerts with certain codes are handled (notify, open ticket ...); kept as <setId>.xml. */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertHandlingSet {

	public String		setId;
	public String		setName = "";
	public List<String>	alertCodes = new ArrayList<String>();
	public boolean		notify = false;
	public boolean		createTicket = false;
	public String		recipientGroupId;

	/** Deletes the file of this set from path; logs to log when given. */
	public boolean delete(String path, Logger log) {
		boolean done = new File(path, setId + ".xml").delete();
		if (log != null)
			log.info("Alert handling set " + setId + (done ? " deleted" : " not found"));
		return done;
	}
}
