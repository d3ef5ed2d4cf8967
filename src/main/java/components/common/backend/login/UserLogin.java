package components.common.backend.login;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.mapper.StoreMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A login of a contact with its rights; the rights and session values are filled in per request.
 */
@XmlRootElement
@StoreMapper.Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLogin extends ReadWriteLockObject {
	public String userId;
	public String contactId;
	public String userLogin;
	public String userPassword;
	/** a LoginTypes value */
	public int loginType = LoginTypes.password.getValue();
	/** mail address or phone number that receives the one-time password */
	public String passwordTarget;
	/** JSON list of the agent ids this login may see; "[]" for all */
	public String assignedAgents = "[]";

	public boolean writeAccess = false;
	public boolean manageAgents = false;
	public boolean manageConfig = false;
	public boolean manageDevices = false;
	public boolean manageNotifications = false;
	public boolean manageSupplies = false;
	public boolean manageUsers = false;
	public boolean monitorDevices = false;
	public boolean useServiceModule = false;
	public boolean useSoapService = false;
	public boolean viewStatistics = false;
	public boolean autoManager = false;
	public boolean autoMonitor = false;
	public boolean hideElements = false;

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	// session values, set on each request
	public boolean serverMode = false;
	public boolean isFlat = false;
	public boolean isLicenseInvalid = false;
	public boolean isLicenseOut = false;
	public boolean isSupportInvalid = false;
	public boolean isSupportOut = false;
	public boolean externalInterfaceEnabled = false;
	public String licenseUntil;
	public String supportUntil;
	public String twoPassPwd = "";
	public int twoPassPwdTryCount = 0;

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(new Date().getTime());
	}

	/**
	 * True when the login may use the web GUI (any right but the SOAP one).
	 */
	public boolean hasGUIRights() {
		return manageAgents || manageConfig || manageDevices || manageNotifications || manageSupplies || manageUsers
				|| monitorDevices || useServiceModule || viewStatistics;
	}

	/**
	 * The agent ids of assignedAgents.
	 */
	@JsonIgnore
	public List<String> getAgentIds() {
		List<String> ids = new ArrayList<>();
		if (assignedAgents == null) {
			return ids;
		}
		String list = assignedAgents.trim();
		if (list.startsWith("[") && list.endsWith("]")) {
			list = list.substring(1, list.length() - 1);
		}
		for (String s : list.split(",")) {
			s = s.trim();
			if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
				s = s.substring(1, s.length() - 1);
			}
			if (!s.isEmpty() && !ids.contains(s)) {
				ids.add(s);
			}
		}
		return ids;
	}

	public boolean hasAgents() {
		return !getAgentIds().isEmpty();
	}

	/**
	 * Adds an agent id to assignedAgents.
	 */
	public void addAgent(String agentId) {
		List<String> ids = getAgentIds();
		if (ids.contains(agentId)) {
			return;
		}
		ids.add(agentId);
		StringBuilder sb = new StringBuilder("[");
		for (String id : ids) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append('"').append(id.replace("\"", "")).append('"');
		}
		assignedAgents = sb.append(']').toString();
	}

	/**
	 * A copy of all values, with a lock of its own.
	 */
	@Override
	public UserLogin clone() {
		UserLogin copy = new UserLogin();
		for (Field f : UserLogin.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			try {
				f.set(copy, f.get(this));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return copy;
	}
}
