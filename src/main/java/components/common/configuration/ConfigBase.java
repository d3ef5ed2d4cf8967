package components.common.configuration;

import components.base.cipher.Utils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of all configs: persisted with JAXB as &lt;folder&gt;/&lt;ClassName&gt;.xml, with a format version.
 */
public abstract class ConfigBase {
	private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();
	private static final String CRYPT_KEY = "ConfigBase.passwords";

	/** Format version of the loaded file; -1 until loaded or saved. */
	protected int version = -1;
	/** Set while the config is written, so getters return raw values. */
	protected boolean inSerialize = false;
	private Date lastUpdate;

	/** The format version this class writes. */
	protected abstract int currentVersion();

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public boolean load(String path) throws Exception {
		return load(path, false);
	}

	/**
	 * @param secure the file holds secrets and is kept readable by its owner only
	 * @return false when there is no file
	 */
	public boolean load(String path, boolean secure) throws Exception {
		return read(getFile(path, null), secure);
	}

	public boolean load(String path, String fileName) throws Exception {
		return read(getFile(path, fileName), false);
	}

	public void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
		save(path, false, updateTimestamp, writeBak);
	}

	public void save(String path, boolean secure, boolean updateTimestamp, boolean writeBak) throws Exception {
		write(getFile(path, null), secure, updateTimestamp, writeBak);
	}

	public void save(String path, boolean updateTimestamp, String fileName) throws Exception {
		write(getFile(path, fileName), false, updateTimestamp, false);
	}

	/**
	 * Brings a loaded config to the current format version and saves it.
	 */
	public void update(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
		// always saved: a subclass's save also normalises what it loaded (e.g. unset secrets to "")
		version = currentVersion();
		save(path, updateTimestamp, writeBak);
	}

	/** A folder gets the class name as file name; a path ending in .xml is the file itself. */
	protected File getFile(String path, String fileName) {
		if (fileName != null) {
			return new File(path, fileName);
		}
		if (path.toLowerCase().endsWith(".xml")) {
			return new File(path);
		}
		return new File(path, getClass().getSimpleName() + ".xml");
	}

	/**
	 * Reads the file into this object, or its .bak when the file is damaged.
	 */
	protected synchronized boolean read(File file, boolean secure) throws Exception {
		File bak = new File(file.getPath() + ".bak");
		if (!file.exists() && !bak.exists()) {
			return false;
		}
		Object loaded;
		try {
			loaded = getContext(getClass()).createUnmarshaller().unmarshal(file);
		} catch (JAXBException | IllegalArgumentException e) {
			if (!bak.exists()) {
				throw e;
			}
			loaded = getContext(getClass()).createUnmarshaller().unmarshal(bak);
		}
		copyFrom(loaded);
		if (version < 0) {
			version = 0;
		}
		if (secure) {
			restrict(file);
		}
		return true;
	}

	/**
	 * Writes this object to a temp file which then replaces the file (kept as .bak when asked).
	 */
	protected synchronized void write(File file, boolean secure, boolean updateTimestamp, boolean writeBak) throws Exception {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		if (version < 0) {
			version = currentVersion();
		}
		if (updateTimestamp) {
			lastUpdate = new Date();
		}
		File tmp = new File(file.getPath() + ".tmp");
		Marshaller m = getContext(getClass()).createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		inSerialize = true;
		try {
			m.marshal(this, tmp);
		} finally {
			inSerialize = false;
		}
		if (secure) {
			restrict(tmp);
		}
		if (writeBak && file.exists()) {
			Files.copy(file.toPath(), new File(file.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static JAXBContext getContext(Class<?> c) throws JAXBException {
		JAXBContext ctx = contexts.get(c);
		if (ctx == null) {
			ctx = JAXBContext.newInstance(c);
			contexts.put(c, ctx);
		}
		return ctx;
	}

	private static void restrict(File f) {
		try {
			Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
		} catch (Exception e) {
			// not a POSIX file system
		}
	}

	/**
	 * Copies the XML-mapped properties of a loaded instance into this one, so that references to
	 * this config and its unmapped state stay as they are.
	 */
	private void copyFrom(Object src) throws Exception {
		XmlAccessorType at = getClass().getAnnotation(XmlAccessorType.class);
		boolean fieldAccess = at != null && at.value() == XmlAccessType.FIELD;
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(XmlTransient.class)) {
					continue;
				}
				if (fieldAccess || Modifier.isPublic(mod)) {
					f.setAccessible(true);
					f.set(this, f.get(src));
				}
			}
		}
		if (fieldAccess) {
			return;
		}
		BeanInfo info = Introspector.getBeanInfo(getClass(), Object.class);
		for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
			if (pd.getReadMethod() == null || pd.getWriteMethod() == null || pd.getReadMethod().isAnnotationPresent(XmlTransient.class)
					|| pd.getWriteMethod().isAnnotationPresent(XmlTransient.class) || isFieldTransient(pd.getName())) {
				continue;
			}
			pd.getWriteMethod().invoke(this, pd.getReadMethod().invoke(src));
		}
	}

	private boolean isFieldTransient(String name) {
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name).isAnnotationPresent(XmlTransient.class);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return false;
	}

	/**
	 * Encodes a secret for the config file (base64 of the encrypted value).
	 */
	protected String encodePassword(String password) throws Exception {
		if (password == null || password.isEmpty()) {
			return password;
		}
		return Base64.getEncoder().encodeToString(Utils.passwordEncrypt(CRYPT_KEY, password.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Decodes a secret written by encodePassword; a value that is not encoded is returned as is.
	 */
	protected String decodePassword(String password) {
		if (password == null || password.isEmpty()) {
			return password;
		}
		try {
			return new String(Utils.passwordDecrypt(CRYPT_KEY, Base64.getDecoder().decode(password)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return password;
		}
	}
}
