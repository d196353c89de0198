/*
 * Daily recurrence with a step in days and a weekdays-only flag. On save, both are packed into the
 * shared specification column as "delta=2, workDays=true", and they are unpacked on load. A new
 * instance steps every day and includes weekends until changed.
 */
package amadeus.biz.timer.recurrences.impl;

import amadeus.biz.timer.recurrences.DailyRecurrence;
import amadeus.biz.timer.recurrences.RecurrenceType;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Proxy;

/**
 * Daily rule; delta and the work-day flag are transient and travel through the detail string.
 */
@Entity(name = "DailyRecurrence")
@Table(name = "Recurrences")
@Proxy(lazy = false)
public class DailyRecurrenceImpl extends AbstractRecurrenceImpl implements
        DailyRecurrence {
    private static final long serialVersionUID = 1L;
    /**
     * Keys are matched by substring, so their order in the specification does not matter.
     */
    private final static String DELTA = "delta";
    private final static String WORKDAYS = "workDays";
    @Transient
    private int delta = 1;
    @Transient
    private boolean recurOnWorkDays;

    public int getDelta() {
        return delta;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }

    public boolean isRecurOnWorkDays() {
        return recurOnWorkDays;
    }

    public void setRecurOnWorkDays(boolean recurOnWorkDays) {
        this.recurOnWorkDays = recurOnWorkDays;
    }

    public RecurrenceType getRecurrencyType() {
        return RecurrenceType.DAILY;
    }

    @Override
    protected void setDetailClass(String specification) {
        if (StringUtils.trimToNull(specification) != null) {
            StringTokenizer substring = new StringTokenizer(specification, ",");
            while (substring.hasMoreTokens()) {
                String ret = substring.nextToken();
                // Tokens split on "," keep their leading space, which trimToEmpty removes after
                // the key is stripped: " delta=3" gives 3. A non-numeric value throws
                // NumberFormatException.
                if (ret.contains(DELTA)) {
                    delta = new Integer(StringUtils.trimToEmpty(ret.replaceAll("delta=", "")));
                } else if (ret.contains(WORKDAYS)) {
                    // parseBoolean gives false for anything but "true" in any case.
                    recurOnWorkDays = Boolean.parseBoolean(StringUtils.trimToEmpty(ret.replaceAll("workDays=", "")));
                } else {
                    // An unknown key aborts the load instead of being skipped.
                    throw new AmadeusConfigurationException(
                            "Corrupted record found in DailyReccurences");
                }
            }
        }
    }

    @Override
    protected String getDetailClass() {
        // The delta is passed as a string so MessageFormat cannot group 1000 as "1,000", which
        // would split at the comma when read back.
        return MessageFormat.format("delta={0}, workDays={1}", String.valueOf(getDelta()),
                String.valueOf(isRecurOnWorkDays()));
    }

    public String toString() {
        return MessageFormat.format(
                "{0} DailyRecurrence (delta={1}, workDays={2})", super
                        .toString(), getDelta(), isRecurOnWorkDays());
    }

}
