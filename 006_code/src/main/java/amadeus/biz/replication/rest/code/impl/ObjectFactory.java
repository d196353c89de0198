package amadeus.biz.replication.rest.code.impl;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the amadeus.biz.replication.rest.code.impl package.
 * <p>An ObjectFactory allows you to programmatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory
{
    private final static QName _Replication_QNAME = new QName("http://www.amadeus-software.at/replication", "replication");

    public ArticlepriceImpl createArticleprice()
    {
        return new ArticlepriceImpl();
    }

    public TimeruleImpl createTimerule()
    {
        return new TimeruleImpl();
    }

    /**
     * Nested types such as RecurrenceImpl get their own factory methods because JAXB treats each
     * static nested bound class as a separate type that must be registered.
     */
    public TimeruleImpl.RecurrenceImpl createTimeruleRecurrence()
    {
        return new TimeruleImpl.RecurrenceImpl();
    }

    public TimeruleImpl.RecurrenceImpl.ExceptionImpl createTimeruleRecurrenceException()
    {
        return new TimeruleImpl.RecurrenceImpl.ExceptionImpl();
    }

    public TimeruleImpl.RecurrenceImpl.YearlyImpl createTimeruleRecurrenceYearly()
    {
        return new TimeruleImpl.RecurrenceImpl.YearlyImpl();
    }

    public TimeruleImpl.RecurrenceImpl.MonthlyImpl createTimeruleRecurrenceMonthly()
    {
        return new TimeruleImpl.RecurrenceImpl.MonthlyImpl();
    }

    public TimeruleImpl.RecurrenceImpl.WeeklyImpl createTimeruleRecurrenceWeekly()
    {
        return new TimeruleImpl.RecurrenceImpl.WeeklyImpl();
    }

    public MenucardImpl createMenucard()
    {
        return new MenucardImpl();
    }

    public RevenuetypeImpl createRevenuetype()
    {
        return new RevenuetypeImpl();
    }

    public RevenuedataImpl createRevenuedata()
    {
        return new RevenuedataImpl();
    }

    public ArticleImpl createArticle()
    {
        return new ArticleImpl();
    }

    public GroupImpl createGroup()
    {
        return new GroupImpl();
    }

    public DebitorImpl createDebitor()
    {
        return new DebitorImpl();
    }

    public FinancetypeImpl createFinancetype()
    {
        return new FinancetypeImpl();
    }

    public TimereportingImpl createTimereporting()
    {
        return new TimereportingImpl();
    }

    /**
     * Returns a bare ReplicationImpl with no element name; use createReplication(ReplicationImpl)
     * when a root element is needed for marshalling.
     */
    public ReplicationImpl createReplication()
    {
        return new ReplicationImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public PlunumberImpl createPlunumber()
    {
        return new PlunumberImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DataImpl createData()
    {
        return new DataImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public AuthImpl createAuth()
    {
        return new AuthImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public AcfImpl createAcf()
    {
        return new AcfImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public VoucherImpl createVoucher()
    {
        return new VoucherImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimereportingrequestImpl createTimereportingrequest()
    {
        return new TimereportingrequestImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public MecgroupImpl createMecgroup()
    {
        return new MecgroupImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DocumentbillImpl createDocumentbill()
    {
        return new DocumentbillImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DocumentsectionImpl createDocumentsection()
    {
        return new DocumentsectionImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public NaturalpersonImpl createNaturalperson()
    {
        return new NaturalpersonImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public VirtualdocumentImpl createVirtualdocument()
    {
        return new VirtualdocumentImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public PricelevelImpl createPricelevel()
    {
        return new PricelevelImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public PrinterImpl createPrinter()
    {
        return new PrinterImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public ProfileImpl createProfile()
    {
        return new ProfileImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public VatImpl createVat()
    {
        return new VatImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimereportingtypeImpl createTimereportingtype()
    {
        return new TimereportingtypeImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DetailcategoryImpl createDetailcategory()
    {
        return new DetailcategoryImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DocumentformatImpl createDocumentformat()
    {
        return new DocumentformatImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public MeccodeImpl createMeccode()
    {
        return new MeccodeImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TerminaltypeImpl createTerminaltype()
    {
        return new TerminaltypeImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public PlulistImpl createPlulist()
    {
        return new PlulistImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public RequestImpl createRequest()
    {
        return new RequestImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DocumentImpl createDocument()
    {
        return new DocumentImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public FinancialserviceproviderImpl createFinancialserviceprovider()
    {
        return new FinancialserviceproviderImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public WaiterroleImpl createWaiterrole()
    {
        return new WaiterroleImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public BusinessoverviewrequestImpl createBusinessoverviewrequest()
    {
        return new BusinessoverviewrequestImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public SortorderImpl createSortorder()
    {
        return new SortorderImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DocumentreportImpl createDocumentreport()
    {
        return new DocumentreportImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public MacroImpl createMacro()
    {
        return new MacroImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public OverviewImpl createOverview()
    {
        return new OverviewImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public PriceformulaImpl createPriceformula()
    {
        return new PriceformulaImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DatarequestImpl createDatarequest()
    {
        return new DatarequestImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public PrintertypeImpl createPrintertype()
    {
        return new PrintertypeImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TerminalImpl createTerminal()
    {
        return new TerminalImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public SiteImpl createSite()
    {
        return new SiteImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DocumentbonImpl createDocumentbon()
    {
        return new DocumentbonImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public ResponseImpl createResponse()
    {
        return new ResponseImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public FinancecategoryImpl createFinancecategory()
    {
        return new FinancecategoryImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public OrganizationImpl createOrganization()
    {
        return new OrganizationImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DocumentdesignImpl createDocumentdesign()
    {
        return new DocumentdesignImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public GrosscategoryImpl createGrosscategory()
    {
        return new GrosscategoryImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public StockarticleunitImpl createStockarticleunit()
    {
        return new StockarticleunitImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public WaiterImpl createWaiter()
    {
        return new WaiterImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public CategoryImpl createCategory()
    {
        return new CategoryImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public UserImpl createUser()
    {
        return new UserImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public BusinessspanImpl createBusinessspan()
    {
        return new BusinessspanImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public RevenuerequestImpl createRevenuerequest()
    {
        return new RevenuerequestImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public ArticlepriceImpl.DdmodeImpl createArticlepriceDdmode()
    {
        return new ArticlepriceImpl.DdmodeImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public ArticlepriceImpl.BonsImpl createArticlepriceBons()
    {
        return new ArticlepriceImpl.BonsImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public ArticlepriceImpl.TagsImpl createArticlepriceTags()
    {
        return new ArticlepriceImpl.TagsImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public ArticlepriceImpl.TendermecsImpl createArticlepriceTendermecs()
    {
        return new ArticlepriceImpl.TendermecsImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public ArticlepriceImpl.TendersImpl createArticlepriceTenders()
    {
        return new ArticlepriceImpl.TendersImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public ArticlepriceImpl.TenderexclusionsImpl createArticlepriceTenderexclusions()
    {
        return new ArticlepriceImpl.TenderexclusionsImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public ArticlepriceImpl.ChainarticlesImpl createArticlepriceChainarticles()
    {
        return new ArticlepriceImpl.ChainarticlesImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.ActionImpl createTimeruleAction()
    {
        return new TimeruleImpl.ActionImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.TriggerImpl createTimeruleTrigger()
    {
        return new TimeruleImpl.TriggerImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.RecurrenceImpl.SingleImpl createTimeruleRecurrenceSingle()
    {
        return new TimeruleImpl.RecurrenceImpl.SingleImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.RecurrenceImpl.DailyImpl createTimeruleRecurrenceDaily()
    {
        return new TimeruleImpl.RecurrenceImpl.DailyImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.RecurrenceImpl.ConstraintImpl createTimeruleRecurrenceConstraint()
    {
        return new TimeruleImpl.RecurrenceImpl.ConstraintImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.RecurrenceImpl.ExceptionImpl.WeekdaysImpl createTimeruleRecurrenceExceptionWeekdays()
    {
        return new TimeruleImpl.RecurrenceImpl.ExceptionImpl.WeekdaysImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.RecurrenceImpl.ExceptionImpl.FixedImpl createTimeruleRecurrenceExceptionFixed()
    {
        return new TimeruleImpl.RecurrenceImpl.ExceptionImpl.FixedImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.RecurrenceImpl.YearlyImpl.WeekdaysImpl createTimeruleRecurrenceYearlyWeekdays()
    {
        return new TimeruleImpl.RecurrenceImpl.YearlyImpl.WeekdaysImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.RecurrenceImpl.YearlyImpl.WeekOfMonthImpl createTimeruleRecurrenceYearlyWeekOfMonth()
    {
        return new TimeruleImpl.RecurrenceImpl.YearlyImpl.WeekOfMonthImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.RecurrenceImpl.YearlyImpl.MonthOfYearImpl createTimeruleRecurrenceYearlyMonthOfYear()
    {
        return new TimeruleImpl.RecurrenceImpl.YearlyImpl.MonthOfYearImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.RecurrenceImpl.MonthlyImpl.WeekdaysImpl createTimeruleRecurrenceMonthlyWeekdays()
    {
        return new TimeruleImpl.RecurrenceImpl.MonthlyImpl.WeekdaysImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.RecurrenceImpl.MonthlyImpl.WeekOfMonthImpl createTimeruleRecurrenceMonthlyWeekOfMonth()
    {
        return new TimeruleImpl.RecurrenceImpl.MonthlyImpl.WeekOfMonthImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimeruleImpl.RecurrenceImpl.WeeklyImpl.WeekdaysImpl createTimeruleRecurrenceWeeklyWeekdays()
    {
        return new TimeruleImpl.RecurrenceImpl.WeeklyImpl.WeekdaysImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public MenucardImpl.AssignedsitesImpl createMenucardAssignedsites()
    {
        return new MenucardImpl.AssignedsitesImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public RevenuetypeImpl.TableImpl createRevenuetypeTable()
    {
        return new RevenuetypeImpl.TableImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public RevenuetypeImpl.ArticleImpl createRevenuetypeArticle()
    {
        return new RevenuetypeImpl.ArticleImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public RevenuetypeImpl.FinanceImpl createRevenuetypeFinance()
    {
        return new RevenuetypeImpl.FinanceImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public RevenuedataImpl.FailureImpl createRevenuedataFailure()
    {
        return new RevenuedataImpl.FailureImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public ArticleImpl.QuantitycontrolImpl createArticleQuantitycontrol()
    {
        return new ArticleImpl.QuantitycontrolImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public ArticleImpl.PriceobjectsImpl createArticlePriceobjects()
    {
        return new ArticleImpl.PriceobjectsImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public GroupImpl.PermissionsImpl createGroupPermissions()
    {
        return new GroupImpl.PermissionsImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DebitorImpl.NaturalpersonImpl createDebitorNaturalperson()
    {
        return new DebitorImpl.NaturalpersonImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DebitorImpl.PostaladdressImpl createDebitorPostaladdress()
    {
        return new DebitorImpl.PostaladdressImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public DebitorImpl.VoucherImpl createDebitorVoucher()
    {
        return new DebitorImpl.VoucherImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public FinancetypeImpl.AssociatedprovidersImpl createFinancetypeAssociatedproviders()
    {
        return new FinancetypeImpl.AssociatedprovidersImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public TimereportingImpl.FailureImpl createTimereportingFailure()
    {
        return new TimereportingImpl.FailureImpl();
    }


    /**
     * Create a new instance of the Java class.
     *
     * @return The newly created instance.
     */
    public ReplicationImpl.ErrorImpl createReplicationError()
    {
        // ErrorImpl is nested in ReplicationImpl, and like every other nested type it is
        // registered through its own factory method.
        return new ReplicationImpl.ErrorImpl();
    }


    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReplicationImpl }{@code >}}
     *
     * @param value
     * @return The newly created instance.
     */
    @XmlElementDecl(namespace = "http://www.amadeus-software.at/replication", name = "replication")
    public JAXBElement<ReplicationImpl> createReplication(ReplicationImpl value)
    {
        // A null scope declares a global element, so this wrapper can be marshalled as a document
        // root. The value is wrapped as given, not copied.
        return new JAXBElement<>(_Replication_QNAME, ReplicationImpl.class, null, value);
    }

}
