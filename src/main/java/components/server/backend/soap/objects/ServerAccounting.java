/*
 * Holds a dealer's identity and counts of devices, split into managed and unmanaged, and of
 * agents, for XML transfer; all start empty or zero.
 */
package components.server.backend.soap.objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServerAccounting {
	
	public String	dealerNo = "";
	public String	dealerName = "";
	public int		devicesTotal = 0;
	public int		devicesManaged = 0;
	public int		devicesUnmanaged = 0;
	public int		agents = 0;

}
