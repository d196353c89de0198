/*
 * JPA entity for a tag, cached and loaded without a proxy like its category. The category id is
 * held twice: once as a writable column, and once as a read-only lazy many-to-one on category id
 * plus organization id. setCategory therefore has to keep both in step.
 */
package amadeus.branch.article.tagging.impl;

@javax.persistence.Entity(name = "Tag")
@javax.persistence.Table(name = "Tags")
@org.hibernate.annotations.Proxy(lazy = false)
@org.hibernate.annotations.Cache(usage=org.hibernate.annotations.CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class TagImpl extends amadeus.common.impl.AbstractDomainObject implements amadeus.branch.article.tagging.Tag {

	private static final long serialVersionUID = 1L;

	@javax.persistence.Column(name = "tagcategory_id")
	private Integer tagCategoryId;

	@javax.persistence.ManyToOne(fetch = javax.persistence.FetchType.LAZY, targetEntity = amadeus.branch.article.tagging.impl.TagCategoryImpl.class)
	@javax.persistence.JoinColumns(value = {@javax.persistence.JoinColumn(name = "tagcategory_id", referencedColumnName = "id", insertable = false, updatable = false),
			@javax.persistence.JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
	private amadeus.branch.article.tagging.TagCategory tagCategory;

	@Override
	public amadeus.branch.article.tagging.TagCategory getCategory() {
		return tagCategory;
	}

	@Override
	public void setCategory(amadeus.branch.article.tagging.TagCategory cat) {
		// Copy the id first so the writable column follows the object; a null category clears
		// both.
		this.tagCategoryId = cat != null ? cat.getId() : null;
		this.tagCategory = cat;
	}

}
