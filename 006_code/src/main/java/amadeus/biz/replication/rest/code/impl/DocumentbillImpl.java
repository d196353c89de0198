package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Billtype;
import amadeus.biz.replication.rest.code.Documentbill;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for documentbill complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentbill", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "billtype",
    "printer",
    "drawer",
    "autofinance"
})
public class DocumentbillImpl implements Documentbill {

  // A required enum, serialized as its string name.
  @XmlElement(required = true)
  @XmlSchemaType(name = "string")
  protected Billtype billtype;
  // A primitive int, so an absent printer element reads as 0. The boxed drawer and autofinance
  // fields stay null instead.
  protected int printer;
  protected Integer drawer;
  protected Integer autofinance;

  /**
   * Gets the value of the billtype property.
   *
   * @return
   *     possible object is
   *     {@link Billtype }
   *
   */
  @Override
  public Billtype getBilltype() {
    return billtype;
  }

  /**
   * Sets the value of the billtype property.
   *
   * @param value
   *     allowed object is
   *     {@link Billtype }
   *
   */
  @Override
  public void setBilltype(Billtype value) {
    this.billtype = value;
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
   * Gets the value of the drawer property.
   *
   * @return
   *     possible object is
   *     {@link Integer }
   *
   */
  @Override
  public Integer getDrawer() {
    return drawer;
  }

  /**
   * Sets the value of the drawer property.
   *
   * @param value
   *     allowed object is
   *     {@link Integer }
   *
   */
  @Override
  public void setDrawer(Integer value) {
    this.drawer = value;
  }

  /**
   * Gets the value of the autofinance property.
   *
   * @return
   *     possible object is
   *     {@link Integer }
   *
   */
  @Override
  public Integer getAutofinance() {
    return autofinance;
  }

  /**
   * Sets the value of the autofinance property.
   *
   * @param value
   *     allowed object is
   *     {@link Integer }
   *
   */
  @Override
  public void setAutofinance(Integer value) {
    this.autofinance = value;
  }

}
