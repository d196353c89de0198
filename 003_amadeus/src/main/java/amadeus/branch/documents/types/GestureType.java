package amadeus.branch.documents.types;

/**
 * Enumeration for the available gesture types
 * 
 * 
 */
public enum GestureType {
  /**
   * Standard gesture.
   */
  STANDARD

}
