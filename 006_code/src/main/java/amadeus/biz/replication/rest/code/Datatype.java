/*
 * Maps the XML values details and overview to the two request types.
 */
package amadeus.biz.replication.rest.code;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "datatype", namespace = "http://www.amadeus-software.at/replication")
@XmlEnum
public enum Datatype
{

  @XmlEnumValue("details")
  DETAILS("details"), @XmlEnumValue("overview")
  OVERVIEW("overview");
  private final String value;

  Datatype(String text)
  {value = text;}

  public String value()
  {return value;}

  /**
   * Returns the constant whose stored text equals the argument exactly; "overview" yields
   * OVERVIEW, while "OVERVIEW" or null throws IllegalArgumentException.
   */
  public static Datatype fromValue(String text)
  {
    for (Datatype c : values())
    {
      if (c.value.equals(text))
        return c;
    }
    throw new IllegalArgumentException(text);
  }

}
