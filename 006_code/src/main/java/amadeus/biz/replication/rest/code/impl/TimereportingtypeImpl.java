/*
 * Maps one timereportingtype entry as an element made only of attributes, using JAXB field access.
 * personnumber and start are marked required. businessdate, zcount and end may be null and are
 * then omitted. The accessors only read and write fields, so nothing here checks that end follows
 * start.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Timereportingtype;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "timereportingtype", namespace = "http://www.pos-vendor.example/replication")
public class TimereportingtypeImpl implements Timereportingtype {

    @XmlAttribute(name = "businessdate")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar businessdate;
    @XmlAttribute(name = "zcount")
    protected Integer zcount;
    /**
     * A primitive int, so an absent personnumber reads as 0 and is always written.
     */
    @XmlAttribute(name = "personnumber", required = true)
    protected int personnumber;
    /**
     * start and end use the dateTime schema type, with a time of day, while businessdate above is
     * date only.
     */
    @XmlAttribute(name = "start", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar start;
    /**
     * end has no required flag, so a null value leaves the attribute out of the output.
     */
    @XmlAttribute(name = "end")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar end;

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
    public int getPersonnumber() {
        return personnumber;
    }

    @Override
    public void setPersonnumber(int value) {
        this.personnumber = value;
    }

    @Override
    public XMLGregorianCalendar getStart() {
        return start;
    }

    @Override
    public void setStart(XMLGregorianCalendar value) {
        this.start = value;
    }

    /**
     * Returns null when no end attribute was present.
     */
    @Override
    public XMLGregorianCalendar getEnd() {
        return end;
    }

    @Override
    public void setEnd(XMLGregorianCalendar value) {
        this.end = value;
    }
}
