package amadeus.jaxb.model;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import amadeus.jaxb.MarshallerRegistry;

/**
 * The answer the server gives terminals and web clients:
 * {@code <document name="screen"><section name="status"><dataset>...</dataset></section></document>}.
 */
@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.FIELD)
public class Document {

	@XmlAttribute
	protected String name;

	/** The message id of the command sequence this document answers. */
	@XmlAttribute
	protected String messageid;

	@XmlElement(name = "section")
	protected List<Section> section;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	/** The live list of sections, in the order they are written. */
	public List<Section> getSection() {
		if (section == null) {
			section = new ArrayList<Section>();
		}
		return section;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Document)) {
			return false;
		}
		Document other = (Document) obj;
		return Objects.equals(name, other.name) && Objects.equals(messageid, other.messageid) && getSection().equals(other.getSection());
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, messageid, getSection());
	}

	/** One line of XML, the form in which a push message carries the document (as Section). */
	@Override
	public String toString() {
		StringWriter xml = new StringWriter();
		try {
			MarshallerRegistry.getInstance().getMarshaller(Document.class).marshal(this, xml);
		} catch (JAXBException e) {
			throw new IllegalStateException(e);
		}
		return xml.toString();
	}
}
