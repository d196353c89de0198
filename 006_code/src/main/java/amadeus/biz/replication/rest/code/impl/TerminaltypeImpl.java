/*
 * JAXB bean for the terminaltype type, with a single device child element and no description or
 * image, plus the attributes number, newnumber, name and active. Fields are bound directly and the
 * accessors are plain reads and writes.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Terminaltype;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Terminal type record.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "terminaltype", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "device"
})
public class TerminaltypeImpl implements Terminaltype {

    // device is free text: null writes no element, and an absent element unmarshals as null.
    protected String device;
    @XmlAttribute(name = "number", required = true)
    protected int number;
    // newnumber is an Integer, so it can be absent and omitted. number and active are primitives
    // that read as 0 and false when missing.
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "active", required = true)
    protected boolean active;

    @Override
    public String getDevice() {
        return device;
    }

    @Override
    public void setDevice(String value) {
        this.device = value;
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
