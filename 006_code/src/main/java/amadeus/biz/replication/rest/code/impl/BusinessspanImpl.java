package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Businessspan;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Field access means JAXB reads and writes these fields directly and never calls the getters or
 * setters below. Logic added to an accessor is therefore skipped during marshalling and
 * unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "businessspan", namespace = "http://www.amadeus-software.at/replication")
public class BusinessspanImpl implements Businessspan {

    /**
     * Every value here is an XML attribute, so each one appears at most once per element. An
     * attribute missing from the input leaves its field null, and a null field writes no
     * attribute.
     */
    @XmlAttribute(name = "businessdate")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar businessdate;
    /**
     * This is a boxed Integer, not an int, so an absent zcount stays null instead of becoming 0.
     * Callers must handle null before unboxing.
     */
    @XmlAttribute(name = "zcount")
    protected Integer zcount;
    @XmlAttribute(name = "firstaction")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar firstaction;
    @XmlAttribute(name = "lastaction")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar lastaction;

    /**
     * Gets the value of the businessdate property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    @Override
    public XMLGregorianCalendar getBusinessdate() {
        // This returns the stored calendar object itself. XMLGregorianCalendar is mutable, so
        // changing the returned value changes this object.
        return businessdate;
    }

    /**
     * Sets the value of the businessdate property.
     *
     * @param value allowed object is
     * {@link XMLGregorianCalendar }
     */
    @Override
    public void setBusinessdate(XMLGregorianCalendar value) {
        // The value is stored as given, and null is accepted. Null removes the attribute from the
        // next marshalled output.
        this.businessdate = value;
    }

    /**
     * Gets the value of the zcount property.
     *
     * @return possible object is
     * {@link Integer }
     */
    @Override
    public Integer getZcount() {
        return zcount;
    }

    /**
     * Sets the value of the zcount property.
     *
     * @param value allowed object is
     * {@link Integer }
     */
    @Override
    public void setZcount(Integer value) {
        this.zcount = value;
    }

    /**
     * Gets the value of the firstaction property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    @Override
    public XMLGregorianCalendar getFirstaction() {
        return firstaction;
    }

    /**
     * Sets the value of the firstaction property.
     *
     * @param value allowed object is
     * {@link XMLGregorianCalendar }
     */
    @Override
    public void setFirstaction(XMLGregorianCalendar value) {
        this.firstaction = value;
    }

    /**
     * Gets the value of the lastaction property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    @Override
    public XMLGregorianCalendar getLastaction() {
        return lastaction;
    }

    /**
     * Sets the value of the lastaction property.
     *
     * @param value allowed object is
     * {@link XMLGregorianCalendar }
     */
    @Override
    public void setLastaction(XMLGregorianCalendar value) {
        this.lastaction = value;
    }

}
