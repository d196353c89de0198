/*
 * Domain object for a tag category, exposing its tags as an array.
 */
package amadeus.branch.article.tagging;

public interface TagCategory extends amadeus.common.DomainObject {
	amadeus.branch.article.tagging.Tag[] getTags();
}
