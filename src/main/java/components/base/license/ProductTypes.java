package components.base.license;

/** Licensed products. The order is part of the key format (LicenseKey): append only. */
public enum ProductTypes {
	SCServer, SCServerFlat, SCServerInterface, SCSuccessInterface, SCXMLClientInterface, SCAgentFlat, SimplePrint
}
