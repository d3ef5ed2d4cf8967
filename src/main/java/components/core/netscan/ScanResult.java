package components.core.netscan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Outcome of a network scan or an import: counts, a result code (0 ok) and a message. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScanResult {

	public int		printDevices;
	public int		otherDevices;
	public int		missingPrintDevices;
	public int		resultCode;
	public String	resultMessage = "";

	public ScanResult() {
	}

	public ScanResult(int printDevices, int otherDevices, int resultCode) {
		this(printDevices, otherDevices, resultCode, "");
	}

	public ScanResult(int printDevices, int otherDevices, int resultCode, String resultMessage) {
		this.printDevices = printDevices;
		this.otherDevices = otherDevices;
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
	}
}
