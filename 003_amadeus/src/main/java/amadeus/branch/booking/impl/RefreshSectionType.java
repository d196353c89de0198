/*
 * Scope of a refresh: the slip, the table, or both.
 */
package amadeus.branch.booking.impl;

public enum RefreshSectionType {
    SLIP, TABLE, ALL
}
