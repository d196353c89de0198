/*
 * Marker subtype of Address that adds no members of its own.
 */
package amadeus.crm.address;

public interface TelephoneNumber extends Address {

}
