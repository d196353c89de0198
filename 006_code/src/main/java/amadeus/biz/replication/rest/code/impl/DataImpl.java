package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Acf;
import amadeus.biz.replication.rest.code.Article;
import amadeus.biz.replication.rest.code.Businessspan;
import amadeus.biz.replication.rest.code.Category;
import amadeus.biz.replication.rest.code.Data;
import amadeus.biz.replication.rest.code.Debitor;
import amadeus.biz.replication.rest.code.Detailcategory;
import amadeus.biz.replication.rest.code.Document;
import amadeus.biz.replication.rest.code.Financecategory;
import amadeus.biz.replication.rest.code.Financetype;
import amadeus.biz.replication.rest.code.Financialserviceprovider;
import amadeus.biz.replication.rest.code.Grosscategory;
import amadeus.biz.replication.rest.code.Group;
import amadeus.biz.replication.rest.code.Meccode;
import amadeus.biz.replication.rest.code.Mecgroup;
import amadeus.biz.replication.rest.code.Menucard;
import amadeus.biz.replication.rest.code.Naturalperson;
import amadeus.biz.replication.rest.code.Organization;
import amadeus.biz.replication.rest.code.Overview;
import amadeus.biz.replication.rest.code.Plulist;
import amadeus.biz.replication.rest.code.Plunumber;
import amadeus.biz.replication.rest.code.Priceformula;
import amadeus.biz.replication.rest.code.Pricelevel;
import amadeus.biz.replication.rest.code.Printer;
import amadeus.biz.replication.rest.code.Printertype;
import amadeus.biz.replication.rest.code.Profile;
import amadeus.biz.replication.rest.code.Revenuedata;
import amadeus.biz.replication.rest.code.Site;
import amadeus.biz.replication.rest.code.Sortorder;
import amadeus.biz.replication.rest.code.Stockarticleunit;
import amadeus.biz.replication.rest.code.Terminal;
import amadeus.biz.replication.rest.code.Terminaltype;
import amadeus.biz.replication.rest.code.Timereporting;
import amadeus.biz.replication.rest.code.Timerule;
import amadeus.biz.replication.rest.code.User;
import amadeus.biz.replication.rest.code.Vat;
import amadeus.biz.replication.rest.code.Virtualdocument;
import amadeus.biz.replication.rest.code.Voucher;
import amadeus.biz.replication.rest.code.Waiter;
import amadeus.biz.replication.rest.code.Waiterrole;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB works on the list fields directly. A list that was never touched stays
 * null and writes no elements, which gives the same output as an empty list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "data", namespace = "http://www.amadeus-software.at/replication", propOrder = {
    "organization",
    "plulist",
    "plunumber",
    "mecgroupoverview",
    "mecgroup",
    "meccodeoverview",
    "meccode",
    "grosscategoryoverview",
    "grosscategory",
    "categoryoverview",
    "category",
    "detailcategoryoverview",
    "detailcategory",
    "virtualdocumentoverview",
    "virtualdocument",
    "documentoverview",
    "document",
    "sortorderoverview",
    "sortorder",
    "priceleveloverview",
    "pricelevel",
    "priceformulaoverview",
    "priceformula",
    "stockarticleunitoverview",
    "stockarticleunit",
    "financialserviceprovideroverview",
    "financialserviceprovider",
    "financecategoryoverview",
    "financecategory",
    "financetypeoverview",
    "financetype",
    "vatoverview",
    "vat",
    "menucardoverview",
    "menucard",
    "siteoverview",
    "site",
    "articleoverview",
    "article",
    "useroverview",
    "user",
    "groupoverview",
    "group",
    "waiterroleoverview",
    "waiterrole",
    "waiteroverview",
    "waiter",
    "naturalpersonoverview",
    "naturalperson",
    "acfoverview",
    "acf",
    "printertypeoverview",
    "printertype",
    "printeroverview",
    "printer",
    "terminaltypeoverview",
    "terminaltype",
    "terminaloverview",
    "terminal",
    "profileoverview",
    "profile",
    "timeruleoverview",
    "timerule",
    "debitoroverview",
    "debitor",
    "businessoverview",
    "revenuedata",
    "timereporting",
    "voucher"
})
public class DataImpl
    implements Data {

    // The element type is an interface, so JAXB is given the concrete class to create when it
    // reads this element. The same pattern applies to every list below.
    @XmlElement(type = OrganizationImpl.class)
    protected List<Organization> organization;
    @XmlElement(type = PlulistImpl.class)
    protected List<Plulist> plulist;
    @XmlElement(type = PlunumberImpl.class)
    protected List<Plunumber> plunumber;
    // All the overview lists share OverviewImpl. JAXB tells them apart only by element name, which
    // comes from the field name. Renaming a field therefore changes the XML element it maps to.
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> mecgroupoverview;
    @XmlElement(type = MecgroupImpl.class)
    protected List<Mecgroup> mecgroup;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> meccodeoverview;
    @XmlElement(type = MeccodeImpl.class)
    protected List<Meccode> meccode;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> grosscategoryoverview;
    @XmlElement(type = GrosscategoryImpl.class)
    protected List<Grosscategory> grosscategory;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> categoryoverview;
    @XmlElement(type = CategoryImpl.class)
    protected List<Category> category;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> detailcategoryoverview;
    @XmlElement(type = DetailcategoryImpl.class)
    protected List<Detailcategory> detailcategory;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> virtualdocumentoverview;
    @XmlElement(type = VirtualdocumentImpl.class)
    protected List<Virtualdocument> virtualdocument;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> documentoverview;
    @XmlElement(type = DocumentImpl.class)
    protected List<Document> document;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> sortorderoverview;
    @XmlElement(type = SortorderImpl.class)
    protected List<Sortorder> sortorder;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> priceleveloverview;
    @XmlElement(type = PricelevelImpl.class)
    protected List<Pricelevel> pricelevel;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> priceformulaoverview;
    @XmlElement(type = PriceformulaImpl.class)
    protected List<Priceformula> priceformula;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> stockarticleunitoverview;
    @XmlElement(type = StockarticleunitImpl.class)
    protected List<Stockarticleunit> stockarticleunit;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> financialserviceprovideroverview;
    @XmlElement(type = FinancialserviceproviderImpl.class)
    protected List<Financialserviceprovider> financialserviceprovider;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> financecategoryoverview;
    @XmlElement(type = FinancecategoryImpl.class)
    protected List<Financecategory> financecategory;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> financetypeoverview;
    @XmlElement(type = FinancetypeImpl.class)
    protected List<Financetype> financetype;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> vatoverview;
    @XmlElement(type = VatImpl.class)
    protected List<Vat> vat;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> menucardoverview;
    @XmlElement(type = MenucardImpl.class)
    protected List<Menucard> menucard;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> siteoverview;
    @XmlElement(type = SiteImpl.class)
    protected List<Site> site;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> articleoverview;
    @XmlElement(type = ArticleImpl.class)
    protected List<Article> article;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> useroverview;
    @XmlElement(type = UserImpl.class)
    protected List<User> user;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> groupoverview;
    @XmlElement(type = GroupImpl.class)
    protected List<Group> group;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> waiterroleoverview;
    @XmlElement(type = WaiterroleImpl.class)
    protected List<Waiterrole> waiterrole;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> waiteroverview;
    @XmlElement(type = WaiterImpl.class)
    protected List<Waiter> waiter;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> naturalpersonoverview;
    @XmlElement(type = NaturalpersonImpl.class)
    protected List<Naturalperson> naturalperson;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> acfoverview;
    @XmlElement(type = AcfImpl.class)
    protected List<Acf> acf;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> printertypeoverview;
    @XmlElement(type = PrintertypeImpl.class)
    protected List<Printertype> printertype;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> printeroverview;
    @XmlElement(type = PrinterImpl.class)
    protected List<Printer> printer;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> terminaltypeoverview;
    @XmlElement(type = TerminaltypeImpl.class)
    protected List<Terminaltype> terminaltype;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> terminaloverview;
    @XmlElement(type = TerminalImpl.class)
    protected List<Terminal> terminal;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> profileoverview;
    @XmlElement(type = ProfileImpl.class)
    protected List<Profile> profile;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> timeruleoverview;
    @XmlElement(type = TimeruleImpl.class)
    protected List<Timerule> timerule;
    @XmlElement(type = OverviewImpl.class)
    protected List<Overview> debitoroverview;
    @XmlElement(type = DebitorImpl.class)
    protected List<Debitor> debitor;
    // Unlike the other overview lists, this one holds Businessspan entries, which are read as
    // BusinessspanImpl and not as OverviewImpl.
    @XmlElement(type = BusinessspanImpl.class)
    protected List<Businessspan> businessoverview;
    @XmlElement(type = RevenuedataImpl.class)
    protected List<Revenuedata> revenuedata;
    @XmlElement(type = TimereportingImpl.class)
    protected List<Timereporting> timereporting;
    @XmlElement(type = VoucherImpl.class)
    protected List<Voucher> voucher;

    /**
     * Gets the value of the organization property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the organization property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getOrganization().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Organization }
     *
     *
     */
    @Override
    public List<Organization> getOrganization() {
        // The list is created on first access, so this getter never returns null. Simply calling
        // it on an unpopulated object leaves an empty list behind. There is no setter, so callers
        // change contents through the returned live list. The same rule holds for every list
        // getter below.
        if (organization == null) {
            organization = new ArrayList<>();
        }
        // This returns the field's own list, not a copy. Items added or removed here appear in the
        // next marshalled output.
        return this.organization;
    }

    /**
     * Gets the value of the plulist property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the plulist property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getPlulist().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Plulist }
     *
     *
     */
    @Override
    public List<Plulist> getPlulist() {
        if (plulist == null) {
            plulist = new ArrayList<>();
        }
        return this.plulist;
    }

    /**
     * Gets the value of the plunumber property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the plunumber property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getPlunumber().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Plunumber }
     *
     *
     */
    @Override
    public List<Plunumber> getPlunumber() {
        if (plunumber == null) {
            plunumber = new ArrayList<>();
        }
        return this.plunumber;
    }

    /**
     * Gets the value of the mecgroupoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the mecgroupoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getMecgroupoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getMecgroupoverview() {
        // Once this list exists, it is the one JAXB fills and writes for the mecgroupoverview
        // element.
        if (mecgroupoverview == null) {
            mecgroupoverview = new ArrayList<>();
        }
        return this.mecgroupoverview;
    }

    /**
     * Gets the value of the mecgroup property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the mecgroup property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getMecgroup().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Mecgroup }
     *
     *
     */
    @Override
    public List<Mecgroup> getMecgroup() {
        if (mecgroup == null) {
            mecgroup = new ArrayList<>();
        }
        return this.mecgroup;
    }

    /**
     * Gets the value of the meccodeoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the meccodeoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getMeccodeoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getMeccodeoverview() {
        if (meccodeoverview == null) {
            meccodeoverview = new ArrayList<>();
        }
        return this.meccodeoverview;
    }

    /**
     * Gets the value of the meccode property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the meccode property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getMeccode().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Meccode }
     *
     *
     */
    @Override
    public List<Meccode> getMeccode() {
        if (meccode == null) {
            meccode = new ArrayList<>();
        }
        return this.meccode;
    }

    /**
     * Gets the value of the grosscategoryoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the grosscategoryoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getGrosscategoryoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getGrosscategoryoverview() {
        if (grosscategoryoverview == null) {
            grosscategoryoverview = new ArrayList<>();
        }
        return this.grosscategoryoverview;
    }

    /**
     * Gets the value of the grosscategory property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the grosscategory property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getGrosscategory().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Grosscategory }
     *
     *
     */
    @Override
    public List<Grosscategory> getGrosscategory() {
        if (grosscategory == null) {
            grosscategory = new ArrayList<>();
        }
        return this.grosscategory;
    }

    /**
     * Gets the value of the categoryoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the categoryoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getCategoryoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getCategoryoverview() {
        if (categoryoverview == null) {
            categoryoverview = new ArrayList<>();
        }
        return this.categoryoverview;
    }

    /**
     * Gets the value of the category property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the category property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getCategory().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Category }
     *
     *
     */
    @Override
    public List<Category> getCategory() {
        if (category == null) {
            category = new ArrayList<>();
        }
        return this.category;
    }

    /**
     * Gets the value of the detailcategoryoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the detailcategoryoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getDetailcategoryoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getDetailcategoryoverview() {
        if (detailcategoryoverview == null) {
            detailcategoryoverview = new ArrayList<>();
        }
        return this.detailcategoryoverview;
    }

    /**
     * Gets the value of the detailcategory property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the detailcategory property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getDetailcategory().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Detailcategory }
     *
     *
     */
    @Override
    public List<Detailcategory> getDetailcategory() {
        if (detailcategory == null) {
            detailcategory = new ArrayList<>();
        }
        return this.detailcategory;
    }

    /**
     * Gets the value of the virtualdocumentoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the virtualdocumentoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getVirtualdocumentoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getVirtualdocumentoverview() {
        if (virtualdocumentoverview == null) {
            virtualdocumentoverview = new ArrayList<>();
        }
        return this.virtualdocumentoverview;
    }

    /**
     * Gets the value of the virtualdocument property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the virtualdocument property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getVirtualdocument().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Virtualdocument }
     *
     *
     */
    @Override
    public List<Virtualdocument> getVirtualdocument() {
        if (virtualdocument == null) {
            virtualdocument = new ArrayList<>();
        }
        return this.virtualdocument;
    }

    /**
     * Gets the value of the documentoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the documentoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getDocumentoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getDocumentoverview() {
        if (documentoverview == null) {
            documentoverview = new ArrayList<>();
        }
        return this.documentoverview;
    }

    /**
     * Gets the value of the document property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the document property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getDocument().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Document }
     *
     *
     */
    @Override
    public List<Document> getDocument() {
        if (document == null) {
            document = new ArrayList<>();
        }
        return this.document;
    }

    /**
     * Gets the value of the sortorderoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sortorderoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getSortorderoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getSortorderoverview() {
        if (sortorderoverview == null) {
            sortorderoverview = new ArrayList<>();
        }
        return this.sortorderoverview;
    }

    /**
     * Gets the value of the sortorder property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sortorder property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getSortorder().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Sortorder }
     *
     *
     */
    @Override
    public List<Sortorder> getSortorder() {
        if (sortorder == null) {
            sortorder = new ArrayList<>();
        }
        return this.sortorder;
    }

    /**
     * Gets the value of the priceleveloverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the priceleveloverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getPriceleveloverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getPriceleveloverview() {
        if (priceleveloverview == null) {
            priceleveloverview = new ArrayList<>();
        }
        return this.priceleveloverview;
    }

    /**
     * Gets the value of the pricelevel property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pricelevel property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getPricelevel().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Pricelevel }
     *
     *
     */
    @Override
    public List<Pricelevel> getPricelevel() {
        if (pricelevel == null) {
            pricelevel = new ArrayList<>();
        }
        return this.pricelevel;
    }

    /**
     * Gets the value of the priceformulaoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the priceformulaoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getPriceformulaoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getPriceformulaoverview() {
        if (priceformulaoverview == null) {
            priceformulaoverview = new ArrayList<>();
        }
        return this.priceformulaoverview;
    }

    /**
     * Gets the value of the priceformula property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the priceformula property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getPriceformula().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Priceformula }
     *
     *
     */
    @Override
    public List<Priceformula> getPriceformula() {
        if (priceformula == null) {
            priceformula = new ArrayList<>();
        }
        return this.priceformula;
    }

    /**
     * Gets the value of the stockarticleunitoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the stockarticleunitoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getStockarticleunitoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getStockarticleunitoverview() {
        if (stockarticleunitoverview == null) {
            stockarticleunitoverview = new ArrayList<>();
        }
        return this.stockarticleunitoverview;
    }

    /**
     * Gets the value of the stockarticleunit property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the stockarticleunit property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getStockarticleunit().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Stockarticleunit }
     *
     *
     */
    @Override
    public List<Stockarticleunit> getStockarticleunit() {
        if (stockarticleunit == null) {
            stockarticleunit = new ArrayList<>();
        }
        return this.stockarticleunit;
    }

    /**
     * Gets the value of the financialserviceprovideroverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the financialserviceprovideroverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getFinancialserviceprovideroverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getFinancialserviceprovideroverview() {
        if (financialserviceprovideroverview == null) {
            financialserviceprovideroverview = new ArrayList<>();
        }
        return this.financialserviceprovideroverview;
    }

    /**
     * Gets the value of the financialserviceprovider property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the financialserviceprovider property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getFinancialserviceprovider().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Financialserviceprovider }
     *
     *
     */
    @Override
    public List<Financialserviceprovider> getFinancialserviceprovider() {
        if (financialserviceprovider == null) {
            financialserviceprovider = new ArrayList<>();
        }
        return this.financialserviceprovider;
    }

    /**
     * Gets the value of the financecategoryoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the financecategoryoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getFinancecategoryoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getFinancecategoryoverview() {
        if (financecategoryoverview == null) {
            financecategoryoverview = new ArrayList<>();
        }
        return this.financecategoryoverview;
    }

    /**
     * Gets the value of the financecategory property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the financecategory property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getFinancecategory().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Financecategory }
     *
     *
     */
    @Override
    public List<Financecategory> getFinancecategory() {
        if (financecategory == null) {
            financecategory = new ArrayList<>();
        }
        return this.financecategory;
    }

    /**
     * Gets the value of the financetypeoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the financetypeoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getFinancetypeoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getFinancetypeoverview() {
        if (financetypeoverview == null) {
            financetypeoverview = new ArrayList<>();
        }
        return this.financetypeoverview;
    }

    /**
     * Gets the value of the financetype property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the financetype property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getFinancetype().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Financetype }
     *
     *
     */
    @Override
    public List<Financetype> getFinancetype() {
        if (financetype == null) {
            financetype = new ArrayList<>();
        }
        return this.financetype;
    }

    /**
     * Gets the value of the vatoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vatoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getVatoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getVatoverview() {
        if (vatoverview == null) {
            vatoverview = new ArrayList<>();
        }
        return this.vatoverview;
    }

    /**
     * Gets the value of the vat property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the vat property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getVat().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Vat }
     *
     *
     */
    @Override
    public List<Vat> getVat() {
        if (vat == null) {
            vat = new ArrayList<>();
        }
        return this.vat;
    }

    /**
     * Gets the value of the menucardoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the menucardoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getMenucardoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getMenucardoverview() {
        if (menucardoverview == null) {
            menucardoverview = new ArrayList<>();
        }
        return this.menucardoverview;
    }

    /**
     * Gets the value of the menucard property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the menucard property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getMenucard().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Menucard }
     *
     *
     */
    @Override
    public List<Menucard> getMenucard() {
        if (menucard == null) {
            menucard = new ArrayList<>();
        }
        return this.menucard;
    }

    /**
     * Gets the value of the siteoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the siteoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getSiteoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getSiteoverview() {
        if (siteoverview == null) {
            siteoverview = new ArrayList<>();
        }
        return this.siteoverview;
    }

    /**
     * Gets the value of the site property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the site property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getSite().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Site }
     *
     *
     */
    @Override
    public List<Site> getSite() {
        if (site == null) {
            site = new ArrayList<>();
        }
        return this.site;
    }

    /**
     * Gets the value of the articleoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the articleoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getArticleoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getArticleoverview() {
        if (articleoverview == null) {
            articleoverview = new ArrayList<>();
        }
        return this.articleoverview;
    }

    /**
     * Gets the value of the article property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the article property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getArticle().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Article }
     *
     *
     */
    @Override
    public List<Article> getArticle() {
        if (article == null) {
            article = new ArrayList<>();
        }
        return this.article;
    }

    /**
     * Gets the value of the useroverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the useroverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getUseroverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getUseroverview() {
        if (useroverview == null) {
            useroverview = new ArrayList<>();
        }
        return this.useroverview;
    }

    /**
     * Gets the value of the user property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the user property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getUser().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link User }
     *
     *
     */
    @Override
    public List<User> getUser() {
        if (user == null) {
            user = new ArrayList<>();
        }
        return this.user;
    }

    /**
     * Gets the value of the groupoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the groupoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getGroupoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getGroupoverview() {
        if (groupoverview == null) {
            groupoverview = new ArrayList<>();
        }
        return this.groupoverview;
    }

    /**
     * Gets the value of the group property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the group property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getGroup().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Group }
     *
     *
     */
    @Override
    public List<Group> getGroup() {
        if (group == null) {
            group = new ArrayList<>();
        }
        return this.group;
    }

    /**
     * Gets the value of the waiterroleoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the waiterroleoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getWaiterroleoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getWaiterroleoverview() {
        if (waiterroleoverview == null) {
            waiterroleoverview = new ArrayList<>();
        }
        return this.waiterroleoverview;
    }

    /**
     * Gets the value of the waiterrole property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the waiterrole property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getWaiterrole().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Waiterrole }
     *
     *
     */
    @Override
    public List<Waiterrole> getWaiterrole() {
        if (waiterrole == null) {
            waiterrole = new ArrayList<>();
        }
        return this.waiterrole;
    }

    /**
     * Gets the value of the waiteroverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the waiteroverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getWaiteroverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getWaiteroverview() {
        if (waiteroverview == null) {
            waiteroverview = new ArrayList<>();
        }
        return this.waiteroverview;
    }

    /**
     * Gets the value of the waiter property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the waiter property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getWaiter().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Waiter }
     *
     *
     */
    @Override
    public List<Waiter> getWaiter() {
        if (waiter == null) {
            waiter = new ArrayList<>();
        }
        return this.waiter;
    }

    /**
     * Gets the value of the naturalpersonoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the naturalpersonoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getNaturalpersonoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getNaturalpersonoverview() {
        if (naturalpersonoverview == null) {
            naturalpersonoverview = new ArrayList<>();
        }
        return this.naturalpersonoverview;
    }

    /**
     * Gets the value of the naturalperson property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the naturalperson property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getNaturalperson().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Naturalperson }
     *
     *
     */
    @Override
    public List<Naturalperson> getNaturalperson() {
        if (naturalperson == null) {
            naturalperson = new ArrayList<>();
        }
        return this.naturalperson;
    }

    /**
     * Gets the value of the acfoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the acfoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getAcfoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getAcfoverview() {
        if (acfoverview == null) {
            acfoverview = new ArrayList<>();
        }
        return this.acfoverview;
    }

    /**
     * Gets the value of the acf property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the acf property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getAcf().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Acf }
     *
     *
     */
    @Override
    public List<Acf> getAcf() {
        if (acf == null) {
            acf = new ArrayList<>();
        }
        return this.acf;
    }

    /**
     * Gets the value of the printertypeoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the printertypeoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getPrintertypeoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getPrintertypeoverview() {
        if (printertypeoverview == null) {
            printertypeoverview = new ArrayList<>();
        }
        return this.printertypeoverview;
    }

    /**
     * Gets the value of the printertype property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the printertype property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getPrintertype().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Printertype }
     *
     *
     */
    @Override
    public List<Printertype> getPrintertype() {
        if (printertype == null) {
            printertype = new ArrayList<>();
        }
        return this.printertype;
    }

    /**
     * Gets the value of the printeroverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the printeroverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getPrinteroverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getPrinteroverview() {
        if (printeroverview == null) {
            printeroverview = new ArrayList<>();
        }
        return this.printeroverview;
    }

    /**
     * Gets the value of the printer property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the printer property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getPrinter().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Printer }
     *
     *
     */
    @Override
    public List<Printer> getPrinter() {
        if (printer == null) {
            printer = new ArrayList<>();
        }
        return this.printer;
    }

    /**
     * Gets the value of the terminaltypeoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the terminaltypeoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getTerminaltypeoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getTerminaltypeoverview() {
        if (terminaltypeoverview == null) {
            terminaltypeoverview = new ArrayList<>();
        }
        return this.terminaltypeoverview;
    }

    /**
     * Gets the value of the terminaltype property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the terminaltype property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getTerminaltype().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Terminaltype }
     *
     *
     */
    @Override
    public List<Terminaltype> getTerminaltype() {
        if (terminaltype == null) {
            terminaltype = new ArrayList<>();
        }
        return this.terminaltype;
    }

    /**
     * Gets the value of the terminaloverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the terminaloverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getTerminaloverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getTerminaloverview() {
        if (terminaloverview == null) {
            terminaloverview = new ArrayList<>();
        }
        return this.terminaloverview;
    }

    /**
     * Gets the value of the terminal property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the terminal property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getTerminal().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Terminal }
     *
     *
     */
    @Override
    public List<Terminal> getTerminal() {
        if (terminal == null) {
            terminal = new ArrayList<>();
        }
        return this.terminal;
    }

    /**
     * Gets the value of the profileoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the profileoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getProfileoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getProfileoverview() {
        if (profileoverview == null) {
            profileoverview = new ArrayList<>();
        }
        return this.profileoverview;
    }

    /**
     * Gets the value of the profile property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the profile property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getProfile().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Profile }
     *
     *
     */
    @Override
    public List<Profile> getProfile() {
        if (profile == null) {
            profile = new ArrayList<>();
        }
        return this.profile;
    }

    /**
     * Gets the value of the timeruleoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the timeruleoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getTimeruleoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getTimeruleoverview() {
        if (timeruleoverview == null) {
            timeruleoverview = new ArrayList<>();
        }
        return this.timeruleoverview;
    }

    /**
     * Gets the value of the timerule property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the timerule property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getTimerule().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Timerule }
     *
     *
     */
    @Override
    public List<Timerule> getTimerule() {
        if (timerule == null) {
            timerule = new ArrayList<>();
        }
        return this.timerule;
    }

    /**
     * Gets the value of the debitoroverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the debitoroverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getDebitoroverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Overview }
     *
     *
     */
    @Override
    public List<Overview> getDebitoroverview() {
        if (debitoroverview == null) {
            debitoroverview = new ArrayList<>();
        }
        return this.debitoroverview;
    }

    /**
     * Gets the value of the debitor property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the debitor property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getDebitor().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Debitor }
     *
     *
     */
    @Override
    public List<Debitor> getDebitor() {
        if (debitor == null) {
            debitor = new ArrayList<>();
        }
        return this.debitor;
    }

    /**
     * Gets the value of the businessoverview property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the businessoverview property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getBusinessoverview().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Businessspan }
     *
     *
     */
    @Override
    public List<Businessspan> getBusinessoverview() {
        // Entries added here are written as businessoverview elements, with attributes taken from
        // BusinessspanImpl.
        if (businessoverview == null) {
            businessoverview = new ArrayList<>();
        }
        return this.businessoverview;
    }

    /**
     * Gets the value of the revenuedata property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the revenuedata property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getRevenuedata().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Revenuedata }
     *
     *
     */
    @Override
    public List<Revenuedata> getRevenuedata() {
        if (revenuedata == null) {
            revenuedata = new ArrayList<>();
        }
        return this.revenuedata;
    }

    /**
     * Gets the value of the timereporting property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the timereporting property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getTimereporting().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Timereporting }
     *
     *
     */
    @Override
    public List<Timereporting> getTimereporting() {
        if (timereporting == null) {
            timereporting = new ArrayList<>();
        }
        return this.timereporting;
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
     * getVoucher().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Voucher }
     *
     *
     */
    @Override
    public List<Voucher> getVoucher() {
        // The voucher list is last in propOrder, so its elements are written after every other
        // child element.
        if (voucher == null) {
            voucher = new ArrayList<>();
        }
        return this.voucher;
    }

}
