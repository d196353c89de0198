package amadeus.jaxb.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * The ASQL a terminal sends when the user touches a dataset:
 * {@code <action key="click">plu mec 3;</action>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Action {

	/** The gesture the action answers to. */
	@XmlAttribute
	protected String key = "click";

	@XmlValue
	protected String action;

	public String getKey() {
		return key;
	}

	/**
	 * A null key writes no key attribute, because JAXB omits attributes whose field is null.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Two actions are equal when both gesture and ASQL text match, with null matching null. This
	 * agrees with hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Action)) {
			return false;
		}
		Action other = (Action) obj;
		return Objects.equals(key, other.key) && Objects.equals(action, other.action);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, action);
	}
}
