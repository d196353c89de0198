package amadeus.biz.replication.rest.design.code;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root content of a design document: an ordered list of sections and a required type attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentdesign", propOrder =
{
    "section"
})
public class Documentdesign
{

    // With FIELD access, JAXB fills this field directly; "required" is schema metadata and is not
    // enforced when unmarshalling.
    @XmlElement(required = true)
    protected List<Documentsection> section;
    @XmlAttribute(required = true)
    protected String type;

    /**
     * Gets the value of the section property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the section property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getSection().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Documentsection }
     * 
     * 
     */
    public List<Documentsection> getSection()
    {
        // Created on first access, so getSection() never returns null even if no section element
        // was read.
        if (section == null)
        {
            section = new ArrayList<Documentsection>();
        }
        return this.section;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getType()
    {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setType(String value)
    {
        this.type = value;
    }

}
