/*
 * Plain holder that is filled through its setters and read through its getters; it checks nothing
 * and derives nothing.
 */
package components.base.license;

import java.util.Date;

/** Summary of a licence for display: type, validity and end dates. */
public class LicenseInfo {

	/**
	 * Starts as "", so the getter returns null only after an explicit set of null.
	 */
	private String licenseType = "";
	private boolean licenseValid;
	/**
	 * Both dates pass through unchanged, null included.
	 */
	private Date licenseUntil;
	private Date supportUntil;

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public boolean isLicenseValid() {
		return licenseValid;
	}

	public void setLicenseValid(boolean licenseValid) {
		this.licenseValid = licenseValid;
	}

	public Date getLicenseUntil() {
		return licenseUntil;
	}

	public void setLicenseUntil(Date licenseUntil) {
		this.licenseUntil = licenseUntil;
	}

	public Date getSupportUntil() {
		return supportUntil;
	}

	public void setSupportUntil(Date supportUntil) {
		this.supportUntil = supportUntil;
	}
}
