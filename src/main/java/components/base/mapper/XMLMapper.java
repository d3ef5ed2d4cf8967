/*
 * Caches one JAXBContext per class and creates a fresh marshaller or unmarshaller on each call.
 * Every read goes through the single StAX factory that the static block sets up, so every parse
 * runs with DTD and external-entity support off. Writing uses the object's runtime class and
 * indented UTF-8; reading uses the requested class and casts the result.
 */
package components.base.mapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * JAXB mapping of objects to XML text and streams and back. Reading refuses DTDs and external
 * entities (the XML comes from agents and remote servers).
 */
public class XMLMapper {

	/**
	 * Only contexts are cached: they cost much to build and can be shared, while marshallers are
	 * made per call.
	 */
	private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();
	private static final XMLInputFactory inputFactory = XMLInputFactory.newFactory();

	static {
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	}

	private static JAXBContext context(Class<?> c) throws JAXBException {
		// Get then put is not atomic, so two threads may each build a context for one class; the
		// later put wins and both contexts work.
		JAXBContext ctx = contexts.get(c);
		if (ctx == null) {
			ctx = JAXBContext.newInstance(c);
			contexts.put(c, ctx);
		}
		return ctx;
	}

	private static Marshaller marshaller(Object o) throws JAXBException {
		Marshaller m = context(o.getClass()).createMarshaller();
		m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		return m;
	}

	private static <T> T read(XMLStreamReader reader, Class<T> c) throws JAXBException, XMLStreamException {
		try {
			// The cast throws ClassCastException when the document's root maps to a class other
			// than c.
			return c.cast(context(c).createUnmarshaller().unmarshal(reader));
		} finally {
			// Closing a StAX reader does not close its source, so the caller still owns the
			// InputStream.
			reader.close();
		}
	}

	public static String toXML(Object o) throws JAXBException {
		StringWriter w = new StringWriter();
		marshaller(o).marshal(o, w);
		return w.toString();
	}

	/** Writes the object as XML into the stream (which stays open). */
	public static void toXMLStream(Object o, OutputStream out) throws JAXBException {
		marshaller(o).marshal(o, out);
	}

	public static <T> T fromXML(String xml, Class<T> c) throws JAXBException, XMLStreamException {
		return read(inputFactory.createXMLStreamReader(new StringReader(xml)), c);
	}

	public static <T> T fromXMLStream(InputStream in, Class<T> c) throws JAXBException, XMLStreamException {
		return read(inputFactory.createXMLStreamReader(in), c);
	}
}
