/*
 * Public class in the masterdata package that declares no members.
 */
package amadeus.qnips.masterdata;

public class test {
}
