package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Document;
import amadeus.biz.replication.rest.code.Documentbill;
import amadeus.biz.replication.rest.code.Documentbon;
import amadeus.biz.replication.rest.code.Documentdesign;
import amadeus.biz.replication.rest.code.Documentreport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for document complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "document", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "description",
    "image",
    "type",
    "template",
    "copy1",
    "copy2",
    "copy3",
    "bon",
    "bill",
    "report",
    "design"
})
public class DocumentImpl implements Document {

  protected String description;
  protected String image;
  // This is the only required element of a document. It is a free string, not an enum.
  @XmlElement(required = true)
  protected String type;
  // Optional integers. Each is null when the element is missing.
  protected Integer template;
  protected Integer copy1;
  protected Integer copy2;
  protected Integer copy3;
  // The concrete class is needed for unmarshalling. The setters cast to it, so other
  // implementations of the interface fail.
  @XmlElement(type = DocumentbonImpl.class)
  protected DocumentbonImpl bon;
  @XmlElement(type = DocumentbillImpl.class)
  protected DocumentbillImpl bill;
  @XmlElement(type = DocumentreportImpl.class)
  protected DocumentreportImpl report;
  @XmlElement(type = DocumentdesignImpl.class)
  protected DocumentdesignImpl design;
  // A primitive int, so an absent number reads as 0.
  @XmlAttribute(name = "number", required = true)
  protected int number;
  @XmlAttribute(name = "newnumber")
  protected Integer newnumber;
  @XmlAttribute(name = "name", required = true)
  protected String name;
  // A primitive boolean, so an absent active attribute reads as false.
  @XmlAttribute(name = "active", required = true)
  protected boolean active;

  /**
   * Gets the value of the description property.
   *
   * @return
   *     possible object is
   *     {@link String }
   *
   */
  @Override
  public String getDescription() {
    return description;
  }

  /**
   * Sets the value of the description property.
   *
   * @param value
   *     allowed object is
   *     {@link String }
   *
   */
  @Override
  public void setDescription(String value) {
    this.description = value;
  }

  /**
   * Gets the value of the image property.
   *
   * @return
   *     possible object is
   *     {@link String }
   *
   */
  @Override
  public String getImage() {
    return image;
  }

  /**
   * Sets the value of the image property.
   *
   * @param value
   *     allowed object is
   *     {@link String }
   *
   */
  @Override
  public void setImage(String value) {
    this.image = value;
  }

  /**
   * Gets the value of the type property.
   *
   * @return
   *     possible object is
   *     {@link String }
   *
   */
  @Override
  public String getType() {
    return type;
  }

  /**
   * Sets the value of the type property.
   *
   * @param value
   *     allowed object is
   *     {@link String }
   *
   */
  @Override
  public void setType(String value) {
    this.type = value;
  }

  /**
   * Gets the value of the template property.
   *
   * @return
   *     possible object is
   *     {@link Integer }
   *
   */
  @Override
  public Integer getTemplate() {
    return template;
  }

  /**
   * Sets the value of the template property.
   *
   * @param value
   *     allowed object is
   *     {@link Integer }
   *
   */
  @Override
  public void setTemplate(Integer value) {
    this.template = value;
  }

  /**
   * Gets the value of the copy1 property.
   *
   * @return
   *     possible object is
   *     {@link Integer }
   *
   */
  @Override
  public Integer getCopy1() {
    return copy1;
  }

  /**
   * Sets the value of the copy1 property.
   *
   * @param value
   *     allowed object is
   *     {@link Integer }
   *
   */
  @Override
  public void setCopy1(Integer value) {
    this.copy1 = value;
  }

  /**
   * Gets the value of the copy2 property.
   *
   * @return
   *     possible object is
   *     {@link Integer }
   *
   */
  @Override
  public Integer getCopy2() {
    return copy2;
  }

  /**
   * Sets the value of the copy2 property.
   *
   * @param value
   *     allowed object is
   *     {@link Integer }
   *
   */
  @Override
  public void setCopy2(Integer value) {
    this.copy2 = value;
  }

