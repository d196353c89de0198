/*
 * Actions an ActionTrigger can report, including an UNDEFINED value.
 */
package amadeus.branch.jobs.trigger;

public enum ActionType {
    UNDEFINED,
    PRE_DAY_END_CLOSING,
    POST_DAY_END_CLOSING
}
