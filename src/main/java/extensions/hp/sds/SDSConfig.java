package extensions.hp.sds;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.utils.StringUtils;
import components.common.configuration.ConfigBase;

import extensions.kyocera.kfs.objects.SHashtable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Settings of the HP SDS cloud client and the ids it assigned: the dealer's provider, a customer
 * and connector key per agent, and per customer the map of local device id to SDS device id.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class SDSConfig extends ConfigBase {

	@Override
	protected int currentVersion() {
		return 0;
	}

	/** Base URL of the SDS REST service, a setting so it can point at a stand-in. */
	private String sdsUrl = "https://sds.vendor.example/api";
	private String sdsApiKey = "";
	private int dealerProviderId = 0;
	private Map<String, Integer> customerIds = new HashMap<String, Integer>();
	private Map<String, String> connectorKeys = new HashMap<String, String>();
	private Map<String, SHashtable> deviceIds = new HashMap<String, SHashtable>();

	/** Secrets are encoded in the file (kept readable by its owner only) and plain in memory. */
	@Override
	public synchronized boolean load(String path) throws Exception {
		boolean result = super.load(path, true);
		if (result) {
			sdsApiKey = decodePassword(sdsApiKey);
		}
		return result;
	}

	@Override
	public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
		String sdsApiKeyPlain = sdsApiKey;
		try {
			if (!StringUtils.isNullOrEmpty(sdsApiKeyPlain)) sdsApiKey = encodePassword(sdsApiKeyPlain);
			super.save(path, true, updateTimestamp, writeBak);
		} finally {
			sdsApiKey = sdsApiKeyPlain;
		}
	}

	public synchronized String getSdsUrl() {
		return sdsUrl;
	}

	public synchronized void setSdsUrl(String sdsUrl) {
		this.sdsUrl = sdsUrl;
	}

	public synchronized String getSdsApiKey() {
		return sdsApiKey;
	}

	public synchronized void setSdsApiKey(String sdsApiKey) {
		this.sdsApiKey = sdsApiKey;
	}

	public synchronized int getDealerProviderId() {
		return dealerProviderId;
	}

	public synchronized void setDealerProviderId(int dealerProviderId) {
		this.dealerProviderId = dealerProviderId;
	}

	public synchronized Map<String, Integer> getCustomerIds() {
		return customerIds;
	}

	public synchronized void setCustomerIds(Map<String, Integer> customerIds) {
		this.customerIds = customerIds;
	}

	public synchronized Map<String, String> getConnectorKeys() {
		return connectorKeys;
	}

	public synchronized void setConnectorKeys(Map<String, String> connectorKeys) {
		this.connectorKeys = connectorKeys;
	}

	public synchronized Map<String, SHashtable> getDeviceIds() {
		return deviceIds;
	}

	public synchronized void setDeviceIds(Map<String, SHashtable> deviceIds) {
		this.deviceIds = deviceIds;
	}

	/** 0 when the agent has no SDS customer yet. */
	public synchronized int getSDSCustomerId(String agentId) {
		Integer id = customerIds.get(agentId);
		return id == null ? 0 : id;
	}

	public synchronized void setSDSCustomerId(String agentId, int customerId) {
		customerIds.put(agentId, customerId);
	}

	/** Forgets the agent's customer with its device map and connector key. */
	public synchronized void removeSDSCustomerId(String agentId) {
		Integer id = customerIds.remove(agentId);
		if (id != null) deviceIds.remove(String.valueOf(id));
		connectorKeys.remove(agentId);
	}

	public synchronized String getSDSConnectorKey(String agentId) {
		return connectorKeys.get(agentId);
	}

	public synchronized void setSDSConnectorKey(String agentId, String key) {
		connectorKeys.put(agentId, key);
	}

	/** Download address of the connector installer for a registration key; "" without key. */
	public synchronized String getSDSConnectorUrl(String agentId, String key) {
		if (key == null || key.isEmpty()) return "";
		return sdsUrl + "/connector/installer?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8);
	}

	public synchronized void cleanSDSDeviceIds(int customerId) {
		deviceIds.remove(String.valueOf(customerId));
	}

	public synchronized void addSDSDeviceId(int customerId, String deviceId, String sdsDeviceId) {
		deviceIds.computeIfAbsent(String.valueOf(customerId), k -> new SHashtable()).subHash.put(deviceId, sdsDeviceId);
	}

	public synchronized String getSDSDeviceId(int customerId, String deviceId) {
		SHashtable h = deviceIds.get(String.valueOf(customerId));
		return h == null ? null : h.subHash.get(deviceId);
	}
}
