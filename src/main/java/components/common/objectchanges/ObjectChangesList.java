package components.common.objectchanges;

import components.base.locking.ReadWriteLockList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Changes made to objects, used to merge two copies of a config (the server's and an agent's)
 * field by field: for each property the later change wins.
 */
public class ObjectChangesList extends ReadWriteLockList<ObjectChange> {

	/**
	 * Compares the @ObjectPropertyChange fields of two versions of an object and adds a change for
	 * each that differs. The object type is the class name of the changed object.
	 */
	public static ObjectChangesList buildChangesList(ObjectChangesList list, Object origObject, Object changedObject, String userId)
			throws NoSuchFieldException, SecurityException, IllegalAccessException {
		Object o = changedObject != null ? changedObject : origObject;
		return buildChangesList(list, o == null ? "" : o.getClass().getSimpleName(), null, origObject, changedObject, userId);
	}

	/** As above, with the object type (e.g. a field name for nested configs) and id given. */
	public static ObjectChangesList buildChangesList(ObjectChangesList list, String objectType, String objectId, Object origObject,
			Object changedObject, String userId) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		if (list == null) {
			list = new ObjectChangesList();
		}
		if (origObject == null && changedObject == null) {
			return list;
		}
		if (origObject == null || changedObject == null) {
			list.add(new ObjectChange(objectType, objectId, null, null, null, userId, changedObject != null ? ObjectChange.ADDED : ObjectChange.DELETED));
			return list;
		}
		for (Field f : getTrackedFields(changedObject.getClass())) {
			Object oldValue = f.get(origObject);
			Object newValue = f.get(changedObject);
			if (!Objects.equals(oldValue, newValue)) {
				list.add(new ObjectChange(objectType, objectId, f.getName(), toText(oldValue), toText(newValue), userId, ObjectChange.MODIFIED));
			}
		}
		return list;
	}

	/**
	 * The latest change per property of the objects of a type (and id, when given), keyed by
	 * property name.
	 */
	public Map<String, ObjectChange> getMaxChanges(String objectId, String objectType) {
		Map<String, ObjectChange> result = new HashMap<>();
		for (ObjectChange c : this) {
			if (c.propertyName == null || !Objects.equals(c.objectType, objectType)) {
				continue;
			}
			if (objectId != null && !objectId.equals(c.objectId)) {
				continue;
			}
			ObjectChange max = result.get(c.propertyName);
			if (max == null || (c.recordTimestamp != null && (max.recordTimestamp == null || c.recordTimestamp.after(max.recordTimestamp)))) {
				result.put(c.propertyName, c);
			}
		}
		return result;
	}

	/**
	 * Merges into changedObject: each tracked property that was changed on origObject later than on
	 * changedObject (or only there) takes origObject's value.
	 */
	public static void syncPropertyChanges(Object origObject, Map<String, ObjectChange> origChanges, Object changedObject,
			Map<String, ObjectChange> changedChanges) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
		if (origObject == null || changedObject == null || origChanges == null) {
			return;
		}
		for (Field f : getTrackedFields(changedObject.getClass())) {
			ObjectChange local = origChanges.get(f.getName());
			if (local == null) {
				continue;
			}
			ObjectChange remote = changedChanges == null ? null : changedChanges.get(f.getName());
			if (remote == null || remote.recordTimestamp == null
					|| (local.recordTimestamp != null && local.recordTimestamp.after(remote.recordTimestamp))) {
				f.set(changedObject, f.get(origObject));
			}
		}
	}

	/** Deletions recorded for objects of a type. */
	public List<ObjectChange> getDeletions(String objectType) {
		List<ObjectChange> result = new ArrayList<>();
		for (ObjectChange c : this) {
			if (c.changeType == ObjectChange.DELETED && Objects.equals(c.objectType, objectType)) {
				result.add(c);
			}
		}
		return result;
	}

	private static List<Field> getTrackedFields(Class<?> cls) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(ObjectPropertyChange.class) && !Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static String toText(Object value) {
		return value == null ? null : String.valueOf(value);
	}
}
