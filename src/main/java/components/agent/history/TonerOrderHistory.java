/*
 * One toner order row carrying order, toner, delivery and device fields side by side. Its only
 * logic turns the numeric toner colour into a display name through the TonerColors enum.
 */
package components.agent.history;

import components.common.enums.TonerColors;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One toner order row joined with its toner and device, for order history lists and exports.
 */
@XmlRootElement
@StoreMapper.Entity
public class TonerOrderHistory {
	public String tonerOrderId;
	public String orderRunId;
	public String deviceId;
	public String tonerId;
	public int tonerColor;
	public String tonerName;
	public String partNo;
	public int orderAmount;
	/**
	 * As in the other history rows, Timestamp fields use TimestampAdapter because JAXB cannot
	 * create java.sql.Timestamp without a no-arg constructor.
	 */
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp tonerOrderDate;
	public boolean manualOrder;
	public boolean packOrder;
	public boolean packageSend;
	public boolean erpHandled;
	public String externalOrderId;
	public String orderRemark;
	public String packageNo;
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp packageSendDate;
	public String deliveryState;
	public boolean orderCanceled;
	public String name;
	public String manufacturer;
	public String model;
	public String serialNo;
	public String serviceId;
	public String inventoryNo;
	public String costCentre;
	public String location;
	public String ipAddress;
	public String hostName;

	public String getTonerColorName() {
		// A code that TonerColors.get does not know yields null here, and the method then returns
		// an empty string rather than null, so callers can print the result directly.
		TonerColors color = TonerColors.get(tonerColor);
		return color == null ? "" : color.getName();
	}
}
