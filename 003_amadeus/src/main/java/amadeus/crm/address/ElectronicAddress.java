/*
 * Marker subtype of Address that adds no members; EmailAddress extends it.
 */
package amadeus.crm.address;

public interface ElectronicAddress extends Address {

}
