/*
 * One-off recurrence with no fields of its own. Its detail string is always empty, and any
 * specification read on load is ignored. RecurrenceManagerImpl matches it only on the start day.
 */
package amadeus.biz.timer.recurrences.impl;

import amadeus.biz.timer.recurrences.RecurrenceType;
import amadeus.biz.timer.recurrences.SingleRecurrence;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * One-off rule: it occurs once, at its start; it has no detail string.
 */
@Entity(name = "SingleRecurrence")
@Table(name = "Recurrences")
@Proxy(lazy = false)
public class SingleRecurrenceImpl extends AbstractRecurrenceImpl implements
        SingleRecurrence {
    private static final long serialVersionUID = 1L;

    public RecurrenceType getRecurrencyType() {
        return RecurrenceType.SINGLE;
    }

    @Override
    protected void setDetailClass(String specification) {
    }

    @Override
    protected String getDetailClass() {
        return "";
    }
}
