package amadeus.biz.replication.rest.design.code;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One format entry in a section: criteria and dataset elements in that order, plus sort and an
 * optional fontsize attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentformat", propOrder =
{
    "criteria",
    "dataset"
})
public class Documentformat
{

    @XmlElement(required = true)
    protected String criteria;
    @XmlElement(required = true)
    protected String dataset;
    // A primitive int, so a missing attribute reads as 0 and cannot be told apart from an explicit
    // 0.
    @XmlAttribute(required = true)
    protected int sort;
    // Boxed so an absent attribute stays null and is left out when marshalling.
    @XmlAttribute
    protected Integer fontsize;

    /**
     * Gets the value of the criteria property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCriteria()
    {
        return criteria;
    }

    /**
     * Sets the value of the criteria property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCriteria(String value)
    {
        this.criteria = value;
    }

    /**
     * Gets the value of the dataset property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDataset()
    {
        return dataset;
    }

    /**
     * Sets the value of the dataset property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDataset(String value)
    {
        this.dataset = value;
    }

    /**
     * Gets the value of the sort property.
     * 
     */
    public int getSort()
    {
        return sort;
    }

    /**
     * Sets the value of the sort property.
     * 
     */
    public void setSort(int value)
    {
        this.sort = value;
    }

    /**
     * Gets the value of the fontsize property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getFontsize()
    {
        return fontsize;
    }

    /**
     * Sets the value of the fontsize property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setFontsize(Integer value)
    {
        this.fontsize = value;
    }

}
