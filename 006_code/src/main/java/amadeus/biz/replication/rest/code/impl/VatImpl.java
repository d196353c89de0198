package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Vat;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour vat complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "vat", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "description",
    "image",
    "taxrate",
    "code",
    "description1",
    "description2",
    "description3",
    "description4",
    "description5"
})
public class VatImpl
    implements Vat 
{

    // Element fields are bound by field access, so they must keep these names and follow the
    // propOrder list, which fixes the order of child elements in the serialized XML.
    protected String description;
    protected String image;
    // A primitive double, so an absent taxrate element unmarshals as 0.0 and cannot be told apart
    // from a real zero rate.
    protected double taxrate;
    protected String code;
    protected String description1;
    protected String description2;
    protected String description3;
    protected String description4;
    protected String description5;
    // A required attribute held in a primitive int, so a missing attribute reads as 0 rather than
    // null once unmarshalled.
    @XmlAttribute(name = "number", required = true)
    protected int number;
    // An Integer, unlike number, so null means the attribute was absent and it is left out when
    // marshalling.
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    // Required by the schema, but nothing in this class rejects a null name before marshalling.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // A primitive boolean, so a missing attribute reads as false.
    @XmlAttribute(name = "active", required = true)
    protected boolean active;

    /**
     * Obtient la valeur de la propriété description.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Définit la valeur de la propriété description.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Override
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Obtient la valeur de la propriété image.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Override
    public String getImage() {
        return image;
    }

    /**
     * Définit la valeur de la propriété image.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Override
    public void setImage(String value) {
        this.image = value;
    }

    /**
     * Obtient la valeur de la propriété taxrate.
     *
     */
    @Override
    public double getTaxrate() {
        // Returns the raw double with no rounding, so callers comparing rates should allow for
        // floating point error.
        return taxrate;
    }

    /**
     * Définit la valeur de la propriété taxrate.
     *
     */
    @Override
    public void setTaxrate(double value) {
        this.taxrate = value;
    }

    /**
     * Obtient la valeur de la propriété code.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Override
    public String getCode() {
        return code;
    }

    /**
     * Définit la valeur de la propriété code.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Override
    public void setCode(String value) {
        this.code = value;
    }

    /**
     * Obtient la valeur de la propriété description1.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Override
    public String getDescription1() {
        return description1;
    }

    /**
     * Définit la valeur de la propriété description1.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Override
    public void setDescription1(String value) {
        this.description1 = value;
    }

    /**
     * Obtient la valeur de la propriété description2.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Override
    public String getDescription2() {
        return description2;
    }

    /**
     * Définit la valeur de la propriété description2.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Override
    public void setDescription2(String value) {
        this.description2 = value;
    }

    /**
     * Obtient la valeur de la propriété description3.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Override
    public String getDescription3() {
        return description3;
    }

    /**
     * Définit la valeur de la propriété description3.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Override
    public void setDescription3(String value) {
        this.description3 = value;
    }

    /**
     * Obtient la valeur de la propriété description4.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Override
    public String getDescription4() {
        return description4;
    }

    /**
     * Définit la valeur de la propriété description4.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Override
    public void setDescription4(String value) {
        this.description4 = value;
    }

    /**
     * Obtient la valeur de la propriété description5.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Override
    public String getDescription5() {
        return description5;
    }

    /**
     * Définit la valeur de la propriété description5.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Override
    public void setDescription5(String value) {
        this.description5 = value;
    }

    /**
     * Obtient la valeur de la propriété number.
     *
     */
    @Override
    public int getNumber() {
        // Returns 0 both for an explicit zero and for an unset number, because the field is
        // primitive.
        return number;
    }

    /**
     * Définit la valeur de la propriété number.
     *
     */
    @Override
    public void setNumber(int value) {
        this.number = value;
    }

    /**
     * Obtient la valeur de la propriété newnumber.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    @Override
    public Integer getNewnumber() {
        // May return null; callers must check before unboxing to int.
        return newnumber;
    }

    /**
     * Définit la valeur de la propriété newnumber.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    @Override
    public void setNewnumber(Integer value) {
        // Passing null removes the newnumber attribute from the marshalled output.
        this.newnumber = value;
    }

    /**
     * Obtient la valeur de la propriété name.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Définit la valeur de la propriété name.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Override
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Obtient la valeur de la propriété active.
     *
     */
    @Override
    public boolean isActive() {
        // Returns false when the attribute was never set.
        return active;
    }

    /**
     * Définit la valeur de la propriété active.
     *
     */
    @Override
    public void setActive(boolean value) {
        this.active = value;
    }

}
