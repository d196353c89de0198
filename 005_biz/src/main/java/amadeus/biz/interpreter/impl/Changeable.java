package amadeus.biz.interpreter.impl;

/**
 * A value that a called method can change for its caller, e.g. whether a PLU number was
 * entered.
 */
public class Changeable<T> {

	private T value;

	/**
	 * A mutable holder without synchronization.
	 */
	public Changeable(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
