/*
 * Plain record of one counter clearing: the device, the two counter readings that bound the
 * period, and the mono and color pages billed for it, both zero until set.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** A counter clearing (billing) of a device for a period. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Clearing {

	public String		clearingId;
	public String		deviceId;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	clearingDate;
	public String		startCounterId;
	public String		endCounterId;
	public long			pagesMono = 0;
	public long			pagesColor = 0;
}
