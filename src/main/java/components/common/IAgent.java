package components.common;

/**
 * An agent as common code sees it.
 */
public interface IAgent {
	void setCustomer(ICustomer customer);
}
