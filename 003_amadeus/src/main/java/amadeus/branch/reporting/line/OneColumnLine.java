/*
 * Adds nothing to Line; TwoColumnLine extends it with a balance.
 */
package amadeus.branch.reporting.line;

public interface OneColumnLine extends Line {

}
