package components.common.widget;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Supply widget of one toner of a device: the toner's identity and kind, and its status.
 */
@XmlRootElement
public class SupplyWidgetData extends WidgetData {
	public String tonerId;
	public int tonerIndex;
	public int colorIndex;
	public int tonerColor;
	public String tonerColorName;
	public int tonerType;
	public String tonerTypeName;
	public int tonerFillingType;
	public String tonerFillingTypeName;
}
