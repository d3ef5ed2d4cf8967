package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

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
	public int			orderAmount = 1;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	tonerOrderDate;
	public boolean		manualOrder = false;
	public boolean		packOrder = false;
	public boolean		orderCanceled = false;
	public boolean		tonerOrderPushed = false;
	public boolean		erpHandled = false;
	public String		externalOrderId = "";
	public String		orderRemark = "";
	public boolean		packageSend = false;
	public String		packageNo = "";
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	packageSendDate;
	public String		trackingLink = "";
	public String		transportProvider = "";
	public String		deliveryState = "";
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp	deliveryDate;
	public String		deliveryPerson = "";

	@Override
	public String getObjectId() {
		return tonerOrderId;
	}
}
