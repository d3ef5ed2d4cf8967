package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.common.objectchanges.ObjectChangesList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Base of the device objects that the agent store keeps and the sync exchanges: a record
 * timestamp that tells which side changed last, and the object's id.
 */
@XmlTransient
public abstract class SyncObject extends ReadWriteLockObject {

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	/** The id the store and the change lists know the object by. */
	@JsonIgnore
	public abstract String getObjectId();

	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(new Date().getTime());
	}

	/** True when forced, never stamped, or changed after the last sync. */
	public boolean needsSync(boolean force, ObjectChangesList changes, Date lastSync) {
		return force || lastSync == null || recordTimestamp == null || recordTimestamp.getTime() > lastSync.getTime();
	}

	/** True when other carries a newer record timestamp than this object. */
	public boolean isOlderThan(SyncObject other) {
		if (other.recordTimestamp == null)
			return false;
		return recordTimestamp == null || other.recordTimestamp.after(recordTimestamp);
	}

	/** Copies every public non-static field of the same name and a fitting type from src to dst. */
	public static void copyFields(Object src, Object dst) {
		for (Field f : src.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
				continue;
			try {
				Field t = dst.getClass().getField(f.getName());
				if (Modifier.isStatic(t.getModifiers()) || Modifier.isFinal(t.getModifiers()))
					continue;
				Object v = f.get(src);
				if (t.getType().isAssignableFrom(f.getType()) || (v != null && t.getType().isInstance(v)))
					t.set(dst, v);
			} catch (NoSuchFieldException | IllegalAccessException e) {
				// the target has no such field
			}
		}
	}
}
