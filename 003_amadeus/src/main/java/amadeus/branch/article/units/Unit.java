/*
 * Unit domain object linking to a super and a sub unit, each with a conversion rule.
 */
package amadeus.branch.article.units;

public interface Unit extends amadeus.common.DomainObject {
	amadeus.branch.article.units.Unit getSuperUnit();
	amadeus.branch.article.units.ConversionRule getSuperConversion();
	amadeus.branch.article.units.Unit getSubUnit();
	amadeus.branch.article.units.ConversionRule getSubConversion();
}
