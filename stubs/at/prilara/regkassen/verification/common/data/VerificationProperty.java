// Stand-in for the at.prilara RKSV verification library (no Maven Central package serves it):
// one key/value pair of a verification's input or output.
package at.prilara.regkassen.verification.common.data;

import java.util.Objects;

public class VerificationProperty {

	private final VerificationInputOutput key;
	private final String value;

	public VerificationProperty(VerificationInputOutput key, String value) {
		this.key = key;
		this.value = value;
	}

	public VerificationInputOutput getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VerificationProperty && key == ((VerificationProperty) o).key
				&& Objects.equals(value, ((VerificationProperty) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
