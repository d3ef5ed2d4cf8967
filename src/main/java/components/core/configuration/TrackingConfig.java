/*
 * Holds two opt-in flags for extra counters, both recorded as property changes, so a sync merges
 * each one on its own.
 */
package components.core.configuration;

import components.common.objectchanges.ObjectPropertyChange;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Which counters the agent tracks beyond the standard ones.
 */
@XmlRootElement
public class TrackingConfig extends AgentConfigBase {
	@ObjectPropertyChange
	private boolean trackColorLevelCounters;
	@ObjectPropertyChange
	private boolean trackExtendedCounters;

	@Override
	protected int currentVersion() {
		return 0;
	}

	public synchronized boolean isTrackColorLevelCounters() {
		return trackColorLevelCounters;
	}

	public synchronized boolean isTrackExtendedCounters() {
		return trackExtendedCounters;
	}
}
