/*
 * Maps a row of StockArticles to a stock article with its stock group, detail category and unit,
 * plus a tara value. Each reference is a non-null int id column that Hibernate writes, paired with
 * a lazily loaded, read-only association joined on that column and organization_id, so the target
 * comes from the same organization. Setters write both halves together. Passing null stores id 0
 * rather than null, since the columns are declared not null.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.StockArticle;
import amadeus.branch.article.StockArticleUnit;
import amadeus.branch.article.StockGroup;
import amadeus.common.impl.AbstractDomainObject;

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

@Entity(name = "StockArticle")
@Table(name = "StockArticles")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class StockArticleImpl extends AbstractDomainObject implements StockArticle {

	private static final long serialVersionUID = 1L;

	/**
	 * Written column for the group; the stockGroup association reads the same column and cannot
	 * write it.
	 */
	@Column(name = "stockarticlegroup_id", nullable = false)
	private int stockGroupId;
	
	/**
	 * Joined on both the group id and organization_id, so a group with the same id in another
	 * organization is never matched.
	 */
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=StockGroupImpl.class)
	@JoinColumns({
		@JoinColumn(name="stockarticlegroup_id", 
				referencedColumnName="id", 
				insertable = false, 
				updatable = false),
		@JoinColumn(name="organization_id",
				referencedColumnName="organization_id",
				insertable = false,
				updatable = false)
	}) 
	private StockGroup stockGroup = null;
	
	@Column(name = "detailcategory_id", nullable = false)
	private int detailcategoryId;
	
	@ManyToOne(
			fetch=FetchType.LAZY, 
			targetEntity=DetailCategoryImpl.class)
		@JoinColumns({
		@JoinColumn(
				name = "detailcategory_id", 
				referencedColumnName = "id", 
				insertable = false, 
				updatable = false),
		@JoinColumn(name="organization_id",
				referencedColumnName="organization_id",
				insertable = false,
				updatable = false)
	})
	private DetailCategory detailcategory = null;
	
	@Column(name = "stockarticleunit_id", nullable = false)
	private int stockArticleUnitId;
	
	@ManyToOne(
			fetch=FetchType.LAZY, 
			targetEntity=StockArticleUnitImpl.class)
		@JoinColumns({
		@JoinColumn(name="stockarticleunit_id", 
				referencedColumnName="id", 
				insertable = false, 
				updatable = false),
		@JoinColumn(name="organization_id",
				referencedColumnName="organization_id",
				insertable = false,
				updatable = false)
	})
	private StockArticleUnit stockArticleUnit = null;
	
	/**
	 * Defaults to 0, so an article that never had setTara called is saved with 0 and getTara does
	 * not fail on unboxing.
	 */
	@Column(name = "tara")
	private Long tara = 0L;
	
	@Override
	public StockGroup getStockGroup() {
		
		return stockGroup;
	}

	@Override
	public void setStockGroup(StockGroup stockgroup) {
		// Null becomes 0 because the int column is not nullable; a group whose getId() is 7 stores
		// 7.
		this.stockGroupId = stockgroup != null ? stockgroup.getId() : 0;
		stockGroup = stockgroup;
	}
	
	@Override
	public DetailCategory getDetailCategory() {
		
		return detailcategory;
	}

	@Override
	public void setDetailCategory(DetailCategory detailcategory) {
		this.detailcategoryId = detailcategory != null ? detailcategory.getId() : 0;
		this.detailcategory = detailcategory;
	}
	
	@Override
	public StockArticleUnit getUnit() {
		
		return stockArticleUnit;
	}

	@Override
	public void setUnit(StockArticleUnit unit) {
		this.stockArticleUnitId = unit != null  ? unit.getId() : 0;
		this.stockArticleUnit = unit;
	}
	
	@Override
	public long getTara() {
		
		return tara;
	}

	@Override
	public void setTara(long tara) {
		this.tara = tara;
	}
}
