package components.core.device.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.common.backend.login.LoginTypes;
import components.common.mail.smtp.SMTPTransports;
import components.common.objects.IntValue;
import components.common.store.DbEngineTypes;
import components.core.device.SupplyPart;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The int codes the devices and configs store, and the value lists the /enums routes give the GUI. */
class EnumsTest {

	@Test
	void intCodesFallBackToTheirDefault() {
		assertEquals(FetchTypes.disabled, FetchTypes.get(2));
		assertEquals(FetchTypes.systemDefault, FetchTypes.get(7));
		assertEquals(DeviceContractTypes.rentalContract, DeviceContractTypes.get(6));
		assertEquals(DeviceContractTypes.noContract, DeviceContractTypes.get(-1));
		assertEquals(DeviceContractTypes.serviceOnlyContract, DeviceContractTypes.getByName(" service ONLY "));
		assertEquals(DeviceContractTypes.pagePriceContract, DeviceContractTypes.getByName("pagePriceContract"));
		assertEquals(DeviceContractTypes.fullServiceContract, DeviceContractTypes.getByName("3"));
		assertEquals(DeviceContractTypes.noContract, DeviceContractTypes.getByName("lease"));
		SupplyPart p = new SupplyPart();
		p.tonerColor = 13;
		p.tonerType = 99;
		assertEquals("matteBlack", p.getTonerColorName());
		assertEquals("unknownType", p.getTonerTypeName());
	}

	@Test
	void enumContainerValuesAndTexts() {
		IntValue v = new EnumContainer(LoginTypes.values()).getEnums().get(2);
		assertEquals(LoginTypes.smsPassword.getValue(), v.value);
		assertEquals(LoginTypes.smsPassword.getDisplayName(), v.displayValue);
		List<IntValue> t = new EnumContainer(SMTPTransports.values()).getEnums();
		assertEquals(List.of(0, 1, 2), t.stream().map(i -> i.value).toList());
		assertEquals("STARTTLS", t.get(2).displayValue);
		assertEquals(DbEngineTypes.HSQLEmbedded.getDisplayName(), new EnumContainer(DbEngineTypes.values(), "DE").getEnums().get(0).displayValue);
		assertEquals(List.of(1, 2, 4, 8), new EnumContainer(TrackingWarningFlags.values()).getEnums().stream().map(i -> i.value).toList());
		assertEquals("Clearing", new EnumContainer(CounterTypes.values()).getEnums().get(3).displayValue);
	}
}
