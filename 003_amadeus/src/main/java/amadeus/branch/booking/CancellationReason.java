/*
 * Domain object for a cancellation reason; it declares no extra members.
 */
package amadeus.branch.booking;

public interface CancellationReason extends amadeus.common.DomainObject {
}
