/*
 * Holds the data that every recurrence kind shares and moves it between the transient fields
 * callers work with and the persistent columns. Before each insert or update, writeColumns copies
 * the kind, the subclass's detail string and the encoded exceptions into their column fields.
 * After a load, readColumns passes the specification to the subclass and rebuilds both exception
 * collections from the exception column. Between these callbacks the transient collections hold
 * the live state, and the column fields may be stale. Date and time strings are produced on demand
 * from the single start and end timestamps.
 */
package amadeus.branch.constraints.recurrences.impl;

import amadeus.branch.constraints.recurrences.Recurrence;
import amadeus.branch.constraints.recurrences.RecurrenceType;
import amadeus.branch.constraints.recurrences.WeekDayCollection;
import amadeus.common.impl.AbstractDomainObject;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * Common part of all recurrence kinds, stored in the one Recurrences table. The kind's own fields
 * travel through the specification column (getDetailClass/setDetailClass); weekday and fixed date
 * exceptions through the exception column, written as "weekDay=5;2024/12/24;2024/12/31".
 */
@MappedSuperclass
public abstract class AbstractRecurrenceImpl extends AbstractDomainObject implements Recurrence {

    private static final long serialVersionUID = 1L;
    /**
     * readColumns tells the mask token apart from date tokens with startsWith on this prefix.
     */
    private final static String WEEKDAY = "weekDay=";
    private final static String SEPARATOR = ";";
    /**
     * Fixed-date exceptions are written with this day-only pattern, so any time of day is lost and
     * a loaded date parses back at midnight in the default time zone.
     */
    private final static String DATEFORMAT = "yyyy/MM/dd";
    private final static String TIMEFORMAT = "HH:mm:ss";

    /**
     * A single timestamp holds both the start date and the start time; getStartDate and
     * getStartTime format different parts of it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "startdate")
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "enddate")
    private Date endDate;

    /**
     * Integer, so the column may hold null; getNumberOfOccurrences reports that as 0.
     */
    @Column(name = "numberofoccurrences")
    private Integer numberOfOccurrences;

    @Column(name = "forever")
    private boolean forever;

    /**
     * Stored by enum name and refreshed from getRecurrencyType on every insert and update, so it
     * follows the concrete subclass.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "recurrencytype")
    private RecurrenceType recurrencytype;

    /**
     * Column mirror that only writeColumns sets; readColumns passes it to setDetailClass.
     */
    @Column(name = "specification")
    private String specification;

    /**
     * Column mirror that only writeColumns sets; readColumns parses it.
     */
    @Column(name = "exception")
    private String exception;

    @Transient
    private WeekDayCollection weekDayExceptions;

    @Transient
    private List<Date> fixedDateExceptions;

    /**
     * Receives the raw specification column on load, which may be null or blank.
     */
    protected abstract void setDetailClass(String specification);

    /**
     * Must produce text that setDetailClass of the same subclass can parse back.
     */
    protected abstract String getDetailClass();

    /**
     * Start as a date and time; the string getters below give its parts.
     */
    public Date getStartDateTime() {
        return startDate;
    }

