/*
 * Stores one supply order as a sync object identified by tonerOrderId and linked to its order run,
 * device and supply. The fields set when the order is placed are plain. Those marked
 * ObjectPropertyChange (push, ERP handling, package and delivery data) are the ones the property
 * change lists track, each on its own.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** An order of a supply, with the state of its handling by the ERP and the delivery. */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TonerOrder extends SyncObject {

	public String		tonerOrderId;
	public String		orderRunId;
	public String		deviceId;
	public String		tonerId;
	public String		partNo = "";
	/**
	 * Defaults to a single unit unless set otherwise.
	 */
	public int			orderAmount = 1;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	tonerOrderDate;
	public boolean		manualOrder = false;
	public boolean		packOrder = false;
	public boolean		orderCanceled = false;
	@ObjectPropertyChange
	public boolean		tonerOrderPushed = false;
	@ObjectPropertyChange
	public boolean		erpHandled = false;
	@ObjectPropertyChange
	public String		externalOrderId = "";
	@ObjectPropertyChange
	public String		orderRemark = "";
	@ObjectPropertyChange
	public boolean		packageSend = false;
	@ObjectPropertyChange
	public String		packageNo = "";
	@ObjectPropertyChange
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	packageSendDate;
	@ObjectPropertyChange
	public String		trackingLink = "";
	@ObjectPropertyChange
	public String		transportProvider = "";
	@ObjectPropertyChange
	public String		deliveryState = "";
	@ObjectPropertyChange
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	deliveryDate;
	@ObjectPropertyChange
	public String		deliveryPerson = "";

	@Override
	public String getObjectId() {
		return tonerOrderId;
	}
}
