/*
 * Maps a timereporting result made of two repeated element lists, timereporting entries and
 * failure entries, using JAXB field access. Both getters create their list on first call and
 * return the live list, so callers build the object by adding to those lists. On output, every
 * timereporting element comes before every failure element, as propOrder sets.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Timereporting;
import amadeus.biz.replication.rest.code.Timereportingtype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "timereporting", namespace = "http://www.pos-vendor.example/replication", propOrder = {
    "timereporting",
    "failure"
})
public class TimereportingImpl implements Timereporting {

    // The list's element type is the interface, so type names the concrete class JAXB instantiates
    // for each element read.
    @XmlElement(type = TimereportingtypeImpl.class)
    protected List<Timereportingtype> timereporting;
    @XmlElement(type = FailureImpl.class)
    protected List<Failure> failure;

    // Returns the same list instance on every call. Changes to it become the marshalled content.
    @Override
    public List<Timereportingtype> getTimereporting() {
        if (timereporting == null) {
            timereporting = new ArrayList<Timereportingtype>();
        }
        return timereporting;
    }

    @Override
    public List<Failure> getFailure() {
        if (failure == null) {
            failure = new ArrayList<Failure>();
        }
        return failure;
    }

    // A failure element carries its text in value and a required code attribute. It has no child
    // elements, so propOrder holds only value.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class FailureImpl implements Failure {

        // XmlValue maps the element's text content to this field instead of a child element.
        @XmlValue
        protected String value;
        @XmlAttribute(name = "code", required = true)
        protected String code;

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String getCode() {
            return code;
        }

        @Override
        public void setCode(String value) {
            this.code = value;
        }
    }
}
