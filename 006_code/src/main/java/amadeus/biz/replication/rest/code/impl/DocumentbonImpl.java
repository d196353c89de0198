package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Bontype;
import amadeus.biz.replication.rest.code.Documentbon;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for documentbon complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentbon", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "bontype",
    "printer",
    "mainmonitor",
    "sidemonitor"
})
public class DocumentbonImpl implements Documentbon {

  // A required enum, serialized as its string name.
  @XmlElement(required = true)
  @XmlSchemaType(name = "string")
  protected Bontype bontype;
  // A primitive int, so an absent printer reads as 0. The monitor fields are boxed and may be
  // null.
  protected int printer;
  protected Integer mainmonitor;
  protected Integer sidemonitor;

  /**
   * Gets the value of the bontype property.
   *
   * @return
   *     possible object is
   *     {@link Bontype }
   *
   */
  @Override
  public Bontype getBontype() {
    return bontype;
  }

  /**
   * Sets the value of the bontype property.
   *
   * @param value
   *     allowed object is
   *     {@link Bontype }
   *
   */
  @Override
  public void setBontype(Bontype value) {
    this.bontype = value;
  }

  /**
   * Gets the value of the printer property.
   *
   */
  @Override
  public int getPrinter() {
    return printer;
  }

  /**
   * Sets the value of the printer property.
   *
   */
  @Override
  public void setPrinter(int value) {
    this.printer = value;
  }

  /**
   * Gets the value of the mainmonitor property.
   *
   * @return
   *     possible object is
   *     {@link Integer }
   *
   */
  @Override
  public Integer getMainmonitor() {
    return mainmonitor;
  }

  /**
   * Sets the value of the mainmonitor property.
   *
   * @param value
   *     allowed object is
   *     {@link Integer }
   *
   */
  @Override
  public void setMainmonitor(Integer value) {
    this.mainmonitor = value;
  }

  /**
   * Gets the value of the sidemonitor property.
   *
   * @return
   *     possible object is
   *     {@link Integer }
   *
   */
  @Override
  public Integer getSidemonitor() {
    return sidemonitor;
  }

  /**
   * Sets the value of the sidemonitor property.
   *
   * @param value
   *     allowed object is
   *     {@link Integer }
   *
   */
  @Override
  public void setSidemonitor(Integer value) {
    this.sidemonitor = value;
  }

}
