/*
 * JAXB bean for the overview type, binding number, name, active and an optional typification as
 * attributes through field access. The accessors only read and write those fields.
 */
package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Overview;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Overview of an entity: every value is an attribute, so the element has no content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "overview", namespace = "http://www.amadeus-software.at/replication")
public class OverviewImpl implements Overview {

    /**
     * number and active are primitives, so missing attributes read as 0 and false.
     */
    @XmlAttribute(name = "number", required = true)
    protected int number;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "active", required = true)
    protected boolean active;
    /**
     * typification is the only optional value: it is null when the attribute is absent and is then
     * not written. It is plain text and is not checked against any list here.
     */
    @XmlAttribute(name = "typification")
    protected String typification;

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public void setNumber(int value) {
        this.number = value;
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
    public String getTypification() {
        return typification;
    }

    @Override
    public void setTypification(String value) {
        this.typification = value;
    }

}
