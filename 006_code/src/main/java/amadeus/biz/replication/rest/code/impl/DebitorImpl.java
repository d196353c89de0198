package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Debitor;
import amadeus.biz.replication.rest.code.Vtype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for debitor complex type.</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "debitor", namespace = "http://www.amadeus-software.at/replication", propOrder = {
                "naturalperson",
                "postaladdress",
                "voucher",
                "description"
})
public class DebitorImpl implements Debitor {

    // The field holds the concrete class so JAXB can build it. The setter casts to it, so any
    // other Naturalperson implementation fails there.
    @XmlElement(type = NaturalpersonImpl.class)
    protected NaturalpersonImpl naturalperson;
    // The annotation tells JAXB to build PostaladdressImpl for each element, since the interface
    // type in the list cannot be instantiated.
    @XmlElement(type = PostaladdressImpl.class)
    protected List<Postaladdress> postaladdress;
    // The annotation tells JAXB to build VoucherImpl for each voucher element, since the list is
    // typed by the interface.
    @XmlElement(type = VoucherImpl.class)
    protected List<Voucher> voucher;
    // Required element. Schema validation enforces it, but a plain unmarshal may leave it null.
    @XmlElement(required = true)
    protected String description;
    // A primitive int, so a missing attribute reads as 0 rather than null. Zero cannot be told
    // apart from an absent number.
    @XmlAttribute(name = "number", required = true)
    protected int number;
    // A boxed Integer, so null means the attribute was absent. It is then omitted when written.
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // A primitive boolean, so a missing attribute unmarshals as false.
    @XmlAttribute(name = "active", required = true)
    protected boolean active;

    /**
     * Gets the value of the naturalperson property.
     * 
     * @return
     *     possible object is
     *     {@link DebitorImpl.NaturalpersonImpl }
     *     
     */
    @Override
    public Naturalperson getNaturalperson() {
        return naturalperson;
    }

    /**
     * Sets the value of the naturalperson property.
     * 
     * @param value
     *     allowed object is
     *     {@link DebitorImpl.NaturalpersonImpl }
     *     
     */
    @Override
    public void setNaturalperson(Naturalperson value) {
        // This throws ClassCastException for any Naturalperson that is not NaturalpersonImpl. Null
        // passes the cast and clears the field.
        this.naturalperson = (NaturalpersonImpl) value;
    }

    /**
     * Gets the value of the postaladdress property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the postaladdress property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPostaladdress().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DebitorImpl.PostaladdressImpl }
     * 
     * 
     */
    @Override
    public List<Postaladdress> getPostaladdress() {
        // The list is created lazily. An absent element and an empty list both come back as an
        // empty list, never null.
        if (postaladdress == null) {
            postaladdress = new ArrayList<Postaladdress>();
        }
        return this.postaladdress;
    }

