/*
 * Maps the bon type strings used in XML to enum constants and back, and each constant stores its
 * exact XML spelling.
 */
package amadeus.biz.replication.rest.code;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "bontype", namespace = "http://www.amadeus-software.at/replication")
@XmlEnum
public enum Bontype
{

  @XmlEnumValue("accumulation")
  ACCUMULATION("accumulation"), @XmlEnumValue("single")
  SINGLE("single"), @XmlEnumValue("chain")
  CHAIN("chain"), @XmlEnumValue("summation")
  SUMMATION("summation"), @XmlEnumValue("accumulationsingle")
  ACCUMULATIONSINGLE("accumulationsingle"), @XmlEnumValue("amadeussum")
  AMADEUSSUM("amadeussum"), @XmlEnumValue("amadeusaccsingle")
  AMADEUSACCSINGLE("amadeusaccsingle");
  private final String value;

  Bontype(String text)
  {value = text;}

  public String value()
  {return value;}

  /**
   * Scans the constants in declaration order and returns the first exact, case-sensitive match;
   * fromValue("chain") passes ACCUMULATION and SINGLE and returns CHAIN, while "Chain" or null
   * throws IllegalArgumentException.
   */
  public static Bontype fromValue(String text)
  {
    for (Bontype c : values())
    {
      if (c.value.equals(text))
        return c;
    }
    throw new IllegalArgumentException(text);
  }

}
