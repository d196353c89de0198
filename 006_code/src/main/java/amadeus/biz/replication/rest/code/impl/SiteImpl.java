/*
 * JAXB bean for the site type. Description, image, vatnumber, pricelevel, printonhold and code are
 * child elements written in that order, and number, newnumber, name and active are attributes.
 * Fields are bound directly and every accessor is a plain read or write, so isPrintonhold can
 * return null.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Site;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Site record; vatnumber and pricelevel are numbers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "site", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "description",
    "image",
    "vatnumber",
    "pricelevel",
    "printonhold",
    "code"
})
public class SiteImpl implements Site {

    protected String description;
    protected String image;
    // vatnumber is an int, so its element is always written and reads as 0 when absent.
    // pricelevel, an Integer, stays null instead and is then left out.
    protected int vatnumber;
    protected Integer pricelevel;
    // defaultValue applies when the element is present but empty, giving false. When printonhold
    // is missing altogether the field stays null, so callers unboxing isPrintonhold must check for
    // null.
    @XmlElement(defaultValue = "false")
    protected Boolean printonhold;
    // code is a free text element that is null when absent.
    protected String code;
    @XmlAttribute(name = "number", required = true)
    protected int number;
    // newnumber may be null and is then not written, while number, an int, reads as 0 if missing.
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
    public int getVatnumber() {
        return vatnumber;
    }

    @Override
    public void setVatnumber(int value) {
        this.vatnumber = value;
    }

    @Override
    public Integer getPricelevel() {
        return pricelevel;
    }

    @Override
    public void setPricelevel(Integer value) {
        this.pricelevel = value;
    }

    @Override
    public Boolean isPrintonhold() {
        return printonhold;
    }

    @Override
    public void setPrintonhold(Boolean value) {
        this.printonhold = value;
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
