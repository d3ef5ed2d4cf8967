/*
 * Holds one counter reading of a printer as flat long fields. Each counter starts at -99999, so a
 * counter the reading never fills stays apart from a real zero. Extended counters come both as a
 * raw row and as name/value pairs. copyTo passes the fields by name into a CounterData.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.objects.StringValue;

import interfaces.common.CounterData;

import java.sql.Timestamp;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** One counter reading of a printer; -99999 marks a counter the device does not report. */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintCounter {

	/**
	 * Skipped by both JAXB and Jackson, so a counter read from XML or JSON has no owner until a
	 * caller sets it.
	 */
	@XmlTransient
	@JsonIgnore
	public PrintDevice			parent;
	public String				counterId;
	public int					counterType = 0;
	/**
	 * counterDate and counterCheckDate go through TimestampAdapter for XML; Jackson handles them
	 * without it.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp			counterDate;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp			counterCheckDate;
	public long					lifeCount = -99999;
	public long					total = -99999;
	public long					totalMono = -99999;
	public long					totalColor = -99999;
	public long					totalColorLevel0 = -99999;
	public long					totalColorLevel1 = -99999;
	public long					totalColorLevel2 = -99999;
	public long					totalColorLevel3 = -99999;
	public long					printerTotal = -99999;
	public long					printerColor = -99999;
	public long					printerMono = -99999;
	public long					copierTotal = -99999;
	public long					copierColor = -99999;
	public long					copierMono = -99999;
	public long					faxTotal = -99999;
	public long					faxMono = -99999;
	public long					scannerTotal = -99999;
	public long					scannerCopier = -99999;
	public long					scannerFax = -99999;
	public long					scannerOther = -99999;
	public long					duplex = -99999;
	public long					stapples = -99999;
	public long					pagesTotalA4 = -99999;
	public long					pagesColorA4 = -99999;
	public long					pagesMonoA4 = -99999;
	public long					pagesTotalA3 = -99999;
	public long					pagesColorA3 = -99999;
	public long					pagesMonoA3 = -99999;
	public long					pagesTotalA5 = -99999;
	public long					pagesColorA5 = -99999;
	public long					pagesMonoA5 = -99999;
	public long					pagesTotalOther = -99999;
	public long					pagesColorOther = -99999;
	public long					pagesMonoOther = -99999;
	/** The raw extended counters of this reading, when the device has them. */
	public TCounterRow			tCounter;
	/** The extended counters as name/value pairs, filled from tCounter for the SOAP caller. */
	public List<StringValue>	tCounters;

	/**
	 * copyFields matches by exact name; counters CounterData lacks are dropped, and a same-named
	 * field of an unfitting type there is left unchanged.
	 */
	public void copyTo(CounterData data) {
		SyncObject.copyFields(this, data);
	}
}
