package amadeus.hotel;

/**
 * defines the available reservation states as enumeration
 */
public enum Reservationstatus {

	/**
	 * not defined
	 */
	NOTDEFINED;
	
	/**
	 * Reservation states are stored by name, so renaming a constant breaks reading existing rows.
	 */
	private Reservationstatus() {
	}

}
