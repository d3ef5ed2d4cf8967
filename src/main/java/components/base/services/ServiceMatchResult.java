package components.base.services;

/** Counts of matching an agent's devices with the devices a vendor service knows. */
public class ServiceMatchResult {

	/** devices of the agent */
	public int totalDevices;
	/** devices the service knows */
	public int serviceDevices;
	public int matchedDevices;
	public int unMatchedDevices;
}
