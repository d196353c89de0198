package amadeus.biz.replication.rest.code;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "vtype", namespace = "http://www.amadeus-software.at/replication")
@XmlEnum
public enum Vtype {

	/**
	 * Constant names are also the XML values through value() and fromValue().
	 */
	VALUE, ARTICLE;

	/**
	 * Generates an output as the name.
	 *
	 */
	public String value() {
		return name();
	}

	/**
	 * Generates an output according to the value.
	 *
	 */
	public static Vtype fromValue(String v) {
		// Throws IllegalArgumentException for an unknown name and NullPointerException for null.
		return valueOf(v);
	}
}
