package amadeus.biz.timer.recurrences;

/**
 * Weekly recurrence with a delta and the weekdays it falls on.
 */
public interface WeeklyRecurrence extends Recurrence
{
	public int getDelta();

	public WeekDayCollection getWeekDay();

	public void setWeekDays(WeekDayCollection weekdays);
}
