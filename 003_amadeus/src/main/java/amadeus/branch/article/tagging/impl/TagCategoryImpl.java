/*
 * JPA entity for a tag category, loaded without a proxy and held in Hibernate's second-level
 * cache. Its tags come from a lazy one-to-many list, which getTags copies into an array.
 */
package amadeus.branch.article.tagging.impl;

/***
 * Maps to the table "TagCategories"
 */
@javax.persistence.Entity(name = "TagCategory")
@javax.persistence.Table(name = "TagCategories")
@org.hibernate.annotations.Proxy(lazy = false)
@org.hibernate.annotations.Cache(usage=org.hibernate.annotations.CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class TagCategoryImpl extends amadeus.common.impl.AbstractDomainObject implements amadeus.branch.article.tagging.TagCategory {

	private static final long serialVersionUID = 1L;

	/**
	 * Tags match on category id and organization id together, and both join columns are read-only
	 * in this mapping.
	 */
	@javax.persistence.OneToMany(
			cascade = javax.persistence.CascadeType.ALL, fetch = javax.persistence.FetchType.LAZY, targetEntity = amadeus.branch.article.tagging.impl.TagImpl.class)
	@javax.persistence.JoinColumns(value = {@javax.persistence.JoinColumn(name = "tagcategory_id", referencedColumnName = "id", insertable = false, updatable = false),
			@javax.persistence.JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
	private java.util.List<amadeus.branch.article.tagging.impl.TagImpl> tags;

	@Override
	public amadeus.branch.article.tagging.Tag[] getTags() {
		// A null list gives null, not an empty array.
		if (tags == null) {
			return null;
		} else {
			return tags.toArray(new amadeus.branch.article.tagging.Tag[tags.size()]);
		}
	}
	
}
