/*
 * Holds one replicated user as a JAXB-bound bean. Description and image are written as child
 * elements in that order, and the other fields are attributes of the user element in the
 * replication namespace. Each getter and setter only reads or writes its field, with no checks or
 * conversion, so the marshaller and callers of User see the same values.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.User;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Replicated user record; username, password and group number are attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "user", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "description",
    "image"
})
public class UserImpl implements User {

    // This field has no annotation, but with FIELD access it still maps to a child element named
    // after the field; a null value leaves that element out.
    protected String description;
    protected String image;
    @XmlAttribute(name = "number", required = true)
    protected int number;
    // This is an Integer rather than an int so it can be null when no newnumber attribute was
    // sent, while an int field such as number holds 0 until set.
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "active", required = true)
    protected boolean active;
    @XmlAttribute(name = "username")
    protected String username;
    @XmlAttribute(name = "password")
    protected String password;
    // Unlike number, this int attribute is not required, and because an int cannot be null, an
    // absent attribute and group 0 look the same to callers.
    @XmlAttribute(name = "groupnumber")
    protected int groupnumber;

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
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String value) {
        this.username = value;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String value) {
        this.password = value;
    }

    @Override
    public int getGroupnumber() {
        return groupnumber;
    }

    @Override
    public void setGroupnumber(int value) {
        this.groupnumber = value;
    }

}
