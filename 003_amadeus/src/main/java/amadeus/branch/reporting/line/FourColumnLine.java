/*
 * Declares no members of its own; it only names a kind of Line.
 */
package amadeus.branch.reporting.line;

public interface FourColumnLine extends Line {

}
