package components.base.license;

/** Kinds of licence keys. The order is part of the key format (LicenseKey): append only. */
public enum LicenseKeyTypes {
	ProductKey, ProductExtensionKey, ActivationKey, MacActivationKey, SupportKey, DemoKey;

	/** Keys that are valid for one installation (server or agent id) only. */
	public boolean isBound() {
		return this == ActivationKey || this == MacActivationKey || this == DemoKey;
	}
}
