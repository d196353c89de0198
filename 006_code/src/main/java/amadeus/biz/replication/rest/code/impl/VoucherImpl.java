package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Voucher;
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
 * <p>Classe Java pour voucher complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "voucher", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "debitor",
    "financialserviceprovider",
    "type",
    "transactionbalance",
    "startbalance",
    "negativebalance",
    "qrcode",
    "articles"
})
public class VoucherImpl
    implements Voucher 
{

    // Element fields follow the propOrder list, which fixes the order of child elements in the
    // XML, so renaming or reordering a field must also update propOrder.
    protected int debitor;
    protected int financialserviceprovider;
    // Required by the schema, yet it stays null until set, because nothing here supplies a
    // default.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected Vtype type;
    // The three balances are primitive doubles, so a missing element reads as 0.0.
    protected double transactionbalance;
    protected double startbalance;
    protected double negativebalance;
    @XmlElement(required = true)
    protected String qrcode;
    // Each list entry becomes a repeated articles element holding an Integer.
    @XmlElement(type = Integer.class)
    protected List<Integer> articles;
    // Every attribute here is optional and boxed, so null means absent, unlike the primitive,
    // required attributes of the other types in this package.
    @XmlAttribute(name = "number")
    protected Integer number;
    // The XML attribute is spelled newNumber here but newnumber in the vat and waiter types, so
    // the two spellings must not be merged.
    @XmlAttribute(name = "newNumber")
    protected Integer newNumber;
    @XmlAttribute(name = "code")
    protected String code;
    @XmlAttribute(name = "active")
    protected Boolean active;

    /**
     * Obtient la valeur de la propriété debitor.
     *
     */
    @Override
    public int getDebitor() {
        return debitor;
    }

    /**
     * Définit la valeur de la propriété debitor.
     *
     */
    @Override
    public void setDebitor(int value) {
        this.debitor = value;
    }

    /**
     * Obtient la valeur de la propriété financialserviceprovider.
     *
     */
    @Override
    public int getFinancialserviceprovider() {
        return financialserviceprovider;
    }

    /**
     * Définit la valeur de la propriété financialserviceprovider.
     *
     */
    @Override
    public void setFinancialserviceprovider(int value) {
        this.financialserviceprovider = value;
    }

    /**
     * Obtient la valeur de la propriété type.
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
     * Définit la valeur de la propriété type.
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
     * Obtient la valeur de la propriété transactionbalance.
     *
     */
    @Override
    public double getTransactionbalance() {
        return transactionbalance;
    }

    /**
     * Définit la valeur de la propriété transactionbalance.
     *
     */
    @Override
    public void setTransactionbalance(double value) {
        this.transactionbalance = value;
    }

    /**
     * Obtient la valeur de la propriété startbalance.
     *
     */
    @Override
    public double getStartbalance() {
        return startbalance;
    }

    /**
     * Définit la valeur de la propriété startbalance.
     *
     */
    @Override
    public void setStartbalance(double value) {
        this.startbalance = value;
    }

    /**
     * Obtient la valeur de la propriété negativebalance.
     *
     */
    @Override
    public double getNegativebalance() {
        return negativebalance;
    }

    /**
     * Définit la valeur de la propriété negativebalance.
     *
     */
    @Override
    public void setNegativebalance(double value) {
        this.negativebalance = value;
    }

    /**
     * Obtient la valeur de la propriété qrcode.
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
     * Définit la valeur de la propriété qrcode.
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
        // The list is created on first access, so this never returns null, and the same instance
        // is returned on every later call.
        if (articles == null) {
            articles = new ArrayList<Integer>();
        }
        // Callers change the content through this live reference, because there is no setter.
        return this.articles;
    }

    /**
     * Obtient la valeur de la propriété number.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    @Override
    public Integer getNumber() {
        // May be null, so unboxing without a check throws NullPointerException.
        return number;
    }

    /**
     * Définit la valeur de la propriété number.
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
     * Obtient la valeur de la propriété newNumber.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    @Override
    public Integer getNewNumber() {
        return newNumber;
    }

    /**
     * Définit la valeur de la propriété newNumber.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    @Override
    public void setNewNumber(Integer value) {
        this.newNumber = value;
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
     * Obtient la valeur de la propriété active.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    @Override
    public Boolean isActive() {
        // A Boolean that may be null when the attribute is absent, so using it directly in a
        // condition can throw on unboxing.
        return active;
    }

    /**
     * Définit la valeur de la propriété active.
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
