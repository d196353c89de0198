package amadeus.biz.replication.rest.design.code;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A numbered section holding an ordered list of formats.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentsection", propOrder =
{
    "format"
})
public class Documentsection
{

    @XmlElement(required = true)
    protected List<Documentformat> format;
    // Primitive ints: a missing sort or number reads as 0.
    @XmlAttribute(required = true)
    protected int sort;
    @XmlAttribute(required = true)
    protected int number;

    /**
     * Gets the value of the format property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the format property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getFormat().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Documentformat }
     * 
     * 
     */
    public List<Documentformat> getFormat()
    {
        // Created on first access, so getFormat() never returns null.
        if (format == null)
        {
            format = new ArrayList<Documentformat>();
        }
        return this.format;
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
     * Gets the value of the number property.
     * 
     */
    public int getNumber()
    {
        return number;
    }

    /**
     * Sets the value of the number property.
     * 
     */
    public void setNumber(int value)
    {
        this.number = value;
    }

}
