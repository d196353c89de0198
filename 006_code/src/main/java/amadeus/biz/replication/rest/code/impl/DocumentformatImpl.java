package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Documentformat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for documentformat complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentformat", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "criteria",
    "dataset"
})
public class DocumentformatImpl implements Documentformat {

  // Both elements are required by the schema. Without validation they may be null.
  @XmlElement(required = true)
  protected String criteria;
  @XmlElement(required = true)
  protected String dataset;
  // A primitive int, so a missing sort attribute reads as 0.
  @XmlAttribute(name = "sort", required = true)
  protected int sort;
  // Optional attribute, null when absent.
  @XmlAttribute(name = "fontsize")
  protected Integer fontsize;

  /**
   * Gets the value of the criteria property.
   *
   * @return
   *     possible object is
   *     {@link String }
   *
   */
  @Override
  public String getCriteria() {
    return criteria;
  }

  /**
   * Sets the value of the criteria property.
   *
   * @param value
   *     allowed object is
   *     {@link String }
   *
   */
  @Override
  public void setCriteria(String value) {
    this.criteria = value;
  }

  /**
   * Gets the value of the dataset property.
   *
   * @return
   *     possible object is
   *     {@link String }
   *
   */
  @Override
  public String getDataset() {
    return dataset;
  }

  /**
   * Sets the value of the dataset property.
   *
   * @param value
   *     allowed object is
   *     {@link String }
   *
   */
  @Override
  public void setDataset(String value) {
    this.dataset = value;
  }

  /**
   * Gets the value of the sort property.
   *
   */
  @Override
  public int getSort() {
    return sort;
  }

  /**
   * Sets the value of the sort property.
   *
   */
  @Override
  public void setSort(int value) {
    this.sort = value;
  }

  /**
   * Gets the value of the fontsize property.
   *
   * @return
   *     possible object is
   *     {@link Integer }
   *
   */
  @Override
  public Integer getFontsize() {
    return fontsize;
  }

  /**
   * Sets the value of the fontsize property.
   *
   * @param value
   *     allowed object is
   *     {@link Integer }
   *
   */
  @Override
  public void setFontsize(Integer value) {
    this.fontsize = value;
  }

}
