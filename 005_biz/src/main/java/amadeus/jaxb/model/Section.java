package amadeus.jaxb.model;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.namespace.QName;

import amadeus.jaxb.MarshallerRegistry;

/** A named list of datasets: {@code <section name="table.details"><dataset>...</dataset></section>}. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Section {

	@XmlAttribute
	protected String name;

	@XmlElement(name = "dataset")
	protected List<Dataset> dataset;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The live list of datasets, in the order they are written. */
	public List<Dataset> getDataset() {
		if (dataset == null) {
			dataset = new ArrayList<Dataset>();
		}
		return dataset;
	}

	/**
	 * The XML of the section, {@code <section name="...">...</section>}, as push messages carry it
	 * in their parameters.
	 */
	@Override
	public String toString() {
		StringWriter xml = new StringWriter();
		try {
			MarshallerRegistry.getInstance().getMarshaller(Section.class)
					.marshal(new JAXBElement<Section>(new QName("section"), Section.class, this), xml);
		} catch (JAXBException e) {
			throw new IllegalStateException(e);
		}
		return xml.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Section)) {
			return false;
		}
		Section other = (Section) obj;
		return Objects.equals(name, other.name) && getDataset().equals(other.getDataset());
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, getDataset());
	}
}
