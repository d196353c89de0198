/*
 * Maps the terminal XML type with JAXB field access. number, newnumber, name, active and
 * typification travel as attributes on the terminal element, and the remaining fields are child
 * elements written in propOrder sequence. Each accessor reads or writes one field with no checks,
 * and nothing is derived or computed.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Terminal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists only the element fields, since the five attribute fields have no order. A new
 * element field must be added there too, or JAXB rejects the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "terminal", namespace = "http://www.pos-vendor.example/replication", propOrder = {
    "description",
    "image",
    "device",
    "serialnumber",
    "terminaltype",
    "acf",
    "profile",
    "terminalmode",
    "pin",
    "waitermode",
    "waiter",
    "alias"
})
public class TerminalImpl implements Terminal {

    // description, image and device are optional strings, so a null value omits the element.
    protected String description;
    protected String image;
    protected String device;
    // serialnumber, terminalmode and waitermode are the required elements. Each stays a String
    // with no format check here.
    @XmlElement(required = true)
    protected String serialnumber;
    // terminaltype, acf and profile are primitive ints, always written and 0 when absent. pin and
    // alias are nullable Integers.
    protected int terminaltype;
    protected int acf;
    protected int profile;
    @XmlElement(required = true)
    protected String terminalmode;
    protected Integer pin;
    @XmlElement(required = true)
    protected String waitermode;
    // A primitive int, so a terminal element without waiter reads back as 0.
    protected int waiter;
    protected Integer alias;
    // number is a required int attribute. newnumber beside it is a nullable Integer, so it appears
    // only when set.
    @XmlAttribute(name = "number", required = true)
    protected int number;
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // A primitive boolean, so a missing active attribute reads as false and the attribute is
    // always written.
    @XmlAttribute(name = "active", required = true)
    protected boolean active;
    @XmlAttribute(name = "typification")
    protected String typification;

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
    public String getDevice() {
        return device;
    }

    @Override
    public void setDevice(String value) {
        this.device = value;
    }

    @Override
    public String getSerialnumber() {
        return serialnumber;
    }

    @Override
    public void setSerialnumber(String value) {
        this.serialnumber = value;
    }

    @Override
    public int getTerminaltype() {
        return terminaltype;
    }

    @Override
    public void setTerminaltype(int value) {
        this.terminaltype = value;
    }

    @Override
    public int getAcf() {
        return acf;
    }

    @Override
    public void setAcf(int value) {
        this.acf = value;
    }

    @Override
    public int getProfile() {
        return profile;
    }

    @Override
    public void setProfile(int value) {
        this.profile = value;
    }

    @Override
    public String getTerminalmode() {
        return terminalmode;
    }

    @Override
    public void setTerminalmode(String value) {
        this.terminalmode = value;
    }

    @Override
    public Integer getPin() {
        return pin;
    }

    @Override
    public void setPin(Integer value) {
        this.pin = value;
    }

    @Override
    public String getWaitermode() {
        return waitermode;
    }

    @Override
    public void setWaitermode(String value) {
        this.waitermode = value;
    }

    @Override
    public int getWaiter() {
        return waiter;
    }

    @Override
    public void setWaiter(int value) {
        this.waiter = value;
    }

    @Override
    public Integer getAlias() {
        return alias;
    }

    @Override
    public void setAlias(Integer value) {
        this.alias = value;
    }

    // Returns 0 for an unset number, since the field is a primitive.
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

    // The boolean getter uses the is prefix. With field access, JAXB binds the field regardless of
    // that accessor name.
    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean value) {
        this.active = value;
    }

    @Override
    public String getTypification() {
        return typification;
    }

    @Override
    public void setTypification(String value) {
        this.typification = value;
    }
}
