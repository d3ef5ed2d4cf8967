package extensions.epson.ers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.configuration.ConfigBase;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;

import extensions.kyocera.kfs.objects.SHashtable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Settings of the Epson ERS client and, per agent, the status page link of each matched device.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ERSConfig extends ConfigBase {

	@Override
	protected int currentVersion() {
		return 0;
	}

	/** Base URL of the ERS REST API, a setting so it can point at a stand-in. */
	private String ersUrl = "https://ers.vendor.example/api";
	private String ersId = "";
	private String ersSecret = "";
	private Map<String, SHashtable> ersDeviceLinks = new HashMap<String, SHashtable>();

	/** Secrets are encoded in the file (kept readable by its owner only) and plain in memory. */
	@Override
	public synchronized boolean load(String path) throws Exception {
		boolean result = super.load(path, true);
		if (result) {
			ersSecret = decodePassword(ersSecret);
		}
		return result;
	}

	@Override
	public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
		String ersSecretPlain = ersSecret;
		try {
			if (!StringUtils.isNullOrEmpty(ersSecretPlain)) ersSecret = encodePassword(ersSecretPlain);
			super.save(path, true, updateTimestamp, writeBak);
		} finally {
			ersSecret = ersSecretPlain;
		}
	}

	public synchronized String getErsUrl() {
		return ersUrl;
	}

	public synchronized void setErsUrl(String ersUrl) {
		this.ersUrl = ersUrl;
	}

	public synchronized String getErsId() {
		return ersId;
	}

	public synchronized void setErsId(String ersId) {
		this.ersId = ersId;
	}

	public synchronized String getErsSecret() {
		return ersSecret;
	}

	public synchronized void setErsSecret(String ersSecret) {
		this.ersSecret = ersSecret;
	}

	public synchronized Map<String, SHashtable> getErsDeviceLinks() {
		return ersDeviceLinks;
	}

	public synchronized void setErsDeviceLinks(Map<String, SHashtable> ersDeviceLinks) {
		this.ersDeviceLinks = ersDeviceLinks;
	}

	public synchronized void addERSDeviceLink(String agentId, String deviceId, String url) {
		ersDeviceLinks.computeIfAbsent(agentId, k -> new SHashtable()).subHash.put(deviceId, url);
	}

	public synchronized void removeERSDeviceLinks(String agentId) {
		ersDeviceLinks.remove(agentId);
	}

	public synchronized String getERSDeviceLink(String agentId, String deviceId) {
		SHashtable links = ersDeviceLinks.get(agentId);
		return links == null ? null : links.subHash.get(deviceId);
	}

	/** A copy for the GUI with the secret masked. */
	public synchronized ERSConfig buildGuiClone() throws JSONStreamException, IOException {
		ERSConfig obj = (ERSConfig) JSONMapper.fromJSON(JSONMapper.toJSON(this), ERSConfig.class);
		if (!StringUtils.isNullOrEmpty(obj.ersSecret)) obj.ersSecret = "############";
		return obj;
	}
}
