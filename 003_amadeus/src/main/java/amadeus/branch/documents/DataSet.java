package amadeus.branch.documents;

import amadeus.branch.documents.types.GestureType;

import java.util.Map;

/**
 * A string map with extra metadata: a mandatory flag, a numeric format id, a type name and an XML
 * form.
 */
public interface DataSet extends Map<String, String> {

  /** 
   * Associates the specified value with the specified key in this map.
   * 
   * @param key key with which the specified value is to be associated.
   * @param value the value to associate with the key.
   * @param escape whether the value is stored XML-escaped; false stores it as given.
   * @return previous value associated with the key.
   */
  public String put(String key, String value, boolean escape);
  
  
  /**
   * Re-declared so it sits beside the three-argument form; whether it escapes the value is left
   * to the implementation.
   */
  @Override
  public String put(String key, String value);
  
  
  /** 
   * Marks this data set as mandatory, with text as its mandatory code and formacode as its
   * mandatory descriptor.
   * 
   * @param text the mandatory code.
   * @param formacode the mandatory descriptor.
   */
  public void setMandatory(String text, String formacode);
  
  
  /** 
   * Inserts the specified action into this map.
   * 
   * @param gestureType the gesture the action is associated with.
   * @param action the action associated with the gesture.
   */
  public void setAction(GestureType gestureType, String action);

  /** 
   * @return the format identifier for this <code>DataSet</code>.
   */
  public int getFormat();

  
  /** 
   * Sets the format identifier for this <code>DataSet</code>.
   * 
   * @param format the format identifier to set.
   */
  public void setFormat(int format);

  /**
   * Gets the format type for this <code>DataSet</code>.
   * 
   * @return the type.
   */
  public String getType();
  
  /**
   * Sets the format type for this <code>DataSet</code>.
   *
   * @param type the type to set.
   */
  public void setType(String type);
  
  
  /**
   * Converts this <code>DataSet</code> object into its XML representation.
   * 
   * @return the XML representation.
   */
  public String toXml();
  
}
