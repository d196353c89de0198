package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Financetype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Financetype.
 * 
 *
 * <p>Java class for financetype complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="financetype">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="image" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="systemuse" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *         &lt;element name="category" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="clearingfactor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="clearingrelative" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="clearingabsolute" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="description1" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="description2" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="description3" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="description4" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="description5" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="sortnumber" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="standardbill" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="minimumamount" type="{http://www.w3.org/2001/XMLSchema}double"/>
 *         &lt;element name="candrawback" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *         &lt;element name="openamountallowed" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *         &lt;element name="negativebalanceallowed" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *         &lt;element name="mixedusageallowed" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *         &lt;element name="bookafterallowed" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *         &lt;element name="addinforequired" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *         &lt;element name="associatedproviders" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="provider" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="code" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="number" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="newnumber" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="active" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "financetype", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "description",
    "image",
    "systemuse",
    "category",
    "clearingfactor",
    "clearingrelative",
    "clearingabsolute",
    "description1",
    "description2",
    "description3",
    "description4",
    "description5",
    "sortnumber",
    "standardbill",
    "minimumamount",
    "candrawback",
    "openamountallowed",
    "negativebalanceallowed",
    "mixedusageallowed",
    "bookafterallowed",
    "addinforequired",
    "associatedproviders",
    "code"
})
public class FinancetypeImpl
    implements Financetype
{

    // Fields are bound directly by JAXB because the class uses field access, so renaming a field
    // changes the XML element name unless an explicit name is added, and the propOrder list must
    // be kept in step with it.
    protected String description;
    protected String image;
    // The default of false applies only when the element is present but empty; when the element is
    // absent the field stays null, so callers must treat null as false themselves.
    @XmlElement(defaultValue = "false")
    protected Boolean systemuse;
    // An int field can't hold null, so a missing category element unmarshals to 0 and always
    // marshals back out as an element, even if it was never set.
    protected int category;
    // The element is required, but JAXB does not check this on unmarshalling unless schema
    // validation is switched on, so the field can still be null.
    @XmlElement(required = true)
    protected String clearingfactor;
    // A missing double element reads as 0.0, which cannot be told apart from a real zero.
    protected double clearingrelative;
    protected double clearingabsolute;
    protected String description1;
    protected String description2;
    protected String description3;
    protected String description4;
    protected String description5;
    protected int sortnumber;
    protected int standardbill;
    // A missing minimumamount reads as 0.0, just as the other primitive numbers do.
    protected double minimumamount;
    @XmlElement(defaultValue = "false")
    protected Boolean candrawback;
    @XmlElement(defaultValue = "false")
    protected Boolean openamountallowed;
    @XmlElement(defaultValue = "false")
    protected Boolean negativebalanceallowed;
    @XmlElement(defaultValue = "false")
    protected Boolean mixedusageallowed;
    @XmlElement(defaultValue = "false")
    protected Boolean bookafterallowed;
    @XmlElement(defaultValue = "false")
    protected Boolean addinforequired;
    // The field is declared as the concrete implementation class so JAXB knows which class to
    // create for the nested element, since the interface type alone cannot be instantiated.
    @XmlElement(type = AssociatedprovidersImpl.class)
    protected AssociatedprovidersImpl associatedproviders;
    protected String code;
    // The number attribute is a primitive int, so a missing attribute gives 0 unless validation
    // rejects it.
    @XmlAttribute(name = "number", required = true)
    protected int number;
    // Integer, unlike number, lets an absent newnumber stay null, so "not given" can be told apart
    // from 0.
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // The active attribute is a primitive boolean, so a missing attribute reads as false.
    @XmlAttribute(name = "active", required = true)
    protected boolean active;

    /**
     * Gets the value of the description property.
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
     * Sets the value of the description property.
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
     * Gets the value of the image property.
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
     * Sets the value of the image property.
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
     * Gets the value of the systemuse property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    @Override
    public Boolean isSystemuse() {
        // Returns null when the element was absent; auto-unboxing the result into a boolean would
        // then throw a NullPointerException.
        return systemuse;
    }

    /**
     * Sets the value of the systemuse property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    @Override
    public void setSystemuse(Boolean value) {
        this.systemuse = value;
    }

    /**
     * Gets the value of the category property.
     * 
     */
    @Override
    public int getCategory() {
        return category;
    }

    /**
     * Sets the value of the category property.
     * 
     */
    @Override
    public void setCategory(int value) {
        this.category = value;
    }

    /**
     * Gets the value of the clearingfactor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    @Override
    public String getClearingfactor() {
        return clearingfactor;
    }

    /**
     * Sets the value of the clearingfactor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    @Override
    public void setClearingfactor(String value) {
        this.clearingfactor = value;
    }

    /**
     * Gets the value of the clearingrelative property.
     * 
     */
    @Override
    public double getClearingrelative() {
        return clearingrelative;
    }

    /**
     * Sets the value of the clearingrelative property.
     * 
     */
    @Override
    public void setClearingrelative(double value) {
        this.clearingrelative = value;
    }

    /**
     * Gets the value of the clearingabsolute property.
     * 
     */
    @Override
    public double getClearingabsolute() {
        return clearingabsolute;
    }

    /**
     * Sets the value of the clearingabsolute property.
     * 
     */
    @Override
    public void setClearingabsolute(double value) {
        this.clearingabsolute = value;
    }

    /**
     * Gets the value of the description1 property.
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
     * Sets the value of the description1 property.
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
     * Gets the value of the description2 property.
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
     * Sets the value of the description2 property.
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
     * Gets the value of the description3 property.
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
     * Sets the value of the description3 property.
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
     * Gets the value of the description4 property.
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
     * Sets the value of the description4 property.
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
     * Gets the value of the description5 property.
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
     * Sets the value of the description5 property.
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
     * Gets the value of the sortnumber property.
     * 
     */
    @Override
    public int getSortnumber() {
        return sortnumber;
    }

    /**
     * Sets the value of the sortnumber property.
     * 
     */
    @Override
    public void setSortnumber(int value) {
        this.sortnumber = value;
    }

    /**
     * Gets the value of the standardbill property.
     * 
     */
    @Override
    public int getStandardbill() {
        return standardbill;
    }

    /**
     * Sets the value of the standardbill property.
     * 
     */
    @Override
    public void setStandardbill(int value) {
        this.standardbill = value;
    }

    /**
     * Gets the value of the minimumamount property.
     * 
     */
    @Override
    public double getMinimumamount() {
        return minimumamount;
    }

    /**
     * Sets the value of the minimumamount property.
     * 
     */
    @Override
    public void setMinimumamount(double value) {
        this.minimumamount = value;
    }

    /**
     * Gets the value of the candrawback property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    @Override
    public Boolean isCandrawback() {
        // The same null rule applies as for systemuse; the declared default does not fill an
        // absent element.
        return candrawback;
    }

    /**
     * Sets the value of the candrawback property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    @Override
    public void setCandrawback(Boolean value) {
        this.candrawback = value;
    }

    /**
     * Gets the value of the openamountallowed property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    @Override
    public Boolean isOpenamountallowed() {
        return openamountallowed;
    }

    /**
     * Sets the value of the openamountallowed property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    @Override
    public void setOpenamountallowed(Boolean value) {
        this.openamountallowed = value;
    }

    /**
     * Gets the value of the negativebalanceallowed property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    @Override
    public Boolean isNegativebalanceallowed() {
        return negativebalanceallowed;
    }

    /**
     * Sets the value of the negativebalanceallowed property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    @Override
    public void setNegativebalanceallowed(Boolean value) {
        this.negativebalanceallowed = value;
    }

    /**
     * Gets the value of the mixedusageallowed property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    @Override
    public Boolean isMixedusageallowed() {
        return mixedusageallowed;
    }

    /**
     * Sets the value of the mixedusageallowed property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    @Override
    public void setMixedusageallowed(Boolean value) {
        this.mixedusageallowed = value;
    }

    /**
     * Gets the value of the bookafterallowed property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    @Override
    public Boolean isBookafterallowed() {
        return bookafterallowed;
    }

    /**
     * Sets the value of the bookafterallowed property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    @Override
    public void setBookafterallowed(Boolean value) {
        this.bookafterallowed = value;
    }

    /**
     * Gets the value of the addinforequired property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    @Override
    public Boolean isAddinforequired() {
        return addinforequired;
    }

    /**
     * Sets the value of the addinforequired property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    @Override
    public void setAddinforequired(Boolean value) {
        this.addinforequired = value;
    }

    /**
     * Gets the value of the associatedproviders property.
     * 
     * @return
     *     possible object is
     *     {@link Financetype.Associatedproviders }
     *     
     */
    @Override
    public Financetype.Associatedproviders getAssociatedproviders() {
        return associatedproviders;
    }

    /**
     * Sets the value of the associatedproviders property.
     * 
     * @param value
     *     allowed object is
     *     {@link Financetype.Associatedproviders }
     *     
     */
    @Override
    public void setAssociatedproviders(Financetype.Associatedproviders value) {
        // Any Associatedproviders implementation other than AssociatedprovidersImpl throws a
        // ClassCastException here; a null value is stored as null and leaves the element out.
        this.associatedproviders = ((AssociatedprovidersImpl) value);
    }

    /**
     * Gets the value of the code property.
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
     * Sets the value of the code property.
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
     * Gets the value of the number property.
     * 
     */
    @Override
    public int getNumber() {
        return number;
    }

    /**
     * Sets the value of the number property.
     * 
     */
    @Override
    public void setNumber(int value) {
        this.number = value;
    }

    /**
     * Gets the value of the newnumber property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    @Override
    public Integer getNewnumber() {
        return newnumber;
    }

    /**
     * Sets the value of the newnumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    @Override
    public void setNewnumber(Integer value) {
        this.newnumber = value;
    }

    /**
     * Gets the value of the name property.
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
     * Sets the value of the name property.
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
     * Gets the value of the active property.
     * 
     */
    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Sets the value of the active property.
     * 
     */
    @Override
    public void setActive(boolean value) {
        this.active = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="provider" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "provider"
    })
    public static class AssociatedprovidersImpl
        implements Financetype.Associatedproviders
    {

        // The element type is given explicitly so that each list entry maps to one int provider
        // element.
        @XmlElement(type = Integer.class)
        protected List<Integer> provider;

        /**
         * Gets the value of the provider property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the provider property.
         * 
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getProvider().add(newItem);
         * </pre>
         * 
         * 
         * <p>Objects of the following type(s) are allowed in the list
         * {@link Integer }
         * 
         * 
         */
        @Override
        public List<Integer> getProvider() {
            // The list is created lazily on first access, so this getter never returns null, and
            // an empty provider list looks the same as an absent one.
            if (provider == null) {
                provider = new ArrayList<Integer>();
            }
            // The live list is returned rather than a copy, so adding to or clearing it changes
            // what gets marshalled.
            return this.provider;
        }

    }

}
