/*
 * Declares a serializable DD mode setting for a sales article per menu card and site, with an
 * active flag, the DDMode, a terminal and a waiter acting as tapster.
 */
package amadeus.branch.article;

import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.common.Organization;

import java.io.Serializable;

public interface SalesArticleDDMode extends Serializable {

	int getId();

	Organization getOrganization();

	boolean isActive();

	void setActive(boolean active);

	SalesArticle getArticle();

	MenuCard getMenuCard();

	Site getSite();

	DDMode getDDMode();

	void setDDMode(DDMode ddMode);

	Terminal getDD();

	void setDD(Terminal dd);

	Waiter getTapster();

	void setTapster(Waiter tapster);
}
