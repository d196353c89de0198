/*
 * JAXB bean for the meccode type in the replication namespace, used through the Meccode interface
 * it implements. Field access binds every field directly. The unannotated description and image
 * become child elements in that order, and every other field becomes an attribute of the element.
 * Getters and setters only read or write the matching field, with no checks or conversion, so
 * whatever a caller sets is what gets marshalled.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Meccode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Mec code record; visible, mecgroup and color are attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "meccode", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "description",
    "image"
})
public class MeccodeImpl implements Meccode {

    protected String description;
    protected String image;
    // Because visible is a primitive boolean, an absent visible attribute unmarshals as false, and
    // marshalling always writes it, whether true or false.
    @XmlAttribute(name = "visible")
    protected boolean visible;
    // An absent mecgroup attribute leaves 0, and the value is always written because an int cannot
    // be null.
    @XmlAttribute(name = "mecgroup")
    protected int mecgroup;
    @XmlAttribute(name = "number", required = true)
    protected int number;
    // Unlike number, newnumber is a nullable Integer, so it is null when the attribute is absent
    // and is then left out on marshal.
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "active", required = true)
    protected boolean active;
    @XmlAttribute(name = "color")
    protected String color;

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
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean value) {
        this.visible = value;
    }

    @Override
    public int getMecgroup() {
        return mecgroup;
    }

    @Override
    public void setMecgroup(int value) {
        this.mecgroup = value;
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

    @Override
    public String getColor() {
        return color;
    }

    @Override
    public void setColor(String value) {
        this.color = value;
    }

}
