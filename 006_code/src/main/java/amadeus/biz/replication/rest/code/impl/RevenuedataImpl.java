/*
 * Holds revenue results as two repeated child elements, revenue entries first and then failure
 * entries. Both lists are created lazily by their getters, and callers fill them. Each failure
 * carries a message as text and a code attribute.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Revenuedata;
import amadeus.biz.replication.rest.code.Revenuetype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "revenuedata", namespace = "http://www.amadeus-software.at/replication", propOrder = { "revenue", "failure" })
public class RevenuedataImpl implements Revenuedata {

  // type= gives the concrete classes JAXB creates for these interface-typed lists, RevenuetypeImpl
  // here and FailureImpl below.
  @XmlElement(type = RevenuetypeImpl.class)
  protected List<Revenuetype> revenue;
  @XmlElement(type = FailureImpl.class)
  protected List<Failure> failure;

  @Override
  public List<Revenuetype> getRevenue() {
    if (revenue == null)
      revenue = new ArrayList<Revenuetype>();
    return revenue;
  }

  @Override
  public List<Failure> getFailure() {
    // Never returns null. An empty list writes no failure elements, so a result without failures
    // has none in the XML.
    if (failure == null)
      failure = new ArrayList<Failure>();
    return failure;
  }

  // Failure is an interface declared outside this class. The empty type name keeps the type
  // anonymous, mapped as text content plus a required code attribute.
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = { "value" })
  public static class FailureImpl implements Failure {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "code", required = true)
    protected String code;

    @Override
    public String getValue() {
      return value;
    }

    @Override
    public void setValue(final String value) {
      this.value = value;
    }

    @Override
    public String getCode() {
      return code;
    }

    @Override
    public void setCode(final String value) {
      code = value;
    }

  }

}
