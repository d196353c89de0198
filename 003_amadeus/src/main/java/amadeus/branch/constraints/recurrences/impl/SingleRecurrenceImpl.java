/*
 * A one-off recurrence has no fields of its own. It writes an empty specification and ignores the
 * stored one, so only the shared start, end and exception data apply to it.
 */
package amadeus.branch.constraints.recurrences.impl;

import amadeus.branch.constraints.recurrences.RecurrenceType;
import amadeus.branch.constraints.recurrences.SingleRecurrence;

import javax.persistence.Entity;
import javax.persistence.Table;


/**
 * One-off rule: it occurs once, at its start; it has no detail string.
 */
@Entity(name = "SingleRecurrence")
@Table(name = "Recurrences")
public class SingleRecurrenceImpl extends AbstractRecurrenceImpl implements
        SingleRecurrence {
    private static final long serialVersionUID = 1L;

    public RecurrenceType getRecurrencyType() {
        return RecurrenceType.SINGLE;
    }

    /**
     * Any stored specification is ignored, even one that is not empty.
     */
    @Override
    protected void setDetailClass(String specification) {
    }

    @Override
    protected String getDetailClass() {
        // Returns empty rather than null, so the column is written as an empty string.
        return "";
    }
}
