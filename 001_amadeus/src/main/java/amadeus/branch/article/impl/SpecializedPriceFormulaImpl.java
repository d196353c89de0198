/*
 * Persists one row of SpecializedPriceFormulas, which pairs a base price level, a price formula
 * and a stock article unit with a factor and an addition held as longs. Each reference is kept as
 * a writable id column plus an eagerly fetched, read-only ManyToOne joined on that id and the
 * key's organization_id. Each setter fills both, storing a null id when given null. Nothing in the
 * class assigns the key, so callers set it through setId and setOrganization.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.PriceFormula;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SpecializedPriceFormula;
import amadeus.branch.article.StockArticleUnit;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * Hibernate may keep rows in its second-level cache, and lazy=false means it returns loaded
 * instances rather than proxies.
 */
@Entity(name = "SpecializedPriceFormula")
@Table(name = "SpecializedPriceFormulas")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class SpecializedPriceFormulaImpl implements SpecializedPriceFormula {

    @EmbeddedId
    private final AmadeusPK pk;

    public SpecializedPriceFormulaImpl() {
        // The key starts empty; unlike SalesArticleDDModeImpl, no Integer.MIN_VALUE marker is set
        // here.
        pk = new AmadeusPK();
    }

    /**
     * New instances start at 0; setBasePrice(null) replaces that with a null column value.
     */
    @Column(name = "base")
    private Integer basePriceId = 0;
    /**
     * EAGER fetch loads the price level together with this row; the join columns are read-only, so
     * only basePriceId is written.
     */
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = PriceLevelImpl.class)
    @JoinColumns({@JoinColumn(name = "base", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
    private PriceLevelObject basePrice;

    @Column(name = "priceformulas_id")
    private Integer priceFormulaId = 0;
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = PriceFormulaImpl.class)
    @JoinColumns({@JoinColumn(name = "priceformulas_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
    private PriceFormula priceFormula;

    @Column(name = "stockarticleunit_id")
    private Integer stockarticleUnitId = 0;
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = StockArticleUnitImpl.class)
    @JoinColumns({@JoinColumn(name = "stockarticleunit_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
    private StockArticleUnit stockarticleUnit;

    /**
     * Boxed fields default to 0; getFactor and getAddition unbox them, so a row loaded with NULL
     * in either column makes that getter throw NullPointerException.
     */
    @Column(name = "factor")
    private Long factor = 0L;
    @Column(name = "addition")
    private Long addition = 0L;

    @Override
    public long getAddition() {
        return addition;
    }

    @Override
    public PriceLevelObject getBasePrice() {
        return basePrice;
    }

    @Override
    public long getFactor() {
        return factor;
    }

    public PriceFormula getPriceFormula() {
        return priceFormula;
    }

    public void setPriceFormula(PriceFormula pf) {
        // A null formula stores a null priceformulas_id along with the null reference.
        this.priceFormulaId = (pf != null ? pf.getId() : null);
        this.priceFormula = pf;
    }

    @Override
    public StockArticleUnit getStockArticleUnit() {
        return stockarticleUnit;
    }

    @Override
    public void setAddition(long value) {
        this.addition = value;
    }

    @Override
    public void setBasePrice(PriceLevelObject value) {
        this.basePriceId = (value != null ? value.getId() : null);
        this.basePrice = value;
    }

    @Override
    public void setFactor(long value) {
        this.factor = value;
    }

    @Override
    public void setStockArticleUnit(StockArticleUnit value) {
        this.stockarticleUnitId = (value != null ? value.getId() : null);
        this.stockarticleUnit = value;
    }


    /**
     * @return the id
     */
    public int getId() {
        return pk.getId();
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        pk.setAmadeusId(id);
    }

    /**
     * @return the organization
     */
    public Organization getOrganization() {
        // Looks the organization up through OrganizationProxy from the key's organization id.
        return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId()
                .intValue());
    }

    /**
     * @param organization
     *            the organization to set
     */
    public void setOrganization(Organization organization) {
        // Needs a non-null organization, whose id goes into the key shared by all three joins.
        pk.setAmadeusOrganizationId(organization.getId());
    }

}
