/*
 * Maps the XML value accumulation to the only constant, ACCUMULATION, and back.
 */
package amadeus.biz.replication.rest.code;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "billtype", namespace = "http://www.amadeus-software.at/replication")
@XmlEnum
public enum Billtype
{

  @XmlEnumValue("accumulation")
  ACCUMULATION("accumulation");
  private final String value;

  Billtype(String text)
  {value = text;}

  public String value()
  {return value;}

  /**
   * Compares the text case-sensitively against each constant, so only "accumulation" succeeds; any
   * other text, null included, throws IllegalArgumentException.
   */
  public static Billtype fromValue(String text)
  {
    for (Billtype c : values())
    {
      if (c.value.equals(text))
        return c;
    }
    throw new IllegalArgumentException(text);
  }

}
