package components.common;

/**
 * A customer that an agent can be assigned to.
 */
public interface ICustomer {
}
