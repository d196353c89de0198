package amadeus.branch.documents.types;

/**
 * Representation of bill types
 * 
 * 
 */
public enum BillType {
  /**
   * The NoBill Billtype will not create any bill.
   */
  NO_BILL,

  /**
   * The Bill Billtype will create a bill.
   */
  BILL,

  /**
   * The COMPRESSION_STANDARD Billtype will create a bill.
   */
  COMPRESSION_STANDARD,

  /**
   * The COMPRESSION_MODIFIED Billtype will create a bill.
   */
  COMPRESSION_MODIFIED,

}
