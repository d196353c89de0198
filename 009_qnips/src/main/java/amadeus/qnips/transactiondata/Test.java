/*
 * Public class in the transactiondata package that declares no members.
 */
package amadeus.qnips.transactiondata;

public class Test {
}
