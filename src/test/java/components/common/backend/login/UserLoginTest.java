/*
 * Checks that a login's assigned agent list reads from JSON-style, bracketed or bare comma lists
 * with blanks and repeats dropped. It also checks that null reads as an empty list, and that
 * adding ids writes back a JSON array without duplicates.
 */
package components.common.backend.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class UserLoginTest {
	@Test
	void assignedAgentsParseAndGrowAsAList() {
		UserLogin u = new UserLogin();
		assertFalse(u.hasAgents());
		for (String list : new String[] { "[\"a-1\", \"b 2\",\"a-1\"]", " [ a-1 ,b 2] ", "a-1,,b 2" }) {
			u.assignedAgents = list;
			assertEquals(List.of("a-1", "b 2"), u.getAgentIds(), list);
		}
		u.assignedAgents = null;
		assertEquals(List.of(), u.getAgentIds());
		u.addAgent("c");
		u.addAgent("c");
		u.addAgent("d");
		assertEquals("[\"c\",\"d\"]", u.assignedAgents);
		assertTrue(u.hasAgents());
	}
}
