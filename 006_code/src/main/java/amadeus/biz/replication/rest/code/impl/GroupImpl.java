package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Group;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * User group.
 * 
 *
 * <p>Java class for group complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="group">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="image" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="permissions" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="user" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="group" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="mecgroup" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="meccode" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="grosscategory" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="category" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="detailcategory" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="virtualdocument" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="document" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="sortorder" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="pricelevel" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="priceformula" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="stockarticle" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="financialserviceprovider" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="financecategory" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="financetype" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="vat" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="menucard" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="site" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="article" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="businessoverview" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="revenuedata" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                   &lt;element name="reporting" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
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
@XmlType(name = "group", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "description",
    "image",
    "permissions"
})
public class GroupImpl
    implements Group
{

    // Field order here does not fix the XML order; propOrder does, and it lists only the elements,
    // because attributes are never ordered.
    protected String description;
    protected String image;
    // The concrete PermissionsImpl type tells JAXB what to create for the nested permissions
    // element.
    @XmlElement(type = PermissionsImpl.class)
    protected PermissionsImpl permissions;
    // A missing required number attribute still reads as 0 unless validation is active.
    @XmlAttribute(name = "number", required = true)
    protected int number;
    // A nullable Integer, so an absent newnumber stays null instead of turning into 0.
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // A primitive boolean, so a missing active attribute reads as false.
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
     * Gets the value of the permissions property.
     * 
     * @return
     *     possible object is
     *     {@link Group.Permissions }
     *     
     */
    @Override
    public Group.Permissions getPermissions() {
        // Returns null when no permissions element was given; callers have to check before reading
        // any flag.
        return permissions;
    }

    /**
     * Sets the value of the permissions property.
     * 
     * @param value
     *     allowed object is
     *     {@link Group.Permissions }
     *     
     */
    @Override
    public void setPermissions(Group.Permissions value) {
        // Any Permissions implementation other than PermissionsImpl causes a ClassCastException
        // here; null removes the permissions element.
        this.permissions = ((PermissionsImpl) value);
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
     *         &lt;element name="user" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="group" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="mecgroup" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="meccode" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="grosscategory" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="category" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="detailcategory" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="virtualdocument" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="document" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="sortorder" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="pricelevel" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="priceformula" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="stockarticle" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="financialserviceprovider" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="financecategory" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="financetype" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="vat" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="menucard" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="site" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="article" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="businessoverview" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="revenuedata" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
     *         &lt;element name="reporting" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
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
        "user",
        "group",
        "mecgroup",
        "meccode",
        "grosscategory",
        "category",
        "detailcategory",
        "virtualdocument",
        "document",
        "sortorder",
        "pricelevel",
        "priceformula",
        "stockarticle",
        "financialserviceprovider",
        "financecategory",
        "financetype",
        "vat",
        "menucard",
        "site",
        "article",
        "businessoverview",
        "revenuedata",
        "reporting"
    })
    public static class PermissionsImpl
        implements Group.Permissions
    {

        // Every permission flag is a nullable Boolean with no default, so an absent element stays
        // null, meaning "not stated", which is distinct from an explicit false.
        protected Boolean user;
        protected Boolean group;
        protected Boolean mecgroup;
        protected Boolean meccode;
        protected Boolean grosscategory;
        protected Boolean category;
        protected Boolean detailcategory;
        protected Boolean virtualdocument;
        protected Boolean document;
        protected Boolean sortorder;
        protected Boolean pricelevel;
        protected Boolean priceformula;
        protected Boolean stockarticle;
        protected Boolean financialserviceprovider;
        protected Boolean financecategory;
        protected Boolean financetype;
        protected Boolean vat;
        protected Boolean menucard;
        protected Boolean site;
        protected Boolean article;
        protected Boolean businessoverview;
        protected Boolean revenuedata;
        protected Boolean reporting;

        /**
         * Gets the value of the user property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isUser() {
            // Returns null for an absent flag; unboxing it into a boolean throws a
            // NullPointerException, so check for null or compare with Boolean.TRUE.
            return user;
        }

        /**
         * Sets the value of the user property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setUser(Boolean value) {
            this.user = value;
        }

        /**
         * Gets the value of the group property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isGroup() {
            // The flag named group shares its name with the outer element, but it is a separate
            // Boolean inside permissions.
            return group;
        }

        /**
         * Sets the value of the group property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setGroup(Boolean value) {
            this.group = value;
        }

        /**
         * Gets the value of the mecgroup property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isMecgroup() {
            return mecgroup;
        }

        /**
         * Sets the value of the mecgroup property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setMecgroup(Boolean value) {
            this.mecgroup = value;
        }

        /**
         * Gets the value of the meccode property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isMeccode() {
            return meccode;
        }

        /**
         * Sets the value of the meccode property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setMeccode(Boolean value) {
            this.meccode = value;
        }

        /**
         * Gets the value of the grosscategory property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isGrosscategory() {
            return grosscategory;
        }

        /**
         * Sets the value of the grosscategory property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setGrosscategory(Boolean value) {
            this.grosscategory = value;
        }

        /**
         * Gets the value of the category property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isCategory() {
            // This category is a Boolean permission flag, which is not the same as the int
            // category in the finance type.
            return category;
        }

        /**
         * Sets the value of the category property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setCategory(Boolean value) {
            this.category = value;
        }

        /**
         * Gets the value of the detailcategory property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isDetailcategory() {
            return detailcategory;
        }

        /**
         * Sets the value of the detailcategory property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setDetailcategory(Boolean value) {
            this.detailcategory = value;
        }

        /**
         * Gets the value of the virtualdocument property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isVirtualdocument() {
            return virtualdocument;
        }

        /**
         * Sets the value of the virtualdocument property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setVirtualdocument(Boolean value) {
            this.virtualdocument = value;
        }

        /**
         * Gets the value of the document property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isDocument() {
            return document;
        }

        /**
         * Sets the value of the document property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setDocument(Boolean value) {
            this.document = value;
        }

        /**
         * Gets the value of the sortorder property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isSortorder() {
            return sortorder;
        }

        /**
         * Sets the value of the sortorder property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setSortorder(Boolean value) {
            this.sortorder = value;
        }

        /**
         * Gets the value of the pricelevel property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isPricelevel() {
            return pricelevel;
        }

        /**
         * Sets the value of the pricelevel property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setPricelevel(Boolean value) {
            this.pricelevel = value;
        }

        /**
         * Gets the value of the priceformula property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isPriceformula() {
            return priceformula;
        }

        /**
         * Sets the value of the priceformula property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setPriceformula(Boolean value) {
            this.priceformula = value;
        }

        /**
         * Gets the value of the stockarticle property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isStockarticle() {
            return stockarticle;
        }

        /**
         * Sets the value of the stockarticle property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setStockarticle(Boolean value) {
            this.stockarticle = value;
        }

        /**
         * Gets the value of the financialserviceprovider property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isFinancialserviceprovider() {
            return financialserviceprovider;
        }

        /**
         * Sets the value of the financialserviceprovider property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setFinancialserviceprovider(Boolean value) {
            this.financialserviceprovider = value;
        }

        /**
         * Gets the value of the financecategory property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isFinancecategory() {
            return financecategory;
        }

        /**
         * Sets the value of the financecategory property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setFinancecategory(Boolean value) {
            this.financecategory = value;
        }

        /**
         * Gets the value of the financetype property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isFinancetype() {
            // Returns null when the element is absent; this financetype flag is a permission and
            // not the finance type entity itself.
            return financetype;
        }

        /**
         * Sets the value of the financetype property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setFinancetype(Boolean value) {
            this.financetype = value;
        }

        /**
         * Gets the value of the vat property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isVat() {
            return vat;
        }

        /**
         * Sets the value of the vat property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setVat(Boolean value) {
            this.vat = value;
        }

        /**
         * Gets the value of the menucard property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isMenucard() {
            return menucard;
        }

        /**
         * Sets the value of the menucard property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setMenucard(Boolean value) {
            this.menucard = value;
        }

        /**
         * Gets the value of the site property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isSite() {
            return site;
        }

        /**
         * Sets the value of the site property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setSite(Boolean value) {
            this.site = value;
        }

        /**
         * Gets the value of the article property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isArticle() {
            return article;
        }

        /**
         * Sets the value of the article property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setArticle(Boolean value) {
            this.article = value;
        }

        /**
         * Gets the value of the businessoverview property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isBusinessoverview() {
            return businessoverview;
        }

        /**
         * Sets the value of the businessoverview property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setBusinessoverview(Boolean value) {
            this.businessoverview = value;
        }

        /**
         * Gets the value of the revenuedata property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isRevenuedata() {
            return revenuedata;
        }

        /**
         * Sets the value of the revenuedata property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setRevenuedata(Boolean value) {
            this.revenuedata = value;
        }

        /**
         * Gets the value of the reporting property.
         * 
         * @return
         *     possible object is
         *     {@link Boolean }
         *     
         */
        @Override
        public Boolean isReporting() {
            return reporting;
        }

        /**
         * Sets the value of the reporting property.
         * 
         * @param value
         *     allowed object is
         *     {@link Boolean }
         *     
         */
        @Override
        public void setReporting(Boolean value) {
            // Setting null leaves the reporting element out when marshalling.
            this.reporting = value;
        }

    }

}
