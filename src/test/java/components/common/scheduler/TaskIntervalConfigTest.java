/*
 * Checks getNextRun of schedule configs against local wall-clock times. Day intervals fire at the
 * one flagged hour and minute, N days after the last run and only on flagged week days. Minute and
 * hour intervals step forward and skip hours and days that are not flagged. When no time can
 * qualify, the result is -1.
 */
package components.common.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class TaskIntervalConfigTest {
	/** Local time on 2026-06-<day> (the 17th is a Wednesday). */
	static long at(int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2026, Calendar.JUNE, day, hour, minute, second);
		return c.getTimeInMillis();
	}

	/**
	 * Clears all hour flags first so only the given hour is flagged.
	 */
	static TaskIntervalConfig daily(int days, int hour, int minute) {
		TaskIntervalConfig c = new TaskIntervalConfig(IntervalUnitEnum.Day, days, true);
		c.setHours(false);
		c.setHour(hour, true);
		c.runMinute = minute;
		return c;
	}

	@Test
	void dayIntervalsRunAtTheFlaggedHourEveryNDays() {
		TaskIntervalConfig d = daily(1, 3, 15);
		assertEquals(at(17, 3, 15, 0), d.getNextRun(at(17, 2, 0, 0)));
		// A time exactly at the run time counts as already run, so the next run is a day later.
		assertEquals(at(18, 3, 15, 0), d.getNextRun(at(17, 3, 15, 0)));
		assertEquals(at(18, 3, 15, 0), d.getNextRun(at(17, 10, 0, 0)));
		// after a run the next one is N days later (weekly backups: 7)
		assertEquals(at(19, 3, 15, 0), daily(2, 3, 15).getNextRun(at(17, 3, 15, 5)));
		assertEquals(at(24, 3, 15, 0), daily(7, 3, 15).getNextRun(at(17, 3, 15, 5)));
		// week day flags: Saturdays 23:30 only
		TaskIntervalConfig sat = daily(1, 23, 30);
		sat.setDays(false);
		sat.runSaturday = true;
		assertEquals(at(20, 23, 30, 0), sat.getNextRun(at(17, 12, 0, 0)));
		assertEquals(at(27, 23, 30, 0), sat.getNextRun(at(20, 23, 30, 1)));
		sat.runSaturday = false;
		assertEquals(-1, sat.getNextRun(at(17, 12, 0, 0)));
	}

	@Test
	void minuteAndHourIntervalsSkipTimesNotFlagged() {
		TaskIntervalConfig m = new TaskIntervalConfig(IntervalUnitEnum.Minute, 20, false);
		m.setHours(false);
		m.setDays(false);
		m.setWorkDays(true);
		m.setWorkHours(true);
		assertEquals(at(17, 10, 20, 0), m.getNextRun(at(17, 10, 0, 0)));
		// The minute offset carries over the skipped weekend: 18:50 plus 20 minutes falls at :10,
		// and the first work-hour slot with that minute is Monday 7:10.
		assertEquals(at(22, 7, 10, 0), m.getNextRun(at(19, 18, 50, 0))); // Friday evening -> Monday morning
		TaskIntervalConfig h = new TaskIntervalConfig(IntervalUnitEnum.Hour, 2, true);
		assertEquals(at(17, 12, 0, 0), h.getNextRun(at(17, 10, 0, 0)));
		h.setHours(false);
		// With no hour flagged there is nothing to run.
		assertEquals(-1, h.getNextRun(at(17, 10, 0, 0)));
	}
}
