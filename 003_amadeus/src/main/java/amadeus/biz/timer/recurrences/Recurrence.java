package amadeus.biz.timer.recurrences;

import amadeus.common.Organization;

import java.io.Serializable;

/**
 * Common read-only view of every recurrence kind: owning organization and id, start and end times
 * and dates, and duration. It also covers an optional occurrence count or forever flag, weekday
 * and fixed-date exceptions, and the kind.
 */
public interface Recurrence extends Serializable
{
	public int getId();

	public int getOrganizationId();

	public Organization getOrganization();

	public String getStartTime();

	public String getEndTime();

	public String getDuration();

	public String getStartDate();

	public String getEndDate();

	/**
	 * Returned as an Integer, so it can be null.
	 */
	public Integer getNumberOfOccurrences();

	// getters for exceptions
	public WeekDayCollection getWeekDayExceptions();

	public String[] getAllFixedDateExceptions();

	public boolean isForever();

	public RecurrenceType getRecurrencyType();
}
