package components.common.widget;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

/**
 * What a widget shows for a device: its names and address and a status with short and long
 * messages, given directly or in several languages (statusMessages).
 */
@XmlTransient
public abstract class WidgetData {

	/** Status of a widget. */
	public enum StatusValue {
		ok(0), info(1), warning(2), error(3);

		private final int value;

		StatusValue(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** The messages in one language ("de", "en" ...). */
	public static class LocalizedMessage {
		public String language;
		public String statusMessageShort;
		public String statusMessageLong;
	}

	public String deviceDnsName;
	public String deviceHostName;
	public String deviceIp;
	public StatusValue statusMessageValue;
	public String statusMessageShort;
	public String statusMessageLong;
	public List<LocalizedMessage> statusMessages = new ArrayList<>();

	/**
	 * Takes the messages in the device's console language ("de", "de-DE" ...), else English, else
	 * the first given; without localized messages the direct ones stay.
	 */
	public void localizeStatusMessages(String consoleLanguage) {
		if (statusMessages == null || statusMessages.isEmpty()) {
			return;
		}
		LocalizedMessage found = find(consoleLanguage);
		if (found == null) {
			found = find("en");
		}
		if (found == null) {
			found = statusMessages.get(0);
		}
		statusMessageShort = found.statusMessageShort;
		statusMessageLong = found.statusMessageLong;
	}

	private LocalizedMessage find(String language) {
		if (language == null || language.length() < 2) {
			return null;
		}
		String lang = language.substring(0, 2).toLowerCase();
		for (LocalizedMessage m : statusMessages) {
			if (m.language != null && m.language.toLowerCase().startsWith(lang)) {
				return m;
			}
		}
		return null;
	}
}
