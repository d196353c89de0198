/*
 * Builds replication responses from database setup and sales data, and stores incoming replication
 * data. handleRequest checks each section present in the Replication request and asks
 * FullReplicationManagerImpl to add rows to one shared map from section key to a list of rows. It
 * then queries time reporting, business overview and revenue data directly through the persistency
 * session and adds those rows to the same map. Finally RestTool turns the map into XML bytes,
 * which are Base64-encoded. generateRevenueData places each sale entry next to the tender rows
 * that reference it. handleData runs the other way: RestTool parses incoming data into the same
 * kind of map, and setter calls run in a fixed order.
 */
package amadeus.biz.interpreter.impl.replication;

import amadeus.biz.push.impl.Base64;
import amadeus.biz.replication.impl.FullReplicationManagerImpl;
import amadeus.biz.replication.rest.RestTool;
import amadeus.biz.replication.rest.code.Datatype;
import amadeus.biz.replication.rest.code.Replication;
import amadeus.biz.replication.rest.code.Revenuerequest;
import amadeus.biz.replication.rest.code.Timereportingrequest;
import amadeus.common.ApplicationContext;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless singleton with no instance fields; all request data lives in local variables and in
 * the map passed between methods. Apart from the final INSTANCE, the only static state is the
 * DatatypeFactory set up once when the class loads.
 */
public final class ReplicationHandler {

	// single instance
	private static final ReplicationHandler INSTANCE = new ReplicationHandler();
	/**
	 * Filled by the static initializer right after INSTANCE is created. It is public and not
	 * final, so any code can replace it, and the replacement is seen by every user of the class.
	 */
	public static DatatypeFactory datetypeFactory = null;
	
	static {
		// If DatatypeFactory.newInstance() fails here, class initialization fails, and every later
		// use of ReplicationHandler, getInstance included, throws ExceptionInInitializerError
		// instead of returning an instance.
		try {
			// DatatypeFactory.newInstance looks up an implementation through the standard JAXP
			// lookup and normally falls back to the platform default.
			datetypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException dce) {
			// The checked DatatypeConfigurationException is wrapped in an unchecked exception
			// because a static initializer cannot throw checked exceptions; the original stays
			// attached as the cause.
			throw new IllegalStateException ("Exception while obtaining DatatypeFactory instance", dce);
		}		
	}
	
	/**
	 * Private, so code outside this class cannot create instances and INSTANCE remains the only
	 * one.
	 */
	private ReplicationHandler () {
	}
	
	/**
	 * Access to the single one instance
	 */
	public static ReplicationHandler getInstance () {
		// INSTANCE is created eagerly during class initialization, and the JVM guarantees that
		// initialization is done before this returns. No lazy check or locking is needed.
		return INSTANCE;
	}
	
