/*
 * Declares a price level with a code, a SYSTEM or GESTURE type and a price formula.
 */
package amadeus.branch.article;

import amadeus.common.DomainObject;

public interface PriceLevelObject extends DomainObject {

	PriceFormula getFormula();

	void setFormula(PriceFormula formula);

	PriceLevelType getType();

	void setType(PriceLevelType type);

	String getCode();

	void setCode(String code);
}
