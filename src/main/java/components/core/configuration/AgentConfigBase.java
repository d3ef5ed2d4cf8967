package components.core.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.common.configuration.ConfigBase;

import java.io.File;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Base of the agent's configs. The fields are the persisted form (XML and JSON).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(value = { "inSerialize" }, ignoreUnknown = true)
public abstract class AgentConfigBase extends ConfigBase implements SyncedConfig {

	private Date recordTimestamp;

	@Override
	public Date getRecordTimestamp() {
		return recordTimestamp;
	}

	@Override
	public void setRecordTimestamp(Date recordTimestamp) {
		this.recordTimestamp = recordTimestamp;
	}

	/** Encodes (true) or decodes (false) the secrets the config holds; none by default. */
	protected void codeSecrets(boolean encode) throws Exception {
	}

	@Override
	protected synchronized boolean read(File file, boolean secure) throws Exception {
		boolean res = super.read(file, secure);
		if (res)
			codeSecrets(false);
		return res;
	}

	/** The file gets the secrets encoded; this object keeps them plain. */
	@Override
	protected synchronized void write(File file, boolean secure, boolean updateTimestamp, boolean writeBak) throws Exception {
		if (updateTimestamp)
			updateTimestamp();
		codeSecrets(true);
		try {
			super.write(file, secure, updateTimestamp, writeBak);
		} finally {
			codeSecrets(false);
		}
	}
}
