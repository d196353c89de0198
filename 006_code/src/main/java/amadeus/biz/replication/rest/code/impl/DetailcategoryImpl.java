package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Detailcategory;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Detail category record; category is the number of its category.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "detailcategory", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "description",
    "image",
    "category"
})
public class DetailcategoryImpl implements Detailcategory {

    protected String description;
    protected String image;
    protected int category;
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
    public int getCategory() {
        return category;
    }

    @Override
    public void setCategory(int value) {
        this.category = value;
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
