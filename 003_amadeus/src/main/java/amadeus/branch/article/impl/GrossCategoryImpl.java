/*
 * Maps a gross category row and gives read access to the categories that belong to it. The list is
 * loaded lazily over a two-column join on category id and organization, and is handed out as an
 * array copy.
 */
package amadeus.branch.article.impl;

import amadeus.branch.article.Category;
import amadeus.branch.article.GrossCategory;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.AbstractDomainObject;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Gross category entity; its categories point to it through their grosscategory_id.
 */
@Entity(name = "GrossCategory")
@Table(name = "GrossCategories")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class GrossCategoryImpl extends AbstractDomainObject implements GrossCategory
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both join columns are read-only, so this side never writes the link; matching
	 * organization_id as well keeps categories of other organizations out of the list.
	 */
	@OneToMany(fetch = FetchType.LAZY, targetEntity = CategoryImpl.class)
	@JoinColumns({@JoinColumn(name = "grosscategory_id", referencedColumnName = "id", insertable = false, updatable = false),
	              @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private List<Category> categories;

	@Override
	public Category[] getCategories(ApplicationContext appctx)
	{
		// Returns a fresh array, so callers cannot change the mapped list through it; touching the
		// lazy list needs an open persistence session.
		return this.categories.toArray(new Category[this.categories.size()]);
	}
}
