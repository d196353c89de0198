package amadeus.jaxb.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A section nested in a dataset under a key, for choices such as the options of a course:
 * {@code <options key="course.options"><section name="course.options">...</section></options>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Options {

	@XmlAttribute
	protected String key;

	@XmlElement(name = "section")
	protected Section section;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Section getSection() {
		return section;
	}

	public void setSection(Section section) {
		this.section = section;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Options)) {
			return false;
		}
		Options other = (Options) obj;
		return Objects.equals(key, other.key) && Objects.equals(section, other.section);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, section);
	}
}
