package amadeus.branch.documents.types;

/**
 * Representation of screen types
 * 
 * 
 */
public enum ScreenType {
  
  /**
   * NoScreen
   */
  NO_SCREEN,
  
  /**
   * Screen
   */
  SCREEN
}
