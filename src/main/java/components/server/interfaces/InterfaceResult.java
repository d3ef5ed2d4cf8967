/*
 * Holds the outcome of pushing one agent's data: the agent and customer it belongs to, the
 * external system id, per-kind push counts and any exception caught during the push.
 */
package components.server.interfaces;

public class InterfaceResult {

	public String agentId;

	public String customerNo;
	
	public String externalSystemId;
	
	public int pushedDevices;

	public int pushedSupplies;

	public int pushedCounters;

	public int pushedAlerts;

	public int pushedOrders;

	public int resultCode;
	
	public Exception exception;
	
	public InterfaceResult() {
		super();
	}

	public InterfaceResult(String agentId,String customerNo,String externalSystemId) {
		super();
		this.agentId = agentId;
		this.customerNo = customerNo;
		this.externalSystemId = externalSystemId;
	}
	
}
