package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Plulist;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for plulist complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "plulist", namespace = "http://www.amadeus-software.at/replication", propOrder = {
        "description",
        "image"
})
public class PlulistImpl implements Plulist
{

    // required=true only marks the element mandatory in the schema. The field can still be null in
    // Java, and a null element is then left out.
    @XmlElement(required = true)
    protected String description;
    @XmlElement(required = true)
    protected String image;
    // All attributes here are boxed, so each one is null when absent. Callers must handle null
    // before unboxing.
    @XmlAttribute(name = "number")
    protected Integer number;
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    @XmlAttribute(name = "name")
    protected String name;
    // A missing active attribute yields null, not false.
    @XmlAttribute(name = "active")
    protected Boolean active;

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getDescription()
    {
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
     * Gets the value of the number property.
     *
     * @return possible object is
     * {@link Integer }
     */
    @Override
    public Integer getNumber()
    {
        return number;
    }

    /**
     * Sets the value of the number property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    @Override
    public void setNumber(Integer value)
    {
        this.number = value;
    }

    /**
     * Gets the value of the newnumber property.
     *
     * @return possible object is
     * {@link Integer }
     */
    @Override
    public Integer getNewnumber()
    {
        return newnumber;
    }

    /**
     * Sets the value of the newnumber property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    @Override
    public void setNewnumber(Integer value)
    {
        this.newnumber = value;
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
     * Gets the value of the active property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    @Override
    public Boolean isActive()
    {
        // Returns a Boolean that may be null. Unboxing it directly throws NullPointerException
        // when the attribute was absent.
        return active;
    }

    /**
     * Sets the value of the active property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    @Override
    public void setActive(Boolean value)
    {
        this.active = value;
    }

}
