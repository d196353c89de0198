package amadeus.branch;

/**
 * Auth mode for waiter.
 */
public enum WaiterLoginMode {
	/**
	 * How each mode authenticates is decided by the code that reads it.
	 */
	PIN,
	WAITER,
	FIX,
}
