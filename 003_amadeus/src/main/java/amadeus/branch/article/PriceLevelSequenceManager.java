/*
 * Declares reading and setting the order of price levels, where the new order is given either as
 * PriceLevelObject values or as Integer values.
 */
package amadeus.branch.article;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

public interface PriceLevelSequenceManager extends BusinessService {

	PriceLevelObject[] getPriceLevelSequence(ApplicationContext applicationContext);

	void setPriceLevelSequence(ApplicationContext applicationContext, PriceLevelObject[] newOrder);

	void setPriceLevelSequence(ApplicationContext applicationContext, Integer[] priceLevelSequence);
}
