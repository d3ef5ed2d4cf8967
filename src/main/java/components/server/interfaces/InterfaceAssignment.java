/*
 * A single assignment entry; "*" in agentId or customerNo marks the generic fallback entry, and
 * all four push flags default to on.
 */
package components.server.interfaces;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Individual entry for the interface assigments
 */
@XmlRootElement
public class InterfaceAssignment {
	public String agentId			= "*";
	public String customerNo		= "*";
	public String systemId			= "";
	
	public boolean pushDeviceData	= true;
	public boolean pushCounterData	= true;
	public boolean pushSupplyData	= true;
	public boolean pushAlertData	= true;
}
