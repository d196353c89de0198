package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Plunumber;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for plunumber complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "plunumber", namespace = "http://www.amadeus-software.at/replication", propOrder = {
        "description",
        "image"
})
public class PlunumberImpl implements Plunumber
{

    // Marked required for the schema only; null values are still possible and are omitted on
    // output.
    @XmlElement(required = true)
    protected String description;
    @XmlElement(required = true)
    protected String image;
    // Every attribute is a boxed type, so absence reads as null; none of them defaults to 0 or
    // false.
    @XmlAttribute(name = "number")
    protected Integer number;
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    @XmlAttribute(name = "alphacode")
    protected String alphacode;
    // These attributes hold numbers as Integer; nothing in this class checks them or links them to
    // other objects.
    @XmlAttribute(name = "article")
    protected Integer article;
    @XmlAttribute(name = "pricelevel")
    protected Integer pricelevel;
    @XmlAttribute(name = "plulist")
    protected Integer plulist;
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
     * Gets the value of the alphacode property.
     *
     * @return possible object is
     * {@link String }
     */
    @Override
    public String getAlphacode()
    {
        return alphacode;
    }

    /**
     * Sets the value of the alphacode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    @Override
    public void setAlphacode(String value)
    {
        this.alphacode = value;
    }

    /**
     * Gets the value of the article property.
     *
     * @return possible object is
     * {@link Integer }
     */
    @Override
    public Integer getArticle()
    {
        return article;
    }

    /**
     * Sets the value of the article property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    @Override
    public void setArticle(Integer value)
    {
        this.article = value;
    }

    /**
     * Gets the value of the pricelevel property.
     *
     * @return possible object is
     * {@link Integer }
     */
    @Override
    public Integer getPricelevel()
    {
        return pricelevel;
    }

    /**
     * Sets the value of the pricelevel property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    @Override
    public void setPricelevel(Integer value)
    {
        this.pricelevel = value;
    }

    /**
     * Gets the value of the plulist property.
     *
     * @return possible object is
     * {@link Integer }
     */
    @Override
    public Integer getPlulist()
    {
        return plulist;
    }

    /**
     * Sets the value of the plulist property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    @Override
    public void setPlulist(Integer value)
    {
        this.plulist = value;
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
        // May return null when the active attribute was absent, so avoid unboxing it directly.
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
