package amadeus.biz.timer.recurrences;

/**
 * Monthly recurrence chosen by days of month, or by weeks of month combined with weekdays.
 */
public interface MonthlyRecurrence extends Recurrence
{
	public int getDelta();

	public int[] getDayOfMonth();

	public WeekOfMonthCollection getWeekOfMonth();

	public WeekDayCollection getWeekDay();

	public void setWeekOfMonth(WeekOfMonthCollection weekofmonth);

	public void setWeekDay(WeekDayCollection weekdays);
}
