package amadeus.biz.timer.recurrences;

/**
 * Yearly recurrence with a delta, chosen by months and days of month, or by months combined with
 * weeks of month and weekdays.
 */
public interface YearlyRecurrence extends Recurrence
{
	public int getDelta();

	public int[] getDayOfMonth();

	public MonthCollection getMonthOfYear();

	public void setMonthOfYear(MonthCollection monthsOfYear);

	public WeekOfMonthCollection getWeekOfMonth();

	public void setWeekOfMonth(WeekOfMonthCollection weeksOfMonth);

	public WeekDayCollection getWeekDay();

	public void setWeekDay(WeekDayCollection daysOfWeek);
}
