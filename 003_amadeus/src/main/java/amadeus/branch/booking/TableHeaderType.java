/*
 * Four header kinds, read and set through getType and setType on both header interfaces.
 */
package amadeus.branch.booking;

public enum TableHeaderType {
    STANDARD, DIRECTSALE, WAITER, BILL
}
