package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Documentreport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for documentreport complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentreport", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "functionnumber",
    "printertype"
})
public class DocumentreportImpl implements Documentreport {

  // Kept as a string although it is named a number, so no numeric parsing happens here.
  @XmlElement(required = true)
  protected String functionnumber;
  // A primitive int, so an absent element reads as 0.
  protected int printertype;

  /**
   * Gets the value of the functionnumber property.
   *
   * @return
   *     possible object is
   *     {@link String }
   *
   */
  @Override
  public String getFunctionnumber() {
    return functionnumber;
  }

  /**
   * Sets the value of the functionnumber property.
   *
   * @param value
   *     allowed object is
   *     {@link String }
   *
   */
  @Override
  public void setFunctionnumber(String value) {
    this.functionnumber = value;
  }

  /**
   * Gets the value of the printertype property.
   *
   */
  @Override
  public int getPrintertype() {
    return printertype;
  }

  /**
   * Sets the value of the printertype property.
   *
   */
  @Override
  public void setPrintertype(int value) {
    this.printertype = value;
  }

}
