package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Documentdesign;
import amadeus.biz.replication.rest.code.Documentsection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for documentdesign complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentdesign", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "section"
})
public class DocumentdesignImpl implements Documentdesign {

  // Marked required, yet the getter still returns an empty list when no section was read.
  // Validation alone enforces at least one section.
  @XmlElement(required = true,
      type = DocumentsectionImpl.class)
  protected List<Documentsection> section;
  @XmlAttribute(name = "type", required = true)
  protected String type;

  /**
   * Gets the value of the section property.
   *
   * <p>
   * This accessor method returns a reference to the live list,
   * not a snapshot. Therefore any modification you make to the
   * returned list will be present inside the JAXB object.
   * This is why there is not a <CODE>set</CODE> method for the section property.
   *
   * <p>
   * For example, to add a new item, do as follows:
   * <pre>
   *    getSection().add(newItem);
   * </pre>
   *
   *
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link DocumentsectionImpl }
   *
   *
   */
  @Override
  public List<Documentsection> getSection() {
    // The list is created lazily and returned live, so changes made through it are marshalled.
    if (section == null) {
      section = new ArrayList<Documentsection>();
    }
    return this.section;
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

}
