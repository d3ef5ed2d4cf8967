/*
 * Serializes the whole object one way for both directions: toBase64 turns it into XML through
 * XMLMapper, takes the UTF-8 bytes and base64-encodes them, and fromBase64 reverses each step into
 * a new instance. Every public field takes part, since access is by field.
 */
package components.base.version;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.XMLMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request to and answer from the update/licence server: the installation's product, licence and
 * system facts going out; update, key and booking results coming back. On the wire it is its XML
 * (this class's JAXB form, UTF-8) in base64.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateRequest {

	// the installation
	public String productId;
	public int productType;
	public String productBrand;
	public String productLine;
	public String productVersion;
	public String productMainVersion;
	public String productBuildno;
	public Date productReleaseDate;
	public Date productLicenseUntil;
	public Date productSupportUntil;
	public String dealerNo;
	public String customerNo;
	public String customerName;
	public int usedLicenses;
	public int activatedLicenses;
	public int neededLicenses;
	public int managedDevices;
	public int unmanagedDevices;
	/**
	 * The key lists start empty rather than null, so a request being built can add keys directly.
	 */
	public List<String> productKeys = new ArrayList<>();
	public List<String> productExtKeys = new ArrayList<>();
	public List<String> supportKeys = new ArrayList<>();
	public String osName;
	public String osArch;
	public String osVersion;
	public String javaVersion;
	public String javaVendor;
	public String javaMajorVersion;
	public String javaSpecVersion;
	public boolean autoRequest;

	// service booking
	public String bookingClientId;
	public int bookingServiceType;
	/** 1 book, else cancel */
	public int bookingType;

	// the answer
	public boolean success;
	public String resultMessage;
	public boolean updateAvailable;
	public boolean updateUseable;
	public String updateVersion;
	public Date updateReleaseDate;
	public String updateFileName;
	public List<String> activationKeys = new ArrayList<>();
	public List<String> newProductExtKeys = new ArrayList<>();
	public List<String> newSupportKeys = new ArrayList<>();

	/**
	 * The basic encoder emits one line with no wrapping, so the result can be sent as a single
	 * value.
	 */
	public String toBase64() throws Exception {
		return Base64.getEncoder().encodeToString(XMLMapper.toXML(this).getBytes(StandardCharsets.UTF_8));
	}

	public static UpdateRequest fromBase64(String base64) throws Exception {
		// Trimming drops surrounding whitespace, and the MIME decoder skips line breaks and other
		// characters outside the base64 alphabet, so wrapped text also decodes; a null argument
		// throws NullPointerException at trim.
		String xml = new String(Base64.getMimeDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
		return XMLMapper.fromXML(xml, UpdateRequest.class);
	}
}
