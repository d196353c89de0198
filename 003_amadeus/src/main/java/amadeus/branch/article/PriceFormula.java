/*
 * Declares a price formula made of a base price level, a long factor and a long addition, with a
 * list of specialized formulas. getPrice takes a session and a sales article price, and a flag
 * limits use to main articles.
 */
package amadeus.branch.article;

import amadeus.branch.AmadeusSession;
import amadeus.common.ApplicationContext;
import amadeus.common.DomainObject;

import java.util.List;

public interface PriceFormula extends DomainObject {

	PriceLevelObject getBasePrice();

	void setBasePrice(PriceLevelObject basePrice);

	long getFactor();

	void setFactor(long factor);

	long getAddition();

	void setAddition(long addition);

	long getPrice(ApplicationContext applicationContext, AmadeusSession amadeusSession, SalesArticlePrice salesArticlePrice);

	List<SpecializedPriceFormula> getSpecializedFormulas();

	boolean useForMainArticleOnly();

	void setForMainArticleOnly(boolean mainArticleOnly);

}
