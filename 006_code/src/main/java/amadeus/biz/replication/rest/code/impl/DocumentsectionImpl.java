package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Documentformat;
import amadeus.biz.replication.rest.code.Documentsection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for documentsection complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentsection", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "format"
})
public class DocumentsectionImpl implements Documentsection {

  // Marked required, but the getter returns an empty list when no format element was read.
  @XmlElement(required = true,
      type = DocumentformatImpl.class)
  protected List<Documentformat> format;
  // Both attributes are primitive ints, so a missing value reads as 0.
  @XmlAttribute(name = "sort", required = true)
  protected int sort;
  @XmlAttribute(name = "number", required = true)
  protected int number;

  /**
   * Gets the value of the format property.
   *
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the format property.
   *
   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getFormat().add(newItem);
   * </pre>
   *
   *
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link DocumentformatImpl }
   *
   *
   */
  @Override
  public List<Documentformat> getFormat() {
    // The list is created lazily and the live list is returned, never null.
    if (format == null) {
      format = new ArrayList<Documentformat>();
    }
    return this.format;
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

}
