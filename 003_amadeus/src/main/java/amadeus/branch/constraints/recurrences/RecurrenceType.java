/*
 * The five recurrence kinds; each recurrence DAO filters stored rows by exactly one of them.
 */
package amadeus.branch.constraints.recurrences;

public enum RecurrenceType {
	DAILY,WEEKLY,MONTHLY,SINGLE,YEARLY;
}
