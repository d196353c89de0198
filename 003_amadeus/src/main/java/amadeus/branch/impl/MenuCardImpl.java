/*
 * Persists a menu card as a cached entity that adds an isBankett flag and a lazily loaded
 * many-to-many link to sites. Identity, number, name, equality and hashing all come from the
 * superclass, and this class only adds the site list, the flag and a readable string form.
 */
package amadeus.branch.impl;

import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.common.impl.AbstractDomainObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * A menu card with the sites it is assigned to.
 */

@Entity(name = "MenuCard")
@Table(name = "MenuCards")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class MenuCardImpl extends AbstractDomainObject implements
        MenuCard {

    /** The serial version UID. */
    private static final long serialVersionUID = 1L;

    /** All sites which this menu is assigned to. */
    @ManyToMany(targetEntity = SiteImpl.class, cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinTable(name = "MenuCards_Sites", joinColumns = {
            @JoinColumn(name = "menucard_id"), @JoinColumn(name = "organization1_id")
    }, inverseJoinColumns = { @JoinColumn(name = "site_id"), @JoinColumn(name = "organization2_id")
    })
    private Collection<Site> sites = new ArrayList<Site>();

    /**
     * Stored through the Hibernate yes_no type, so the one-character column holds Y or N instead
     * of a numeric or boolean value.
     */
    @Type(type = "yes_no")
    @Column(name = "is_bankett", length = 1)
    private boolean isBankett = false;

    /**
     * Instantiates a new menu card impl.
     */
    public MenuCardImpl() {
        super();
    }

    /* (non-Javadoc)
     * @see amadeus.branch.MenuCard#getAssignedSites()
     */
    @Override
    public Collection<Site> getAssignedSites() {
        // Returns the live collection, not a copy, so adding or removing sites through it changes
        // the rows written to the MenuCards_Sites join table.
        return sites;
    }

    /* (non-Javadoc)
     * @see amadeus.branch.MenuCard#isBankett()
     */
    @Override
    public boolean isBankett() {
        return isBankett;
    }

    public void setBankett(boolean isBankett) {
        this.isBankett = isBankett;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // MessageFormat fills {0} to {2} from the array. For example, id 7, number 12 and name
        // Lunch give MenuCard (id=7, number=12, name=Lunch). Numbers use the default locale's
        // grouping, so 1234 may appear as 1,234.
        return MessageFormat.format("MenuCard (id={0}, number={1}, name={2})", //$NON-NLS-1$
                new Object[] { getId(), getNumber(), getName() });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // The identity check answers quickly for the same instance. Otherwise the result is the
        // superclass's, which matches hashCode delegating to the superclass as well.
        if (this == obj) {
            return true;
        }
        return super.equals(obj);
    }

}
