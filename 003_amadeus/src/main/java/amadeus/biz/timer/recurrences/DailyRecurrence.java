package amadeus.biz.timer.recurrences;

/**
 * Daily recurrence with a delta and a work-days-only flag.
 */
public interface DailyRecurrence extends Recurrence
{
	public int getDelta();
	public void setDelta(int delta);

	public boolean isRecurOnWorkDays();
	public void setRecurOnWorkDays(boolean weekdays);
}
