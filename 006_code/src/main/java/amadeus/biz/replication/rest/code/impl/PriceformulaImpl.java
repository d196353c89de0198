package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Priceformula;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for priceformula complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "priceformula", namespace = "http://www.amadeus-software.at/replication", propOrder = {
        "description",
        "image",
        "base",
        "factor",
        "addition"
})
public class PriceformulaImpl implements Priceformula
{

    protected String description;
    protected String image;
    // Primitives base, factor and addition can never be null. A missing element leaves 0 or 0.0,
    // and the element is always written.
    protected int base;
    // A double is carried as-is with no rounding, so exact decimal amounts are not guaranteed.
    protected double factor;
    protected double addition;
    @XmlAttribute(name = "number", required = true)
    protected int number;
    // Boxed and optional, unlike the required primitive number, so null means the attribute was
    // not supplied.
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // Primitive boolean: a missing attribute reads as false, which looks the same as an explicit
    // false.
    @XmlAttribute(name = "active", required = true)
    protected boolean active;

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
     * Gets the value of the base property.
     */
    @Override
    public int getBase()
    {
        return base;
    }

    /**
     * Sets the value of the base property.
     */
    @Override
    public void setBase(int value)
    {
        this.base = value;
    }

    /**
     * Gets the value of the factor property.
     */
    @Override
    public double getFactor()
    {
        return factor;
    }

    /**
     * Sets the value of the factor property.
     */
    @Override
    public void setFactor(double value)
    {
        this.factor = value;
    }

    /**
     * Gets the value of the addition property.
     */
    @Override
    public double getAddition()
    {
        return addition;
    }

    /**
     * Sets the value of the addition property.
     */
    @Override
    public void setAddition(double value)
    {
        this.addition = value;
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
     */
    @Override
    public boolean isActive()
    {
        // Returns a primitive, unlike the Boolean in PlulistImpl and PlunumberImpl, so there is no
        // null case here.
        return active;
    }

    /**
     * Sets the value of the active property.
     */
    @Override
    public void setActive(boolean value)
    {
        this.active = value;
    }

}
