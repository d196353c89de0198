/*
 * Domain object for a tag that gets and sets its category.
 */
package amadeus.branch.article.tagging;

public interface Tag extends amadeus.common.DomainObject {
	TagCategory getCategory();

	void setCategory(TagCategory tCategory);
}
