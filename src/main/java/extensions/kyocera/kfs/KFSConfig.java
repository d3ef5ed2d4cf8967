package extensions.kyocera.kfs;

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
 * Settings of the Kyocera KFS client and the matching it found: per agent the KFS group ids, per
 * group the map of local device id to KFS device id.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class KFSConfig extends ConfigBase {

	@Override
	protected int currentVersion() {
		return 0;
	}

	/** Base URL of the KFS REST API, a setting so it can point at a stand-in. */
	private String kfsUrl = "https://kfs.vendor.example/api";
	/** Name of the calling application, sent with the login. */
	private String kfsFrom = "";
	private String kfsApiId = "";
	private String kfsApiPasswd = "";
	private String kfsUserId = "";
	private String kfsPasswd = "";
	private Map<String, SHashtable> kfsGroupIds = new HashMap<String, SHashtable>();
	private Map<String, SHashtable> kfsDeviceIds = new HashMap<String, SHashtable>();

	/** Secrets are encoded in the file (kept readable by its owner only) and plain in memory. */
	@Override
	public synchronized boolean load(String path) throws Exception {
		boolean result = super.load(path, true);
		if (result) {
			kfsApiPasswd = decodePassword(kfsApiPasswd);
			kfsPasswd = decodePassword(kfsPasswd);
		}
		return result;
	}

	@Override
	public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
		String kfsApiPasswdPlain = kfsApiPasswd, kfsPasswdPlain = kfsPasswd;
		try {
			if (!StringUtils.isNullOrEmpty(kfsApiPasswdPlain)) kfsApiPasswd = encodePassword(kfsApiPasswdPlain);
			if (!StringUtils.isNullOrEmpty(kfsPasswdPlain)) kfsPasswd = encodePassword(kfsPasswdPlain);
			super.save(path, true, updateTimestamp, writeBak);
		} finally {
			kfsApiPasswd = kfsApiPasswdPlain;
			kfsPasswd = kfsPasswdPlain;
		}
	}

	public synchronized String getKfsUrl() {
		return kfsUrl;
	}

	public synchronized void setKfsUrl(String kfsUrl) {
		this.kfsUrl = kfsUrl;
	}

	public synchronized String getKfsFrom() {
		return kfsFrom;
	}

	public synchronized void setKfsFrom(String kfsFrom) {
		this.kfsFrom = kfsFrom;
	}

	public synchronized String getKfsApiId() {
		return kfsApiId;
	}

	public synchronized void setKfsApiId(String kfsApiId) {
		this.kfsApiId = kfsApiId;
	}

	public synchronized String getKfsApiPasswd() {
		return kfsApiPasswd;
	}

	public synchronized void setKfsApiPasswd(String kfsApiPasswd) {
		this.kfsApiPasswd = kfsApiPasswd;
	}

	public synchronized String getKfsUserId() {
		return kfsUserId;
	}

	public synchronized void setKfsUserId(String kfsUserId) {
		this.kfsUserId = kfsUserId;
	}

	public synchronized String getKfsPasswd() {
		return kfsPasswd;
	}

	public synchronized void setKfsPasswd(String kfsPasswd) {
		this.kfsPasswd = kfsPasswd;
	}

	public synchronized Map<String, SHashtable> getKFSGroupIds() {
		return kfsGroupIds;
	}

	public synchronized void setKFSGroupIds(Map<String, SHashtable> kfsGroupIds) {
		this.kfsGroupIds = kfsGroupIds;
	}

	public synchronized Map<String, SHashtable> getKFSDeviceIds() {
		return kfsDeviceIds;
	}

	public synchronized void setKFSDeviceIds(Map<String, SHashtable> kfsDeviceIds) {
		this.kfsDeviceIds = kfsDeviceIds;
	}

	/** Forgets all matching. */
	public synchronized void clear() {
		kfsGroupIds.clear();
		kfsDeviceIds.clear();
	}

	public synchronized void addKFSGroupId(String agentId, String groupId) {
		kfsGroupIds.computeIfAbsent(agentId, k -> new SHashtable()).subHash.put(groupId, groupId);
	}

	public synchronized void removeKFSGroupIds(String agentId) {
		kfsGroupIds.remove(agentId);
	}

	public synchronized void addKFSDeviceId(String groupId, String deviceId, String kfsDeviceId) {
		kfsDeviceIds.computeIfAbsent(groupId, k -> new SHashtable()).subHash.put(deviceId, kfsDeviceId);
	}

	public synchronized void cleanKFSDeviceIds(String groupId) {
		kfsDeviceIds.remove(groupId);
	}

	/** KFS device id of a local device of the agent, or null. */
	public synchronized String getKFSDeviceId(String agentId, String deviceId) {
		SHashtable groups = kfsGroupIds.get(agentId);
		if (groups == null) return null;
		for (String groupId : groups.subHash.values()) {
			SHashtable devices = kfsDeviceIds.get(groupId);
			if (devices != null && devices.subHash.containsKey(deviceId)) return devices.subHash.get(deviceId);
		}
		return null;
	}

	/** A copy for the GUI with the passwords masked. */
	public synchronized KFSConfig buildGuiClone() throws JSONStreamException, IOException {
		KFSConfig obj = (KFSConfig) JSONMapper.fromJSON(JSONMapper.toJSON(this), KFSConfig.class);
		if (!StringUtils.isNullOrEmpty(obj.kfsApiPasswd)) obj.kfsApiPasswd = "############";
		if (!StringUtils.isNullOrEmpty(obj.kfsPasswd)) obj.kfsPasswd = "############";
		return obj;
	}
}
