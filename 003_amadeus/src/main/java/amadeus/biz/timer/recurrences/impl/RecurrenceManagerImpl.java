package amadeus.biz.timer.recurrences.impl;

import amadeus.biz.timer.recurrences.DailyRecurrence;
import amadeus.biz.timer.recurrences.Month;
import amadeus.biz.timer.recurrences.MonthlyRecurrence;
import amadeus.biz.timer.recurrences.Recurrence;
import amadeus.biz.timer.recurrences.RecurrenceManager;
import amadeus.biz.timer.recurrences.RecurrenceType;
import amadeus.biz.timer.recurrences.WeekDay;
import amadeus.biz.timer.recurrences.WeekDayCollection;
import amadeus.biz.timer.recurrences.WeekOfMonth;
import amadeus.biz.timer.recurrences.WeekOfMonthCollection;
import amadeus.biz.timer.recurrences.WeeklyRecurrence;
import amadeus.biz.timer.recurrences.YearlyRecurrence;
import amadeus.biz.timer.recurrences.dao.DailyRecurrenceDao;
import amadeus.biz.timer.recurrences.dao.MonthlyRecurrenceDao;
import amadeus.biz.timer.recurrences.dao.SingleRecurrenceDao;
import amadeus.biz.timer.recurrences.dao.WeeklyRecurrenceDao;
import amadeus.biz.timer.recurrences.dao.YearlyRecurrenceDao;
import amadeus.common.ApplicationContext;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

/**
 * Loads recurrences of any kind by id and finds the days on which they occur. Days are walked one
 * by one from the start day, so the number of occurrences counts from the start.
 */
public final class RecurrenceManagerImpl implements RecurrenceManager
{
	/**
	 * The instance is created when the class loads; the constructor is private, so this is the
	 * only one.
	 */
	private static RecurrenceManager instance = new RecurrenceManagerImpl();

	/** Days walked at most when neither an end date nor a count limits the rule (about 20 years). */
	private static final int MAXDAYS = 7320;

	private RecurrenceManagerImpl()
	{
	}

	public static RecurrenceManager getInstance()
	{
		return instance;
	}

	/**
	 * Reads the kind from the Recurrences row, then loads the row through that kind's DAO; null
	 * when no row has this id.
	 */
	public Recurrence getRecurrence(ApplicationContext ctx, int recurrenceId)
	{
		// Filtering by organization means an id belonging to another organization reads as absent.
		@SuppressWarnings("unchecked")
		List<Object> types=ctx.getPersistencySession().createNativeQuery("SELECT recurrencytype FROM Recurrences WHERE organization_id = :orgId AND id = :id")
				.setParameter("orgId", ctx.getOrganizationId()).setParameter("id", recurrenceId).list();
		if (types.isEmpty() || types.get(0)==null)
		{
			return null;
		}
		// The column holds the RecurrenceType constant name, and an unknown name makes valueOf
		// throw IllegalArgumentException.
		switch (RecurrenceType.valueOf(types.get(0).toString()))
		{
			case DAILY:
				return DailyRecurrenceDao.getInstance().read(ctx, recurrenceId);
			case WEEKLY:
				return WeeklyRecurrenceDao.getInstance().read(ctx, recurrenceId);
			case MONTHLY:
				return MonthlyRecurrenceDao.getInstance().read(ctx, recurrenceId);
			case YEARLY:
				return YearlyRecurrenceDao.getInstance().read(ctx, recurrenceId);
			// SINGLE, and any kind without its own case, loads as a single recurrence.
			default:
				return SingleRecurrenceDao.getInstance().read(ctx, recurrenceId);
		}
	}

	/**
	 * First day on which the recurrence occurs that is not before the day of date, at the time of
	 * the recurrence's start; null when it has no start or no further occurrence.
	 */
	public Date getNextOccurrence(Recurrence recurrence, Date date)
	{
		// A recurrence that does not extend AbstractRecurrenceImpl throws ClassCastException here.
		if (recurrence==null || ((AbstractRecurrenceImpl)recurrence).getStartDateTime()==null)
		{
			return null;
		}
		Date start=((AbstractRecurrenceImpl)recurrence).getStartDateTime();
		// A forever rule ignores both the end date and the count.
		Date end=recurrence.isForever() ? null : ((AbstractRecurrenceImpl)recurrence).getEndDateTime();
		Integer count=recurrence.isForever() ? null : recurrence.getNumberOfOccurrences();
		// from is set to midnight, so an occurrence earlier on date's own day is still returned.
		Date from=DateUtils.truncate(date, Calendar.DATE);
		Calendar day=new GregorianCalendar();
		day.setTime(start);
		int found=0;
		// The walk begins at the start day, not at from, so a from more than MAXDAYS days after
		// the start yields null even for forever rules.
		for (int i=0; i<MAXDAYS; i++)
		{
			// The end's own day still counts, whatever its time.
			if (end!=null && DateUtils.truncate(day.getTime(), Calendar.DATE).after(end))
			{
				return null;
			}
			if (occursOn(recurrence, start, day))
			{
				// Occurrences before from are counted too, so the count limits the total from the
				// start.
				found++;
				if (!day.getTime().before(from))
				{
					return day.getTime();
				}
				// With a count of 3, if the third occurrence falls before from, the rule is used
				// up and null is returned. A count of 0, a negative count or null means no limit.
				if (count!=null && count.intValue()>0 && found>=count.intValue())
				{
					return null;
				}
			}
			// Calendar.add(DATE) keeps the wall-clock time, so results stay at the start's time
			// across daylight-saving changes.
			day.add(Calendar.DATE, 1);
		}
		return null;
	}

