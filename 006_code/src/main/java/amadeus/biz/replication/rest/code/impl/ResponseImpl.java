/*
 * Maps the response element: value is its text content, and a required success attribute is read
 * from the boolean field.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "response", namespace = "http://www.amadeus-software.at/replication", propOrder = { "value" })
public class ResponseImpl implements Response {

  @XmlValue
  protected String value;
  // Primitive, so it defaults to false and is always written; a new ResponseImpl marshals
  // success="false" until setSuccess(true) is called.
  @XmlAttribute(name = "success", required = true)
  protected boolean success;

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public void setValue(final String value) {
    this.value = value;
  }

  @Override
  public boolean isSuccess() {
    return success;
  }

  @Override
  public void setSuccess(final boolean value) {
    success = value;
  }

}
