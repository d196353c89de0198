/*
 * Maps the timereportingrequest XML type, which has no child elements and only three attributes:
 * businessdate, zcount and personnumber. All three are object or wrapper types, and none is marked
 * required. Each may therefore be null and is then left out of the marshalled output.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Timereportingrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "timereportingrequest", namespace = "http://www.pos-vendor.example/replication")
public class TimereportingrequestImpl implements Timereportingrequest {

    /**
     * Written in date-only form, without a time of day.
     */
    @XmlAttribute(name = "businessdate")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar businessdate;
    /**
     * A nullable Integer here, unlike the required primitive int zcount on RevenuetypeImpl, so the
     * request can leave it unset.
     */
    @XmlAttribute(name = "zcount")
    protected Integer zcount;
    @XmlAttribute(name = "personnumber")
    protected Integer personnumber;

    @Override
    public XMLGregorianCalendar getBusinessdate() {
        return businessdate;
    }

    @Override
    public void setBusinessdate(XMLGregorianCalendar value) {
        this.businessdate = value;
    }

    @Override
    public Integer getZcount() {
        return zcount;
    }

    @Override
    public void setZcount(Integer value) {
        this.zcount = value;
    }

    @Override
    public Integer getPersonnumber() {
        return personnumber;
    }

    @Override
    public void setPersonnumber(Integer value) {
        this.personnumber = value;
    }
}
