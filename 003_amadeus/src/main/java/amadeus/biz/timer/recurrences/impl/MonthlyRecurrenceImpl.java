/*
 * Monthly recurrence that repeats every delta months, either on listed days of the month or on
 * chosen weekdays in chosen weeks of the month. Its fields are transient. getDetailClass packs
 * them into the specification column as "dayOfMonth=1/15, delta=2, weekDay=…, weekOfMonth=…", and
 * setDetailClass parses that string back after a load. The weekday and week-of-month collections
 * are created on first access, so their getters do not return null.
 */
package amadeus.biz.timer.recurrences.impl;

import amadeus.biz.timer.recurrences.RecurrenceType;
import amadeus.biz.timer.recurrences.WeekDayCollection;
import amadeus.biz.timer.recurrences.WeekOfMonthCollection;
import amadeus.biz.timer.recurrences.MonthlyRecurrence;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Proxy;

/**
 * Monthly rule; all detail fields are transient and stored through the detail string.
 */
@Entity(name = "MonthlyRecurrence")
@Table(name = "Recurrences")
@Proxy(lazy = false)
public class MonthlyRecurrenceImpl extends AbstractRecurrenceImpl implements
        MonthlyRecurrence {

    /**
     * "/" separates days within the dayOfMonth value because "," already separates the keys.
     */
    private final static String COSEPERATOR = "/";
    private static final long serialVersionUID = 1L;

    private final static String DELTA = "delta";
    private final static String DAYOFMONTH = "dayOfMonth";
    private final static String WEEKDAY = "weekDay";
    private final static String WEEKOFMONTH = "weekOfMonth";

    /**
     * Null and empty both mean no fixed days, and getDayOfMonth returns null for both, so callers
     * need to test only for null.
     */
    @Transient
    private int[] dayOfMonth;
    /**
     * Defaults to 0, which RecurrenceManagerImpl treats as every month.
     */
    @Transient
    private int delta;
    @Transient
    private WeekDayCollection weekDay;
    @Transient
    private WeekOfMonthCollection weekOfMonth;

    public int[] getDayOfMonth() {
        if (dayOfMonth == null || dayOfMonth.length == 0)
            return null;
        return dayOfMonth;
    }

    private String getDayOfMonthString() {
        if (dayOfMonth == null || dayOfMonth.length == 0)
            return "";

        String ret = "";
        // j marks the first element so the separator goes only between days: [1, 15, 31] gives
        // "1/15/31".
        int j = 0;
        for (int i : dayOfMonth) {
            if (j != 0)
                ret += COSEPERATOR + i;
            else {
                ret += i;
            }
            j++;
        }
        return ret;
    }

    public int getDelta() {
        return delta;
    }

    public WeekDayCollection getWeekDay() {
        if (weekDay == null)
            weekDay = new WeekDayCollectionImpl();
        return weekDay;
    }

    public void setWeekDay(WeekDayCollection weekDay) {
        this.weekDay = weekDay;
    }

    public WeekOfMonthCollection getWeekOfMonth() {
        if (weekOfMonth == null)
            weekOfMonth = new WeekOfMonthCollectionImpl();
        return weekOfMonth;
    }

    public void setWeekOfMonth(WeekOfMonthCollection weekOfMonth) {
        this.weekOfMonth = weekOfMonth;
    }

    public RecurrenceType getRecurrencyType() {
        return RecurrenceType.MONTHLY;
    }

    @Override
    protected void setDetailClass(String specification) {
        if (StringUtils.trimToNull(specification) != null) {
            StringTokenizer substring = new StringTokenizer(specification, ",");
            while (substring.hasMoreTokens()) {
                String ret = substring.nextToken();
                // Keys are matched by substring, so their order in the specification does not
                // matter. None of the four key names contains another.
                if (ret.contains(DELTA)) {
                    String newret = StringUtils.trimToEmpty(ret.replaceAll(
                            "delta=", ""));
                    delta = new Integer(newret);
                } else if (ret.contains(DAYOFMONTH)) {
                    String newret = StringUtils.trimToEmpty(ret.replaceAll(
                            "dayOfMonth=", ""));
                    // Empty parts are dropped, so "dayOfMonth=" yields no entries and leaves
                    // dayOfMonth as it was: null on a fresh instance.
                    String[] ntmp = StringUtils.split(newret, COSEPERATOR);
                    int i = 0;
                    for (String tmp : ntmp) {
                        String j = StringUtils.trimToNull(tmp);
                        // The array is allocated at the first kept part with room for every part,
                        // so skipped parts leave trailing zeros: "1/null/15" gives [1, 15, 0].
                        if (j == null || j.equals("null"))
                            continue;
                        if (i == 0)
                            dayOfMonth = new int[ntmp.length];
                        dayOfMonth[i] = new Integer(j);
                        i++;
                    }

                } else if (ret.contains(WEEKDAY)) {
                    String newret = StringUtils
                            .trimToEmpty(ret.replaceAll("weekDay=", ""));
                    // A non-numeric mask throws NumberFormatException and stops the load.
                    weekDay = new WeekDayCollectionImpl(new Integer(newret));
                } else if (ret.contains(WEEKOFMONTH)) {
                    String newret = StringUtils.trimToEmpty(ret.replaceAll(
                            "weekOfMonth=", ""));
                    weekOfMonth = new WeekOfMonthCollectionImpl(new Integer(
                            newret));
                } else {
                    // An unknown key aborts the load instead of being skipped.
                    throw new AmadeusConfigurationException(
                            "Corrupted record found in MonthlyReccurences");
                }
            }
        }
    }

    @Override
    protected String getDetailClass() {
        // An empty day list gives "dayOfMonth=", which parses back to no days; the masks are
        // small and the delta is passed as a string, so MessageFormat adds no grouping commas.
        String ret = MessageFormat.format(
                "dayOfMonth={0}, delta={1}, weekDay={2}, weekOfMonth={3}",
                getDayOfMonthString(), String.valueOf(getDelta()), getWeekDay().getWeekdays(),
                getWeekOfMonth().getWeeksOfMonth());
        return ret;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }

    /**
     * The given array is stored as is, so later changes the caller makes to it are seen here.
     */
    public void setDayOfMonth(int[] dayofMonth) {
        this.dayOfMonth = dayofMonth;
    }

}
