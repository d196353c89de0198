/*
 * Weekly recurrence whose interval and weekday set are transient fields, carried to storage as
 * text through the setDetailClass/getDetailClass overrides. getDetailClass writes "delta=N,
 * weekDay=M", where M is the weekday collection's value, and setDetailClass parses the same
 * comma-separated tokens back into the fields. getWeekDay creates an empty collection on first
 * use, so getDetailClass and toString never see a null collection.
 */
package amadeus.branch.constraints.recurrences.impl;

import amadeus.branch.constraints.recurrences.RecurrenceType;
import amadeus.branch.constraints.recurrences.WeekDayCollection;
import amadeus.branch.constraints.recurrences.WeeklyRecurrence;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * The aim of the clas is to model substract specific Weekly Recurrence
 *
 */
@Entity(name = "WeeklyRecurrence")
@Table(name = "Recurrences")
public class WeeklyRecurrenceImpl extends AbstractRecurrenceImpl implements
  WeeklyRecurrence {

  private static final long serialVersionUID = 1L;
  /** the delta value */
  private static final String DELTA = "delta";
  /** the weekDay value */
  private static final String WEEKDAY = "weekDay";

  /**
   * Not mapped as a column; only the detail text keeps it between loads.
   */
  @Transient
  private int delta;

  @Transient
  private WeekDayCollection weekDays;

  /**
   * @see amadeus.branch.constraints.recurrences.WeeklyRecurrence#getDelta()
   */
  @Override
public int getDelta() {
    return delta;
  }

  public void setDelta(final int delta) {
    this.delta = delta;
  }

  /**
   * @see amadeus.branch.constraints.recurrences.WeeklyRecurrence#getWeekDay()
   */
  @Override
public WeekDayCollection getWeekDay() {
    // Lazy creation lets a recurrence parsed without a weekDay token still format and answer
    // queries, with an empty collection.
    if (weekDays == null) {
      weekDays = new WeekDayCollectionImpl();
    }
    return weekDays;
  }

  /**
   * @see amadeus.branch.constraints.recurrences.AbstractRecurrence#getRecurrencyType()
   */
  @Override
public RecurrenceType getRecurrencyType() {
    return RecurrenceType.WEEKLY;
  }

  @Override
  protected void setDetailClass(final String specification) {
    // A null or blank specification leaves both fields as they were.
    if (StringUtils.trimToNull(specification) != null) {
      final StringTokenizer substring = new StringTokenizer(specification, ",");
      while (substring.hasMoreTokens()) {
        final String ret = substring.nextToken();
        String newret;
        // Tokens are matched by substring in any order; e.g. " delta=2" loses "delta=", is trimmed
        // to "2" and parsed. A non-numeric value makes new Integer throw NumberFormatException.
        if (ret.contains(DELTA)) {
          newret = StringUtils.trimToEmpty(ret.replaceAll(DELTA + "=", ""));
          delta = new Integer(newret);
        } else if (ret.contains(WEEKDAY)) {
          newret = StringUtils.trimToEmpty(ret.replaceAll(WEEKDAY + "=", ""));
          weekDays = new WeekDayCollectionImpl(new Integer(newret).intValue());
        } else {
          // A token naming neither key stops parsing; fields filled by earlier tokens keep their
          // new values.
          throw new AmadeusConfigurationException(
            "Corrupted record found in DailyReccurences");
        }
      }
    }
  }

  @Override
  protected String getDetailClass() {
    // delta goes through String.valueOf so MessageFormat inserts it without locale grouping; a
    // value like 1000 would otherwise become "1,000" and be split by the comma tokenizer in
    // setDetailClass.
    final String ret =
      MessageFormat.format(DELTA + "={0}, " + WEEKDAY + "={1}", String.valueOf(getDelta()),
        getWeekDay().getWeekdays());
    return ret;
  }

  /**
   * @param weekDay
   *          the weekDay to set
   */
  @Override
public void setWeekDays(final WeekDayCollection weekDay) {
    // Replaces the collection outright; passing null makes getWeekDay create a fresh empty one on
    // its next call.
    weekDays = weekDay;
  }

  @Override
  public String toString() {
    return MessageFormat.format("{0} WeeklyRecurrence (delta={1}, weekDay={2})",
      super.toString(), getDelta(), getWeekDay().getWeekdays());
  }

}
