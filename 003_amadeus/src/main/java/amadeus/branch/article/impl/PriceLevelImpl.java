/*
 * Maps a row of PriceLevels with its type, an optional code and an optional PriceFormula. The
 * formula is held both as a writable formula_id column and as an eagerly loaded, read-only
 * association over formula_id and organization_id, and setFormula updates both.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.PriceFormula;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.PriceLevelType;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "PriceLevel")
@Table(name = "PriceLevels")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class PriceLevelImpl extends AbstractDomainObject implements PriceLevelObject {

    private static final long serialVersionUID = 1L;

    /**
     * Persisted as the enum constant's name, so renaming a constant no longer matches existing
     * rows. New levels default to SYSTEM, the only type for which PriceFormulaImpl.getPrice
     * computes a price.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "pl_type", nullable = false)
    private PriceLevelType type = PriceLevelType.SYSTEM;

    @Column(name = "formula_id", nullable = true)
    private Integer formulaId = null;

    /**
     * Read-only join; a formula is found only within the level's own organization.
     */
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = PriceFormulaImpl.class)
    @JoinColumns({
        @JoinColumn(name = "formula_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private PriceFormula formula = null;

    @Column(name = "code", nullable = true)
    private String code;

    @Override
    public PriceFormula getFormula() {
        return formula;
    }

    @Override
    public void setFormula(PriceFormula priceFormula) {
        // Passing null removes the formula and writes a null formula_id.
        formulaId = (priceFormula != null) ? priceFormula.getId() : null;
        formula = priceFormula;
    }

    @Override
    public PriceLevelType getType() {
        return type;
    }

    @Override
    public void setType(PriceLevelType type) {
        this.type = type;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

}
