package amadeus.jaxb;

import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.helpers.AbstractMarshallerImpl;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.json.XML;

import amadeus.jaxb.model.Document;

/**
 * Keeps one JAXB context per model class and hands out marshallers and unmarshallers for them.
 * A marshaller is made anew for each call, since marshallers are not thread-safe; it writes XML,
 * or JSON once {@link #setJSONProperties(Marshaller)} was applied.
 */
public final class MarshallerRegistry {

	public static final Charset ENCODING = StandardCharsets.UTF_8;

	/** Property of the marshallers of this registry: "application/json" writes JSON. */
	public static final String MEDIA_TYPE = "amadeus.media-type";

	/**
	 * Built eagerly when the class loads, so getInstance needs no locking and always returns the
	 * same registry.
	 */
	private static final MarshallerRegistry INSTANCE = new MarshallerRegistry();

	private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

	private MarshallerRegistry() {
	}

	public static MarshallerRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * One context per requested class, built on first use and kept for the life of the registry.
	 * Contexts can be shared across threads; marshallers cannot.
	 */
	private JAXBContext getContext(Class<?> type) throws JAXBException {
		JAXBContext context = contexts.get(type);
		if (context == null) {
			context = JAXBContext.newInstance(type);
			contexts.put(type, context);
		}
		return context;
	}

	public Marshaller getMarshaller(Class<?> type) throws JAXBException {
		// The wrapper starts with the XML settings. Callers switch it to JSON afterwards with
		// setJSONProperties.
		Marshaller marshaller = new JsonCapableMarshaller(getContext(type));
		setXMLProperties(marshaller);
		return marshaller;
	}

	public Unmarshaller getUnmarshaller(Class<?> type) throws JAXBException {
		return getContext(type).createUnmarshaller();
	}

	/**
	 * The form the ACFs and the command log read: the model is written with its section, dataset
	 * and var elements as it stands, so the document itself is that form.
	 */
	public Object convertToLegacy(Document document) {
		return document;
	}

	/** One line of UTF-8 XML without declaration, as the line-based ASQL protocol sends it. */
	public static void setXMLProperties(Marshaller marshaller) throws PropertyException {
		marshaller.setProperty(MEDIA_TYPE, "application/xml");
		marshaller.setProperty(Marshaller.JAXB_ENCODING, ENCODING.name());
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
	}

	/** One line of JSON, the XML form turned into objects by element and attribute name. */
	public static void setJSONProperties(Marshaller marshaller) throws PropertyException {
		// This call must come first. It sets the media type to XML, and the next line then
		// overrides it.
		setXMLProperties(marshaller);
		marshaller.setProperty(MEDIA_TYPE, "application/json");
	}

	/** Marshals through JAXB; for JSON it converts the XML that JAXB writes. */
	private static final class JsonCapableMarshaller extends AbstractMarshallerImpl {

		private final JAXBContext context;

		private String mediaType = "application/xml";

		JsonCapableMarshaller(JAXBContext context) {
			this.context = context;
		}

		@Override
		public void setProperty(String name, Object value) throws PropertyException {
			// The media type is kept here because AbstractMarshallerImpl rejects property names it
			// does not know with a PropertyException.
			if (MEDIA_TYPE.equals(name)) {
				mediaType = (String) value;
			} else {
				super.setProperty(name, value);
			}
		}

		@Override
		public Object getProperty(String name) throws PropertyException {
			return MEDIA_TYPE.equals(name) ? mediaType : super.getProperty(name);
		}

		@Override
		public void marshal(Object jaxbElement, Result result) throws JAXBException {
			// A fresh JAXB marshaller is made per call. Only encoding, formatting and fragment are
			// copied from this wrapper.
			Marshaller marshaller = context.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, getEncoding());
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, isFormattedOutput());
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, isFragment());
			// Any media type other than application/json writes XML straight to the result. That
			// includes null and "application/xml".
			if (!"application/json".equals(mediaType)) {
				marshaller.marshal(jaxbElement, result);
				return;
			}
			StringWriter xml = new StringWriter();
			marshaller.marshal(jaxbElement, xml);
			// keepStrings true leaves values as text. A var holding 007 stays "007" rather than
			// becoming the number 7.
			String json = XML.toJSONObject(xml.toString(), true).toString();
			// JSON output needs a StreamResult. Any other Result kind throws ClassCastException
			// here.
			StreamResult stream = (StreamResult) result;
			try {
				Writer writer = stream.getWriter() != null ? stream.getWriter()
						: new OutputStreamWriter(stream.getOutputStream(), getEncoding());
				writer.write(json);
				// The writer is flushed, not closed, so the caller's stream stays open.
				writer.flush();
			} catch (java.io.IOException e) {
				throw new JAXBException(e);
			}
		}
	}
}
