/*
 * Maps one row of the SpecializedPriceFormulas table, keyed by an AmadeusPK that pairs an id with
 * an organization id. Each of the three references (base price level, price formula and stock
 * article unit) is held twice. One copy is an Integer id field, the column Hibernate writes. The
 * other is a read-only, eagerly fetched object joined on that column plus organization_id, so the
 * target is found within the same organization. The setters keep each id field and its object in
 * step.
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

@Entity(name = "SpecializedPriceFormula")
@Table(name = "SpecializedPriceFormulas")
@Cache(
	usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE
)
@Proxy(lazy = false)

public class SpecializedPriceFormulaImpl implements SpecializedPriceFormula {
	
	/**
	 * Composite key, read and written only through getId, setId, getOrganization and
	 * setOrganization.
	 */
	@EmbeddedId
	private final AmadeusPK pk;
	
	/**
	 * Starts with an empty key; the on-save hook in this package assigns an id before insert only
	 * when getId() returns Integer.MIN_VALUE.
	 */
	public SpecializedPriceFormulaImpl(){
		pk = new AmadeusPK();
	}
	
	@Column(name = "base")
	private Integer basePriceId = 0;
	
	/**
	 * Read-only view of the base column: insertable and updatable are false because basePriceId
	 * already maps that column, and Hibernate refuses two writable mappings of one column.
	 */
	@ManyToOne(
		fetch=FetchType.EAGER, 
		targetEntity=PriceLevelImpl.class
	) 
	@JoinColumns({
		@JoinColumn(
			name = "base", 
			referencedColumnName = "id",
			insertable = false,
			updatable = false
		),
		@JoinColumn(
			name = "organization_id", 
			referencedColumnName = "organization_id",
			insertable = false,
			updatable = false
		)})
	private PriceLevelObject basePrice; 
	
	@Column(name = "priceformulas_id")
	private Integer priceFormulaId = 0;
	
	@ManyToOne(
		fetch=FetchType.EAGER, 
		targetEntity=PriceFormulaImpl.class
	)
	@JoinColumns({
		@JoinColumn(
			name = "priceformulas_id", 
			referencedColumnName = "id",
			insertable = false,
			updatable = false
		),
		@JoinColumn(
			name = "organization_id", 
			referencedColumnName = "organization_id",
			insertable = false,
			updatable = false
		)})
	private PriceFormula priceFormula;
	
	@Column(name = "stockarticleunit_id")
	private Integer stockarticleUnitId = 0;
	
	@ManyToOne(
		fetch=FetchType.EAGER, 
		targetEntity=StockArticleUnitImpl.class
	)
	@JoinColumns({
		@JoinColumn(
			name = "stockarticleunit_id", 
			referencedColumnName = "id",
			insertable = false,
			updatable = false
		),
		@JoinColumn(
			name = "organization_id", 
			referencedColumnName = "organization_id",
			insertable = false,
			updatable = false
		)})
	private StockArticleUnit stockarticleUnit;
	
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
	
	/**
	 * A null formula clears both the id column and the object; otherwise the id is copied from
	 * formula.getId() so the next flush writes it.
	 */
	public void setPriceFormula(PriceFormula priceFormula){
		this.priceFormulaId = priceFormula != null ? priceFormula.getId() : null;
		this.priceFormula = priceFormula;
	}

	@Override
	public StockArticleUnit getStockArticleUnit() {
		return stockarticleUnit;
	}

	@Override
	public void setAddition(long addition) {
		this.addition = addition;

	}

	@Override
	public void setBasePrice(PriceLevelObject basePrice) {
		this.basePriceId = basePrice != null ? basePrice.getId() : null;
		this.basePrice = basePrice;
	}
	
	@Override
	public void setFactor(long factor) {
		this.factor = factor;

	}

	@Override
	public void setStockArticleUnit(StockArticleUnit stockArticle) {
		this.stockarticleUnitId = stockArticle != null ?  stockArticle.getId() : null;
		stockarticleUnit = stockArticle;
	}

	public int getId() {
		return pk.getId();		
	}

	public void setId(int id) {
		pk.setAmadeusId(id);
	}

	/**
	 * Resolves the organization on each call from the organization id held in the key, through
	 * OrganizationProxy.
	 */
	public Organization getOrganization() {
		return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());	
	}

	/**
	 * Stores only the organization's id in the key; organization must not be null, since its getId
	 * is called.
	 */
	public void setOrganization(Organization organization) {
		pk.setAmadeusOrganizationId(organization.getId());
	}
	
}
