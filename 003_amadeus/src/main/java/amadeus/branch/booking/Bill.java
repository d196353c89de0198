/*
 * Marker domain object for a bill; it adds no members.
 */
package amadeus.branch.booking;

public interface Bill extends amadeus.common.DomainObject {
}
