/*
 * Holds one fill-level reading of a supply. copyTo passes its fields by name into a
 * SupplyLevelData, then sets levelDate from tonerLevelDate by hand, because copyFields matches
 * exact names only and the two date fields are named differently.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import interfaces.common.SupplyLevelData;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** One reading of a supply's fill level. */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerLevel {

	public int			tonerLevelId;
	public String		deviceId;
	public String		tonerId;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	tonerLevelDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	tonerLevelCheckDate;
	public int			tonerLevel = -99999;
	public int			tonerMaxLevel = -99999;
	/**
	 * Starts at -1, apart from the -99999 start of the raw level fields.
	 */
	public int			levelPercent = -1;

	public void copyTo(SupplyLevelData data) {
		SyncObject.copyFields(this, data);
		data.levelDate = tonerLevelDate;
	}
}
