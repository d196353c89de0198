/*
 * JAXB bean for the pricelevel type. Description, image, priceformula, type, order and code are
 * child elements written in that order, and number, newnumber, name and active are attributes.
 * Field access binds each field directly, so the accessors are plain reads and writes and enforce
 * none of the schema rules.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Pricelevel;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Price level record; priceformula is the number of its price formula.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pricelevel", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "description",
    "image",
    "priceformula",
    "type",
    "order",
    "code"
})
public class PricelevelImpl implements Pricelevel {

    protected String description;
    protected String image;
    // priceformula and order are nullable Integers, so an absent element leaves null and a null
    // value writes no element.
    protected Integer priceformula;
    // required = true marks type as mandatory in the schema JAXB derives from this class, but
    // setType still accepts null.
    @XmlElement(required = true)
    protected String type;
    // The element is named order after the field. The position of elements comes from propOrder,
    // not from this value.
    protected Integer order;
    // code is a free string element that is null when absent.
    protected String code;
    // number is an int, so a missing attribute reads as 0, unlike newnumber, which stays null.
    @XmlAttribute(name = "number", required = true)
    protected int number;
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "active", required = true)
    protected boolean active;

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String value) {
        this.description = value;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public void setImage(String value) {
        this.image = value;
    }

    @Override
    public Integer getPriceformula() {
        return priceformula;
    }

    @Override
    public void setPriceformula(Integer value) {
        this.priceformula = value;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String value) {
        this.type = value;
    }

    @Override
    public Integer getOrder() {
        return order;
    }

    @Override
    public void setOrder(Integer value) {
        this.order = value;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String value) {
        this.code = value;
    }

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public void setNumber(int value) {
        this.number = value;
    }

    @Override
    public Integer getNewnumber() {
        return newnumber;
    }

    @Override
    public void setNewnumber(Integer value) {
        this.newnumber = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String value) {
        this.name = value;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean value) {
        this.active = value;
    }

}
