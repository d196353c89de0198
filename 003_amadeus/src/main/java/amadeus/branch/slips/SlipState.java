/*
 * Lists the states a slip can pass through, from creation to cancellation or transfer.
 */
package amadeus.branch.slips;

public enum SlipState
{
    CREATED, SEND2PRINTER, RECEIVED, SET2CANCEL, SET2CANCELAUTOMATIC, CANCELED,TRANSFERED;
}
