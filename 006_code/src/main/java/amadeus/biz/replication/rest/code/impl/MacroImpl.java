package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Macro;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Definition macro command.
 * 
 *
 * <p>Java class for macro complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="macro">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="asql" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *       &lt;attribute name="terminal" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="waiter" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "macro", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "asql"
})
public class MacroImpl
    implements Macro
{

    // The element is required, but it stays null if missing unless schema validation is enabled.
    @XmlElement(required = true)
    protected String asql;
    // Both attributes are primitive ints, so a missing terminal or waiter reads as 0 instead of
    // failing without validation.
    @XmlAttribute(name = "terminal", required = true)
    protected int terminal;
    @XmlAttribute(name = "waiter", required = true)
    protected int waiter;

    /**
     * Gets the value of the asql property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    @Override
    public String getAsql() {
        // The text is returned exactly as read, with no parsing or checking here.
        return asql;
    }

    /**
     * Sets the value of the asql property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    @Override
    public void setAsql(String value) {
        this.asql = value;
    }

    /**
     * Gets the value of the terminal property.
     * 
     */
    @Override
    public int getTerminal() {
        return terminal;
    }

    /**
     * Sets the value of the terminal property.
     * 
     */
    @Override
    public void setTerminal(int value) {
        this.terminal = value;
    }

    /**
     * Gets the value of the waiter property.
     * 
     */
    @Override
    public int getWaiter() {
        return waiter;
    }

    /**
     * Sets the value of the waiter property.
     * 
     */
    @Override
    public void setWaiter(int value) {
        this.waiter = value;
    }

}
