/*
 * Hibernate entity for cancellation reasons, mapped to the CancellationReasons table with a cache;
 * all of its fields and accessors come from AbstractDomainObject.
 */
package amadeus.branch.booking.impl;

import amadeus.branch.booking.CancellationReason;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "CancellationReason")
@Table(name = "CancellationReasons")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class CancellationReasonImpl extends AbstractDomainObject implements CancellationReason {
    private static final long serialVersionUID = 1L;
}
