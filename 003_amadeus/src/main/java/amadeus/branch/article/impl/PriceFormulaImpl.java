/*
 * Maps a row of PriceFormulas (a base price level, a factor, an addition and optional
 * unit-specific variants) and derives a price from a SalesArticlePrice in getPrice. getPrice takes
 * the variant matching the stock article's unit, or else the formula's own values, and resolves
 * the level. The level's position in the price level sequence selects one of twenty price columns
 * or the fixed price. Factor and addition are then applied using the master data "Decimal Places"
 * format, and the result is rounded to two decimals. The method returns 0 when the level is not of
 * type SYSTEM, cannot be found, or carries its own formula.
 */
package amadeus.branch.article.impl;

import amadeus.branch.AmadeusSession;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.article.PriceFormula;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.PriceLevelType;
import amadeus.branch.article.SalesArticlePrice;
import amadeus.branch.article.SpecializedPriceFormula;
import amadeus.branch.article.dao.PriceLevelDao;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.MasterDataManager;
import amadeus.common.impl.AbstractDomainObject;
import amadeus.persistency.AmadeusHibernateInterceptor;
import amadeus.tools.MathImpl;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity(name = "PriceFormula")
@Table(name = "PriceFormulas")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class PriceFormulaImpl extends AbstractDomainObject implements PriceFormula {

    private static final long serialVersionUID = 1L;

    /**
     * Variants are loaded lazily on first access and are persisted, merged and removed together
     * with this formula; their rows point back through priceformulas_id and organization_id.
     */
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REMOVE},
            fetch = FetchType.LAZY, targetEntity = SpecializedPriceFormulaImpl.class)
    @JoinColumns({
        @JoinColumn(name = "priceformulas_id", referencedColumnName = "id"),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id")

    })
    private List<SpecializedPriceFormula> specialPriceFormulas = new ArrayList<>();

    /**
     * Writable base column; basePrice below maps it read-only, and setBasePrice keeps the two in
     * step.
     */
    @Column(name = "base")
    private Integer basePriceId = 0;

    @ManyToOne(fetch = FetchType.EAGER, targetEntity = PriceLevelImpl.class)
    @JoinColumns({
        @JoinColumn(name = "base", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
    })
    private PriceLevelObject basePrice;

    /**
     * Kept as raw longs and interpreted only through MathImpl with the "Decimal Places" format in
     * getPrice.
     */
    @Column(name = "factor")
    private Long factor = 0L;

    @Column(name = "addition")
    private Long addition = 0L;

    /**
     * Stored as a one-character Y/N column by Hibernate's yes_no type.
     */
    @Type(type = "yes_no")
    @Column(name = "mainarticle_only", length = 1)
    private boolean useForMainArticleOnly = false;

    static {
        // Runs on class initialization, so the hook for specialized formulas is registered before
        // any formula instance exists.
        AmadeusHibernateInterceptor.getInstance().register(SpecializedPriceFormularOnSaveInterceptor.getInstance());
    }

    @Override
    public PriceLevelObject getBasePrice() {
        return basePrice;
    }

    @Override
    public void setBasePrice(PriceLevelObject basePrice) {
        basePriceId = (basePrice != null) ? basePrice.getId() : null;
        this.basePrice = basePrice;
    }

    @Override
    public long getFactor() {
        return factor;
    }

    @Override
    public void setFactor(long factor) {
        this.factor = factor;
    }

    @Override
    public long getAddition() {
        return addition;
    }

    @Override
    public void setAddition(long addition) {
        this.addition = addition;
    }

    @Override
    public long getPrice(ApplicationContext appctx, AmadeusSession session, SalesArticlePrice price) {
        PriceLevelObject level = null;
        Long calfactor = null;
        Long caladd = null;

        // Spezialisierte Formeln berücksichtigen
        if (this.specialPriceFormulas != null && this.specialPriceFormulas.size() != 0) {
            // There is no break: when several variants match the unit, the last one in the list
            // wins.
            for (SpecializedPriceFormula specprice : this.specialPriceFormulas) {
                // Einheit in der Formel zum Artikel passend?
                if (price.getStockArticle() != null) {
                    if (price.getStockArticle().getUnit().getId() == specprice.getStockArticleUnit().getId()) {
                        level = specprice.getBasePrice();
                        calfactor = specprice.getFactor();
                        caladd = specprice.getAddition();
                    }
                }
            }
        }
        // Without a stock article or a matching unit, the formula's own base level, factor and
        // addition apply.
        if (level == null) {
            level = getBasePrice();
            calfactor = getFactor();
            caladd = getAddition();
        }

        // Preisstufe auf Basis einer Preisstufenabfrage
        PriceLevelObject[] levels = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);

        // A level id of 0 means no fixed level; the session's PRICELEVEL parameter, which must
        // hold an integer, then selects a level by its number.
        if (level.getId() == 0) {
            // Kein Standard - Preisnummer greifen
            int plNbr = Integer.valueOf(session.getParameter(ParameterDefinition.CommonStuff.PRICELEVEL.name()));
            level = (PriceLevelObject) PriceLevelDao.getInstance().readByNumber(appctx, plNbr);
        }

    int idx;

        // A level that could not be read, or is not of type SYSTEM, yields 0.
        if (level != null
                && level.getType() == PriceLevelType.SYSTEM) {

            // Preisstufe in der HV Sequence finden? (kann eine andere sein)
            for (idx = 0; idx < levels.length; idx++) {
                if (levels[idx].getId() == level.getId()) {
                    break;
                }
            }

            // Formeln am Preisstufe (also ZB 1*2+3) nicht berücksichtigen
            if (level.getFormula() != null) {
                return 0;
            }else{
                long base = 0;
                // Position 0 reads price1 and position 19 reads price20; a level outside the
                // sequence, or at position 20 or later, falls back to the fixed price.
                switch (idx < levels.length ? idx + 1 : 0)
                {
                    case 1: base = price.getPrice1(); break;
                    case 2: base = price.getPrice2();break;
                    case 3: base = price.getPrice3();break;
                    case 4: base = price.getPrice4();break;
                    case 5: base = price.getPrice5();break;
                    case 6: base = price.getPrice6();break;
                    case 7: base = price.getPrice7();break;
                    case 8: base = price.getPrice8();break;
                    case 9: base = price.getPrice9();break;
                    case 10: base = price.getPrice10();break;
                    case 11: base = price.getPrice11();break;
                    case 12: base = price.getPrice12();break;
                    case 13: base = price.getPrice13();break;
                    case 14: base = price.getPrice14();break;
                    case 15: base = price.getPrice15();break;
                    case 16: base = price.getPrice16();break;
                    case 17: base = price.getPrice17();break;
                    case 18: base = price.getPrice18();break;
                    case 19: base = price.getPrice19();break;
                    case 20: base = price.getPrice20();break;
                    default: base = price.getFixedPrice();break;
                }

                // The decimal-places setting is fetched on every call and passed to each MathImpl
                // step.
                String format = ((MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");
                base = MathImpl.getInstance().multiply(base, calfactor, format);
                base = MathImpl.getInstance().add(base, caladd, format);

                // Auf zwei Nachkommastellen runden
                double d = MathImpl.getInstance().convert(Long.valueOf(base), format);
                // DecimalFormat "#.##" under Locale.ROOT rounds half-even to at most two decimals
                // with a dot separator, so Double.valueOf can parse the text back; for example,
                // 12.3456 becomes "12.35".
                d = Double.valueOf(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(d));
                base = MathImpl.getInstance().convert(Double.valueOf(d), format);

                return base;
            }
        }
        return 0;
    }

    @Override
    public List<SpecializedPriceFormula> getSpecializedFormulas() {
        // Returns the mapped list itself, so changes made through it are carried along when the
        // formula is persisted or merged.
        return this.specialPriceFormulas;
    }

    @Override
    public boolean useForMainArticleOnly() {
        return this.useForMainArticleOnly;
    }

    @Override
    public void setForMainArticleOnly(boolean useForMainArticleOnly) {
        this.useForMainArticleOnly = useForMainArticleOnly;
    }

}
