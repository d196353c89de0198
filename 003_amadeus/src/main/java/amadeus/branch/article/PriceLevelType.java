/*
 * The two kinds of price level that PriceLevelObject can carry.
 */
package amadeus.branch.article;

public enum PriceLevelType {

	SYSTEM,
	GESTURE;
}
