/*
 * Checks how change lists record per-property edits of a schedule config and merge two sides.
 * buildChangesList diffs two objects. getMaxChanges keeps the latest change per property for one
 * class and object id. syncPropertyChanges copies a property to the target when its source-side
 * change is later, or when only the source changed it. The keyed overload records whole-object
 * additions and deletions.
 */
package components.common.objectchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ObjectChangesListTest {
	/**
	 * Stamps every change with the given time, since the merge compares the two sides' changes by
	 * these stamps.
	 */
	static ObjectChangesList changes(TaskIntervalConfig before, TaskIntervalConfig after, long time) throws Exception {
		ObjectChangesList l = ObjectChangesList.buildChangesList(null, before, after, "r1");
		for (ObjectChange c : l) {
			c.recordTimestamp = new Timestamp(time);
		}
		return l;
	}

	static TaskIntervalConfig copy(TaskIntervalConfig c) {
		TaskIntervalConfig n = new TaskIntervalConfig(IntervalUnitEnum.get(c.intervalUnit), c.interval, c.atFixedRate);
		n.runMinute = c.runMinute;
		n.runSunday = c.runSunday;
		return n;
	}

	@Test
	void laterChangeWinsPerProperty() throws Exception {
		TaskIntervalConfig base = new TaskIntervalConfig(IntervalUnitEnum.Hour, 1, true);
		TaskIntervalConfig server = copy(base), agent = copy(base);
		server.interval = 2;
		ObjectChangesList serverChanges = changes(base, server, 1000);
		TaskIntervalConfig s2 = copy(server);
		s2.runMinute = 30;
		s2.interval = 4;
		serverChanges.addAll(changes(server, s2, 3000));
		server = s2;
		agent.interval = 3;
		agent.runSunday = false;
		ObjectChangesList agentChanges = changes(base, agent, 2000);

		// Only interval and runMinute changed on the server. The two interval edits collapse to
		// the later one, so 4 (stamped 3000) beats 2 (stamped 1000).
		Map<String, ObjectChange> max = serverChanges.getMaxChanges(null, "TaskIntervalConfig");
		assertEquals("4", max.get("interval").newValue);
		assertEquals(2, max.size());
		assertTrue(serverChanges.getMaxChanges(null, "Other").isEmpty());
		// The changes were built with a null object id, so asking for id1 finds none.
		assertTrue(serverChanges.getMaxChanges("id1", "TaskIntervalConfig").isEmpty());

		ObjectChangesList.syncPropertyChanges(server, max, agent, agentChanges.getMaxChanges(null, "TaskIntervalConfig"));
		assertEquals(4, agent.interval); // server's change is later
		assertEquals(30, agent.runMinute); // changed on the server only
		assertFalse(agent.runSunday); // changed on the agent only
		// the other way round the agent's older interval does not win
		TaskIntervalConfig s3 = copy(server);
		ObjectChangesList.syncPropertyChanges(agent, agentChanges.getMaxChanges(null, "TaskIntervalConfig"), s3, max);
		assertEquals(4, s3.interval);
		assertFalse(s3.runSunday);

		ObjectChangesList added = ObjectChangesList.buildChangesList(null, "Part", "p1", null, base, "r1");
		ObjectChangesList.buildChangesList(added, "Part", "p2", base, null, "r1");
		assertEquals(ObjectChange.ADDED, added.get(0).changeType);
		assertEquals("p2", added.getDeletions("Part").get(0).objectId);
		assertEquals(1, added.getDeletions("Part").size());
		// Equal copies yield no changes at all.
		assertTrue(ObjectChangesList.buildChangesList(null, base, copy(base), "r1").isEmpty());
	}
}
