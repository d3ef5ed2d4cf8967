package interfaces.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A supply of a device as pushed to an external system; filled from same-named toner fields.
 */
public class SupplyData {
	public String tonerId;
	public int tonerType;
	public int tonerColor;
	public String tonerDescription;
	public String tonerSerialNo;
	public String supplyName;
	public String supplyPartNo;
	public String supplyPartDescription;
	public List<SupplyLevelData> supplyLeveldata = new ArrayList<SupplyLevelData>();
}
