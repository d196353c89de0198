package amadeus.branch.documents.types;

/**
 * Enumeration for the document types
 * 
 * 
 */
public enum DocumentType {

  /**
   * Bill
   */
  BILL,

  /**
   * Reports
   */
  REPORT,

  /**
   * Bon
   */
  BON,

  /**
   * Screen
   */
  SCREEN

}
