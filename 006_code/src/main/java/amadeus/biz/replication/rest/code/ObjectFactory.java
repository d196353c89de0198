package amadeus.biz.replication.rest.code;

import amadeus.biz.replication.rest.code.impl.AcfImpl;
import amadeus.biz.replication.rest.code.impl.ArticleImpl;
import amadeus.biz.replication.rest.code.impl.ArticlepriceImpl;
import amadeus.biz.replication.rest.code.impl.AuthImpl;
import amadeus.biz.replication.rest.code.impl.BusinessoverviewrequestImpl;
import amadeus.biz.replication.rest.code.impl.BusinessspanImpl;
import amadeus.biz.replication.rest.code.impl.CategoryImpl;
import amadeus.biz.replication.rest.code.impl.DataImpl;
import amadeus.biz.replication.rest.code.impl.DatarequestImpl;
import amadeus.biz.replication.rest.code.impl.DebitorImpl;
import amadeus.biz.replication.rest.code.impl.DetailcategoryImpl;
import amadeus.biz.replication.rest.code.impl.DocumentImpl;
import amadeus.biz.replication.rest.code.impl.DocumentbillImpl;
import amadeus.biz.replication.rest.code.impl.DocumentbonImpl;
import amadeus.biz.replication.rest.code.impl.DocumentdesignImpl;
import amadeus.biz.replication.rest.code.impl.DocumentformatImpl;
import amadeus.biz.replication.rest.code.impl.DocumentreportImpl;
import amadeus.biz.replication.rest.code.impl.DocumentsectionImpl;
import amadeus.biz.replication.rest.code.impl.FinancecategoryImpl;
import amadeus.biz.replication.rest.code.impl.FinancetypeImpl;
import amadeus.biz.replication.rest.code.impl.FinancialserviceproviderImpl;
import amadeus.biz.replication.rest.code.impl.GrosscategoryImpl;
import amadeus.biz.replication.rest.code.impl.GroupImpl;
import amadeus.biz.replication.rest.code.impl.MacroImpl;
import amadeus.biz.replication.rest.code.impl.MeccodeImpl;
import amadeus.biz.replication.rest.code.impl.MecgroupImpl;
import amadeus.biz.replication.rest.code.impl.MenucardImpl;
import amadeus.biz.replication.rest.code.impl.NaturalpersonImpl;
import amadeus.biz.replication.rest.code.impl.OrganizationImpl;
import amadeus.biz.replication.rest.code.impl.OverviewImpl;
import amadeus.biz.replication.rest.code.impl.PlulistImpl;
import amadeus.biz.replication.rest.code.impl.PlunumberImpl;
import amadeus.biz.replication.rest.code.impl.PriceformulaImpl;
import amadeus.biz.replication.rest.code.impl.PricelevelImpl;
import amadeus.biz.replication.rest.code.impl.PrinterImpl;
import amadeus.biz.replication.rest.code.impl.PrintertypeImpl;
import amadeus.biz.replication.rest.code.impl.ProfileImpl;
import amadeus.biz.replication.rest.code.impl.ReplicationImpl;
import amadeus.biz.replication.rest.code.impl.RequestImpl;
import amadeus.biz.replication.rest.code.impl.ResponseImpl;
import amadeus.biz.replication.rest.code.impl.RevenuedataImpl;
import amadeus.biz.replication.rest.code.impl.RevenuerequestImpl;
import amadeus.biz.replication.rest.code.impl.RevenuetypeImpl;
import amadeus.biz.replication.rest.code.impl.SiteImpl;
import amadeus.biz.replication.rest.code.impl.SortorderImpl;
import amadeus.biz.replication.rest.code.impl.StockarticleunitImpl;
import amadeus.biz.replication.rest.code.impl.TerminalImpl;
import amadeus.biz.replication.rest.code.impl.TerminaltypeImpl;
import amadeus.biz.replication.rest.code.impl.TimereportingImpl;
import amadeus.biz.replication.rest.code.impl.TimereportingrequestImpl;
import amadeus.biz.replication.rest.code.impl.TimereportingtypeImpl;
import amadeus.biz.replication.rest.code.impl.TimeruleImpl;
import amadeus.biz.replication.rest.code.impl.UserImpl;
import amadeus.biz.replication.rest.code.impl.VatImpl;
import amadeus.biz.replication.rest.code.impl.VirtualdocumentImpl;
import amadeus.biz.replication.rest.code.impl.VoucherImpl;
import amadeus.biz.replication.rest.code.impl.WaiterImpl;
import amadeus.biz.replication.rest.code.impl.WaiterroleImpl;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface in this package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces
 * and
 * classes representing the binding of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory
{
	/**
	 * Null Void constant that is never read in this class.
	 */
	private static final Void _useJAXBProperties = null;
	private static final QName _Replication_QNAME = new QName(
			"http://www.amadeus-software.at/replication",
			"replication");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package
	 */
	public ObjectFactory()
	{
	}

	/**
	 * Create an instance of {@link Articleprice }
	 */
	public Articleprice createArticleprice()
	{
		// Each factory returns a new Impl behind its interface, so callers depend only on the
		// interface type.
		return new ArticlepriceImpl();
	}

	/**
	 * Create an instance of {@link Timerule }
	 */
	public Timerule createTimerule()
	{
		return new TimeruleImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence }
	 */
	public Timerule.Recurrence createTimeruleRecurrence()
	{
		// Nested types are built from nested Impl classes that match the interface nesting, such
		// as Timerule.Recurrence becoming TimeruleImpl.RecurrenceImpl.
		return new TimeruleImpl.RecurrenceImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Exception }
	 */
	public Timerule.Recurrence.Exception createTimeruleRecurrenceException()
	{
		// Three-level nesting: Timerule.Recurrence.Exception is built from
		// TimeruleImpl.RecurrenceImpl.ExceptionImpl.
		return new TimeruleImpl.RecurrenceImpl.ExceptionImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Yearly }
	 */
	public Timerule.Recurrence.Yearly createTimeruleRecurrenceYearly()
	{
		return new TimeruleImpl.RecurrenceImpl.YearlyImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Monthly }
	 */
	public Timerule.Recurrence.Monthly createTimeruleRecurrenceMonthly()
	{
		return new TimeruleImpl.RecurrenceImpl.MonthlyImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Weekly }
	 */
	public Timerule.Recurrence.Weekly createTimeruleRecurrenceWeekly()
	{
		return new TimeruleImpl.RecurrenceImpl.WeeklyImpl();
	}

	/**
	 * Create an instance of {@link Menucard }
	 */
	public Menucard createMenucard()
	{
		return new MenucardImpl();
	}

	/**
	 * Create an instance of {@link Revenuetype }
	 */
	public Revenuetype createRevenuetype()
	{
		return new RevenuetypeImpl();
	}

	/**
	 * Create an instance of {@link Revenuedata }
	 */
	public Revenuedata createRevenuedata()
	{
		return new RevenuedataImpl();
	}

	/**
	 * Create an instance of {@link Article }
	 */
	public Article createArticle()
	{
		return new ArticleImpl();
	}

	/**
	 * Create an instance of {@link Group }
	 */
	public Group createGroup()
	{
		return new GroupImpl();
	}

	/**
	 * Create an instance of {@link Debitor }
	 */
	public Debitor createDebitor()
	{
		return new DebitorImpl();
	}

	/**
	 * Create an instance of {@link Financetype }
	 */
	public Financetype createFinancetype()
	{
		return new FinancetypeImpl();
	}

	/**
	 * Create an instance of {@link Timereporting }
	 */
	public Timereporting createTimereporting()
	{
		return new TimereportingImpl();
	}

	/**
	 * Create an instance of {@link Replication }
	 */
	public Replication createReplication()
	{
		// Builds a plain Replication with no element wrapper; use createReplication(Replication)
		// to get a JAXBElement for the root.
		return new ReplicationImpl();
	}

	/**
	 * Create an instance of {@link Plunumber }
	 */
	public Plunumber createPlunumber()
	{
		return new PlunumberImpl();
	}

	/**
	 * Create an instance of {@link Data }
	 */
	public Data createData()
	{
		return new DataImpl();
	}

	/**
	 * Create an instance of {@link Auth }
	 */
	public Auth createAuth()
	{
		return new AuthImpl();
	}

	/**
	 * Create an instance of {@link Acf }
	 */
	public Acf createAcf()
	{
		return new AcfImpl();
	}

	/**
	 * Create an instance of {@link Voucher }
	 */
	public Voucher createVoucher()
	{
		return new VoucherImpl();
	}

	/**
	 * Create an instance of {@link Timereportingrequest }
	 */
	public Timereportingrequest createTimereportingrequest()
	{
		return new TimereportingrequestImpl();
	}

	/**
	 * Create an instance of {@link Mecgroup }
	 */
	public Mecgroup createMecgroup()
	{
		return new MecgroupImpl();
	}

	/**
	 * Create an instance of {@link Documentbill }
	 */
	public Documentbill createDocumentbill()
	{
		return new DocumentbillImpl();
	}

	/**
	 * Create an instance of {@link Documentsection }
	 */
	public Documentsection createDocumentsection()
	{
		return new DocumentsectionImpl();
	}

	/**
	 * Create an instance of {@link Naturalperson }
	 */
	public Naturalperson createNaturalperson()
	{
		return new NaturalpersonImpl();
	}

	/**
	 * Create an instance of {@link Virtualdocument }
	 */
	public Virtualdocument createVirtualdocument()
	{
		return new VirtualdocumentImpl();
	}

	/**
	 * Create an instance of {@link Pricelevel }
	 */
	public Pricelevel createPricelevel()
	{
		return new PricelevelImpl();
	}

	/**
	 * Create an instance of {@link Printer }
	 */
	public Printer createPrinter()
	{
		return new PrinterImpl();
	}

	/**
	 * Create an instance of {@link Profile }
	 */
	public Profile createProfile()
	{
		return new ProfileImpl();
	}

	/**
	 * Create an instance of {@link Vat }
	 */
	public Vat createVat()
	{
		return new VatImpl();
	}

	/**
	 * Create an instance of {@link Timereportingtype }
	 */
	public Timereportingtype createTimereportingtype()
	{
		return new TimereportingtypeImpl();
	}

	/**
	 * Create an instance of {@link Detailcategory }
	 */
	public Detailcategory createDetailcategory()
	{
		return new DetailcategoryImpl();
	}

	/**
	 * Create an instance of {@link Documentformat }
	 */
	public Documentformat createDocumentformat()
	{
		return new DocumentformatImpl();
	}

	/**
	 * Create an instance of {@link Meccode }
	 */
	public Meccode createMeccode()
	{
		return new MeccodeImpl();
	}

	/**
	 * Create an instance of {@link Terminaltype }
	 */
	public Terminaltype createTerminaltype()
	{
		return new TerminaltypeImpl();
	}

	/**
	 * Create an instance of {@link Plulist }
	 */
	public Plulist createPlulist()
	{
		return new PlulistImpl();
	}

	/**
	 * Create an instance of {@link Request }
	 */
	public Request createRequest()
	{
		return new RequestImpl();
	}

	/**
	 * Create an instance of {@link Document }
	 */
	public Document createDocument()
	{
		return new DocumentImpl();
	}

	/**
	 * Create an instance of {@link Financialserviceprovider }
	 */
	public Financialserviceprovider createFinancialserviceprovider()
	{
		return new FinancialserviceproviderImpl();
	}

	/**
	 * Create an instance of {@link Waiterrole }
	 */
	public Waiterrole createWaiterrole()
	{
		return new WaiterroleImpl();
	}

	/**
	 * Create an instance of {@link Businessoverviewrequest }
	 */
	public Businessoverviewrequest createBusinessoverviewrequest()
	{
		return new BusinessoverviewrequestImpl();
	}

	/**
	 * Create an instance of {@link Sortorder }
	 */
	public Sortorder createSortorder()
	{
		return new SortorderImpl();
	}

	/**
	 * Create an instance of {@link Documentreport }
	 */
	public Documentreport createDocumentreport()
	{
		return new DocumentreportImpl();
	}

	/**
	 * Create an instance of {@link Macro }
	 */
	public Macro createMacro()
	{
		return new MacroImpl();
	}

	/**
	 * Create an instance of {@link Overview }
	 */
	public Overview createOverview()
	{
		return new OverviewImpl();
	}

	/**
	 * Create an instance of {@link Priceformula }
	 */
	public Priceformula createPriceformula()
	{
		return new PriceformulaImpl();
	}

	/**
	 * Create an instance of {@link Datarequest }
	 */
	public Datarequest createDatarequest()
	{
		return new DatarequestImpl();
	}

	/**
	 * Create an instance of {@link Printertype }
	 */
	public Printertype createPrintertype()
	{
		return new PrintertypeImpl();
	}

	/**
	 * Create an instance of {@link Terminal }
	 */
	public Terminal createTerminal()
	{
		return new TerminalImpl();
	}

	/**
	 * Create an instance of {@link Site }
	 */
	public Site createSite()
	{
		return new SiteImpl();
	}

	/**
	 * Create an instance of {@link Documentbon }
	 */
	public Documentbon createDocumentbon()
	{
		return new DocumentbonImpl();
	}

	/**
	 * Create an instance of {@link Response }
	 */
	public Response createResponse()
	{
		return new ResponseImpl();
	}

	/**
	 * Create an instance of {@link Financecategory }
	 */
	public Financecategory createFinancecategory()
	{
		return new FinancecategoryImpl();
	}

	/**
	 * Create an instance of {@link Organization }
	 */
	public Organization createOrganization()
	{
		return new OrganizationImpl();
	}

	/**
	 * Create an instance of {@link Documentdesign }
	 */
	public Documentdesign createDocumentdesign()
	{
		return new DocumentdesignImpl();
	}

	/**
	 * Create an instance of {@link Grosscategory }
	 */
	public Grosscategory createGrosscategory()
	{
		return new GrosscategoryImpl();
	}

	/**
	 * Create an instance of {@link Stockarticleunit }
	 */
	public Stockarticleunit createStockarticleunit()
	{
		return new StockarticleunitImpl();
	}

	/**
	 * Create an instance of {@link Waiter }
	 */
	public Waiter createWaiter()
	{
		return new WaiterImpl();
	}

	/**
	 * Create an instance of {@link Category }
	 */
	public Category createCategory()
	{
		return new CategoryImpl();
	}

	/**
	 * Create an instance of {@link User }
	 */
	public User createUser()
	{
		return new UserImpl();
	}

	/**
	 * Create an instance of {@link Businessspan }
	 */
	public Businessspan createBusinessspan()
	{
		return new BusinessspanImpl();
	}

	/**
	 * Create an instance of {@link Revenuerequest }
	 */
	public Revenuerequest createRevenuerequest()
	{
		return new RevenuerequestImpl();
	}

	/**
	 * Create an instance of {@link Articleprice.Ddmode }
	 */
	public Articleprice.Ddmode createArticlepriceDdmode()
	{
		return new ArticlepriceImpl.DdmodeImpl();
	}

	/**
	 * Create an instance of {@link Articleprice.Bons }
	 */
	public Articleprice.Bons createArticlepriceBons()
	{
		return new ArticlepriceImpl.BonsImpl();
	}

	/**
	 * Create an instance of {@link Articleprice.Tags }
	 */
	public Articleprice.Tags createArticlepriceTags()
	{
		return new ArticlepriceImpl.TagsImpl();
	}

	/**
	 * Create an instance of {@link Articleprice.Tendermecs }
	 */
	public Articleprice.Tendermecs createArticlepriceTendermecs()
	{
		return new ArticlepriceImpl.TendermecsImpl();
	}

	/**
	 * Create an instance of {@link Articleprice.Tenders }
	 */
	public Articleprice.Tenders createArticlepriceTenders()
	{
		return new ArticlepriceImpl.TendersImpl();
	}

	/**
	 * Create an instance of {@link Articleprice.Tenderexclusions }
	 */
	public Articleprice.Tenderexclusions createArticlepriceTenderexclusions()
	{
		return new ArticlepriceImpl.TenderexclusionsImpl();
	}

	/**
	 * Create an instance of {@link Articleprice.Chainarticles }
	 */
	public Articleprice.Chainarticles createArticlepriceChainarticles()
	{
		return new ArticlepriceImpl.ChainarticlesImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Action }
	 */
	public Timerule.Action createTimeruleAction()
	{
		return new TimeruleImpl.ActionImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Trigger }
	 */
	public Timerule.Trigger createTimeruleTrigger()
	{
		return new TimeruleImpl.TriggerImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Single }
	 */
	public Timerule.Recurrence.Single createTimeruleRecurrenceSingle()
	{
		return new TimeruleImpl.RecurrenceImpl.SingleImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Daily }
	 */
	public Timerule.Recurrence.Daily createTimeruleRecurrenceDaily()
	{
		return new TimeruleImpl.RecurrenceImpl.DailyImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Constraint }
	 */
	public Timerule.Recurrence.Constraint createTimeruleRecurrenceConstraint()
	{
		return new TimeruleImpl.RecurrenceImpl.ConstraintImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Exception.Weekdays }
	 */
	public Timerule.Recurrence.Exception.Weekdays createTimeruleRecurrenceExceptionWeekdays()
	{
		// Fourth-level nesting; the Impl path has to follow the interface path exactly.
		return new TimeruleImpl.RecurrenceImpl.ExceptionImpl.WeekdaysImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Exception.Fixed }
	 */
	public Timerule.Recurrence.Exception.Fixed createTimeruleRecurrenceExceptionFixed()
	{
		return new TimeruleImpl.RecurrenceImpl.ExceptionImpl.FixedImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Yearly.Weekdays }
	 */
	public Timerule.Recurrence.Yearly.Weekdays createTimeruleRecurrenceYearlyWeekdays()
	{
		return new TimeruleImpl.RecurrenceImpl.YearlyImpl.WeekdaysImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Yearly.WeekOfMonth }
	 */
	public Timerule.Recurrence.Yearly.WeekOfMonth createTimeruleRecurrenceYearlyWeekOfMonth()
	{
		return new TimeruleImpl.RecurrenceImpl.YearlyImpl.WeekOfMonthImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Yearly.MonthOfYear }
	 */
	public Timerule.Recurrence.Yearly.MonthOfYear createTimeruleRecurrenceYearlyMonthOfYear()
	{
		return new TimeruleImpl.RecurrenceImpl.YearlyImpl.MonthOfYearImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Monthly.Weekdays }
	 */
	public Timerule.Recurrence.Monthly.Weekdays createTimeruleRecurrenceMonthlyWeekdays()
	{
		return new TimeruleImpl.RecurrenceImpl.MonthlyImpl.WeekdaysImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Monthly.WeekOfMonth }
	 */
	public Timerule.Recurrence.Monthly.WeekOfMonth createTimeruleRecurrenceMonthlyWeekOfMonth()
	{
		return new TimeruleImpl.RecurrenceImpl.MonthlyImpl.WeekOfMonthImpl();
	}

	/**
	 * Create an instance of {@link Timerule.Recurrence.Weekly.Weekdays }
	 */
	public Timerule.Recurrence.Weekly.Weekdays createTimeruleRecurrenceWeeklyWeekdays()
	{
		return new TimeruleImpl.RecurrenceImpl.WeeklyImpl.WeekdaysImpl();
	}

	/**
	 * Create an instance of {@link Menucard.Assignedsites }
	 */
	public Menucard.Assignedsites createMenucardAssignedsites()
	{
		return new MenucardImpl.AssignedsitesImpl();
	}

	/**
	 * Create an instance of {@link Revenuetype.Table }
	 */
	public Revenuetype.Table createRevenuetypeTable()
	{
		return new RevenuetypeImpl.TableImpl();
	}

	/**
	 * Create an instance of {@link Revenuetype.Article }
	 */
	public Revenuetype.Article createRevenuetypeArticle()
	{
		return new RevenuetypeImpl.ArticleImpl();
	}

	/**
	 * Create an instance of {@link Revenuetype.Finance }
	 */
	public Revenuetype.Finance createRevenuetypeFinance()
	{
		return new RevenuetypeImpl.FinanceImpl();
	}

	/**
	 * Create an instance of {@link Revenuedata.Failure }
	 */
	public Revenuedata.Failure createRevenuedataFailure()
	{
		return new RevenuedataImpl.FailureImpl();
	}

	/**
	 * Create an instance of {@link Article.Quantitycontrol }
	 */
	public Article.Quantitycontrol createArticleQuantitycontrol()
	{
		return new ArticleImpl.QuantitycontrolImpl();
	}

	/**
	 * Create an instance of {@link Article.Priceobjects }
	 */
	public Article.Priceobjects createArticlePriceobjects()
	{
		return new ArticleImpl.PriceobjectsImpl();
	}

	/**
	 * Create an instance of {@link Group.Permissions }
	 */
	public Group.Permissions createGroupPermissions()
	{
		return new GroupImpl.PermissionsImpl();
	}

	/**
	 * Create an instance of {@link Debitor.Naturalperson }
	 */
	public Debitor.Naturalperson createDebitorNaturalperson()
	{
		return new DebitorImpl.NaturalpersonImpl();
	}

	/**
	 * Create an instance of {@link Debitor.Postaladdress }
	 */
	public Debitor.Postaladdress createDebitorPostaladdress()
	{
		return new DebitorImpl.PostaladdressImpl();
	}

	/**
	 * Create an instance of {@link Debitor.Voucher }
	 */
	public Debitor.Voucher createDebitorVoucher()
	{
		return new DebitorImpl.VoucherImpl();
	}

	/**
	 * Create an instance of {@link Financetype.Associatedproviders }
	 */
	public Financetype.Associatedproviders createFinancetypeAssociatedproviders()
	{
		// Returns an empty provider holder; providers are added through the live list from
		// getProvider().
		return new FinancetypeImpl.AssociatedprovidersImpl();
	}

	/**
	 * Create an instance of {@link Timereporting.Failure }
	 */
	public Timereporting.Failure createTimereportingFailure()
	{
		return new TimereportingImpl.FailureImpl();
	}

	/**
	 * Create an instance of {@link Replication.Error }
	 */
	public Replication.Error createReplicationError()
	{
		return new ReplicationImpl.ErrorImpl();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link Replication }{@code >}
	 */
	@XmlElementDecl(namespace = "http://www.amadeus-software.at/replication", name = "replication")
	public JAXBElement<Replication> createReplication(Replication value)
	{
		// Wraps the value as the root replication element. The cast means only a ReplicationImpl
		// may be passed; any other Replication implementation throws ClassCastException. Null is
		// passed through with no cast error. The scope argument is null, so the element is global.
		return new JAXBElement<Replication>(_Replication_QNAME, (Class) ReplicationImpl.class, null, (ReplicationImpl) value);
	}
}
