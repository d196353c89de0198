/*
 * Describes one revenue query entirely as attributes, so the type needs no propOrder. view is the
 * only required attribute; the others are optional and are left out of the XML when null.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Revenuerequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "revenuerequest", namespace = "http://www.amadeus-software.at/replication")
public class RevenuerequestImpl implements Revenuerequest {

  @XmlAttribute(name = "businessdate")
  @XmlSchemaType(name = "date")
  protected XMLGregorianCalendar businessdate;
  /**
   * Integer rather than int so that absence can be represented: a null zcount omits the attribute,
   * while 0 writes zcount="0".
   */
  @XmlAttribute(name = "zcount")
  protected Integer zcount;
  /**
   * Marked required only for schema generation; the setter accepts null and nothing in this class
   * checks for it.
   */
  @XmlAttribute(name = "view", required = true)
  protected String view;
  /**
   * Kept as a String, unlike the Integer document and bill numbers, so JAXB reads and writes it as
   * text without numeric conversion.
   */
  @XmlAttribute(name = "tablenumber")
  protected String tablenumber;
  @XmlAttribute(name = "documentnumber")
  protected Integer documentnumber;
  @XmlAttribute(name = "billnumber")
  protected Integer billnumber;

  @Override
  public XMLGregorianCalendar getBusinessdate() {
    return businessdate;
  }

  @Override
  public void setBusinessdate(final XMLGregorianCalendar value) {
    businessdate = value;
  }

  @Override
  public Integer getZcount() {
    return zcount;
  }

  @Override
  public void setZcount(final Integer value) {
    zcount = value;
  }

  @Override
  public String getView() {
    return view;
  }

  @Override
  public void setView(final String value) {
    view = value;
  }

  @Override
  public String getTablenumber() {
    return tablenumber;
  }

  @Override
  public void setTablenumber(final String value) {
    tablenumber = value;
  }

  @Override
  public Integer getDocumentnumber() {
    return documentnumber;
  }

  @Override
  public void setDocumentnumber(final Integer value) {
    documentnumber = value;
  }

  @Override
  public Integer getBillnumber() {
    return billnumber;
  }

  @Override
  public void setBillnumber(final Integer value) {
    billnumber = value;
  }

}
