/*
 * Maps a row of StockArticleGroups to a stock group that belongs to one super group. The super
 * group id is the written column. The lazily loaded association reads the same column, joined with
 * organization_id, and is read-only.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.StockGroup;
import amadeus.branch.article.SuperStockGroup;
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

@Entity(name = "StockGroup")
@Table(name = "StockArticleGroups")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class StockGroupImpl extends AbstractDomainObject implements StockGroup {

	private static final long serialVersionUID = 1L;

	
	@Column(name = "stockarticlesupergroup_id", nullable = false)
	private int superStockGroupId;
	
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=SuperStockGroupImpl.class)
	@JoinColumns({
		@JoinColumn(
			name = "stockarticlesupergroup_id", 
			referencedColumnName = "id", 
			insertable = false, 
			updatable = false
		),
		@JoinColumn(name="organization_id",
			referencedColumnName="organization_id",
			insertable = false,
			updatable = false)
	}) 
	private SuperStockGroup superStockGroup = null;
	

	@Override
	public SuperStockGroup getSuperStockGroup() {
		return superStockGroup;
	}

	public void setSuperStockGroup(SuperStockGroup superStockGroup) {
		// Keeps the id column and the association in step; null stores 0 because the column is
		// declared not null and an int cannot hold null.
		this.superStockGroupId = superStockGroup != null ? superStockGroup.getId() : 0;
		this.superStockGroup = superStockGroup;
	}
}
