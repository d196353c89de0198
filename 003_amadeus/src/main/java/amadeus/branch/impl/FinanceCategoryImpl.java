package amadeus.branch.impl;

import amadeus.branch.FinanceCategory;
import amadeus.branch.FinanceCategoryType;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * 
 * This class implements the FinanceCategory interface; a finance category has
 * a type and may have a fixed number.
 * 
 */
@Entity(name = "FinanceCategory")
@Table(name = "FinanceCategories")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class FinanceCategoryImpl extends AbstractDomainObject implements
        FinanceCategory {

    private static final long serialVersionUID = 1L;

    /**
     * The FinanceCategoryType of this entry.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "cattype", nullable = true)
    private FinanceCategoryType type;

    /**
     * Whether the number is fixed or not.
     */
    @Type(type = "yes_no")
    @Column(name = "fixed_number", length = 1)
    private boolean fixedNumber = false;

    /**
     * {@inheritDoc}
     */
    public FinanceCategoryType getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    public void setType(FinanceCategoryType type) {
        this.type = type;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasFixedNumber() {
        return fixedNumber;
    }
}