    /**
     * Gets the value of the voucher property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the voucher property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVoucher().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DebitorImpl.VoucherImpl }
     * 
     * 
     */
    @Override
    public List<Voucher> getVoucher() {
        // The list is created lazily, so callers always get a live, non-null list to add to.
        if (voucher == null) {
            voucher = new ArrayList<Voucher>();
        }
        return this.voucher;
    }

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
     * <p>Java class for anonymous complex type.</p>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
                    "firstname",
                    "middlename",
                    "lastname"
    })
    public static class NaturalpersonImpl implements Naturalperson {

        // Required in the schema. Nothing here stops it from being null.
        @XmlElement(required = true)
        protected String firstname;
        // Optional element, null when absent from the XML.
        protected String middlename;
        @XmlElement(required = true)
        protected String lastname;

        /**
         * Gets the value of the firstname property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getFirstname() {
            return firstname;
        }

        /**
         * Sets the value of the firstname property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setFirstname(String value) {
            this.firstname = value;
        }

        /**
         * Gets the value of the middlename property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getMiddlename() {
            return middlename;
        }

        /**
         * Sets the value of the middlename property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setMiddlename(String value) {
            this.middlename = value;
        }

        /**
         * Gets the value of the lastname property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getLastname() {
            return lastname;
        }

        /**
         * Sets the value of the lastname property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setLastname(String value) {
            this.lastname = value;
        }

    }


    /**
     * <p>Java class for anonymous complex type.</p>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
                    "street",
                    "streetnumber",
                    "street2",
                    "street3",
                    "zipcode",
                    "city",
                    "state",
                    "country",
                    "email",
                    "telephone",
                    "mobile",
                    "fax"
    })
    public static class PostaladdressImpl implements Postaladdress {

        // Required elements are street, streetnumber, zipcode, city and country. The other fields
        // are optional and may be null.
        @XmlElement(required = true)
        protected String street;
        @XmlElement(required = true)
        protected String streetnumber;
        protected String street2;
        protected String street3;
        @XmlElement(required = true)
        protected String zipcode;
        @XmlElement(required = true)
        protected String city;
        protected String state;
        @XmlElement(required = true)
        protected String country;
        protected String email;
        protected String telephone;
        protected String mobile;
        protected String fax;

        /**
         * Gets the value of the street property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getStreet() {
            return street;
        }

        /**
         * Sets the value of the street property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setStreet(String value) {
            this.street = value;
        }

        /**
         * Gets the value of the streetnumber property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getStreetnumber() {
            return streetnumber;
        }

        /**
         * Sets the value of the streetnumber property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setStreetnumber(String value) {
            this.streetnumber = value;
        }

        /**
         * Gets the value of the street2 property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getStreet2() {
            return street2;
        }

        /**
         * Sets the value of the street2 property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setStreet2(String value) {
            this.street2 = value;
        }

        /**
         * Gets the value of the street3 property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getStreet3() {
            return street3;
        }

        /**
         * Sets the value of the street3 property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setStreet3(String value) {
            this.street3 = value;
        }

        /**
         * Gets the value of the zipcode property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getZipcode() {
            return zipcode;
        }

        /**
         * Sets the value of the zipcode property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setZipcode(String value) {
            this.zipcode = value;
        }

        /**
         * Gets the value of the city property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getCity() {
            return city;
        }

        /**
         * Sets the value of the city property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setCity(String value) {
            this.city = value;
        }

        /**
         * Gets the value of the state property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getState() {
            return state;
        }

        /**
         * Sets the value of the state property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setState(String value) {
            this.state = value;
        }

        /**
         * Gets the value of the country property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getCountry() {
            return country;
        }

        /**
         * Sets the value of the country property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setCountry(String value) {
            this.country = value;
        }

        /**
         * Gets the value of the email property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getEmail() {
            return email;
        }

        /**
         * Sets the value of the email property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setEmail(String value) {
            this.email = value;
        }

        /**
         * Gets the value of the telephone property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getTelephone() {
            return telephone;
        }

        /**
         * Sets the value of the telephone property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setTelephone(String value) {
            this.telephone = value;
        }

        /**
         * Gets the value of the mobile property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getMobile() {
            return mobile;
        }

        /**
         * Sets the value of the mobile property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setMobile(String value) {
            this.mobile = value;
        }

        /**
         * Gets the value of the fax property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getFax() {
            return fax;
        }

        /**
         * Sets the value of the fax property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setFax(String value) {
            this.fax = value;
        }

    }


    /**
     * <p>Java class for anonymous complex type.</p>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
                    "financialserviceprovider",
                    "type",
                    "transactionbalance",
                    "startbalance",
                    "negativebalance",
                    "qrcode",
                    "articles"
    })
    public static class VoucherImpl implements Voucher {

        // A primitive int with no required flag, so an absent element reads as 0.
        protected int financialserviceprovider;
        // The enum is written as its string form in the XML.
        @XmlElement(required = true)
        @XmlSchemaType(name = "string")
        protected Vtype type;
        // A boxed Double, so null means absent. The startbalance and negativebalance fields are
        // primitives and default to 0.0 instead.
        protected Double transactionbalance;
        protected double startbalance;
        protected double negativebalance;
        @XmlElement(required = true)
        protected String qrcode;
        // The element type is given explicitly because of the generic list. Each articles element
        // holds one integer.
        @XmlElement(type = Integer.class)
        protected List<Integer> articles;
        // All attributes on a voucher are optional and boxed, so each is null when absent. This
        // differs from the debitor's own number and active fields.
        @XmlAttribute(name = "number")
        protected Integer number;
        @XmlAttribute(name = "newnumber")
        protected Integer newnumber;
        @XmlAttribute(name = "code")
        protected String code;
        @XmlAttribute(name = "active")
        protected Boolean active;

        /**
         * Gets the value of the financialserviceprovider property.
         * 
         */
        @Override
        public int getFinancialserviceprovider() {
            return financialserviceprovider;
        }

        /**
         * Sets the value of the financialserviceprovider property.
         * 
         */
        @Override
        public void setFinancialserviceprovider(int value) {
            this.financialserviceprovider = value;
        }

        /**
         * Gets the value of the type property.
         * 
         * @return
         *     possible object is
         *     {@link Vtype }
         *     
         */
        @Override
        public Vtype getType() {
            return type;
        }

        /**
         * Sets the value of the type property.
         * 
         * @param value
         *     allowed object is
         *     {@link Vtype }
         *     
         */
        @Override
        public void setType(Vtype value) {
            this.type = value;
        }

        /**
         * Gets the value of the transactionbalance property.
         * 
         * @return
         *     possible object is
         *     {@link Double }
         *     
         */
        @Override
        public Double getTransactionbalance() {
            return transactionbalance;
        }

        /**
         * Sets the value of the transactionbalance property.
         * 
         * @param value
         *     allowed object is
         *     {@link Double }
         *     
         */
        @Override
        public void setTransactionbalance(Double value) {
            this.transactionbalance = value;
        }

        /**
         * Gets the value of the startbalance property.
         * 
         */
        @Override
        public double getStartbalance() {
            return startbalance;
        }

        /**
         * Sets the value of the startbalance property.
         * 
         */
        @Override
        public void setStartbalance(double value) {
            this.startbalance = value;
        }

        /**
         * Gets the value of the negativebalance property.
         * 
         */
        @Override
        public double getNegativebalance() {
            return negativebalance;
        }

        /**
         * Sets the value of the negativebalance property.
         * 
         */
        @Override
        public void setNegativebalance(double value) {
            this.negativebalance = value;
        }

        /**
         * Gets the value of the qrcode property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        @Override
        public String getQrcode() {
            return qrcode;
        }

        /**
         * Sets the value of the qrcode property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        @Override
        public void setQrcode(String value) {
            this.qrcode = value;
        }

        /**
         * Gets the value of the articles property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the articles property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getArticles().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Integer }
         * 
         * 
         */
        @Override
        public List<Integer> getArticles() {
            // The list is created lazily, so the getter never returns null.
            if (articles == null) {
                articles = new ArrayList<Integer>();
            }
            return this.articles;
        }

        /**
         * Gets the value of the number property.
         * 
         * @return
         *     possible object is
         *     {@link Integer }
         *     
         */
        @Override
        public Integer getNumber() {
            return number;
        }

        /**
         * Sets the value of the number property.
         * 
         * @param value
         *     allowed object is
         *     {@link Integer }
         *     
         */
        @Override
        public void setNumber(Integer value) {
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
         * Gets the value of the active property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isActive() {
            // This returns a Boolean, so callers must handle null before unboxing.
            return active;
        }

        /**
         * Sets the value of the active property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setActive(Boolean value) {
            this.active = value;
        }

    }

}
