package amadeus.branch.documents;

import amadeus.branch.documents.types.GestureType;

import java.util.Map;

/**
 * A string map with extra metadata: a mandatory flag per entry, a numeric format id, a type name
 * and an XML form.
 */
public interface DataSet extends Map<String, String> {

  /** 
   * Associates the specified value with the specified key in this map.
   * 
   * @param key key with which the specified value is to be associated.
   * @param value the value to associate with the key.
   * @param mandatory whether the value is mandatory.
   * @return previous value associated with the key.
   */
  public String put(String key, String value, boolean mandatory);
  
  
  /**
   * Re-declared so it sits beside the three-argument form; the mandatory flag it uses is left to
   * the implementation.
   */
  @Override
  public String put(String key, String value);
  
  
  /** 
   * Associates the specified value with the specified key as a mandatory value.
   * 
   * @param key key with which the specified value is to be associated.
   * @param value the value to associate with the key.
   */
  public void setMandatory(String key, String value);
  
  
  /** 
   * Inserts the specified action into this map.
   * 
   * @param action the event type associated to the specified action.
   * @param value the action associated with the specified event type.
   */
  public void setAction(GestureType action, String value);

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
