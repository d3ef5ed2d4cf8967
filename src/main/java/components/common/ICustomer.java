package components.common;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import components.core.contacts.Customer;

/**
 * A customer that an agent can be assigned to; read from JSON as a Customer.
 */
@JsonDeserialize(as = Customer.class)
public interface ICustomer {
}
