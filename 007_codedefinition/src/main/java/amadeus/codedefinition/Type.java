/*
 * Fixed set of lowercase type constants; declaration order sets each constant's ordinal.
 */
package amadeus.codedefinition;

public enum Type {
	article, cat, detailcat, finance, financecat, grosscat, mec, mecgroup, pricelevel, sortorder, waiter;
}
