package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.enums.TonerColors;
import components.common.enums.TonerTypes;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectPropertyChange;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The order data of a supply kind (manufacturer, model and the supply's description, type and
 * color): part number, reach and the switches for querying and ordering it.
 */
@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class SupplyPart extends SyncObject {

	public String	partId;
	public String	manufacturer = "";
	public String	model = "";
	public String	tonerDescription = "";
	public int		tonerType = 0;
	public int		tonerColor = 0;
	public int		tonerMaxLevel = 0;
	@ObjectPropertyChange
	public String	supplyPartNo = "";
	@ObjectPropertyChange
	public String	supplyPartDescription = "";
	@ObjectPropertyChange
	public int		supplyPagesReach = 0;
	@ObjectPropertyChange
	public int		supplyPagesCoverage = 5;
	@ObjectPropertyChange
	public boolean	orderSupply = false;
	@ObjectPropertyChange
	public boolean	querySupply = false;
	@ObjectPropertyChange
	public boolean	allowInterpolate = false;
	@ObjectPropertyChange
	public boolean	forceInterpolate = false;

	@Override
	public String getObjectId() {
		return partId;
	}

	/** Key of the supply kind without the max level, as used before the level was part of it. */
	@JsonIgnore
	public String getOldUniqueKey() {
		return (manufacturer + "|" + model + "|" + tonerDescription + "|" + tonerType + "|" + tonerColor).toLowerCase();
	}

	/** Key that identifies the supply kind across agents. */
	@JsonIgnore
	public String getUniqueKey() {
		return getOldUniqueKey() + "|" + tonerMaxLevel;
	}

	/** True when the order data of both parts are the same. */
	public boolean matches(SupplyPart other) {
		return getUniqueKey().equals(other.getUniqueKey()) && Objects.equals(supplyPartNo, other.supplyPartNo)
				&& Objects.equals(supplyPartDescription, other.supplyPartDescription)
				&& supplyPagesReach == other.supplyPagesReach && supplyPagesCoverage == other.supplyPagesCoverage
				&& orderSupply == other.orderSupply && querySupply == other.querySupply
				&& allowInterpolate == other.allowInterpolate && forceInterpolate == other.forceInterpolate;
	}

	public SupplyPart clonePart() {
		SupplyPart p = new SupplyPart();
		copyFields(this, p);
		return p;
	}

	public String getTonerColorName() {
		return TonerColors.get(tonerColor).getName();
	}

	public String getTonerTypeName() {
		return TonerTypes.get(tonerType).getName();
	}
}