    public Date getEndDateTime() {
        return endDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getStartDate() {
        return format(startDate, DATEFORMAT);
    }

    public String getStartTime() {
        return format(startDate, TIMEFORMAT);
    }

    public String getEndDate() {
        return format(endDate, DATEFORMAT);
    }

    public String getEndTime() {
        return format(endDate, TIMEFORMAT);
    }

    /**
     * Time from start to end as "HH:mm:ss" taken on the start day; null without an end.
     */
    public String getDuration() {
        if (startDate == null || endDate == null)
            return null;
        // Only times of day are compared; adding a day and taking the remainder handles ends past
        // midnight. With start 22:30:00 and end 01:15:00: 4500000 - 81000000 = -76500000, plus
        // 86400000 gives 9900000 ms, which is 9900 s. An end exactly whole days after the start
        // gives 00:00:00.
        long seconds = ((timeOfDay(endDate) - timeOfDay(startDate) + 86400000L) % 86400000L) / 1000;
        // For 9900 s: 9900/3600 = 2 h, 165 % 60 = 45 min, 0 s, which gives "02:45:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public int getNumberOfOccurrences() {
        return numberOfOccurrences == null ? 0 : numberOfOccurrences.intValue();
    }

    public void setNumberOfOccurrences(Integer numberOfOccurrences) {
        this.numberOfOccurrences = numberOfOccurrences;
    }

    public boolean isForever() {
        return forever;
    }

    public void setForever(boolean forever) {
        this.forever = forever;
    }

    public WeekDayCollection getWeekDayExceptions() {
        // Created lazily and returned itself, so callers' changes to it reach the column at the
        // next writeColumns.
        if (weekDayExceptions == null)
            weekDayExceptions = new WeekDayCollectionImpl();
        return weekDayExceptions;
    }

    /**
     * Dates are not checked for duplicates; a date added twice is written twice.
     */
    public void addFixedDateException(Date date) {
        getFixedDateExceptions().add(date);
    }

    public List<Date> getFixedDateExceptions() {
        if (fixedDateExceptions == null)
            fixedDateExceptions = new ArrayList<Date>();
        return fixedDateExceptions;
    }

    /**
     * Fixed date exceptions as "yyyy/MM/dd", in the order they were added.
     */
    public String[] getAllFixedDateExceptions() {
        List<String> ret = new ArrayList<String>();
        for (Date d : getFixedDateExceptions())
            ret.add(format(d, DATEFORMAT));
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * The specification column as it is written: the kind's detail string.
     */
    public String getSpecification() {
        return getDetailClass();
    }

    /**
     * The exception column as it is written: weekday mask, then the fixed dates.
     */
    public String getException() {
        // With no exceptions the result is still "weekDay=0", so the mask token is always present.
        StringBuilder ret = new StringBuilder(WEEKDAY).append(getWeekDayExceptions().getWeekdays());
        for (String d : getAllFixedDateExceptions())
            ret.append(SEPARATOR).append(d);
        return ret.toString();
    }

    @PrePersist
    @PreUpdate
    protected void writeColumns() {
        // Runs before insert and update, so the columns always match the transient state at that
        // moment.
        this.recurrencytype = getRecurrencyType();
        this.specification = getDetailClass();
        this.exception = getException();
    }

    @PostLoad
    protected void readColumns() {
        // The detail string is parsed first; if the subclass throws, the exception collections
        // below are not rebuilt.
        setDetailClass(specification);
        // Replaces any existing collections, so loaded values override edits made before the load.
        weekDayExceptions = new WeekDayCollectionImpl();
        fixedDateExceptions = new ArrayList<Date>();
        if (StringUtils.trimToNull(exception) == null)
            return;
        // One formatter is used for every token; SimpleDateFormat is lenient by default, so
        // out-of-range fields roll over instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        // StringUtils.split treats adjacent separators as one, so empty pieces are never produced.
        for (String token : StringUtils.split(exception, SEPARATOR)) {
            String t = StringUtils.trimToEmpty(token);
            try {
                // A later weekDay token replaces an earlier one; blank tokens are skipped.
                if (t.startsWith(WEEKDAY))
                    weekDayExceptions = new WeekDayCollectionImpl(Integer.parseInt(t.substring(WEEKDAY.length())));
                else if (t.length() > 0)
                    fixedDateExceptions.add(sdf.parse(t));
            } catch (NumberFormatException exc) {
                // an unreadable part is left out, the others still apply
            } catch (ParseException exc) {
            }
        }
    }

    /**
     * A new formatter is made on each call; a null date gives null instead of a string.
     */
    private static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Reads hours, minutes and seconds in the default time zone and drops the milliseconds.
     */
    @SuppressWarnings("deprecation")
    private static long timeOfDay(Date date) {
        return ((date.getHours() * 60L + date.getMinutes()) * 60L + date.getSeconds()) * 1000L;
    }

    /**
     * MessageFormat formats the occurrence count with locale grouping, so 1000 can appear as
     * "1,000".
     */
    public String toString() {
        return MessageFormat.format("Recurrence (id={0}, start={1} {2}, end={3} {4}, forever={5}, occurrences={6})",
                getId(), getStartDate(), getStartTime(), getEndDate(), getEndTime(), isForever(), getNumberOfOccurrences());
    }
}
