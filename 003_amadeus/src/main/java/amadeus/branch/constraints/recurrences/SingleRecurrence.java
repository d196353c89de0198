/*
 * Subtype of Recurrence that adds no members, so only its type sets it apart.
 */
package amadeus.branch.constraints.recurrences;

public interface
  SingleRecurrence
extends
  Recurrence {

} // SingleRecurrence
