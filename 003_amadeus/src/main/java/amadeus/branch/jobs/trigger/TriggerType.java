/*
 * Kinds of trigger passed to JobRegistry lookup and registration methods.
 */
package amadeus.branch.jobs.trigger;

public enum TriggerType {
    TIMETRIGGER,
    ACTIONTRIGGER
}
