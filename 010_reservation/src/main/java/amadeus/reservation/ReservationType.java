/*
 * Kind of booked resource, stored by name; ReservationImpl defaults to TABLE.
 */
package amadeus.reservation;

public enum ReservationType{
	TABLE,
	ROOM;
}
