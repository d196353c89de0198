package amadeus.branch.article.units;

/***
 * A conversion rule always lives between two units.
 */
public interface ConversionRule extends amadeus.common.BusinessService {
	/**
	 * Gives the conversion as a String for one pair of units.
	 */
	String convert(amadeus.branch.article.units.Unit fromUnit, amadeus.branch.article.units.Unit toUnit);
}
