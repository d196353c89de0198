package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Organization;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for organization complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "organization", namespace = "http://www.amadeus-software.at/replication", propOrder = {
        "description",
        "image",
        "name1",
        "name2",
        "street1",
        "street2",
        "zipcode",
        "town",
        "country",
        "email",
        "expiredate",
        "ustid",
        "currency",
        "language",
        "licencestatus",
        "licenceinfo"
})
public class OrganizationImpl implements Organization
{

    // With FIELD access JAXB reads and writes these fields directly, so logic added to the setters
    // is skipped during unmarshalling.
    protected String description;
    protected String image;
    protected String name1;
    protected String name2;
    protected String street1;
    protected String street2;
    protected String zipcode;
    protected String town;
    protected String country;
    protected String email;
    // Bound as xs:date, so only the date part is meant to travel. A null value leaves the element
    // out.
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar expiredate;
    protected String ustid;
    protected String currency;
    protected String language;
    protected String licencestatus;
    protected String licenceinfo;
    // Primitive int: if the attribute is missing on input, the field keeps 0 rather than
    // signalling absence, and it is always written on output.
    @XmlAttribute(name = "number", required = true)
    protected int number;
    // required affects only the generated schema. A null name is still accepted here and simply
    // omitted when marshalling.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // Optional attribute: null when absent, unlike the primitive number above.
    @XmlAttribute(name = "businessdate")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar businessdate;
    // A boxed Integer, so a missing attribute stays null and can be told apart from an explicit 0.
    @XmlAttribute(name = "zcount")
    protected Integer zcount;

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getDescription()
    {
        // Elements without @XmlElement(required) are optional; each getter here may return null
        // when the element was absent.
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setDescription(String value)
    {
        this.description = value;
    }

    /**
     * Gets the value of the image property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getImage()
    {
        return image;
    }

    /**
     * Sets the value of the image property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setImage(String value)
    {
        this.image = value;
    }

    /**
     * Gets the value of the name1 property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getName1()
    {
        return name1;
    }

    /**
     * Sets the value of the name1 property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setName1(String value)
    {
        this.name1 = value;
    }

    /**
     * Gets the value of the name2 property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getName2()
    {
        return name2;
    }

    /**
     * Sets the value of the name2 property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setName2(String value)
    {
        this.name2 = value;
    }

    /**
     * Gets the value of the street1 property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getStreet1()
    {
        return street1;
    }

    /**
     * Sets the value of the street1 property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setStreet1(String value)
    {
        this.street1 = value;
    }

    /**
     * Gets the value of the street2 property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getStreet2()
    {
        return street2;
    }

    /**
     * Sets the value of the street2 property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setStreet2(String value)
    {
        this.street2 = value;
    }

    /**
     * Gets the value of the zipcode property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getZipcode()
    {
        return zipcode;
    }

    /**
     * Sets the value of the zipcode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setZipcode(String value)
    {
        this.zipcode = value;
    }

    /**
     * Gets the value of the town property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getTown()
    {
        return town;
    }

    /**
     * Sets the value of the town property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setTown(String value)
    {
        this.town = value;
    }

    /**
     * Gets the value of the country property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getCountry()
    {
        return country;
    }

    /**
     * Sets the value of the country property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setCountry(String value)
    {
        this.country = value;
    }

    /**
     * Gets the value of the email property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getEmail()
    {
        return email;
    }

    /**
     * Sets the value of the email property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setEmail(String value)
    {
        this.email = value;
    }

    /**
     * Gets the value of the expiredate property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    @Override
    public XMLGregorianCalendar getExpiredate()
    {
        return expiredate;
    }

    /**
     * Sets the value of the expiredate property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    @Override
    public void setExpiredate(XMLGregorianCalendar value)
    {
        this.expiredate = value;
    }

    /**
     * Gets the value of the ustid property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getUstid()
    {
        return ustid;
    }

    /**
     * Sets the value of the ustid property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setUstid(String value)
    {
        this.ustid = value;
    }

    /**
     * Gets the value of the currency property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getCurrency()
    {
        return currency;
    }

    /**
     * Sets the value of the currency property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setCurrency(String value)
    {
        this.currency = value;
    }

    /**
     * Gets the value of the language property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getLanguage()
    {
        return language;
    }

    /**
     * Sets the value of the language property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setLanguage(String value)
    {
        this.language = value;
    }

    /**
     * Gets the value of the licencestatus property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getLicencestatus()
    {
        return licencestatus;
    }

    /**
     * Sets the value of the licencestatus property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setLicencestatus(String value)
    {
        this.licencestatus = value;
    }

    /**
     * Gets the value of the licenceinfo property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getLicenceinfo()
    {
        return licenceinfo;
    }

    /**
     * Sets the value of the licenceinfo property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setLicenceinfo(String value)
    {
        this.licenceinfo = value;
    }

    /**
     * Gets the value of the number property.
     */
    @Override
    public int getNumber()
    {
        return number;
    }

    /**
     * Sets the value of the number property.
     */
    @Override
    public void setNumber(int value)
    {
        this.number = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setName(String value)
    {
        this.name = value;
    }

    /**
     * Gets the value of the businessdate property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    @Override
    public XMLGregorianCalendar getBusinessdate()
    {
        return businessdate;
    }

    /**
     * Sets the value of the businessdate property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    @Override
    public void setBusinessdate(XMLGregorianCalendar value)
    {
        this.businessdate = value;
    }

    /**
     * Gets the value of the zcount property.
     *
     * @return possible object is
     * {@link Integer }
     */
    @Override
    public Integer getZcount()
    {
        return zcount;
    }

    /**
     * Sets the value of the zcount property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    @Override
    public void setZcount(Integer value)
    {
        this.zcount = value;
    }

}
