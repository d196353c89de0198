package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Datarequest;
import amadeus.biz.replication.rest.code.Datatype;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for datarequest complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "datarequest", namespace = "http://www.amadeus-software.at/replication")
public class DatarequestImpl implements Datarequest {

    /**
     * JAXB marks this attribute required in the schema, but unmarshalling does not enforce it
     * unless schema validation is on, so type can still be null here.
     */
    @XmlAttribute(name = "type", required = true)
    protected Datatype type;
    /**
     * Optional attribute. It stays null when absent from the XML and is then left out on
     * marshalling.
     */
    @XmlAttribute(name = "range")
    protected String range;
    /**
     * Optional attribute, null when absent. It is carried as a raw string and this class never
     * parses or checks it.
     */
    @XmlAttribute(name = "query")
    protected String query;

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link Datatype }
     *     
     */
    @Override
    public Datatype getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link Datatype }
     *     
     */
    @Override
    public void setType(Datatype value) {
        this.type = value;
    }

    /**
     * Gets the value of the range property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    @Override
    public String getRange() {
        return range;
    }

    /**
     * Sets the value of the range property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    @Override
    public void setRange(String value) {
        this.range = value;
    }

    /**
     * Gets the value of the query property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    @Override
    public String getQuery() {
        return query;
    }

    /**
     * Sets the value of the query property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    @Override
    public void setQuery(String value) {
        this.query = value;
    }

}