  /**
   * Gets the value of the copy3 property.
   *
   * @return
   *     possible object is
   *     {@link Integer }
   *
   */
  @Override
  public Integer getCopy3() {
    return copy3;
  }

  /**
   * Sets the value of the copy3 property.
   *
   * @param value
   *     allowed object is
   *     {@link Integer }
   *
   */
  @Override
  public void setCopy3(Integer value) {
    this.copy3 = value;
  }

  /**
   * Gets the value of the bon property.
   *
   * @return
   *     possible object is
   *     {@link DocumentbonImpl }
   *
   */
  @Override
  public Documentbon getBon() {
    return bon;
  }

  /**
   * Sets the value of the bon property.
   *
   * @param value
   *     allowed object is
   *     {@link DocumentbonImpl }
   *
   */
  @Override
  public void setBon(Documentbon value) {
    // This throws ClassCastException unless the value is a DocumentbonImpl. Null is accepted.
    this.bon = (DocumentbonImpl) value;
  }

  /**
   * Gets the value of the bill property.
   *
   * @return
   *     possible object is
   *     {@link DocumentbillImpl }
   *
   */
  @Override
  public Documentbill getBill() {
    return bill;
  }

  /**
   * Sets the value of the bill property.
   *
   * @param value
   *     allowed object is
   *     {@link DocumentbillImpl }
   *
   */
  @Override
  public void setBill(Documentbill value) {
    // This throws ClassCastException unless the value is a DocumentbillImpl. Null is accepted.
    this.bill = (DocumentbillImpl) value;
  }

  /**
   * Gets the value of the report property.
   *
   * @return
   *     possible object is
   *     {@link DocumentreportImpl }
   *
   */
  @Override
  public Documentreport getReport() {
    return report;
  }

  /**
   * Sets the value of the report property.
   *
   * @param value
   *     allowed object is
   *     {@link DocumentreportImpl }
   *
   */
  @Override
  public void setReport(Documentreport value) {
    // This throws ClassCastException unless the value is a DocumentreportImpl. Null is accepted.
    this.report = (DocumentreportImpl) value;
  }

  /**
   * Gets the value of the design property.
   *
   * @return
   *     possible object is
   *     {@link DocumentdesignImpl }
   *
   */
  @Override
  public Documentdesign getDesign() {
    return design;
  }

  /**
   * Sets the value of the design property.
   *
   * @param value
   *     allowed object is
   *     {@link DocumentdesignImpl }
   *
   */
  @Override
  public void setDesign(Documentdesign value) {
    // This throws ClassCastException unless the value is a DocumentdesignImpl. Null is accepted.
    this.design = (DocumentdesignImpl) value;
  }

  /**
   * Gets the value of the number property.
   *
   */
  @Override
  public int getNumber() {
    return number;
  }

  /**
   * Sets the value of the number property.
   *
   */
  @Override
  public void setNumber(int value) {
    this.number = value;
  }

  /**
   * Gets the value of the newnumber property.
   *
   * @return
   *     possible object is
   *     {@link Integer }
   *
   */
  @Override
  public Integer getNewnumber() {
    return newnumber;
  }

  /**
   * Sets the value of the newnumber property.
   *
   * @param value
   *     allowed object is
   *     {@link Integer }
   *
   */
  @Override
  public void setNewnumber(Integer value) {
    this.newnumber = value;
  }

  /**
   * Gets the value of the name property.
   *
   * @return
   *     possible object is
   *     {@link String }
   *
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Sets the value of the name property.
   *
   * @param value
   *     allowed object is
   *     {@link String }
   *
   */
  @Override
  public void setName(String value) {
    this.name = value;
  }

  /**
   * Gets the value of the active property.
   *
   */
  @Override
  public boolean isActive() {
    return active;
  }

  /**
   * Sets the value of the active property.
   *
   */
  @Override
  public void setActive(boolean value) {
    this.active = value;
  }

}
