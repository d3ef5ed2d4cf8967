package components.base.license;

/** The answer to adding a licence key; the key's effects show in the licence state, not here. */
public class LicenseResult {
}
