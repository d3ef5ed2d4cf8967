package components.core.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A command for an agent (e.g. rescan a device); parameters are command specific. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteCommand {

	public String	commandId;
	public String	command;
	public String	deviceId;
	public String	parameters = "";
}
