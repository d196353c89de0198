package amadeus.branch.documents.types;

/**
 * Representation of bon types
 * 
 * 
 */
public enum BonType {
  /**
   * The NoBon Bontype will not create any bon.
   */
  NO_BON,

  /**
   * The Summation Bontype will create a summation bon.
   */
  SUMMATION,

  /**
   * The AmadeusSum Bontype will create a Amadeus summation bon.
   */
  AMADEUS_SUM,

  /**
   * The Accumulation Bontype will create a summation bon.
   */
  ACCUMULATION,

  /**
   * The Menubon Bontype will create a menu bon.
   */
  MENUBON,

  /**
   * The Single Bontype will create single bons for each orderline.
   */
  SINGLE,

  /**
   * The ACCUMULATED_SINGLE Bontype will create accumulated single bons.
   */
  ACCUMULATED_SINGLE,

  /**
   * The Chain bontype will create a chainbon.
   */
  CHAIN,

  /**
   * The AmadeusAccumulatedSingle Bontype will create a amadeus accumulated
   * single bon.
   */
  AMADEUS_ACC_SINGLE
}
