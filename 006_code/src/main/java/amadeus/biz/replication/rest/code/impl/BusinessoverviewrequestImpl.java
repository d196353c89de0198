package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Businessoverviewrequest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for businessoverviewrequest complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <p>
 * <pre>
 * &lt;complexType name="businessoverviewrequest">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="datefrom" type="{http://www.w3.org/2001/XMLSchema}date" />
 *       &lt;attribute name="dateuntil" type="{http://www.w3.org/2001/XMLSchema}date" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "businessoverviewrequest", namespace = "http://www.amadeus-software.at/replication")
public class BusinessoverviewrequestImpl implements Businessoverviewrequest {

    /**
     * Both dates are attributes with no element content. The date schema type writes only the date
     * part, with no time of day.
     */
    @XmlAttribute(name = "datefrom")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar datefrom;
    /**
     * Nothing here checks that dateuntil falls on or after datefrom. Either attribute may be
     * absent, and then it is null.
     */
    @XmlAttribute(name = "dateuntil")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar dateuntil;

    /**
     * Gets the value of the datefrom property.
     */
    @Override
    public XMLGregorianCalendar getDatefrom() {
        return datefrom;
    }

    /**
     * Sets the value of the datefrom property.
     */
    @Override
    public void setDatefrom(XMLGregorianCalendar value) {
        this.datefrom = value;
    }

    /**
     * Gets the value of the dateuntil property.
     */
    @Override
    public XMLGregorianCalendar getDateuntil() {
        return dateuntil;
    }

    /**
     * Sets the value of the dateuntil property.
     */
    @Override
    public void setDateuntil(XMLGregorianCalendar value) {
        this.dateuntil = value;
    }

}
