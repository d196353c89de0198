/*
 * Lifecycle states of a reservation; ReservationImpl stores them by name, so renaming a constant
 * changes stored values.
 */
package amadeus.reservation;

public enum ReservationStatus{
	OPEN,
	CONFIRMED,
	CANCELLED,
	CHECKIN,
	CHECKOUT,
	CLOSED;
}
