/*
 * Describes a recurrence every delta weeks on a set of weekdays, and converts it to and from one
 * text form. getDetailClass writes "delta=N, weekDay=M", where M is the weekday bit mask.
 * setDetailClass reads that text back into the two fields and replaces whatever they held.
 */
package amadeus.biz.timer.recurrences.impl;

import amadeus.biz.timer.recurrences.RecurrenceType;
import amadeus.biz.timer.recurrences.WeekDayCollection;
import amadeus.biz.timer.recurrences.WeeklyRecurrence;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Proxy;

@Entity(name = "WeeklyRecurrence")
@Table(name = "Recurrences")
@Proxy(lazy = false)
public class WeeklyRecurrenceImpl extends AbstractRecurrenceImpl implements
        WeeklyRecurrence {
    private static final long serialVersionUID = 1L;
    private final static String DELTA = "delta";
    private final static String WEEKDAY = "weekDay";
    /**
     * Marked transient so it is not mapped as its own column. Its value travels in the detail
     * string instead.
     */
    @Transient
    private int delta;
    @Transient
    private WeekDayCollection weekDays;

    public int getDelta() {
        return delta;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }

    /**
     * Creates an empty collection on first use, so callers and getDetailClass never get null.
     */
    public WeekDayCollection getWeekDay() {
        if (weekDays == null)
            weekDays = new WeekDayCollectionImpl();
        return weekDays;
    }

    public RecurrenceType getRecurrencyType() {
        return RecurrenceType.WEEKLY;
    }

    @Override
    protected void setDetailClass(String specification) {
        // Blank or null text leaves the fields unchanged. Otherwise each comma-separated token is
        // matched by substring. For example, " weekDay=5" is stripped and trimmed to "5", which
        // gives mask 5. A non-numeric value throws NumberFormatException from the Integer
        // constructor.
        if (StringUtils.trimToNull(specification) != null) {
            StringTokenizer substring = new StringTokenizer(specification, ",");
            while (substring.hasMoreTokens()) {
                String ret = substring.nextToken();
                if (ret.contains(DELTA)) {
                    String newret = StringUtils.trimToEmpty(ret.replaceAll(
                            "delta=", ""));
                    delta = new Integer(newret);
                } else if (ret.contains(WEEKDAY)) {
                    String newret = StringUtils
                            .trimToEmpty(ret.replaceAll("weekDay=", ""));
                    weekDays = new WeekDayCollectionImpl(new Integer(newret));
                } else {
                    // Any token that names neither key stops parsing with a configuration
                    // exception.
                    throw new AmadeusConfigurationException(
                            "Corrupted record found in DailyReccurences");
                }
            }
        }
    }

    @Override
    protected String getDetailClass() {
        // delta is passed as a string, so MessageFormat adds no grouping separator that the comma
        // split would then break.
        String ret = MessageFormat.format("delta={0}, weekDay={1}", String.valueOf(getDelta()),
                getWeekDay().getWeekdays());
        return ret;
    }

    public void setWeekDays(WeekDayCollection weekDay) {
        weekDays = weekDay;
    }

    public String toString() {
        return MessageFormat.format(
                "{0} WeeklyRecurrence (delta={1}, weekDay={2})", super
                        .toString(), getDelta(), getWeekDay().getWeekdays());
    }

}