	private boolean occursOn(Recurrence rec, Date start, Calendar day)
	{
		Calendar first=new GregorianCalendar();
		first.setTime(start);
		WeekDay weekday=WeekDay.convertCalendarToWeekDay(day.get(Calendar.DAY_OF_WEEK));
		// Exceptions win over every kind of rule.
		if (rec.getWeekDayExceptions().isWeekdaySet(weekday))
		{
			return false;
		}
		for (Date d : ((AbstractRecurrenceImpl)rec).getFixedDateExceptions())
		{
			if (DateUtils.isSameDay(d, day.getTime()))
			{
				return false;
			}
		}
		// Rounding absorbs 23- and 25-hour days at daylight-saving changes: 47 hours is 1.96 days
		// and counts as 2.
		int days=(int)Math.round((DateUtils.truncate(day.getTime(), Calendar.DATE).getTime()-DateUtils.truncate(start, Calendar.DATE).getTime())/(double)DateUtils.MILLIS_PER_DAY);
		// This counts month boundaries, not month lengths: a start on January 31 and a day on
		// February 1 are 1 month apart.
		int months=(day.get(Calendar.YEAR)-first.get(Calendar.YEAR))*12+day.get(Calendar.MONTH)-first.get(Calendar.MONTH);
		switch (rec.getRecurrencyType())
		{
			case DAILY:
				DailyRecurrence daily=(DailyRecurrence)rec;
				// Weekends are dropped before the delta test, and the delta still counts calendar
				// days from the start.
				if (daily.isRecurOnWorkDays() && (weekday==WeekDay.SATURDAY || weekday==WeekDay.SUNDAY))
				{
					return false;
				}
				return days%step(daily.getDelta())==0;
			case WEEKLY:
				WeeklyRecurrence weekly=(WeeklyRecurrence)rec;
				// Weeks run Monday to Sunday from the start's week. A Wednesday start (index 2)
				// and the next Monday, 5 days later, give (5 + 2) / 7 = 1.
				int weeks=(days+dayIndex(first))/7;
				return weeks%step(weekly.getDelta())==0 && onWeekDay(weekly.getWeekDay(), weekday, first, day);
			case MONTHLY:
				MonthlyRecurrence monthly=(MonthlyRecurrence)rec;
				return months%step(monthly.getDelta())==0 && onDayOfMonth(monthly.getDayOfMonth(), monthly.getWeekOfMonth(), monthly.getWeekDay(), weekday, first, day);
			case YEARLY:
				YearlyRecurrence yearly=(YearlyRecurrence)rec;
				Month month=Month.convertCalendarToMonth(day.get(Calendar.MONTH));
				// With no month set, only the start's month matches.
				boolean inMonth=yearly.getMonthOfYear().getMonths()==0 ? day.get(Calendar.MONTH)==first.get(Calendar.MONTH) : yearly.getMonthOfYear().isMonthSet(month);
				return (day.get(Calendar.YEAR)-first.get(Calendar.YEAR))%step(yearly.getDelta())==0 && inMonth
						&& onDayOfMonth(yearly.getDayOfMonth(), yearly.getWeekOfMonth(), yearly.getWeekDay(), weekday, first, day);
			default:
				// A single rule occurs only on its start day.
				return days==0;
		}
	}

	/** A step of 0 or less means every unit. */
	private static int step(int delta)
	{
		return delta>0 ? delta : 1;
	}

	/** Days since Monday of the start's week, so weeks are counted Monday to Sunday. */
	private static int dayIndex(Calendar c)
	{
		// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so Monday (2) gives (2 + 5) % 7 = 0
		// and Sunday (1) gives 6.
		return (c.get(Calendar.DAY_OF_WEEK)+5)%7;
	}

	/** With no weekday set, the rule keeps the start's weekday. */
	private static boolean onWeekDay(WeekDayCollection days, WeekDay weekday, Calendar first, Calendar day)
	{
		if (days==null || days.getWeekdays()==0)
		{
			return day.get(Calendar.DAY_OF_WEEK)==first.get(Calendar.DAY_OF_WEEK);
		}
		return days.isWeekdaySet(weekday);
	}

	/**
	 * Days of month win; else weeks of month with weekdays (LAST is the last such weekday of the
	 * month); with neither, the start's day of month.
	 */
	private static boolean onDayOfMonth(int[] daysOfMonth, WeekOfMonthCollection weeks, WeekDayCollection days, WeekDay weekday, Calendar first, Calendar day)
	{
		int dom=day.get(Calendar.DAY_OF_MONTH);
		if (daysOfMonth!=null)
		{
			// Padding zeros left by parsing never equal a day of month.
			for (int d : daysOfMonth)
			{
				if (d==dom)
				{
					return true;
				}
			}
			return false;
		}
		if (weeks!=null && weeks.getWeeksOfMonth()!=0)
		{
			// This is true when no same weekday follows later in this month: in a 31-day month the
			// 25th is last, but the 24th is not.
			boolean last=dom+7>day.getActualMaximum(Calendar.DAY_OF_MONTH);
			boolean inWeek=weeks.isWeekOfMonthSet(WeekOfMonth.convertCalendartoWeekofMonth(day)) || (last && weeks.isWeekOfMonthSet(WeekOfMonth.LAST));
			return inWeek && onWeekDay(days, weekday, first, day);
		}
		// A start on the 31st therefore matches only months that have a 31st.
		return dom==first.get(Calendar.DAY_OF_MONTH);
	}
}
