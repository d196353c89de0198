/*
 * Yearly recurrence combining days of month, an interval, a weekday set, a week-of-month set and a
 * month set, all transient and stored as one detail text through the setDetailClass/getDetailClass
 * overrides. getDetailClass writes "dayOfMonth=a/b, delta=N, weekDay=W, weekOfMonth=K,
 * monthOfYear=M", with days joined by "/" and the three collections as integer values.
 * setDetailClass splits that text on commas and rebuilds each field from its token. The collection
 * getters create empty instances lazily, while getDayOfMonth reports a missing or empty array as
 * null.
 */
package amadeus.branch.constraints.recurrences.impl;

import amadeus.branch.constraints.recurrences.MonthCollection;
import amadeus.branch.constraints.recurrences.RecurrenceType;
import amadeus.branch.constraints.recurrences.WeekDayCollection;
import amadeus.branch.constraints.recurrences.WeekDayOfMonthCollection;
import amadeus.branch.constraints.recurrences.YearlyRecurrence;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * The aim of the clas is to model substract specific Yearly Recurrence
 *
 */
@Entity(name = "YearlyRecurrence")
@Table(name = "Recurrences")
public class YearlyRecurrenceImpl extends AbstractRecurrenceImpl implements
  YearlyRecurrence {

  /**
   * Separates day numbers inside the dayOfMonth value; it has to differ from the comma that
   * separates whole tokens.
   */
  private static final String COSEPERATOR = "/";

  private static final long serialVersionUID = 1L;
  /** the delta value */
  private static final String DELTA = "delta";

  /** the dayOfMonth value */
  private static final String DAYOFMONTH = "dayOfMonth";
  /** the weekDay value */
  private static final String WEEKDAY = "weekDay";
  /** the weekOfMonth value */
  private static final String WEEKOFMONTH = "weekOfMonth";
  /** the monthOfYear value */
  private static final String MONTHOFYEAR = "monthOfYear";

  /**
   * Has no lazy default, unlike the collections; null and an empty array both mean no days.
   */
  @Transient
  private int[] dayOfMonth;

  @Transient
  private int delta;

  @Transient
  private WeekDayCollection weekDay;

  @Transient
  private WeekDayOfMonthCollection weekOfMonth;

  @Transient
  private MonthCollection monthOfYear;

  /**
   *
   * @see amadeus.branch.constraints.recurrences.YearlyRecurrence#getDayOfMonth()
   */
  @Override
public int[] getDayOfMonth() {
    // Both missing and empty give null, so callers must check for null; the stored array itself is
    // returned, not a copy.
    if (dayOfMonth == null || dayOfMonth.length == 0) {
      return null;
    }
    return dayOfMonth;
  }

  /**
   * Joins days with the separator, e.g. {1, 15} gives "1/15"; j counts emitted values so only the
   * first one has no leading separator. Null or empty gives "", which setDetailClass reads back
   * without touching the array.
   */
  private String getDayOfMonthString() {
    if (dayOfMonth == null || dayOfMonth.length == 0) {
      return "";
    }
    String ret = "";
    int j = 0;
    for (final int i : dayOfMonth) {
      if (j != 0) {
        ret += COSEPERATOR + i;
      } else {
        ret += i;
      }
      j++;
    }
    return ret;
  }

  /**
   * @see amadeus.branch.constraints.recurrences.YearlyRecurrence#getDelta()
   */
  @Override
public int getDelta() {
    return delta;
  }

  /**
   * @see amadeus.branch.constraints.recurrences.YearlyRecurrence#getMonthOfYear()
   */
  @Override
public MonthCollection getMonthOfYear() {
    if (monthOfYear == null) {
      monthOfYear = new MonthCollectionImpl();
    }
    return monthOfYear;
  }

  /**
   * Sets the month collection to use.
   *
   * @param monthOfYear
   *          the months to use.
   */
  @Override
public void setMonthOfYear(final MonthCollection monthOfYear) {
    this.monthOfYear = monthOfYear;
  }

  /**
   * @see amadeus.branch.constraints.recurrences.YearlyRecurrence#getWeekDay()
   */
  @Override
public WeekDayCollection getWeekDay() {
    if (weekDay == null) {
      weekDay = new WeekDayCollectionImpl();
    }
    return weekDay;
  }

  /**
   * Sets the days of the week to use.
   *
   * @param weekDay
   *          the week days to use.
   */
  @Override
public void setWeekDay(final WeekDayCollection weekDay) {
    this.weekDay = weekDay;
  }

  /**
   * @see amadeus.branch.constraints.recurrences.YearlyRecurrence#getWeekOfMonth()
   */
  @Override
public WeekDayOfMonthCollection getWeekOfMonth() {
    if (weekOfMonth == null) {
      weekOfMonth = new WeekOfMonthCollectionImpl();
    }
    return weekOfMonth;
  }

  /**
   * Sets the weeks of the month to use.
   *
   * @param weekOfMonth
   *          the weekOfMonth to use.
   */
  @Override
public void setWeekOfMonth(final WeekDayOfMonthCollection weekOfMonth) {
    this.weekOfMonth = weekOfMonth;
  }

  /**
   * @see amadeus.branch.constraints.recurrences.AbstractRecurrence#getRecurrencyType()
   */
  @Override
public RecurrenceType getRecurrencyType() {
    return RecurrenceType.YEARLY;
  }

  @Override
  protected void setDetailClass(final String specification) {
    // A null or blank specification leaves every field as it was.
    if (StringUtils.trimToNull(specification) != null) {
      final StringTokenizer substring = new StringTokenizer(specification, ",");
      while (substring.hasMoreTokens()) {
        final String ret = substring.nextToken();
        String newret, tmp;
        // Each token is matched by key substring and the key plus "=" is stripped before trimming;
        // none of the five keys occurs inside another, so the branch chosen depends only on the
        // token.
        if (ret.contains(DELTA)) {
          newret = StringUtils.trimToEmpty(ret.replaceAll(DELTA + "=", ""));
          delta = new Integer(newret);
        } else if (ret.contains(DAYOFMONTH)) {
          newret =
            StringUtils.trimToEmpty(ret.replaceAll(DAYOFMONTH + "=", ""));
          // For "1/15" the split gives ["1","15"] and the array {1, 15}. The array is sized to the
          // token count when the first usable value arrives, and blank or literal "null" entries
          // are skipped, so "1/null/15" gives {1, 15, 0}. If every entry is skipped, the old array
          // stays.
          final String[] ntmp = StringUtils.split(newret, COSEPERATOR);
          int i = 0;
          for (final String element : ntmp) {
            tmp = element;
            tmp = StringUtils.trimToNull(tmp);
            if (tmp != null && !tmp.equals("null")) {
              if (i == 0) {
                dayOfMonth = new int[ntmp.length];
              }
              dayOfMonth[i] = new Integer(tmp);
              i++;
            }
          }
        } else if (ret.contains(WEEKDAY)) {
          newret = StringUtils.trimToEmpty(ret.replaceAll(WEEKDAY + "=", ""));
          // Each collection is rebuilt from its stored integer value through the int constructor;
          // a non-numeric value throws NumberFormatException.
          weekDay = new WeekDayCollectionImpl(new Integer(newret).intValue());
        } else if (ret.contains(WEEKOFMONTH)) {
          newret =
            StringUtils.trimToEmpty(ret.replaceAll(WEEKOFMONTH + "=", ""));
          weekOfMonth = new WeekOfMonthCollectionImpl(new Integer(newret).intValue());
        } else if (ret.contains(MONTHOFYEAR)) {
          newret =
            StringUtils.trimToEmpty(ret.replaceAll(MONTHOFYEAR + "=", ""));
          monthOfYear = new MonthCollectionImpl(new Integer(newret).intValue());
        } else {
          // A token with none of the five keys aborts parsing; fields set by earlier tokens keep
          // their new values.
          throw new AmadeusConfigurationException(
            "Corrupted record found in MonthlyReccurences");
        }
      }
    }
  }

  @Override
  protected String getDetailClass() {
    // Every number goes through String.valueOf so MessageFormat applies no locale grouping, which
    // could add commas that setDetailClass would split on. Unset collections come from the lazy
    // getters, so each key is always written.
    final String ret =
      MessageFormat.format(DAYOFMONTH + "={0}, " + DELTA + "={1}, "
        + WEEKDAY + "={2}, " + WEEKOFMONTH + "={3}, " + MONTHOFYEAR + "={4}",
        getDayOfMonthString(), String.valueOf(getDelta()),
        String.valueOf(getWeekDay().getWeekdays()),
        String.valueOf(getWeekOfMonth().getWeeksOfMonth()),
        String.valueOf(getMonthOfYear().getMonths()));
    return ret;
  }

  public void setDelta(final int delta) {
    this.delta = delta;
  }

  /**
   * Stores the caller's array without copying, so later changes to it show through; an empty array
   * is treated like null by both getters.
   */
  public void setDayOfMonth(final int[] dayofMonth) {
    dayOfMonth = dayofMonth;
  }

}
