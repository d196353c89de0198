/*
 * Maps the replication root element to Java through JAXB field access. Each child element is a
 * field holding a concrete implementation class, and the getters and setters expose it through the
 * interface types. Setters downcast their argument, so only these impl classes can be stored.
 * Marshalled XML writes the children in propOrder order, with error last.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Auth;
import amadeus.biz.replication.rest.code.Data;
import amadeus.biz.replication.rest.code.Macro;
import amadeus.biz.replication.rest.code.Replication;
import amadeus.biz.replication.rest.code.Request;
import amadeus.biz.replication.rest.code.Response;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "replication", namespace = "http://www.amadeus-software.at/replication", propOrder = { "auth", "request", "data", "response", "macro", "error" })
public class ReplicationImpl implements Replication {

  // Each type= names the concrete class JAXB creates when unmarshalling, since the accessors use
  // interfaces. Any new field must also be added to propOrder, or creating the JAXB context fails.
  @XmlElement(type = AuthImpl.class)
  protected AuthImpl auth;
  @XmlElement(type = RequestImpl.class)
  protected RequestImpl request;
  @XmlElement(type = DataImpl.class)
  protected DataImpl data;
  @XmlElement(type = ResponseImpl.class)
  protected ResponseImpl response;
  @XmlElement(type = MacroImpl.class)
  protected List<Macro> macro;
  @XmlElement(type = ErrorImpl.class)
  protected ErrorImpl error;

  @Override
  public Auth getAuth() {
    return auth;
  }

  @Override
  public void setAuth(final Auth value) {
    // The cast throws ClassCastException for any other Auth implementation. Null passes through,
    // and the auth element is then left out when marshalling.
    auth = (AuthImpl) value;
  }

  @Override
  public Request getRequest() {
    return request;
  }

  @Override
  public void setRequest(final Request value) {
    request = (RequestImpl) value;
  }

  @Override
  public Data getData() {
    return data;
  }

  @Override
  public void setData(final Data value) {
    data = (DataImpl) value;
  }

  @Override
  public Response getResponse() {
    return response;
  }

  @Override
  public void setResponse(final Response value) {
    response = (ResponseImpl) value;
  }

  @Override
  public List<Macro> getMacro() {
    // Macros have no setter, so callers add to the returned live list. That list is created empty
    // on first access, so this getter never returns null.
    if (macro == null)
      macro = new ArrayList<Macro>();
    return macro;
  }

  @Override
  public Error getError() {
    return error;
  }

  @Override
  public void setError(final Error value) {
    error = (ErrorImpl) value;
  }

  // The Error implemented here must be an interface, so it is not java.lang.Error. The empty type
  // name makes the type anonymous inside the error element: value is the element text, and code
  // and severity are attributes.
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = { "value" })
  public static class ErrorImpl implements Error {

    @XmlValue
    protected String value;
    @XmlAttribute(name = "code", required = true)
    protected String code;
    @XmlAttribute(name = "severity", required = true)
    protected String severity;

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

    @Override
    public String getSeverity() {
      return severity;
    }

    @Override
    public void setSeverity(final String value) {
      severity = value;
    }

  }

}
