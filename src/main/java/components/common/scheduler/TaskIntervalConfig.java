/*
 * Works out when a task runs next from an interval unit, a count, a run minute and flags for week
 * days and hours. getNextRun takes one of two paths. Minute and hour units step forward from now
 * by whole periods and take the first step that falls on a flagged day and hour. The daily unit
 * starts interval minus one days ahead and walks hour by hour at runMinute to the first flagged
 * hour. Both paths look at most eight days ahead and return -1 when nothing fits.
 */
package components.common.scheduler;

import components.common.objectchanges.ObjectPropertyChange;

import java.util.Arrays;
import java.util.Calendar;

/**
 * When a task runs: every interval minutes or hours, or once a day at runMinute of each flagged
 * hour; always only on flagged week days and hours.
 */
public class TaskIntervalConfig {
	/**
	 * Holds the int of an IntervalUnitEnum; getNextRun reads an unknown value back as Day.
	 */
	@ObjectPropertyChange
	public int intervalUnit = IntervalUnitEnum.Day.getValue();
	@ObjectPropertyChange
	public int interval = 1;
	@ObjectPropertyChange
	public boolean atFixedRate = true;
	@ObjectPropertyChange
	public int runMinute = 0;
	@ObjectPropertyChange
	public boolean runMonday = true;
	@ObjectPropertyChange
	public boolean runTuesday = true;
	@ObjectPropertyChange
	public boolean runWednesday = true;
	@ObjectPropertyChange
	public boolean runThursday = true;
	@ObjectPropertyChange
	public boolean runFriday = true;
	@ObjectPropertyChange
	public boolean runSaturday = true;
	@ObjectPropertyChange
	public boolean runSunday = true;
	// one flag per hour of the day
	public boolean[] runHours = new boolean[24];

	public TaskIntervalConfig() {
		// Without this every hour flag would start false, isAllowed would reject every time and
		// getNextRun would return -1.
		setHours(true);
	}

	public TaskIntervalConfig(IntervalUnitEnum unit, int interval, boolean atFixedRate) {
		// this() runs first so the hour flags are set before the interval fields.
		this();
		this.intervalUnit = unit.getValue();
		this.interval = interval;
		this.atFixedRate = atFixedRate;
	}

	public void setDays(boolean value) {
		setWorkDays(value);
		runSaturday = value;
		runSunday = value;
	}

	/** Monday to Friday. */
	public void setWorkDays(boolean value) {
		runMonday = value;
		runTuesday = value;
		runWednesday = value;
		runThursday = value;
		runFriday = value;
	}

	public void setHours(boolean value) {
		// runHours is a public field that may be replaced from outside, so a missing or wrongly
		// sized array is rebuilt before it is filled.
		if (runHours == null || runHours.length != 24) {
			runHours = new boolean[24];
		}
		Arrays.fill(runHours, value);
	}

	/** 07:00 to 18:59. */
	public void setWorkHours(boolean value) {
		for (int h = 7; h <= 18; h++) {
			setHour(h, value);
		}
	}

	public void setHour(int hour, boolean value) {
		if (runHours == null || runHours.length != 24) {
			runHours = new boolean[24];
		}
		// hour must be 0 to 23; any other value throws ArrayIndexOutOfBoundsException.
		runHours[hour] = value;
	}

	private boolean isDayAllowed(Calendar c) {
		switch (c.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY: return runMonday;
			case Calendar.TUESDAY: return runTuesday;
			case Calendar.WEDNESDAY: return runWednesday;
			case Calendar.THURSDAY: return runThursday;
			case Calendar.FRIDAY: return runFriday;
			case Calendar.SATURDAY: return runSaturday;
			// Only Calendar.SUNDAY reaches the default branch.
			default: return runSunday;
		}
	}

	private boolean isAllowed(Calendar c) {
		return isDayAllowed(c) && runHours != null && runHours.length == 24 && runHours[c.get(Calendar.HOUR_OF_DAY)];
	}

	/**
	 * The next run time after now (ms), or -1 when no day or hour is flagged.
	 */
	public long getNextRun(long now) {
		IntervalUnitEnum unit = IntervalUnitEnum.get(intervalUnit);
		// An interval of zero or less counts as one.
		int count = Math.max(1, interval);
		Calendar c = Calendar.getInstance();
		if (unit != IntervalUnitEnum.Day) {
			// Example: unit Hour, interval 2, hours 7 to 18 flagged, now 18:15: the candidates
			// 20:15, 22:15 and 00:15 up to 06:15 are rejected, so 08:15 the next day is returned.
			long period = unit.getMillis() * count;
			c.setTimeInMillis(now + period);
			// skip forbidden times, at most 8 days ahead
			for (long t = now + period; t <= now + 8 * IntervalUnitEnum.Day.getMillis(); t += period) {
				c.setTimeInMillis(t);
				if (isAllowed(c)) {
					return t;
				}
			}
			return -1;
		}
		// daily: the first flagged hour at runMinute after (interval - 1) days from now
		c.setTimeInMillis(now);
		// Example: interval 2, runMinute 30, now Tuesday 10:45: from is Wednesday 10:45, Wednesday
		// 10:30 is not after it, so Wednesday 11:30 is returned if that day and hour are flagged.
		c.add(Calendar.DAY_OF_YEAR, count - 1);
		long from = c.getTimeInMillis();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.MINUTE, Math.min(59, Math.max(0, runMinute)));
		// 192 hourly steps cover eight days, and each step keeps runMinute as its minute.
		for (int i = 0; i < 24 * 8; i++) {
			// The strict comparison skips the current hour's slot once its minute has passed.
			if (c.getTimeInMillis() > from && isAllowed(c)) {
				return c.getTimeInMillis();
			}
			c.add(Calendar.HOUR_OF_DAY, 1);
		}
		return -1;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TaskIntervalConfig)) {
			return false;
		}
		TaskIntervalConfig o = (TaskIntervalConfig) obj;
		return intervalUnit == o.intervalUnit && interval == o.interval && atFixedRate == o.atFixedRate
				&& runMinute == o.runMinute && runMonday == o.runMonday && runTuesday == o.runTuesday
				&& runWednesday == o.runWednesday && runThursday == o.runThursday && runFriday == o.runFriday
				&& runSaturday == o.runSaturday && runSunday == o.runSunday && Arrays.equals(runHours, o.runHours);
	}

	@Override
	public int hashCode() {
		// Uses only fields that equals also compares, so equal configs get equal hashes.
		return Arrays.hashCode(runHours) * 31 + intervalUnit * 17 + interval * 7 + runMinute;
	}
}