	/**
	 * Builds and returns the setup for the complete requested organization as a string.  
	 */
	public String handleRequest (ApplicationContext appctx, Replication replication, boolean compressResponse) {
		
		// Stays empty only on the early return below; every other path returns the Base64 text, or
		// "" from the IOException handler.
		String response = "";

		// Without a request section nothing is queried or serialized. The caller gets "" here,
		// exactly as when XML generation fails, so it cannot tell the two cases apart from the
		// result.
		if (replication.getRequest() == null) {
			return response;
		}
		
		// Shared result map: key is a section name, value is a list of rows, and each row is a
		// list of column values. The manager calls below choose their own keys inside
		// FullReplicationManagerImpl. This method itself adds "timereporting",
		// "timereporting.failure", "businessoverview", "revenue.failure" and "revenue.data.N".
		Map<String, List<List<Object>>> objects = new HashMap<String, List<List<Object>>>();
		
		// The organization section is triggered only by its presence. Unlike the other sections,
		// no range, query or type is read from it.
		if (replication.getRequest().getOrganization() != null) {
			// FullReplicationManagerImpl is looked up through getInstance() for every call in this
			// method; all calls get the same appctx and the same objects map to fill.
			FullReplicationManagerImpl.getInstance().getOrganization(appctx, objects);
		}
		
		// PLU lists and PLU numbers have no details/overview switch; their range and query are
		// passed straight through.
		if (replication.getRequest().getPlulists() != null) {
			FullReplicationManagerImpl.getInstance().getPlulist(appctx, objects, replication.getRequest().getPlulists().getRange(), replication.getRequest().getPlulists().getQuery());			
		}
		
		if (replication.getRequest().getPlunumbers() != null) {
			FullReplicationManagerImpl.getInstance().getPluNumber(appctx, objects, replication.getRequest().getPlunumbers().getRange(), replication.getRequest().getPlunumbers().getQuery());			
		}
		
		// Pattern for most sections below: the section is handled only when present. A type equal
		// to Datatype.DETAILS selects the full getter. Any other type, including null (enum
		// compared with ==), selects the overview getter. Example: mecgroups with type null goes
		// to getMecGroupOverview.
		if (replication.getRequest().getMecgroups() != null) {
			// The type is compared by reference with ==, which is valid for enum constants. A null
			// type simply fails the test and causes no exception.
			if (replication.getRequest().getMecgroups().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getMecGroups(appctx, objects, replication.getRequest().getMecgroups().getRange(), replication.getRequest().getMecgroups().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getMecGroupOverview(appctx, objects, replication.getRequest().getMecgroups().getRange(), replication.getRequest().getMecgroups().getQuery());			
			}
		}
		
		// MEC codes follow the same details/overview dispatch as MEC groups, with their own range
		// and query.
		if (replication.getRequest().getMeccodes() != null) {
			if (replication.getRequest().getMeccodes().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getMecCodes(appctx, objects, replication.getRequest().getMeccodes().getRange(), replication.getRequest().getMeccodes().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getMecCodeOverview(appctx, objects, replication.getRequest().getMeccodes().getRange(), replication.getRequest().getMeccodes().getQuery());			
			}
		}
		
		// Gross categories, categories and detail categories each get their own section and are
		// queried independently; nothing here links one level to another.
		if (replication.getRequest().getGrosscategories() != null) {
			if (replication.getRequest().getGrosscategories().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getGrossCategories(appctx, objects, replication.getRequest().getGrosscategories().getRange(), replication.getRequest().getGrosscategories().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getGrossCategoryOverview(appctx, objects, replication.getRequest().getGrosscategories().getRange(), replication.getRequest().getGrosscategories().getQuery());			
			}
		}
		
		if (replication.getRequest().getCategories() != null) {
			if (replication.getRequest().getCategories().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getCategories(appctx, objects, replication.getRequest().getCategories().getRange(), replication.getRequest().getCategories().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getCategoryOverview(appctx, objects, replication.getRequest().getCategories().getRange(), replication.getRequest().getCategories().getQuery());			
			}
		}
		
		if (replication.getRequest().getDetailcategories() != null) {
			if (replication.getRequest().getDetailcategories().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getDetailCategories(appctx, objects, replication.getRequest().getDetailcategories().getRange(), replication.getRequest().getDetailcategories().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getDetailCategoryOverview(appctx, objects, replication.getRequest().getDetailcategories().getRange(), replication.getRequest().getDetailcategories().getQuery());			
			}
		}
		
		// Virtual documents and documents are separate request sections, each with its own
		// details/overview choice.
		if (replication.getRequest().getVirtualdocuments() != null) {
			if (replication.getRequest().getVirtualdocuments().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getVirtualDocuments(appctx, objects, replication.getRequest().getVirtualdocuments().getRange(), replication.getRequest().getVirtualdocuments().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getVirtualDocumentOverview(appctx, objects, replication.getRequest().getVirtualdocuments().getRange(), replication.getRequest().getVirtualdocuments().getQuery());			
			}
		}
		
		if (replication.getRequest().getDocuments() != null) {
			if (replication.getRequest().getDocuments().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getDocuments(appctx, objects, replication.getRequest().getDocuments().getRange(), replication.getRequest().getDocuments().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getDocumentOverview(appctx, objects, replication.getRequest().getDocuments().getRange(), replication.getRequest().getDocuments().getQuery());			
			}
		}
		
		if (replication.getRequest().getSortorders() != null) {
			if (replication.getRequest().getSortorders().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getSortOrders(appctx, objects, replication.getRequest().getSortorders().getRange(), replication.getRequest().getSortorders().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getSortOrderOverview(appctx, objects, replication.getRequest().getSortorders().getRange(), replication.getRequest().getSortorders().getQuery());			
			}
		}
		
		// Price levels and price formulas are dispatched independently; each manager call reads
		// only its own section's range and query.
		if (replication.getRequest().getPricelevels() != null) {
			if (replication.getRequest().getPricelevels().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getPriceLevels(appctx, objects, replication.getRequest().getPricelevels().getRange(), replication.getRequest().getPricelevels().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getPriceLevelOverview(appctx, objects, replication.getRequest().getPricelevels().getRange(), replication.getRequest().getPricelevels().getQuery());			
			}
		}
		
		if (replication.getRequest().getPriceformulas() != null) {
			if (replication.getRequest().getPriceformulas().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getPriceFormulas(appctx, objects, replication.getRequest().getPriceformulas().getRange(), replication.getRequest().getPriceformulas().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getPriceFormulaOverview(appctx, objects, replication.getRequest().getPriceformulas().getRange(), replication.getRequest().getPriceformulas().getQuery());			
			}
		}
		
		if (replication.getRequest().getStockarticleunits() != null) {
			if (replication.getRequest().getStockarticleunits().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getStockArticleUnits(appctx, objects, replication.getRequest().getStockarticleunits().getRange(), replication.getRequest().getStockarticleunits().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getStockArticleUnitOverview(appctx, objects, replication.getRequest().getStockarticleunits().getRange(), replication.getRequest().getStockarticleunits().getQuery());			
			}
		}
		
		// Financial service providers, finance categories and finance types follow the same
		// dispatch pattern, one manager call per present section.
		if (replication.getRequest().getFinancialserviceproviders() != null) {
			if (replication.getRequest().getFinancialserviceproviders().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getFinancialServiceProviders(appctx, objects, replication.getRequest().getFinancialserviceproviders().getRange(), replication.getRequest().getFinancialserviceproviders().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getFinancialServiceProviderOverview(appctx, objects, replication.getRequest().getFinancialserviceproviders().getRange(), replication.getRequest().getFinancialserviceproviders().getQuery());			
			}
		}
		
		if (replication.getRequest().getFinancecategories() != null) {
			if (replication.getRequest().getFinancecategories().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getFinanceCategories(appctx, objects, replication.getRequest().getFinancecategories().getRange(), replication.getRequest().getFinancecategories().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getFinanceCategoryOverview(appctx, objects, replication.getRequest().getFinancecategories().getRange(), replication.getRequest().getFinancecategories().getQuery());			
			}
		}
		
		if (replication.getRequest().getFinancetypes() != null) {
			if (replication.getRequest().getFinancetypes().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getFinanceTypes(appctx, objects, replication.getRequest().getFinancetypes().getRange(), replication.getRequest().getFinancetypes().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getFinanceTypeOverview(appctx, objects, replication.getRequest().getFinancetypes().getRange(), replication.getRequest().getFinancetypes().getQuery());			
			}
		}
		
		// VAT rates use the shared pattern; getVats is called for DETAILS, otherwise
		// getVatOverview.
		if (replication.getRequest().getVats() != null) {
			if (replication.getRequest().getVats().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getVats(appctx, objects, replication.getRequest().getVats().getRange(), replication.getRequest().getVats().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getVatOverview(appctx, objects, replication.getRequest().getVats().getRange(), replication.getRequest().getVats().getQuery());			
			}
		}
		
		if (replication.getRequest().getMenucards() != null) {
			if (replication.getRequest().getMenucards().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getMenuCards(appctx, objects, replication.getRequest().getMenucards().getRange(), replication.getRequest().getMenucards().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getMenuCardOverview(appctx, objects, replication.getRequest().getMenucards().getRange(), replication.getRequest().getMenucards().getQuery());			
			}
		}
		
		if (replication.getRequest().getSites() != null) {
			if (replication.getRequest().getSites().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getSites(appctx, objects, replication.getRequest().getSites().getRange(), replication.getRequest().getSites().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getSiteOverview(appctx, objects, replication.getRequest().getSites().getRange(), replication.getRequest().getSites().getQuery());			
			}
		}
		
		// Articles come after menu cards and sites in this sequence. All these calls only add to
		// objects, so their order matters only if two of them use the same map key.
		if (replication.getRequest().getArticles() != null) {
			if (replication.getRequest().getArticles().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getArticles(appctx, objects, replication.getRequest().getArticles().getRange(), replication.getRequest().getArticles().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getArticleOverview(appctx, objects, replication.getRequest().getArticles().getRange(), replication.getRequest().getArticles().getQuery());			
			}
		}
		
		if (replication.getRequest().getGroups() != null) {
			if (replication.getRequest().getGroups().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getGroups(appctx, objects, replication.getRequest().getGroups().getRange(), replication.getRequest().getGroups().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getGroupOverview(appctx, objects, replication.getRequest().getGroups().getRange(), replication.getRequest().getGroups().getQuery());			
			}
		}
		
		if (replication.getRequest().getUsers() != null) {
			if (replication.getRequest().getUsers().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getUsers(appctx, objects, replication.getRequest().getUsers().getRange(), replication.getRequest().getUsers().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getUserOverview(appctx, objects, replication.getRequest().getUsers().getRange(), replication.getRequest().getUsers().getQuery());			
			}
		}
		
		if (replication.getRequest().getWaiters() != null) {
			if (replication.getRequest().getWaiters().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getWaiters(appctx, objects, replication.getRequest().getWaiters().getRange(), replication.getRequest().getWaiters().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getWaiterOverview(appctx, objects, replication.getRequest().getWaiters().getRange(), replication.getRequest().getWaiters().getQuery());			
			}
		}
		
		// Natural persons have their own section, separate from users and waiters, and their own
		// getter pair.
		if (replication.getRequest().getNaturalpersons() != null) {
			if (replication.getRequest().getNaturalpersons().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getNaturalPersons(appctx, objects, replication.getRequest().getNaturalpersons().getRange(), replication.getRequest().getNaturalpersons().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getNaturalPersonOverview(appctx, objects, replication.getRequest().getNaturalpersons().getRange(), replication.getRequest().getNaturalpersons().getQuery());			
			}
		}
		
		// The Acfs section uses getAcfs for DETAILS and getAcfOverview for any other type.
		if (replication.getRequest().getAcfs() != null) {
			if (replication.getRequest().getAcfs().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getAcfs(appctx, objects, replication.getRequest().getAcfs().getRange(), replication.getRequest().getAcfs().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getAcfOverview(appctx, objects, replication.getRequest().getAcfs().getRange(), replication.getRequest().getAcfs().getQuery());			
			}
		}
		
		// Printer types, printers, terminal types and terminals each have an independent section
		// with the same details/overview split.
		if (replication.getRequest().getPrintertypes() != null) {
			if (replication.getRequest().getPrintertypes().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getPrinterTypes(appctx, objects, replication.getRequest().getPrintertypes().getRange(), replication.getRequest().getPrintertypes().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getPrinterTypeOverview(appctx, objects, replication.getRequest().getPrintertypes().getRange(), replication.getRequest().getPrintertypes().getQuery());			
			}
		}
		
		if (replication.getRequest().getPrinters() != null) {
			if (replication.getRequest().getPrinters().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getPrinters(appctx, objects, replication.getRequest().getPrinters().getRange(), replication.getRequest().getPrinters().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getPrinterOverview(appctx, objects, replication.getRequest().getPrinters().getRange(), replication.getRequest().getPrinters().getQuery());			
			}
		}
		
		if (replication.getRequest().getTerminaltypes() != null) {
			if (replication.getRequest().getTerminaltypes().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getTerminalTypes(appctx, objects, replication.getRequest().getTerminaltypes().getRange(), replication.getRequest().getTerminaltypes().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getTerminalTypeOverview(appctx, objects, replication.getRequest().getTerminaltypes().getRange(), replication.getRequest().getTerminaltypes().getQuery());			
			}
		}
		
		if (replication.getRequest().getTerminals() != null) {
			if (replication.getRequest().getTerminals().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getTerminals(appctx, objects, replication.getRequest().getTerminals().getRange(), replication.getRequest().getTerminals().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getTerminalOverview(appctx, objects, replication.getRequest().getTerminals().getRange(), replication.getRequest().getTerminals().getQuery());			
			}
		}
		
		// The request section is called profiles, but it maps to the operation profile getters in
		// the manager.
		if (replication.getRequest().getProfiles() != null) {
			if (replication.getRequest().getProfiles().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getOperationProfiles(appctx, objects, replication.getRequest().getProfiles().getRange(), replication.getRequest().getProfiles().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getOperationProfileOverview(appctx, objects, replication.getRequest().getProfiles().getRange(), replication.getRequest().getProfiles().getQuery());			
			}
		}
		
		if (replication.getRequest().getWaiterroles() != null) {
			if (replication.getRequest().getWaiterroles().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getWaiterRoles(appctx, objects, replication.getRequest().getWaiterroles().getRange(), replication.getRequest().getWaiterroles().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getWaiterRoleOverview(appctx, objects, replication.getRequest().getWaiterroles().getRange(), replication.getRequest().getWaiterroles().getQuery());			
			}
		}
		
		// Time rules and debitors use the standard details/overview dispatch.
		if (replication.getRequest().getTimerules() != null) {
			if (replication.getRequest().getTimerules().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getTimeRules(appctx, objects, replication.getRequest().getTimerules().getRange(), replication.getRequest().getTimerules().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getTimeRuleOverview(appctx, objects, replication.getRequest().getTimerules().getRange(), replication.getRequest().getTimerules().getQuery());			
			}
		}

		if (replication.getRequest().getDebitors() != null) {
			if (replication.getRequest().getDebitors().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getDebitors(appctx, objects, replication.getRequest().getDebitors().getRange(), replication.getRequest().getDebitors().getQuery());			
			}
			else {
				FullReplicationManagerImpl.getInstance().getDebitorOverview(appctx, objects, replication.getRequest().getDebitors().getRange(), replication.getRequest().getDebitors().getQuery());			
			}
		}
		
		// Vouchers have only a DETAILS path. With any other type, including null, the section is
		// present but nothing is added to objects for it.
		if (replication.getRequest().getVouchers() != null) {
			if (replication.getRequest().getVouchers().getType() == Datatype.DETAILS) {
				FullReplicationManagerImpl.getInstance().getVouchers(appctx, objects, replication.getRequest().getVouchers().getRange(), replication.getRequest().getVouchers().getQuery());			
			}
		}
		
		//
		// timereporting entries
		//
		SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");
		// Time reporting runs only for a non-null, non-empty list of requests. For an empty list
		// no "timereporting" key is added at all.
		if (replication.getRequest().getTimereporting() != null && !replication.getRequest().getTimereporting().isEmpty()) {
			List<List<Object>> entries;

			// One entries list is created and stored once; rows from every time reporting request
			// are appended to it, so the response merges all requests into a single
			// "timereporting" list in request order.
			objects.put("timereporting", entries = new ArrayList<List<Object>>());
			// Each Timereportingrequest is handled on its own: it selects zcounts, then persons,
			// then the per-person rows appended to entries.
			for (Iterator<Timereportingrequest> itrequests = replication.getRequest().getTimereporting().iterator(); itrequests.hasNext();) {
				Timereportingrequest req = itrequests.next();
				
				// The XML calendar is converted to a java.util.Date through GregorianCalendar. A
				// missing business date stays null and later means "no bookdate filter".
				Date businessdate = (req.getBusinessdate() != null) ? req.getBusinessdate().toGregorianCalendar().getTime() : null;
				Integer zCount = req.getZcount();
				Integer personNumber = req.getPersonnumber();
				
				List<List<Object>> matches;
				// With neither zcount nor business date given, the live table TimeReportingEntries
				// is read. With either one given, TimeReportingEntriesArchive is read instead. The
				// result rows are [zcount, bookdate] grouped per zcount in ascending order.
				if (zCount == null && businessdate == null) {
					matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT timereportingentriesarchive.zcount, timereportingentriesarchive.bookdate FROM TimeReportingEntries timereportingentriesarchive WHERE timereportingentriesarchive.organization_id = " + 
				                                                                   appctx.getOrganizationId() + 
				                                                                   " GROUP BY zcount ORDER BY zcount ASC;"
					                                                               );
				}
				else {
					// Filters are appended only for values that are present. Example: zCount 7 and
					// no date gives "... organization_id = <org> AND zcount = 7 GROUP BY zcount
					// ...". A date of 2 March becomes bookdate = 'yyyy-03-02' in the yyyy-MM-dd
					// format.
					matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT timereportingentriesarchive.zcount, timereportingentriesarchive.bookdate FROM TimeReportingEntriesArchive timereportingentriesarchive WHERE timereportingentriesarchive.organization_id = " + 
				                                                                    appctx.getOrganizationId() + 
				                                                                    (zCount  != null ? " AND zcount = " + zCount : "") + 
				                                                                    (businessdate != null ? " AND bookdate = '" + dbformat.format(businessdate) + "'" : "") +
				                                                                    " GROUP BY zcount ORDER BY zcount ASC;"
					                                                                );
				}
				// An empty result records a failure row [invalidparameter, message] and moves to
				// the next request; the shared entries list stays in objects. A new failure list
				// is put on each failing request, so later failures replace earlier ones under
				// "timereporting.failure".
				if (matches.isEmpty()) {
					List<List<Object>> failures;
					// The failure list is a separate map entry, so a response can contain both
					// "timereporting" rows from successful requests and a failure entry from a
					// failed one.
					objects.put("timereporting.failure", failures = new ArrayList<List<Object>>());
					List<Object> failure = new ArrayList<Object>();
					failures.add(failure);
					failure.add("invalidparameter");
					failure.add("No matching data found.");
					continue;
				}
				
				// The loop body reads nothing from match; the row's only effect is that the list
				// is non-empty.
				for (List<Object> match : matches) {
					
					// The person list decides whose rows are fetched. An explicit person number
					// restricts the fetch to that one person; otherwise every distinct person
					// number with time entries under the same table and filters is used.
					List<Integer> persons = new ArrayList<Integer>();
					if (personNumber != null) {
						persons.add(personNumber);
					}
					else {
						List<List<Object>> numbers;
						// The same live/archive switch as above: both filters missing means the
						// live table, anything else means the archive table with matching optional
						// filters.
						if (zCount == null && businessdate == null) {
							numbers = appctx.getPersistencySession().executeJdbcQueryArray("SELECT DISTINCT(naturalpersons.number) FROM TimeReportingEntries timereportingentries " +
			                                                                               "INNER JOIN NaturalPersons naturalpersons " + 
																						   "ON (timereportingentries.person_id = naturalpersons.id) AND (timereportingentries.organization_id = naturalpersons.organization_id) WHERE (timereportingentries.organization_id = " +
																						   appctx.getOrganizationId() + ") ORDER BY naturalpersons.number ASC;");
						}
						else {
							numbers = appctx.getPersistencySession().executeJdbcQueryArray("SELECT DISTINCT(naturalpersons.number) FROM TimeReportingEntriesArchive timereportingentries " +
				                                                                               "INNER JOIN NaturalPersons naturalpersons " + 
				                                                                               "ON (timereportingentries.person_id = naturalpersons.id) AND (timereportingentries.organization_id = naturalpersons.organization_id) WHERE (timereportingentries.organization_id = " +
				                                                                               appctx.getOrganizationId() +
				                                                                               (zCount  != null ? " AND zcount = " + zCount : "") + 
				                                                                               (businessdate != null ? " AND bookdate = '" + dbformat.format(businessdate) + "'" : "") +
				                                                                               ") ORDER BY naturalpersons.number ASC;");
						}
						List<Object> number;
						// Each result row holds one column, the person number, in ascending order.
						for (Iterator<List<Object>> itnumber = numbers.iterator(); itnumber.hasNext();) {
							number = itnumber.next();
							// The first column is cast to Integer, so the JDBC layer must return
							// the person number as Integer; any other numeric type fails here with
							// ClassCastException.
							persons.add((Integer)number.get(0));
						}
					}

					List<List<Object>> data;
					for (Integer person : persons) {
						// Rows are fetched per person. Each row is [bookdate, zcount, person
						// number, start, stop], ordered by start time.
						if (zCount == null && businessdate == null) {
							data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT bookdate, zcount, naturalpersons.number, start, stop FROM TimeReportingEntries timereportingentries " + 
						                                                                "INNER JOIN NaturalPersons naturalpersons " + 
							                                                            "ON (timereportingentries.person_id = naturalpersons.id) AND (timereportingentries.organization_id = naturalpersons.organization_id) WHERE (timereportingentries.organization_id = " +
							                                                            appctx.getOrganizationId() +
							                                                            ") AND naturalpersons.number = " + person + 
							                                                            (zCount  != null ? " AND zcount = " + zCount : "") + 
							                                                            (businessdate != null ? " AND bookdate = '" + dbformat.format(businessdate) + "'" : "") +
							                                                            " ORDER BY start ASC;");
						}
						else {
							data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT bookdate, zcount, naturalpersons.number, start, stop FROM TimeReportingEntriesArchive timereportingentries " + 
				                                                                        "INNER JOIN NaturalPersons naturalpersons " + 
					                                                                    "ON (timereportingentries.person_id = naturalpersons.id) AND (timereportingentries.organization_id = naturalpersons.organization_id) WHERE (timereportingentries.organization_id = " +
					                                                                    appctx.getOrganizationId() +
					                                                                    ") AND naturalpersons.number = " + person + 
					                                                                    (zCount  != null ? " AND zcount = " + zCount : "") + 
					                                                                    (businessdate != null ? " AND bookdate = '" + dbformat.format(businessdate) + "'" : "") +
					                                                                    " ORDER BY start ASC;");
						}
						// Rows are appended person by person, so the final list is grouped by
						// person in ascending number order and sorted by start within each person.
						entries.addAll(data);
					}
					// the queries above do not depend on the match; one pass covers all matches
					break;
				}
			}
		}
		//
		// business overview
		//
		if (replication.getRequest().getBusinessoverview() != null) {
			// request values
			Date dateFrom = (replication.getRequest().getBusinessoverview().getDatefrom() != null) ? replication.getRequest().getBusinessoverview().getDatefrom().toGregorianCalendar().getTime() : null;
			// Both bounds are optional. A null bound adds no condition, so a request with neither
			// date covers all closed business days except the current zcount.
			Date dateUntil = (replication.getRequest().getBusinessoverview().getDateuntil() != null) ? replication.getRequest().getBusinessoverview().getDateuntil().toGregorianCalendar().getTime() : null;
			
			// first: zCount
			int minzcountth = 0;
			// Both minimums start at 0. If a lookup throws, they keep whatever was assigned before
			// the failure, and the comparison below is skipped.
			int minzcountcb = 0;
			// Remains null unless the earliest archive zcount needs its own row. The merge step
			// below checks for null to decide between appending and assigning.
			List<List<Object>> businessoverview1 = null;
			
			// Main overview query: one row per closed zcount and date from CloseBusinessLog,
			// [new_zcount, new_date, first bookdatetime, last bookdatetime]. Because the log is
			// the preserved side of the right outer join, closed zcounts without archived table
			// data still appear with null MIN/MAX.
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT cb.new_zcount, ");
			sql.append("  cb.new_date, ");
			sql.append(" MIN(tda.bookdatetime), ");
			sql.append(" MAX(tda.bookdatetime) ");
			sql.append(" FROM    (   TableDataArchive tda ");
			sql.append(" INNER JOIN ");
			sql.append(" TableHeaderArchive tha ");
			sql.append(" ON     (tda.tableheaderarchive_id = tha.tableheaderarchive_id) ");
			sql.append(" AND (tda.organization_id = tha.organization_id)) ");
			sql.append(" RIGHT OUTER JOIN ");
			sql.append(" CloseBusinessLog cb ");
			sql.append(" ON     (cb.organization_id = tha.organization_id) ");
			sql.append(" AND (cb.new_zcount = tha.zcount) ");
			sql.append(" AND (cb.organization_id = tda.organization_id) ");
			// The organization id is written into the SQL text; the two MIN lookups below bind it
			// as the named parameter orgid instead.
			sql.append(" WHERE cb.organization_id = " + appctx.getOrganizationId());
			// Leaves out the organization's current zcount, so only closed business periods are
			// listed.
			sql.append(" AND cb.new_zcount <> " + appctx.getOrganization().getZCount());
			// Date bounds are inclusive and compared as yyyy-MM-dd text literals against new_date.
			sql.append(dateFrom != null ? " AND cb.new_date >= '" + dbformat.format(dateFrom) + "'" : "");
			sql.append(dateUntil != null ? " AND cb.new_date <= '" + dbformat.format(dateUntil) + "'" : "");
			sql.append(" GROUP BY cb.new_zcount, cb.new_date ");
			sql.append(" ORDER BY cb.new_zcount, cb.new_date ASC ");
			
			try {
				// uniqueResult is cast to Integer and unboxed into int. When the organization has
				// no TableHeaderArchive rows the MIN is null, unboxing throws
				// NullPointerException, and the catch below prints it, so the extra first-zcount
				// row is skipped.
				minzcountth = (Integer)appctx.getPersistencySession().createNativeQuery("SELECT MIN(TableHeaderArchive.zcount)  FROM TableHeaderArchive WHERE TableHeaderArchive.organization_id = :orgid").setParameter("orgid", appctx.getOrganizationId()).uniqueResult();
				// Same lookup for the closing log. An empty log fails the same way, leaves
				// minzcountcb at 0, and skips the extra row.
				minzcountcb = (Integer)appctx.getPersistencySession().createNativeQuery("SELECT MIN(new_zcount) FROM CloseBusinessLog WHERE CloseBusinessLog.organization_id = :orgid").setParameter("orgid", appctx.getOrganizationId()).uniqueResult();
				
				// When the closing log begins after the earliest archived zcount, that earliest
				// zcount has no log row of its own. Example: archive minimum 3 and log minimum 5
				// trigger a separate query for zcount 3. Equal or smaller log minimums add
				// nothing.
				if (minzcountcb > minzcountth) {
					
					// Get smallest date from TableDataArchive
					StringBuilder firstsql = new StringBuilder();
					// Reads from TableHeaderArchive as the preserved side, so the zcount still
					// yields rows when no table data exists. The columns match the main query's
					// four columns so the lists can be merged.
					firstsql.append("SELECT tha.zcount, tha.bookdate, MIN(tda.bookdatetime), MAX(tda.bookdatetime) FROM TableDataArchive tda RIGHT OUTER JOIN TableHeaderArchive tha ON (tda.tableheaderarchive_id = tha.tableheaderarchive_id)  AND (tda.organization_id = tha.organization_id) ");
					firstsql.append(" WHERE tha.organization_id = " + appctx.getOrganizationId());
					firstsql.append(" AND tha.zcount = " + minzcountth);
					firstsql.append(dateFrom != null ? " AND tha.bookdate >= '" + dbformat.format(dateFrom) + "'" : "");
					firstsql.append(dateUntil != null ? " AND tha.bookdate <= '" + dbformat.format(dateUntil) + "'" : "");
					// Uses the same date bounds as the main query, applied to the header's
					// bookdate instead of the log's new_date.
					businessoverview1 = appctx.getPersistencySession().executeJdbcQueryArray(firstsql.toString());			
				}
			}
			catch (Exception e) { e.printStackTrace(); }
			
			// Merge the results
			if (businessoverview1 != null) {
				// When the extra rows exist they come first, followed by the closing log rows. The
				// combined list is stored under one key.
				businessoverview1.addAll(appctx.getPersistencySession().executeJdbcQueryArray(sql.toString()));
			}
			else {
				// Without the earliest-zcount rows, the main query result is stored as is. It is
				// still run when the earlier try block failed, because it sits outside the try.
				businessoverview1 = appctx.getPersistencySession().executeJdbcQueryArray(sql.toString());
			}
			// The key is put whenever the business overview section is present, even when both
			// queries return no rows.
			objects.put("businessoverview", businessoverview1);
		}
		
		//
		// revenue data
		//
		if (replication.getRequest().getRevenue() != null) {
			// Each revenue request is independent. generateRevenueData looks for the next free
			// "revenue.data.N" key, so successful requests add entries side by side instead of
			// replacing each other.
			for (Iterator<Revenuerequest> itrequests = replication.getRequest().getRevenue().iterator(); itrequests.hasNext();) {
				Revenuerequest req = itrequests.next();
				
				// request values
				Date businessdate = (req.getBusinessdate() != null) ? req.getBusinessdate().toGregorianCalendar().getTime() : null;
				Integer zCount = req.getZcount();
				String view = req.getView();
				// Exact, case-sensitive match. A null view, "Accumulated" or any other text means
				// per-bill finance rows instead of accumulated ones.
				boolean accumulateFinance = "accumulated".equals(view);
				// trimToNull turns a null, empty or whitespace-only table number into null, so a
				// blank value adds no table filter.
				String tableNumber = StringUtils.trimToNull(req.getTablenumber());
				Integer documentNumber = req.getDocumentnumber();
				Integer billNumber = req.getBillnumber();
				// quotes in the table number are doubled to keep the SQL literal intact
				String restriction = (tableNumber != null ? " AND tableheaderarchive.table_number = '" + tableNumber.replace("'", "''") + "'" : "") + (documentNumber != null ? " AND tableheaderarchive.document = " + documentNumber : "") + (billNumber != null ? " AND tableheaderarchive.billnumber = " + billNumber : "");

				// The restriction string is passed down and inserted into every revenue query
				// there, alongside the zcount and date filters.
				generateRevenueData(appctx, objects, businessdate, zCount, view, accumulateFinance, restriction);
			} // for requests
		} // revenue request
	
		//
		// return message
		//
		try {
			// Serializes the whole objects map, including any failure entries, into XML bytes
			// through RestTool.
			byte[] data = RestTool.getInstance().toXml(appctx, objects);
			// The options argument passed to the Base64 encoder is 1, or 3 when compressResponse
			// is true.
			return Base64.encodeBytes(data, 1 + (compressResponse ? 2 : 0));
		}
		catch (IOException e) {
			// Serialization errors return an empty string, so the caller gets no partial data and
			// no exception.
			return "";
		}
	}
	
	/**
	 * Builds the data for the revenue request
	 */
	public void generateRevenueData(ApplicationContext appctx, Map<String, List<List<Object>>> objects, Date businessdate, Integer zCount, String view, boolean accumulateFinance, String restriction) {
		// A new formatter per call means no SimpleDateFormat instance is shared between calls;
		// dates are rendered as yyyy-MM-dd SQL literals.
		SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");
		// Rows of [header id, zcount, bookdate], one per data line joined to its header. A header
		// with several lines appears several times, and a header without lines does not appear.
		List<List<Object>> matches;

		// get tableheader_id for all matching orders from tableheader and plu from tabledata
		if (zCount == null && businessdate == null) {
			// Same rule as time reporting: no zcount and no date means live TableHeaders/TableData
			// joined by id. The zcount and bookdate parts are conditional, but restriction is
			// always appended.
			matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.id, tableheaderarchive.zcount, tableheaderarchive.bookdate FROM TableData tabledataarchive JOIN TableHeaders tableheaderarchive" + 
	                                                                        " ON (tabledataarchive.tableheader_id = tableheaderarchive.id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id) WHERE tableheaderarchive.organization_id = " + 
	                                                                        appctx.getOrganizationId() +
	                                                                        (zCount  != null ? " AND zcount = " + zCount : "") + 
	                                                                        (businessdate != null ? " AND bookdate = '" + dbformat.format(businessdate) + "'" : "") +
	                                                                        restriction +
	                                                                        ";");
		}
		else {
			// The archive variant joins on tableheaderarchive_id instead of id. Example: zCount 12
			// with restriction " AND tableheaderarchive.document = 4" selects the archived lines
			// of document 4 in zcount 12.
			matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.tableheaderarchive_id, tableheaderarchive.zcount, tableheaderarchive.bookdate FROM TableDataArchive tabledataarchive JOIN TableHeaderArchive tableheaderarchive" + 
		                                                                    " ON (tabledataarchive.tableheaderarchive_id = tableheaderarchive.tableheaderarchive_id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id) WHERE tableheaderarchive.organization_id = " + 
		                                                                    appctx.getOrganizationId() +
		                                                                    (zCount  != null ? " AND zcount = " + zCount : "") + 
		                                                                    (businessdate != null ? " AND bookdate = '" + dbformat.format(businessdate) + "'" : "") +
		                                                                    restriction + 
		                                                                    ";");
		}
		// No matching line at all: a failure row is stored under "revenue.failure", no
		// revenue.data key is created, and none of the detail queries below run.
		if (matches.isEmpty()) {
			List<List<Object>> failures;
			// put replaces any failure list from an earlier request in the same call, so only the
			// latest failure's list remains.
			objects.put("revenue.failure", failures = new ArrayList<List<Object>>());
			List<Object> failure = new ArrayList<Object>();
			failures.add(failure);
			failure.add("invalidparameter");
			failure.add("No matching data found.");
		}
		else {
			List<List<Object>> entries = null;
			List<List<Object>> tenders = null;
			List<List<Object>> revenue;
			List<Object> meta;
			int idx;
			// Scans for the first unused index. Example: if revenue.data.0 and revenue.data.1
			// already exist, idx ends at 2. The loop stops at the first gap, so keys are filled
			// densely from 0.
			for (idx = 0;; ++idx) {
				if (objects.get("revenue.data." + idx) == null) {
					break;
				}
			}
			// The revenue list is stored in the map before it is filled; later additions and
			// sorting change the stored list directly.
			objects.put("revenue.data." + idx, revenue = new ArrayList<List<Object>>());
			// The first row of every revenue list is metadata: [zcount, business date, view,
			// flag]. Rows after it are data rows.
			revenue.add(meta = new ArrayList<Object>());
			// With no zcount in the request, the zcount of the first matched line is used. Matches
			// are not ordered, so which zcount appears depends on the row order the database
			// returns.
			meta.add(zCount == null ? (Integer)matches.get(0).get(1) : zCount);
			// Likewise the bookdate of the first match fills in a missing business date; the
			// column must come back as java.util.Date or the cast fails.
			meta.add(businessdate == null ? (Date)matches.get(0).get(2) : businessdate);
			meta.add(view);
			// The flag is TRUE for the views "table", "journal", null, empty or blank, and FALSE
			// for any other view, including "accumulated".
			meta.add(("table".equals(view) || "journal".equals(view) || StringUtils.trimToEmpty(view).isEmpty()) ? Boolean.TRUE : Boolean.FALSE);
			
			// get all orderdata from tabledata
			List<List<Object>> finance = new ArrayList<List<Object>>();
			// Every branch groups by header id, data id, zcount and addinfo. Because the data id
			// is part of the key, each line forms its own group, and the SUM columns return that
			// line's own count and balance.
			String groupBy;
			if ("accumulated".equals(view)) {
				groupBy = " GROUP BY tableheaderarchive.id, tabledataarchive.id, tableheaderarchive.zcount, tabledataarchive.addinfo";
			}
			else if ("table".equals(view)) {
				groupBy = " GROUP BY tableheaderarchive.id, tabledataarchive.id, tableheaderarchive.zcount, tabledataarchive.addinfo";
			}
			else {
				groupBy = " GROUP BY tableheaderarchive.id, tabledataarchive.id, tableheaderarchive.zcount, tabledataarchive.addinfo";
			}
			// Live tables when neither filter is given, archive tables otherwise. Both branches
			// produce the same 44 columns, so later index-based access works for either.
			if (zCount == null && businessdate == null) {
				// Column positions used later: 0 zcount, 10 data line id, 21 finance type number,
				// 22 article number, 23 reference id. The WHERE clause opens a parenthesis that
				// the query builders below close. Inner joins drop lines without a terminal,
				// waiter, waiter person, site, menu card, finance type, VAT or article.
				String sql = "SELECT tableheaderarchive.zcount, tableheaderarchive.bookdate, tableheaderarchive.table_number, floatingguestchecknumbers.number, tableheaderarchive.document, tableheaderarchive.billnumber, tableheaderarchive.print_time, tableheaderarchive.accounting_type, tableheaderarchive.parent_id, tableheaderarchive.id, tabledataarchive.id, terminals.number, waiters.number, naturalpersons.number, waiters_1.number, naturalpersons_1.number, waiterteams.number, sites.number, sites_1.number, menucards.number, vats.number, financetypes.number, salesarticles.number, tabledataarchive.reference_id, pricelevels.number, sortorders.number, tabledataarchive.signature, tabledataarchive.bookdatetime, SUM(tabledataarchive.count), tabledataarchive.amount, tabledataarchive.price_per_unit, SUM(tabledataarchive.balance), tabledataarchive.addinfo, tabledataarchive.reference_id, tabledataarchive.articlename, tableheaderarchive.billingdata, tableheaderarchive.signature, tableheaderarchive.vat1sum, tableheaderarchive.vat2sum, tableheaderarchive.number_adults, tableheaderarchive.number_kids, tableheaderarchive.number_infants, debitor.number, financetypes_1.number" +
				             " FROM (((((((((((((((((((((((TableData tabledataarchive JOIN Terminals terminals ON (tabledataarchive.terminal_id = terminals.id) AND (tabledataarchive.organization_id = terminals.organization_id))" +
				             " JOIN TableHeaders tableheaderarchive ON (tabledataarchive.tableheader_id = tableheaderarchive.id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id))" +
				             " JOIN FloatingGuestCheckNumbers floatingguestchecknumbers ON (tableheaderarchive.floatingguestchecknumber_id = floatingguestchecknumbers.id) AND (tableheaderarchive.organization_id = floatingguestchecknumbers.organization_id))" +
				             " LEFT OUTER JOIN debitors debitor ON (tableheaderarchive.debitor_id = debitor.id) AND (tableheaderarchive.organization_id = debitor.organization_id))" +
				             " JOIN Waiters waiters ON (tabledataarchive.waiter_id = waiters.id) AND (tabledataarchive.organization_id = waiters.organization_id))" +
				             " JOIN NaturalPersons naturalpersons ON (tabledataarchive.waiterperson_id = naturalpersons.id) AND (tabledataarchive.organization_id = naturalpersons.organization_id))" +
				             " LEFT OUTER JOIN NaturalPersons naturalpersons_1 ON (tabledataarchive.organization_id = naturalpersons_1.organization_id) AND (tabledataarchive.masterwaiterperson_id = naturalpersons_1.id))" +
				             " LEFT OUTER JOIN Waiters waiters_1 ON (tabledataarchive.organization_id = waiters_1.organization_id) AND (tabledataarchive.masterwaiter_id = waiters_1.id))" +
				             " JOIN Sites sites ON (tabledataarchive.organization_id = sites.organization_id) AND (tabledataarchive.site_id = sites.id))" +
				             " JOIN MenuCards menucards ON (tabledataarchive.organization_id = menucards.organization_id) AND (tabledataarchive.menucard_id = menucards.id))" +
				             " LEFT OUTER JOIN PriceLevels pricelevels ON (tabledataarchive.pricelevel_id = pricelevels.id) AND (tabledataarchive.organization_id = pricelevels.organization_id))" +
				             " LEFT OUTER JOIN SortOrders sortorders ON (tabledataarchive.sortorder_id = sortorders.id) AND (tabledataarchive.organization_id = sortorders.organization_id))" +
				             " LEFT OUTER JOIN Sites sites_1 ON (tabledataarchive.organization_id = sites_1.organization_id) AND (tabledataarchive.situation_id = sites_1.id))" +
				             " LEFT OUTER JOIN RebateRules rebaterules_1 ON (tabledataarchive.rebate2_id = rebaterules_1.id) AND (tabledataarchive.organization_id = rebaterules_1.organization_id))" +
				             " LEFT OUTER JOIN RebateRules rebaterules_2 ON (tabledataarchive.organization_id = rebaterules_2.organization_id) AND (tabledataarchive.rebate2_id = rebaterules_2.id))" +
				             " LEFT OUTER JOIN WaiterTeams waiterteams ON (tabledataarchive.waiterteam_id = waiterteams.id) AND (tabledataarchive.organization_id = waiterteams.organization_id))" +
				             " JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id))" +
				             " JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id))" +
				             " JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id))" +
				             " LEFT OUTER JOIN RebateRules rebaterules ON (tabledataarchive.organization_id = rebaterules.organization_id) AND (tabledataarchive.rebate1_id = rebaterules.id))" +
				             " LEFT OUTER JOIN CancellationReasons cancellationreasons ON (tabledataarchive.cancellationreason = cancellationreasons.id) AND (tabledataarchive.organization_id = cancellationreasons.organization_id))" +
				             " LEFT OUTER JOIN FinanceExtendedInfo financeextendedinfo ON (tabledataarchive.financeextendedinfo_id = financeextendedinfo.id) AND (tabledataarchive.organization_id = financeextendedinfo.organization_id))" +
				             " LEFT OUTER JOIN FinancialServiceProviders financialserviceproviders ON (financeextendedinfo.fsp_id = financialserviceproviders.id) AND (financeextendedinfo.organization_id = financialserviceproviders.organization_id))" +
				             " JOIN SalesArticles salesarticles ON (tabledataarchive.article_id = salesarticles.id) AND (tabledataarchive.organization_id = salesarticles.organization_id)" +
				             " LEFT OUTER JOIN FinanceTypes financetypes_1 ON " + " (tabledataarchive.organization_id = financetypes_1.organization_id)  "+" AND (tabledataarchive.captive_supply_fintype_id = financetypes_1.id)" +
				             " WHERE (tableheaderarchive.organization_id = " + appctx.getOrganizationId();
				
				// Entry rows are lines without a reference id: articles and finance lines. They
				// are sorted by bookdate, then zcount, then booking time.
				String sqlentries = sql +
				                    ") AND (tabledataarchive.reference_id IS NULL)" +
				                    (zCount != null ? " AND (tableheaderarchive.zcount = " + zCount + ")" : "") +
				                    (businessdate != null ? " AND (tableheaderarchive.bookdate = '" + dbformat.format(businessdate) + "')" : "") +
				                    restriction +
				                    groupBy +
				                    " ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC, tabledataarchive.bookdatetime ASC;";
				
				// Tender rows are lines that reference another line through reference_id; they are
				// attached to their referenced line below.
				String sqltender = sql +
				                   ") AND (tabledataarchive.reference_id IS NOT NULL)" +
				                   (zCount != null ? " AND (tableheaderarchive.zcount = " + zCount + ")" : "") +
				                   (businessdate != null ? " AND (tableheaderarchive.bookdate = '" + dbformat.format(businessdate) + "')" : "") +
				                   restriction +
				                   groupBy +
				                   " ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC, tabledataarchive.bookdatetime ASC;";
				// Both queries use the same filters and restriction, so tenders come from the same
				// header set as the entries.
				entries = appctx.getPersistencySession().executeJdbcQueryArray(sqlentries);				
				tenders = appctx.getPersistencySession().executeJdbcQueryArray(sqltender);
			}
			else {			
				// The archive form has the same column list. Only the source tables and the header
				// join key differ, so rows from either branch are handled identically afterwards.
				String sql =  "SELECT tableheaderarchive.zcount, tableheaderarchive.bookdate, tableheaderarchive.table_number, floatingguestchecknumbers.number, tableheaderarchive.document, tableheaderarchive.billnumber, tableheaderarchive.print_time, tableheaderarchive.accounting_type, tableheaderarchive.parent_id, tableheaderarchive.id, tabledataarchive.id, terminals.number, waiters.number, naturalpersons.number, waiters_1.number, naturalpersons_1.number, waiterteams.number, sites.number, sites_1.number, menucards.number, vats.number, financetypes.number, salesarticles.number, tabledataarchive.reference_id, pricelevels.number, sortorders.number, tabledataarchive.signature, tabledataarchive.bookdatetime, SUM(tabledataarchive.count), tabledataarchive.amount, tabledataarchive.price_per_unit, SUM(tabledataarchive.balance), tabledataarchive.addinfo, tabledataarchive.reference_id, tabledataarchive.articlename, tableheaderarchive.billingdata, tableheaderarchive.signature, tableheaderarchive.vat1sum, tableheaderarchive.vat2sum, tableheaderarchive.number_adults, tableheaderarchive.number_kids, tableheaderarchive.number_infants, debitor.number, financetypes_1.number " + 
		                       " FROM (((((((((((((((((((((((TableDataArchive tabledataarchive JOIN Terminals terminals ON (tabledataarchive.terminal_id = terminals.id) AND (tabledataarchive.organization_id = terminals.organization_id))" +
		                       " JOIN TableHeaderArchive tableheaderarchive ON (tabledataarchive.tableheaderarchive_id = tableheaderarchive.tableheaderarchive_id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id))" +
		                       " JOIN FloatingGuestCheckNumbers floatingguestchecknumbers ON (tableheaderarchive.floatingguestchecknumber_id = floatingguestchecknumbers.id) AND (tableheaderarchive.organization_id = floatingguestchecknumbers.organization_id))" +
		                       " LEFT OUTER JOIN debitors debitor ON (tableheaderarchive.debitor_id = debitor.id) AND (tableheaderarchive.organization_id = debitor.organization_id))" +
		                       " JOIN Waiters waiters ON (tabledataarchive.waiter_id = waiters.id) AND (tabledataarchive.organization_id = waiters.organization_id))" +
		                       " JOIN NaturalPersons naturalpersons ON (tabledataarchive.waiterperson_id = naturalpersons.id) AND (tabledataarchive.organization_id = naturalpersons.organization_id))" +
		                       " LEFT OUTER JOIN NaturalPersons naturalpersons_1 ON (tabledataarchive.organization_id = naturalpersons_1.organization_id) AND (tabledataarchive.masterwaiterperson_id = naturalpersons_1.id))" +
		                       " LEFT OUTER JOIN Waiters waiters_1 ON (tabledataarchive.organization_id = waiters_1.organization_id) AND (tabledataarchive.masterwaiter_id = waiters_1.id))" +
		                       " JOIN Sites sites ON (tabledataarchive.organization_id = sites.organization_id) AND (tabledataarchive.site_id = sites.id))" +
		                       " JOIN MenuCards menucards ON (tabledataarchive.organization_id = menucards.organization_id) AND (tabledataarchive.menucard_id = menucards.id))" +
		                       " LEFT OUTER JOIN PriceLevels pricelevels ON (tabledataarchive.pricelevel_id = pricelevels.id) AND (tabledataarchive.organization_id = pricelevels.organization_id))" +
		                       " LEFT OUTER JOIN SortOrders sortorders ON (tabledataarchive.sortorder_id = sortorders.id) AND (tabledataarchive.organization_id = sortorders.organization_id))" +
		                       " LEFT OUTER JOIN Sites sites_1 ON (tabledataarchive.organization_id = sites_1.organization_id) AND (tabledataarchive.situation_id = sites_1.id))" +
		                       " LEFT OUTER JOIN RebateRules rebaterules_1 ON (tabledataarchive.rebate2_id = rebaterules_1.id) AND (tabledataarchive.organization_id = rebaterules_1.organization_id))" +
		                       " LEFT OUTER JOIN RebateRules rebaterules_2 ON (tabledataarchive.organization_id = rebaterules_2.organization_id) AND (tabledataarchive.rebate2_id = rebaterules_2.id))" +
		                       " LEFT OUTER JOIN WaiterTeams waiterteams ON (tabledataarchive.waiterteam_id = waiterteams.id) AND (tabledataarchive.organization_id = waiterteams.organization_id))" +
		                       " JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id))" +
		                       " JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id))" +
		                       " JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id))" +
		                       " LEFT OUTER JOIN RebateRules rebaterules ON (tabledataarchive.organization_id = rebaterules.organization_id) AND (tabledataarchive.rebate1_id = rebaterules.id))" +
		                       " LEFT OUTER JOIN CancellationReasons cancellationreasons ON (tabledataarchive.cancellationreason = cancellationreasons.id) AND (tabledataarchive.organization_id = cancellationreasons.organization_id))" +
		                       " LEFT OUTER JOIN FinanceExtendedInfo financeextendedinfo ON (tabledataarchive.financeextendedinfo_id = financeextendedinfo.id) AND (tabledataarchive.organization_id = financeextendedinfo.organization_id))" +
		                       " LEFT OUTER JOIN FinancialServiceProviders financialserviceproviders ON (financeextendedinfo.fsp_id = financialserviceproviders.id) AND (financeextendedinfo.organization_id = financialserviceproviders.organization_id))" +
		                       " JOIN SalesArticles salesarticles ON (tabledataarchive.article_id = salesarticles.id) AND (tabledataarchive.organization_id = salesarticles.organization_id)" +
		                       " LEFT OUTER JOIN FinanceTypes financetypes_1 ON " + " (tabledataarchive.organization_id = financetypes_1.organization_id)  "+" AND (tabledataarchive.captive_supply_fintype_id = financetypes_1.id)" +
		                       " WHERE (tableheaderarchive.organization_id = " + appctx.getOrganizationId();
				
				// The archive entries query closes the WHERE parenthesis and filters like the live
				// one.
				String sqlentries = sql +
									") AND (tabledataarchive.reference_id IS NULL)" +
									(zCount != null ? " AND (tableheaderarchive.zcount = " + zCount + ")" : "") +
									(businessdate != null ? " AND (tableheaderarchive.bookdate = '" + dbformat.format(businessdate) + "')" : "") +
									restriction +
									groupBy +
									" ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC, tabledataarchive.bookdatetime ASC;";
				
				// The archive tender query has the same shape as the live one, with the IS NOT
				// NULL test on reference_id.
				String sqltender = sql +
								   ") AND (tabledataarchive.reference_id IS NOT NULL)" +
								   (zCount != null ? " AND (tableheaderarchive.zcount = " + zCount + ")" : "") +
								   (businessdate != null ? " AND (tableheaderarchive.bookdate = '" + dbformat.format(businessdate) + "')" : "") +
								   restriction +
								   groupBy +
								   " ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC, tabledataarchive.bookdatetime ASC;";
				entries = appctx.getPersistencySession().executeJdbcQueryArray(sqlentries);				
				// After these queries, entries and tenders are set in both branches, so the null
				// check on entries below holds only if the session returns null.
				tenders = appctx.getPersistencySession().executeJdbcQueryArray(sqltender);				
			}
			// Index of tenders by the line they reference. Example: tenders with reference ids
			// 100, 100 and 200 give {100: [t1, t2], 200: [t3]}, each list in query order.
			Map<Long,List<List<Object>>> maptenders = new HashMap<Long, List<List<Object>>>();
			long refid;
			
			List<List<Object>> list;
			for (Iterator<List<Object>> it = tenders.iterator(); it.hasNext();) {
				List<Object> tender = it.next();
				// Column 23 must come back as Long; the cast unboxes it into a primitive, so a
				// null would throw NullPointerException.
				refid = (Long)tender.get(23);
				if (maptenders.containsKey(refid)){
					list = maptenders.get(refid);
				}else{
					list = new ArrayList<List<Object>>();
				}
				// New lists are put under their key; for existing keys the put stores the same
				// list again, leaving the map unchanged.
				list.add(tender);
				maptenders.put(refid, list);
			}
			
            int artNbr;
			if (entries != null) {
				for (Iterator<List<Object>> itentries = entries.iterator(); itentries.hasNext();) {
					List<Object> entry = itentries.next();
					
					// Column 22 is the article number, unboxed to int. A value of 0 marks a
					// finance line, anything else a sale line.
					artNbr = (Integer)entry.get(22);
					// The line's own id is the key under which its tenders were stored in
					// maptenders.
					long id  = (Long) entry.get(10);
									
					// Sale line: the entry is added to revenue, directly followed by every tender
					// that references it, so each sale keeps its tenders next to it in the output.
					if (artNbr != 0) { // may have a tender entry found by refid
						revenue.add(entry);
						if (maptenders.containsKey(id)) {
							List<List<Object>> ltenders = maptenders.get(id);
                            for(Iterator<List<Object>> it = ltenders.iterator(); it.hasNext();) {
                                List<Object> t = it.next();
                                revenue.add(t);
                                // The tender's own id is used to find tenders that in turn
                                // reference this tender.
                                long tenderId = (Long)t.get(10);
                                long reftenderId = (Long)t.get(23);
                                
                                // these finance types may carry tenders of their own
                                if( 11 == (Integer)t.get(21)|| 10 == (Integer)t.get(21)||13 == (Integer)t.get(21) ){
                                    // Nested tenders are looked up one level deep only. Tenders
                                    // that reference those nested tenders are not added here.
                                    if(maptenders.containsKey(tenderId)){
                                        List<List<Object>> innertender = maptenders.get(tenderId);
                                        for(Iterator<List<Object>> itt = innertender.iterator(); itt.hasNext();) {
                                            List<Object> it_ = itt.next();
                                            revenue.add(it_);                                    
                                        }
                                    }
                                }
                                else if( maptenders.containsKey(reftenderId) ){
                                    List<List<Object>> innertender = maptenders.get(tenderId);
                                    if(innertender != null ){
                                        for(Iterator<List<Object>> itt = innertender.iterator(); itt.hasNext();) {
                                            List<Object> it_ = itt.next();
                                            revenue.add(it_);                                    
                                        }
                                    }
                                }
                            }
						}
					} else { // no plu entry, store in temporary list for finance entries
						// Finance lines with their direct tenders are set aside in the per-bill
						// view. In the accumulated view they are left out here, because the
						// grouped query below supplies finance totals instead.
						if(artNbr == 0 && !accumulateFinance ) {
							finance.add(entry);
							// Only tenders that directly reference the finance line are added;
							// nested tenders are not followed here.
							if (maptenders.containsKey(id)) {
								List<List<Object>> ltenders = maptenders.get(id);
	                            finance.addAll(ltenders);								
							}
						}
					}
				}
			}
			
			// accumulated finance entries
			if (accumulateFinance) {
				// Accumulated grouping removes header and line ids, so SUM(count) and SUM(balance)
				// total all lines that share zcount, terminal, waiters, team, sites, menu card,
				// VAT, finance type, price level, sort order and addinfo.
				groupBy = " GROUP BY tableheaderarchive.zcount, terminals.number, waiters.number, waiters_1.number, waiterteams.number, sites.number, sites_1.number, menucards.number, vats.number, financetypes.number, pricelevels.number, sortorders.number, tabledataarchive.addinfo";
				
				if (zCount == null && businessdate == null) {
					// The live accumulated query uses the same column list as before, so index 22
					// still holds the article number; only the GROUP BY differs.
					entries = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.zcount, tableheaderarchive.bookdate, tableheaderarchive.table_number, floatingguestchecknumbers.number, tableheaderarchive.document, tableheaderarchive.billnumber, tableheaderarchive.print_time, tableheaderarchive.accounting_type, tableheaderarchive.parent_id, tableheaderarchive.id, tabledataarchive.id, terminals.number, waiters.number, naturalpersons.number, waiters_1.number, naturalpersons_1.number, waiterteams.number, sites.number, sites_1.number, menucards.number, vats.number, financetypes.number, salesarticles.number, tabledataarchive.reference_id, pricelevels.number, sortorders.number, tabledataarchive.signature, tabledataarchive.bookdatetime, SUM(tabledataarchive.count), tabledataarchive.amount, tabledataarchive.price_per_unit, SUM(tabledataarchive.balance), tabledataarchive.addinfo, tabledataarchive.reference_id, tabledataarchive.articlename, tableheaderarchive.billingdata, tableheaderarchive.signature, tableheaderarchive.vat1sum, tableheaderarchive.vat2sum, tableheaderarchive.number_adults, tableheaderarchive.number_kids, tableheaderarchive.number_infants, debitor.number, financetypes_1.number " +
																				   " FROM (((((((((((((((((((((((TableData tabledataarchive JOIN Terminals terminals ON (tabledataarchive.terminal_id = terminals.id) AND (tabledataarchive.organization_id = terminals.organization_id))" +
								                                                   " JOIN TableHeaders tableheaderarchive ON (tabledataarchive.tableheader_id = tableheaderarchive.id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id))" +
								                                                   " JOIN FloatingGuestCheckNumbers floatingguestchecknumbers ON (tableheaderarchive.floatingguestchecknumber_id = floatingguestchecknumbers.id) AND (tableheaderarchive.organization_id = floatingguestchecknumbers.organization_id))" +
								                                                   " LEFT OUTER JOIN debitors debitor ON (tableheaderarchive.debitor_id = debitor.id) AND (tableheaderarchive.organization_id = debitor.organization_id))" +
								                                                   " JOIN Waiters waiters ON (tabledataarchive.waiter_id = waiters.id) AND (tabledataarchive.organization_id = waiters.organization_id))" +
								                                                   " JOIN NaturalPersons naturalpersons ON (tabledataarchive.waiterperson_id = naturalpersons.id) AND (tabledataarchive.organization_id = naturalpersons.organization_id))" +
								                                                   " LEFT OUTER JOIN NaturalPersons naturalpersons_1 ON (tabledataarchive.organization_id = naturalpersons_1.organization_id) AND (tabledataarchive.masterwaiterperson_id = naturalpersons_1.id))" +
								                                                   " LEFT OUTER JOIN Waiters waiters_1 ON (tabledataarchive.organization_id = waiters_1.organization_id) AND (tabledataarchive.masterwaiter_id = waiters_1.id))" +
								                                                   " JOIN Sites sites ON (tabledataarchive.organization_id = sites.organization_id) AND (tabledataarchive.site_id = sites.id))" +
								                                                   " JOIN MenuCards menucards ON (tabledataarchive.organization_id = menucards.organization_id) AND (tabledataarchive.menucard_id = menucards.id))" +
								                                                   " LEFT OUTER JOIN PriceLevels pricelevels ON (tabledataarchive.pricelevel_id = pricelevels.id) AND (tabledataarchive.organization_id = pricelevels.organization_id))" +
								                                                   " LEFT OUTER JOIN SortOrders sortorders ON (tabledataarchive.sortorder_id = sortorders.id) AND (tabledataarchive.organization_id = sortorders.organization_id))" +
								                                                   " LEFT OUTER JOIN Sites sites_1 ON (tabledataarchive.organization_id = sites_1.organization_id) AND (tabledataarchive.situation_id = sites_1.id))" +
								                                                   " LEFT OUTER JOIN RebateRules rebaterules_1 ON (tabledataarchive.rebate2_id = rebaterules_1.id) AND (tabledataarchive.organization_id = rebaterules_1.organization_id))" +
								                                                   " LEFT OUTER JOIN RebateRules rebaterules_2 ON (tabledataarchive.organization_id = rebaterules_2.organization_id) AND (tabledataarchive.rebate2_id = rebaterules_2.id))" +
								                                                   " LEFT OUTER JOIN WaiterTeams waiterteams ON (tabledataarchive.waiterteam_id = waiterteams.id) AND (tabledataarchive.organization_id = waiterteams.organization_id))" +
								                                                   " JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id))" +
								                                                   " JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id))" +
								                                                   " JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id))" +
								                                                   " LEFT OUTER JOIN RebateRules rebaterules ON (tabledataarchive.organization_id = rebaterules.organization_id) AND (tabledataarchive.rebate1_id = rebaterules.id))" +
								                                                   " LEFT OUTER JOIN CancellationReasons cancellationreasons ON (tabledataarchive.cancellationreason = cancellationreasons.id) AND (tabledataarchive.organization_id = cancellationreasons.organization_id))" +
								                                                   " LEFT OUTER JOIN FinanceExtendedInfo financeextendedinfo ON (tabledataarchive.financeextendedinfo_id = financeextendedinfo.id) AND (tabledataarchive.organization_id = financeextendedinfo.organization_id))" +
								                                                   " LEFT OUTER JOIN FinancialServiceProviders financialserviceproviders ON (financeextendedinfo.fsp_id = financialserviceproviders.id) AND (financeextendedinfo.organization_id = financialserviceproviders.organization_id))" +
								                                                   " JOIN SalesArticles salesarticles ON (tabledataarchive.article_id = salesarticles.id) AND (tabledataarchive.organization_id = salesarticles.organization_id)" +
								                                                   " LEFT OUTER JOIN FinanceTypes financetypes_1 ON " + " (tabledataarchive.organization_id = financetypes_1.organization_id)  "+" AND (tabledataarchive.captive_supply_fintype_id = financetypes_1.id)" +
								                                                   " WHERE (tableheaderarchive.organization_id = " + appctx.getOrganizationId() + ")" +
								                                                   " AND (tabledataarchive.reference_id IS NULL)" +
								                                                   (zCount != null ? " AND (tableheaderarchive.zcount = " + zCount + ")" : "") +
								                                                   (businessdate != null ? " AND (tableheaderarchive.bookdate = '" + dbformat.format(businessdate) + "')" : "") +
								                                                   restriction +
								                                                   groupBy +
								                                                   " ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC, tabledataarchive.bookdatetime ASC;");
				}
				else {
					// The archive accumulated query reads TableDataArchive and TableHeaderArchive
					// with the same filters, restriction and new grouping.
					entries = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.zcount, tableheaderarchive.bookdate, tableheaderarchive.table_number, floatingguestchecknumbers.number, tableheaderarchive.document, tableheaderarchive.billnumber, tableheaderarchive.print_time, tableheaderarchive.accounting_type, tableheaderarchive.parent_id, tableheaderarchive.id, tabledataarchive.id, terminals.number, waiters.number, naturalpersons.number, waiters_1.number, naturalpersons_1.number, waiterteams.number, sites.number, sites_1.number, menucards.number, vats.number, financetypes.number, salesarticles.number, tabledataarchive.reference_id, pricelevels.number, sortorders.number, tabledataarchive.signature, tabledataarchive.bookdatetime, SUM(tabledataarchive.count), tabledataarchive.amount, tabledataarchive.price_per_unit, SUM(tabledataarchive.balance), tabledataarchive.addinfo, tabledataarchive.reference_id, tabledataarchive.articlename, tableheaderarchive.billingdata, tableheaderarchive.signature, tableheaderarchive.vat1sum, tableheaderarchive.vat2sum, tableheaderarchive.number_adults, tableheaderarchive.number_kids, tableheaderarchive.number_infants, debitor.number, financetypes_1.number " +
																	  " FROM (((((((((((((((((((((((TableDataArchive tabledataarchive JOIN Terminals terminals ON (tabledataarchive.terminal_id = terminals.id) AND (tabledataarchive.organization_id = terminals.organization_id))" +
								                                      " JOIN TableHeaderArchive tableheaderarchive ON (tabledataarchive.tableheaderarchive_id = tableheaderarchive.tableheaderarchive_id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id))" +
								                                      " JOIN FloatingGuestCheckNumbers floatingguestchecknumbers ON (tableheaderarchive.floatingguestchecknumber_id = floatingguestchecknumbers.id) AND (tableheaderarchive.organization_id = floatingguestchecknumbers.organization_id))" +
								                                      " LEFT OUTER JOIN debitors debitor ON (tableheaderarchive.debitor_id = debitor.id) AND (tableheaderarchive.organization_id = debitor.organization_id))" +
								                                      " JOIN Waiters waiters ON (tabledataarchive.waiter_id = waiters.id) AND (tabledataarchive.organization_id = waiters.organization_id))" +
								                                      " JOIN NaturalPersons naturalpersons ON (tabledataarchive.waiterperson_id = naturalpersons.id) AND (tabledataarchive.organization_id = naturalpersons.organization_id))" +
								                                      " LEFT OUTER JOIN NaturalPersons naturalpersons_1 ON (tabledataarchive.organization_id = naturalpersons_1.organization_id) AND (tabledataarchive.masterwaiterperson_id = naturalpersons_1.id))" +
								                                      " LEFT OUTER JOIN Waiters waiters_1 ON (tabledataarchive.organization_id = waiters_1.organization_id) AND (tabledataarchive.masterwaiter_id = waiters_1.id))" +
								                                      " JOIN Sites sites ON (tabledataarchive.organization_id = sites.organization_id) AND (tabledataarchive.site_id = sites.id))" +
								                                      " JOIN MenuCards menucards ON (tabledataarchive.organization_id = menucards.organization_id) AND (tabledataarchive.menucard_id = menucards.id))" +
								                                      " LEFT OUTER JOIN PriceLevels pricelevels ON (tabledataarchive.pricelevel_id = pricelevels.id) AND (tabledataarchive.organization_id = pricelevels.organization_id))" +
								                                      " LEFT OUTER JOIN SortOrders sortorders ON (tabledataarchive.sortorder_id = sortorders.id) AND (tabledataarchive.organization_id = sortorders.organization_id))" +
								                                      " LEFT OUTER JOIN Sites sites_1 ON (tabledataarchive.organization_id = sites_1.organization_id) AND (tabledataarchive.situation_id = sites_1.id))" +
								                                      " LEFT OUTER JOIN RebateRules rebaterules_1 ON (tabledataarchive.rebate2_id = rebaterules_1.id) AND (tabledataarchive.organization_id = rebaterules_1.organization_id))" +
								                                      " LEFT OUTER JOIN RebateRules rebaterules_2 ON (tabledataarchive.organization_id = rebaterules_2.organization_id) AND (tabledataarchive.rebate2_id = rebaterules_2.id))" +
								                                      " LEFT OUTER JOIN WaiterTeams waiterteams ON (tabledataarchive.waiterteam_id = waiterteams.id) AND (tabledataarchive.organization_id = waiterteams.organization_id))" +
								                                      " JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id))" +
								                                      " JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id))" +
								                                      " JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id))" +
								                                      " LEFT OUTER JOIN RebateRules rebaterules ON (tabledataarchive.organization_id = rebaterules.organization_id) AND (tabledataarchive.rebate1_id = rebaterules.id))" +
								                                      " LEFT OUTER JOIN CancellationReasons cancellationreasons ON (tabledataarchive.cancellationreason = cancellationreasons.id) AND (tabledataarchive.organization_id = cancellationreasons.organization_id))" +
								                                      " LEFT OUTER JOIN FinanceExtendedInfo financeextendedinfo ON (tabledataarchive.financeextendedinfo_id = financeextendedinfo.id) AND (tabledataarchive.organization_id = financeextendedinfo.organization_id))" +
								                                      " LEFT OUTER JOIN FinancialServiceProviders financialserviceproviders ON (financeextendedinfo.fsp_id = financialserviceproviders.id) AND (financeextendedinfo.organization_id = financialserviceproviders.organization_id))" +
								                                      " JOIN SalesArticles salesarticles ON (tabledataarchive.article_id = salesarticles.id) AND (tabledataarchive.organization_id = salesarticles.organization_id)" +
								                                      " LEFT OUTER JOIN FinanceTypes financetypes_1 ON " + " (tabledataarchive.organization_id = financetypes_1.organization_id)  "+" AND (tabledataarchive.captive_supply_fintype_id = financetypes_1.id)" +
								                                      " WHERE (tableheaderarchive.organization_id = " + appctx.getOrganizationId() + ")" +
								                                      " AND (tabledataarchive.reference_id IS NULL)" +
								                                      (zCount != null ? " AND (tableheaderarchive.zcount = " + zCount + ")" : "") +
								                                      (businessdate != null ? " AND (tableheaderarchive.bookdate = '" + dbformat.format(businessdate) + "')" : "") +
								                                      restriction +
								                                      groupBy +
								                                      " ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC, tabledataarchive.bookdatetime ASC;");
				} // if 
				// Only rows with article number 0 are kept from the accumulated result; grouped
				// sale rows are discarded because the sale rows from the first pass are already in
				// revenue.
				if (entries != null) {
					for (Iterator<List<Object>> itentries = entries.iterator(); itentries.hasNext();) {
						List<Object> entry = itentries.next();
						
						artNbr = (Integer)entry.get(22);
						// The cast and unboxing of column 22 need a non-null Integer, as in the
						// first pass.
						if (artNbr == 0) { // finance entry
							revenue.add(entry);
						} 
					}
				}
				// Sorts the whole revenue list, meta row included, by column 0. The meta row's
				// first value is the zcount, so it compares like any data row. Collections.sort is
				// stable, so rows with equal zcount keep their earlier order. Example: meta zcount
				// 5 stays ahead of other zcount-5 rows but moves behind rows with zcount 4.
				Collections.sort(revenue, new AccumulatedRevenueComparator());
			}	 
			
			// add finance entries for the single zcounts, if not accumulated revenue is requested
			if (!accumulateFinance && finance.size() != 0) {
				// Stable sorting keeps each finance line directly ahead of its tenders when both
				// share the same zcount.
				Collections.sort(finance, new AccumulatedRevenueComparator());
				revenue.addAll(finance);
			}
		} // if data
	}
	
	/**
	 * Comparator for the revenue data: Sorts the rows by the zcount (index 0)
	 */
	private static class AccumulatedRevenueComparator implements Comparator<List<Object>>, Serializable {
		/**
		 * Only needed because the comparator is Serializable; there are no fields to serialize.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * Public no-argument constructor; the comparator holds no state, so any instance orders
		 * rows the same way.
		 */
		public AccumulatedRevenueComparator() {
		}
		/**
		 * Compares the first column of both rows as Integer in ascending order. A row whose first
		 * column is null or not an Integer makes the sort throw.
		 */
		@Override
		public int compare(List<Object> o1, List<Object> o2) {
			// Integer.compareTo avoids overflow, which a subtraction of two large values of
			// opposite sign would risk.
			return ((Integer)o1.get(0)).compareTo((Integer)o2.get(0));
		}
	}

	
	/**
	 * Stores the data sent along with the replication data to the database.
	 * @return List of strings describing the data, which has been handled.
	 */
	public List<String> handleData (ApplicationContext appctx, Replication replication) {
		// Collects the strings returned by every setter; the list stays empty when there is no
		// data or nothing could be parsed.
		List<String> response = new ArrayList<String>();

		// A replication without a data section is a no-op that returns an empty list without
		// calling RestTool.
		if (replication.getData() == null) {
			return response;
		}
		
		// RestTool parses the incoming data into the same section-to-rows map that handleRequest
		// produces for output.
		Map<String, List<List<Object>>> objects = RestTool.getInstance().fromXml(appctx, replication);
		
		// A null result from parsing is treated as "nothing to store"; no setter runs and the
		// caller gets an empty list.
		if (objects == null) {
			return response;
		}

		// Setters run one after another in this fixed order, each reading its own section from
		// objects and returning descriptive strings. The order of response strings follows this
		// sequence, so moving a call changes both when its writes happen and where its strings
		// appear.
		response.addAll(FullReplicationManagerImpl.getInstance().setMecGroups(appctx, objects));
		response.addAll(FullReplicationManagerImpl.getInstance().setMecCodes(appctx, objects));
		response.addAll(FullReplicationManagerImpl.getInstance().setGrossCategories(appctx, objects));						
		response.addAll(FullReplicationManagerImpl.getInstance().setCategories(appctx, objects));						
		response.addAll(FullReplicationManagerImpl.getInstance().setDetailCategories(appctx, objects));			
		response.addAll(FullReplicationManagerImpl.getInstance().setVirtualDocuments(appctx, objects));	
		response.addAll(FullReplicationManagerImpl.getInstance().setDocuments(appctx, objects));
		response.addAll(FullReplicationManagerImpl.getInstance().setSortOrders(appctx, objects));	
		response.addAll(FullReplicationManagerImpl.getInstance().setPriceLevels(appctx, objects));
		response.addAll(FullReplicationManagerImpl.getInstance().setPriceFormulas(appctx, objects));	
		response.addAll(FullReplicationManagerImpl.getInstance().setStockArticleUnits(appctx, objects));	
		response.addAll(FullReplicationManagerImpl.getInstance().setFinancialServiceProviders(appctx, objects));
		response.addAll(FullReplicationManagerImpl.getInstance().setFinanceCategories(appctx, objects));
		response.addAll(FullReplicationManagerImpl.getInstance().setFinanceTypes(appctx, objects));	
		// Groups and users are stored before VAT rates, menu cards, sites, waiters and natural
		// persons; each setter receives the whole map and picks only its own section.
		response.addAll(FullReplicationManagerImpl.getInstance().setGroups(appctx, objects));				
		response.addAll(FullReplicationManagerImpl.getInstance().setUsers(appctx, objects));			
		response.addAll(FullReplicationManagerImpl.getInstance().setVats(appctx, objects));			
		response.addAll(FullReplicationManagerImpl.getInstance().setMenuCards(appctx, objects));	
		response.addAll(FullReplicationManagerImpl.getInstance().setSites(appctx, objects));				
		response.addAll(FullReplicationManagerImpl.getInstance().setWaiters(appctx, objects));			
		response.addAll(FullReplicationManagerImpl.getInstance().setNaturalPersons(appctx, objects));				
		response.addAll(FullReplicationManagerImpl.getInstance().setAcfs(appctx, objects));				
		response.addAll(FullReplicationManagerImpl.getInstance().setPrinterTypes(appctx, objects));	
		response.addAll(FullReplicationManagerImpl.getInstance().setPrinters(appctx, objects));				
		response.addAll(FullReplicationManagerImpl.getInstance().setTerminalTypes(appctx, objects));							
		response.addAll(FullReplicationManagerImpl.getInstance().setTerminals(appctx, objects));					
		response.addAll(FullReplicationManagerImpl.getInstance().setOperationProfiles(appctx, objects));			
		// Articles are written after terminals and operation profiles and before time rules,
		// debitors, PLU lists, PLU numbers and vouchers.
		response.addAll(FullReplicationManagerImpl.getInstance().setArticles(appctx, objects));				
		response.addAll(FullReplicationManagerImpl.getInstance().setTimeRules(appctx, objects));
		response.addAll(FullReplicationManagerImpl.getInstance().setDebitors(appctx, objects));
		response.addAll(FullReplicationManagerImpl.getInstance().setPlulist(appctx, objects));
		response.addAll(FullReplicationManagerImpl.getInstance().setPluNumber(appctx, objects));
		// Vouchers are the last section written, so their strings end the response list.
		response.addAll(FullReplicationManagerImpl.getInstance().setVouchers(appctx, objects));
		
		// Strings are added in setter order, and within each setter in whatever order that setter
		// returns them.
		return response;
	}
	 
}
