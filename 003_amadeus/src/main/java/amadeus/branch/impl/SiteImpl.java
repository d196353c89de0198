/*
 * Persists a site as a cached entity that links to an operations profile and a price level, and
 * carries a VAT level, two printing flags and an optional code. Each link is mapped twice: an
 * Integer id column that is written, and a lazily loaded object joined on that id plus
 * organization_id with insert and update turned off. The setters therefore set both halves
 * together. Parameters are not stored on the site; getAllParameters reads them from the linked
 * profile.
 */
package amadeus.branch.impl;

import amadeus.branch.Site;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.impl.PriceLevelImpl;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.profiles.impl.OperationsProfileImpl;
import amadeus.common.impl.AbstractDomainObject;

import java.text.MessageFormat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * A site with its operations profile, VAT level, price level and printing settings.
 */
@Entity(name = "Site")
@Table(name = "Sites")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class SiteImpl extends AbstractDomainObject implements Site {

    private static final long serialVersionUID = 1L;

    /**
     * The writable copy of profile_id. The profile association below reads the same column but
     * never writes it.
     */
    @Column(name = "profile_id", nullable = true)
    private Integer profileId;

    /**
     * Joined on the profile id together with organization_id, so the profile must belong to the
     * same organization as the site.
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = OperationsProfileImpl.class, optional = true)
    @JoinColumns(value = {
            @JoinColumn(name = "profile_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private OperationsProfile profile;

    /**
     * Starts at 1, and setVatLevel keeps it within 1 to 2.
     */
    @Column(name = "vat_level", nullable = false)
    private Integer vatLevel = 1;

    @Column(name = "pricelevel_id", nullable = true)
    private Integer pricelevelId;

    /**
     * A read-only view of pricelevel_id and organization_id. The empty cascade means saving a site
     * never saves its price level.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = PriceLevelImpl.class)
    @JoinColumns(value = {
            @JoinColumn(name = "pricelevel_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private PriceLevelObject pricelevel = null;

    /**
     * Mapped to the print_onhold column with the yes_no type, so it is stored as Y or N.
     */
    @Type(type = "yes_no")
    @Column(name = "print_onhold")
    private boolean manualPrinting = false;

    /**
     * Defaults to true, so a new site prints slips until this is switched off.
     */
    @Type(type = "yes_no")
    @Column(name = "print_slips")
    private boolean printSlips = true;

    @Column(name = "code", nullable = true)
    private String code;

    /**
     * {@inheritDoc}
     */
    @Override
    public OperationsProfile getProfile() {
        return profile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProfile(OperationsProfile profile) {
        // The id column is written first because the profile association is neither insertable nor
        // updatable, so profile_id would otherwise stay unchanged. Passing null clears both.
        profileId = (profile != null ? Integer.valueOf(profile.getId()) : null);
        this.profile = profile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Parameter[] getAllParameters() {
        // Returns null, not an empty array, when no profile is set, so callers must check for
        // null.
        if (profile == null) {
            return null;
        }
        return profile.getParameters();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getVatLevel() {
        return vatLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVatLevel(int vatLevel) {
        this.vatLevel = vatLevel;
        // Any value outside 1 to 2 falls back to 1. For example, 3, 0 and -5 all store 1, while 2
        // is stored as 2.
        if (this.vatLevel > 2 || this.vatLevel < 1) {
            this.vatLevel = 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PriceLevelObject getPriceLevel() {
        return pricelevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPriceLevel(PriceLevelObject priceLevel) {
        // Follows the same pattern as setProfile: pricelevel_id is the only written column, so it
        // has to track the object.
        pricelevelId = (priceLevel != null ? Integer.valueOf(priceLevel.getId()) : null);
        pricelevel = priceLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setManualPrinting(boolean manualPrinting) {
        this.manualPrinting = manualPrinting;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isManualPrinting() {
        return manualPrinting;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doPrintSlips() {
        return printSlips;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPrintSlips(boolean printSlips) {
        this.printSlips = printSlips;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCode() {
        return code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MessageFormat.format("Site (id={0}, number={1}, name={2})", //$NON-NLS-1$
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
        if (this == obj) {
            return true;
        }
        return super.equals(obj);
    }

}
