package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Waiter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour waiter complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "waiter", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "description",
    "image",
    "master",
    "profile",
    "waiterrole",
    "naturalperson",
    "drawer",
    "tapster",
    "drinkdispenser"
})
public class WaiterImpl
    implements Waiter 
{

    // Element fields follow the propOrder list, which fixes the order of child elements in the
    // XML, so renaming or reordering a field must also update propOrder.
    protected String description;
    protected String image;
    // A primitive boolean, so a missing master element reads as false.
    protected boolean master;
    // The boxed fields (profile, drawer, tapster, drinkdispenser) can be null, meaning the element
    // is absent, while waiterrole and naturalperson are primitive ints that read as 0 when absent.
    protected Integer profile;
    protected int waiterrole;
    protected int naturalperson;
    protected Integer drawer;
    protected Integer tapster;
    protected Integer drinkdispenser;
    // A required attribute held in a primitive int, so a missing value cannot be told apart from
    // 0.
    @XmlAttribute(name = "number", required = true)
    protected int number;
    // An optional attribute; null leaves it out of the marshalled XML.
    @XmlAttribute(name = "newnumber")
    protected Integer newnumber;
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
     * Obtient la valeur de la propriété master.
     *
     */
    @Override
    public boolean isMaster() {
        return master;
    }

    /**
     * Définit la valeur de la propriété master.
     *
     */
    @Override
    public void setMaster(boolean value) {
        this.master = value;
    }

    /**
     * Obtient la valeur de la propriété profile.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    @Override
    public Integer getProfile() {
        return profile;
    }

    /**
     * Définit la valeur de la propriété profile.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    @Override
    public void setProfile(Integer value) {
        this.profile = value;
    }

    /**
     * Obtient la valeur de la propriété waiterrole.
     *
     */
    @Override
    public int getWaiterrole() {
        return waiterrole;
    }

    /**
     * Définit la valeur de la propriété waiterrole.
     *
     */
    @Override
    public void setWaiterrole(int value) {
        this.waiterrole = value;
    }

    /**
     * Obtient la valeur de la propriété naturalperson.
     *
     */
    @Override
    public int getNaturalperson() {
        return naturalperson;
    }

    /**
     * Définit la valeur de la propriété naturalperson.
     *
     */
    @Override
    public void setNaturalperson(int value) {
        this.naturalperson = value;
    }

    /**
     * Obtient la valeur de la propriété drawer.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    @Override
    public Integer getDrawer() {
        // May return null; check it before unboxing.
        return drawer;
    }

    /**
     * Définit la valeur de la propriété drawer.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    @Override
    public void setDrawer(Integer value) {
        this.drawer = value;
    }

    /**
     * Obtient la valeur de la propriété tapster.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    @Override
    public Integer getTapster() {
        return tapster;
    }

    /**
     * Définit la valeur de la propriété tapster.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    @Override
    public void setTapster(Integer value) {
        this.tapster = value;
    }

    /**
     * Obtient la valeur de la propriété drinkdispenser.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    @Override
    public Integer getDrinkdispenser() {
        return drinkdispenser;
    }

    /**
     * Définit la valeur de la propriété drinkdispenser.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    @Override
    public void setDrinkdispenser(Integer value) {
        this.drinkdispenser = value;
    }

    /**
     * Obtient la valeur de la propriété number.
     *
     */
    @Override
    public int getNumber() {
        // Returns 0 when the number was never set.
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
