/*
 * Persistent detail category in DetailCategories, tied to a parent category. The writable
 * category_id column and the eagerly loaded read-only join on category id plus organization id are
 * kept in step by setCategory, so the parent comes with every read of the row.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.Category;
import amadeus.branch.article.DetailCategory;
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

@Entity(name="DetailCategory")
@Table(name="DetailCategories")
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class DetailCategoryImpl extends AbstractDomainObject implements DetailCategory{

	private static final long serialVersionUID = 1L;
	
	
	/** Vaterkategorie */
	@Column(name="category_id", nullable=false)
	private int categoryId;
	/**
	 * Both join columns are read-only, so only categoryId writes the link; the parent is found
	 * within the same organization.
	 */
	@ManyToOne(targetEntity=CategoryImpl.class, fetch=FetchType.EAGER)
	@JoinColumns(value= {
			@JoinColumn(
					name="category_id", referencedColumnName="id", 
					insertable=false, updatable=false),
			@JoinColumn(
					name="organization_id", referencedColumnName="organization_id", 
					insertable=false, updatable=false)
			}
	)
	private Category category = null;
	
	@Override
	public Category getCategory() {
		return this.category;
	}

	
	/**
	 * cat must not be null, since its id is read before the object is stored.
	 */
	public void setCategory(Category cat) {
		this.categoryId = cat.getId();
		this.category = cat;
	}
}
