package amadeus.branch.article;

import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.common.ApplicationContext;
import amadeus.common.Organization;

import java.util.List;

/**
 * A recipe of a {@link SalesArticle} for a menu card and site, made up of other SalesArticles.
 *
 */
public interface Recipe {

	int getId();

	Organization getOrganization();

	SalesArticle getSalesArticle();

	MenuCard getMenuCard();

	Site getSite();

	/**
	 * The three int arguments are the ids of the sales article, the menu card and the site.
	 */
	List getSubSalesArticles(ApplicationContext applicationContext, int salesarticleid, int menucardid, int siteid);

}
