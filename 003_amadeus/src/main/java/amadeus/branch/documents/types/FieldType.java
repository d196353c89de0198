package amadeus.branch.documents.types;

/**
 * Enumeration for the field types
 * 
 * 
 */
public enum FieldType {

  /**
   * Integer
   */
  INTEGER,

  /**
   * Float
   */
  FLOAT,

  /**
   * Date
   */
  DATE,

  /**
   * Time
   */
  TIME,

  /**
   * Date Time
   */
  DATETIME,

  /**
   * String
   */
  STRING
}
