package interfaces.common;

import java.util.Date;

/**
 * A fill level reading of a supply.
 */
public class SupplyLevelData {
	public Date levelDate;
	public int tonerLevel;
	public int tonerMaxLevel;
	public int levelPercent;
}
