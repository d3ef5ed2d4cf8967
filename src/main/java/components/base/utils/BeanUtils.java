package components.base.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Field access by name, for sorting/filtering by a property name and for copying objects.
 */
public class BeanUtils {

	/** The value of the named field (also private or inherited); null for a null bean. */
	public static Object getProperty(Object bean, String name) throws IllegalAccessException, NoSuchFieldException {
		if (bean == null)
			return null;
		for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				if (Modifier.isStatic(f.getModifiers()))
					break;
				f.setAccessible(true);
				return f.get(bean);
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		throw new NoSuchFieldException(bean.getClass().getName() + "." + name);
	}

	/**
	 * Copies the field values of source into target (a shallow copy). Static, final and transient
	 * fields are left alone (locks stay per object). withInherited also copies the fields of the
	 * superclasses that both objects share.
	 */
	public static <T> void copyObject(T source, T target, boolean withInherited) throws IllegalAccessException {
		for (Class<?> c = source.getClass(); c != null && c != Object.class; c = withInherited ? c.getSuperclass() : null) {
			if (!c.isInstance(target))
				continue;
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isFinal(m) || Modifier.isTransient(m))
					continue;
				f.setAccessible(true);
				f.set(target, f.get(source));
			}
		}
	}
}
