/*
 * Answers replication requests for one organization in both directions. handleRequest checks which
 * data sets a Replication request names and has FullReplicationManagerImpl fill one shared map
 * with them, keyed by data-set name, where each value is a list of rows and each row a list of
 * column values. It then adds time-reporting, business-overview and revenue rows read with direct
 * SQL. The finished map goes through RestTool.toXml and is Base64-encoded into the returned
 * string. handleData runs the other way: it parses incoming XML into the same map shape and hands
 * it to the manager's setters in a fixed order, collecting their messages. Per-call data lives
 * only in locals and the map, and both the singleton and the DatatypeFactory are created once when
 * the class loads.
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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Has no instance fields. Everything a call builds stays in local variables and in the map passed
 * to generateRevenueData, so the single instance keeps no data from one call to the next.
 */
public final class ReplicationHandler {

    /**
     * Created eagerly during class initialization, so getInstance needs no locking or null check.
     */
    private static final ReplicationHandler INSTANCE = new ReplicationHandler(); //Singleton

    /**
     * Public, static and not final. The static initializer below sets it once, and no method in
     * this class changes it again.
     */
    static public DatatypeFactory datetypeFactory = null;

    static {
        try {
            // Runs once, when the class is initialized, before any method can use the factory.
            datetypeFactory = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException dce) {
            // An unchecked exception thrown from a static initializer reaches the first caller as
            // an ExceptionInInitializerError. After that the class stays unusable for the life of
            // its class loader, and so does the singleton.
            throw new IllegalStateException(
                    "Exception while obtaining DatatypeFactory instance", dce);
        }
    }

    /**
     * Private constructor -> Singleton
     */
    private ReplicationHandler() {

    }

    /**
     * Returns the instance created at class load, so every caller gets the same object.
     */
    public static ReplicationHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the full reply for one request. Each block checks whether the request names a data
     * set, and the blocks append into one map. Most blocks hand their work to
     * FullReplicationManagerImpl, while time reporting, the business overview and revenue are
     * queried here. The map is then serialized to XML and Base64-encoded. The result is an empty
     * string in two cases: when the request has no request part, and when serialization throws
     * IOException. compressResponse changes only the option value given to the encoder.
     */
    public String handleRequest(ApplicationContext appctx, Replication replication, boolean compressResponse) {
        // With no request part, nothing is queried and the caller gets the same empty string as on
        // a serialization failure.
        if (replication.getRequest() == null) {
            return "";
        }

        // Shared result container: data-set key to a list of rows, each row a list of column
        // values. The manager methods choose their own keys. This method adds "timereporting",
        // "timereporting.failure" and "businessoverview", and generateRevenueData adds
        // "revenue.failure" and "revenue.data.N".
        Map<String, List<List<Object>>> objects = new HashMap<>();
        if (replication.getRequest().getOrganization() != null) {
            // The organization block is driven only by the element being present. It passes no
            // range, query or type to the manager.
            FullReplicationManagerImpl.getInstance().getOrganization(appctx, objects);
        }
        if (replication.getRequest().getPlulists() != null) {
            // PLU lists and PLU numbers are always fetched the same way. No type is checked for
            // them, unlike the blocks that follow, so their request elements only carry a range
            // and a query.
            FullReplicationManagerImpl.getInstance().getPlulist(appctx, objects, replication.getRequest().getPlulists().getRange(), replication.getRequest().getPlulists().getQuery());
        }
        if (replication.getRequest().getPlunumbers() != null) {
            FullReplicationManagerImpl.getInstance().getPluNumber(appctx, objects, replication.getRequest().getPlunumbers().getRange(), replication.getRequest().getPlunumbers().getQuery());
        }
        if (replication.getRequest().getMecgroups() != null) {
            // Same pattern for every typed data set below. A type equal to Datatype.DETAILS asks
            // the manager for full records, and any other type, including a missing one, falls
            // through to the overview call. Range and query are passed on unchanged, and the
            // manager decides how they limit the rows.
            if (replication.getRequest().getMecgroups().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getMecGroups(appctx, objects, replication.getRequest().getMecgroups().getRange(), replication.getRequest().getMecgroups().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getMecGroupOverview(appctx, objects, replication.getRequest().getMecgroups().getRange(), replication.getRequest().getMecgroups().getQuery());
            }
        }
        if (replication.getRequest().getMeccodes() != null) {
            if (replication.getRequest().getMeccodes().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getMecCodes(appctx, objects, replication.getRequest().getMeccodes().getRange(), replication.getRequest().getMeccodes().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getMecCodeOverview(appctx, objects, replication.getRequest().getMeccodes().getRange(), replication.getRequest().getMeccodes().getQuery());
            }
        }
        // The sub-element getter is called again for each argument, so every call it makes reads
        // the request element tested in the enclosing if.
        if (replication.getRequest().getGrosscategories() != null) {
            if (replication.getRequest().getGrosscategories().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getGrossCategories(appctx, objects, replication.getRequest().getGrosscategories().getRange(), replication.getRequest().getGrosscategories().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getGrossCategoryOverview(appctx, objects, replication.getRequest().getGrosscategories().getRange(), replication.getRequest().getGrosscategories().getQuery());
            }
        }
        if (replication.getRequest().getCategories() != null) {
            if (replication.getRequest().getCategories().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getCategories(appctx, objects, replication.getRequest().getCategories().getRange(), replication.getRequest().getCategories().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getCategoryOverview(appctx, objects, replication.getRequest().getCategories().getRange(), replication.getRequest().getCategories().getQuery());
            }
        }
        if (replication.getRequest().getDetailcategories() != null) {
            if (replication.getRequest().getDetailcategories().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getDetailCategories(appctx, objects, replication.getRequest().getDetailcategories().getRange(), replication.getRequest().getDetailcategories().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getDetailCategoryOverview(appctx, objects, replication.getRequest().getDetailcategories().getRange(), replication.getRequest().getDetailcategories().getQuery());
            }
        }
        if (replication.getRequest().getVirtualdocuments() != null) {
            if (replication.getRequest().getVirtualdocuments().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getVirtualDocuments(appctx, objects, replication.getRequest().getVirtualdocuments().getRange(), replication.getRequest().getVirtualdocuments().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getVirtualDocumentOverview(appctx, objects, replication.getRequest().getVirtualdocuments().getRange(), replication.getRequest().getVirtualdocuments().getQuery());
            }
        }
        if (replication.getRequest().getDocuments() != null) {
            if (replication.getRequest().getDocuments().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getDocuments(appctx, objects, replication.getRequest().getDocuments().getRange(), replication.getRequest().getDocuments().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getDocumentOverview(appctx, objects, replication.getRequest().getDocuments().getRange(), replication.getRequest().getDocuments().getQuery());
            }
        }
        // Changing one block's condition or call affects only that data set's key in the map. The
        // blocks neither read from nor depend on each other's results.
        if (replication.getRequest().getSortorders() != null) {
            if (replication.getRequest().getSortorders().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getSortOrders(appctx, objects, replication.getRequest().getSortorders().getRange(), replication.getRequest().getSortorders().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getSortOrderOverview(appctx, objects, replication.getRequest().getSortorders().getRange(), replication.getRequest().getSortorders().getQuery());
            }
        }
        if (replication.getRequest().getPricelevels() != null) {
            if (replication.getRequest().getPricelevels().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getPriceLevels(appctx, objects, replication.getRequest().getPricelevels().getRange(), replication.getRequest().getPricelevels().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getPriceLevelOverview(appctx, objects, replication.getRequest().getPricelevels().getRange(), replication.getRequest().getPricelevels().getQuery());
            }
        }
        if (replication.getRequest().getPriceformulas() != null) {
            if (replication.getRequest().getPriceformulas().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getPriceFormulas(appctx, objects, replication.getRequest().getPriceformulas().getRange(), replication.getRequest().getPriceformulas().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getPriceFormulaOverview(appctx, objects, replication.getRequest().getPriceformulas().getRange(), replication.getRequest().getPriceformulas().getQuery());
            }
        }
        if (replication.getRequest().getStockarticleunits() != null) {
            if (replication.getRequest().getStockarticleunits().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getStockArticleUnits(appctx, objects, replication.getRequest().getStockarticleunits().getRange(), replication.getRequest().getStockarticleunits().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getStockArticleUnitOverview(appctx, objects, replication.getRequest().getStockarticleunits().getRange(), replication.getRequest().getStockarticleunits().getQuery());
            }
        }
        if (replication.getRequest().getFinancialserviceproviders() != null) {
            if (replication.getRequest().getFinancialserviceproviders().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getFinancialServiceProviders(appctx, objects, replication.getRequest().getFinancialserviceproviders().getRange(), replication.getRequest().getFinancialserviceproviders().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getFinancialServiceProviderOverview(appctx, objects, replication.getRequest().getFinancialserviceproviders().getRange(), replication.getRequest().getFinancialserviceproviders().getQuery());
            }
        }
        if (replication.getRequest().getFinancecategories() != null) {
            if (replication.getRequest().getFinancecategories().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getFinanceCategories(appctx, objects, replication.getRequest().getFinancecategories().getRange(), replication.getRequest().getFinancecategories().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getFinanceCategoryOverview(appctx, objects, replication.getRequest().getFinancecategories().getRange(), replication.getRequest().getFinancecategories().getQuery());
            }
        }
        if (replication.getRequest().getFinancetypes() != null) {
            if (replication.getRequest().getFinancetypes().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getFinanceTypes(appctx, objects, replication.getRequest().getFinancetypes().getRange(), replication.getRequest().getFinancetypes().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getFinanceTypeOverview(appctx, objects, replication.getRequest().getFinancetypes().getRange(), replication.getRequest().getFinancetypes().getQuery());
            }
        }
        if (replication.getRequest().getVats() != null) {
            if (replication.getRequest().getVats().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getVats(appctx, objects, replication.getRequest().getVats().getRange(), replication.getRequest().getVats().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getVatOverview(appctx, objects, replication.getRequest().getVats().getRange(), replication.getRequest().getVats().getQuery());
            }
        }
        if (replication.getRequest().getMenucards() != null) {
            if (replication.getRequest().getMenucards().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getMenuCards(appctx, objects, replication.getRequest().getMenucards().getRange(), replication.getRequest().getMenucards().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getMenuCardOverview(appctx, objects, replication.getRequest().getMenucards().getRange(), replication.getRequest().getMenucards().getQuery());
            }
        }
        // Sites, articles and the person-related blocks that follow use the same DETAILS/overview
        // split as the catalogue data above them.
        if (replication.getRequest().getSites() != null) {
            if (replication.getRequest().getSites().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getSites(appctx, objects, replication.getRequest().getSites().getRange(), replication.getRequest().getSites().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getSiteOverview(appctx, objects, replication.getRequest().getSites().getRange(), replication.getRequest().getSites().getQuery());
            }
        }
        if (replication.getRequest().getArticles() != null) {
            if (replication.getRequest().getArticles().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getArticles(appctx, objects, replication.getRequest().getArticles().getRange(), replication.getRequest().getArticles().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getArticleOverview(appctx, objects, replication.getRequest().getArticles().getRange(), replication.getRequest().getArticles().getQuery());
            }
        }
        if (replication.getRequest().getGroups() != null) {
            if (replication.getRequest().getGroups().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getGroups(appctx, objects, replication.getRequest().getGroups().getRange(), replication.getRequest().getGroups().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getGroupOverview(appctx, objects, replication.getRequest().getGroups().getRange(), replication.getRequest().getGroups().getQuery());
            }
        }
        if (replication.getRequest().getUsers() != null) {
            if (replication.getRequest().getUsers().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getUsers(appctx, objects, replication.getRequest().getUsers().getRange(), replication.getRequest().getUsers().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getUserOverview(appctx, objects, replication.getRequest().getUsers().getRange(), replication.getRequest().getUsers().getQuery());
            }
        }
        if (replication.getRequest().getWaiters() != null) {
            if (replication.getRequest().getWaiters().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getWaiters(appctx, objects, replication.getRequest().getWaiters().getRange(), replication.getRequest().getWaiters().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getWaiterOverview(appctx, objects, replication.getRequest().getWaiters().getRange(), replication.getRequest().getWaiters().getQuery());
            }
        }
        if (replication.getRequest().getNaturalpersons() != null) {
            if (replication.getRequest().getNaturalpersons().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getNaturalPersons(appctx, objects, replication.getRequest().getNaturalpersons().getRange(), replication.getRequest().getNaturalpersons().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getNaturalPersonOverview(appctx, objects, replication.getRequest().getNaturalpersons().getRange(), replication.getRequest().getNaturalpersons().getQuery());
            }
        }
        if (replication.getRequest().getAcfs() != null) {
            if (replication.getRequest().getAcfs().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getAcfs(appctx, objects, replication.getRequest().getAcfs().getRange(), replication.getRequest().getAcfs().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getAcfOverview(appctx, objects, replication.getRequest().getAcfs().getRange(), replication.getRequest().getAcfs().getQuery());
            }
        }
        if (replication.getRequest().getPrintertypes() != null) {
            if (replication.getRequest().getPrintertypes().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getPrinterTypes(appctx, objects, replication.getRequest().getPrintertypes().getRange(), replication.getRequest().getPrintertypes().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getPrinterTypeOverview(appctx, objects, replication.getRequest().getPrintertypes().getRange(), replication.getRequest().getPrintertypes().getQuery());
            }
        }
        if (replication.getRequest().getPrinters() != null) {
            if (replication.getRequest().getPrinters().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getPrinters(appctx, objects, replication.getRequest().getPrinters().getRange(), replication.getRequest().getPrinters().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getPrinterOverview(appctx, objects, replication.getRequest().getPrinters().getRange(), replication.getRequest().getPrinters().getQuery());
            }
        }
        if (replication.getRequest().getTerminaltypes() != null) {
            if (replication.getRequest().getTerminaltypes().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getTerminalTypes(appctx, objects, replication.getRequest().getTerminaltypes().getRange(), replication.getRequest().getTerminaltypes().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getTerminalTypeOverview(appctx, objects, replication.getRequest().getTerminaltypes().getRange(), replication.getRequest().getTerminaltypes().getQuery());
            }
        }
        if (replication.getRequest().getTerminals() != null) {
            if (replication.getRequest().getTerminals().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getTerminals(appctx, objects, replication.getRequest().getTerminals().getRange(), replication.getRequest().getTerminals().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getTerminalOverview(appctx, objects, replication.getRequest().getTerminals().getRange(), replication.getRequest().getTerminals().getQuery());
            }
        }
        if (replication.getRequest().getProfiles() != null) {
            if (replication.getRequest().getProfiles().getType() == Datatype.DETAILS) {
                // The request element is called profiles, but the manager calls it operation
                // profiles. The call names differ from the getter name only here.
                FullReplicationManagerImpl.getInstance().getOperationProfiles(appctx, objects, replication.getRequest().getProfiles().getRange(), replication.getRequest().getProfiles().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getOperationProfileOverview(appctx, objects, replication.getRequest().getProfiles().getRange(), replication.getRequest().getProfiles().getQuery());
            }
        }
        if (replication.getRequest().getWaiterroles() != null) {
            if (replication.getRequest().getWaiterroles().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getWaiterRoles(appctx, objects, replication.getRequest().getWaiterroles().getRange(), replication.getRequest().getWaiterroles().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getWaiterRoleOverview(appctx, objects, replication.getRequest().getWaiterroles().getRange(), replication.getRequest().getWaiterroles().getQuery());
            }
        }
        if (replication.getRequest().getTimerules() != null) {
            if (replication.getRequest().getTimerules().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getTimeRules(appctx, objects, replication.getRequest().getTimerules().getRange(), replication.getRequest().getTimerules().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getTimeRuleOverview(appctx, objects, replication.getRequest().getTimerules().getRange(), replication.getRequest().getTimerules().getQuery());
            }
        }
        if (replication.getRequest().getDebitors() != null) {
            if (replication.getRequest().getDebitors().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getDebitors(appctx, objects, replication.getRequest().getDebitors().getRange(), replication.getRequest().getDebitors().getQuery());
            } else {
                FullReplicationManagerImpl.getInstance().getDebitorOverview(appctx, objects, replication.getRequest().getDebitors().getRange(), replication.getRequest().getDebitors().getQuery());
            }
        }
        // Vouchers have no overview variant. A voucher request with any type other than DETAILS
        // adds nothing to the map.
        if (replication.getRequest().getVouchers() != null) {
            if (replication.getRequest().getVouchers().getType() == Datatype.DETAILS) {
                FullReplicationManagerImpl.getInstance().getVouchers(appctx, objects, replication.getRequest().getVouchers().getRange(), replication.getRequest().getVouchers().getQuery());
            }
        }

        // Formats dates as year-month-day text for the SQL literals built below. One instance is
        // made per call, so no formatter is shared between calls. generateRevenueData makes its
        // own.
        SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");
        // Time reporting runs only for a non-null, non-empty list of sub-requests. Each
        // sub-request is handled on its own, but all of them append to one shared list.
        if (replication.getRequest().getTimereporting() != null && !replication.getRequest().getTimereporting().isEmpty()) {

            List<List<Object>> entries = new ArrayList<>();
            // The list is registered before any query runs. The "timereporting" key therefore
            // exists, possibly empty, even when every sub-request finds nothing, and rows from all
            // sub-requests land in this one list.
            objects.put("timereporting", entries);
            for (Timereportingrequest req : replication.getRequest().getTimereporting()) {

                Date businessdate = null;
                if (req.getBusinessdate() != null) {
                    // Converts the XML date to a Date through GregorianCalendar. Only the calendar
                    // day survives, because the value is later formatted with the date-only
                    // pattern above.
                    GregorianCalendar gc = req.getBusinessdate().toGregorianCalendar();
                    businessdate = gc.getTime();
                }
                Integer zCount = req.getZcount();
                Integer personNumber = req.getPersonnumber();

                List<List<Object>> matches;
                // With neither Z count nor business date, the query reads the live
                // TimeReportingEntries table without extra filters. If either is given, it reads
                // TimeReportingEntriesArchive with each given value as an equality filter. For
                // example, Z count 42 with no date appends " AND zcount = 42" and no bookdate
                // clause.
                if (zCount == null && businessdate == null) {
                    matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT timereportingentriesarchive.zcount, timereportingentriesarchive.bookdate FROM TimeReportingEntries timereportingentriesarchive WHERE timereportingentriesarchive.organization_id = " + appctx.getOrganizationId() + " GROUP BY zcount ORDER BY zcount ASC;");
                } else {
                    matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT timereportingentriesarchive.zcount, timereportingentriesarchive.bookdate FROM TimeReportingEntriesArchive timereportingentriesarchive WHERE timereportingentriesarchive.organization_id = " + appctx.getOrganizationId() + (zCount != null ? " AND zcount = " + zCount : "") + (businessdate != null ? " AND bookdate = '" + dbformat.format(businessdate) + "'" : "") + " GROUP BY zcount ORDER BY zcount ASC;");
                }
                // A sub-request that matches nothing stores one failure row of code
                // "invalidparameter" and a message. The map's put replaces the list each time, so
                // after several failing sub-requests only one failure row remains, and rows from
                // other sub-requests stay in "timereporting".
                if (matches.isEmpty()) {
                    List<List<Object>> failures = new ArrayList<>();
                    objects.put("timereporting.failure", failures);
                    List<Object> failure = new ArrayList<>();
                    failures.add(failure);
                    failure.add("invalidparameter");
                    failure.add("No matching data found.");

                } else {
                    for (List<Object> match : matches) {

                        // The persons whose rows are collected: just the requested person number
                        // if one is given, or else every distinct person number found in the same
                        // table under the same filters.
                        List<Integer> persons = new ArrayList<>();
                        if (personNumber != null) {
                            persons.add(personNumber);
                        } else {
                            List<List<Object>> numbers;
                            if (zCount == null && businessdate == null) {
                                numbers = appctx.getPersistencySession().executeJdbcQueryArray("SELECT DISTINCT(naturalpersons.number) FROM TimeReportingEntries timereportingentries INNER JOIN NaturalPersons naturalpersons ON (timereportingentries.person_id = naturalpersons.id) AND (timereportingentries.organization_id = naturalpersons.organization_id) WHERE (timereportingentries.organization_id = " + appctx.getOrganizationId() + ") ORDER BY naturalpersons.number ASC;");
                            } else {
                                numbers = appctx.getPersistencySession().executeJdbcQueryArray("SELECT DISTINCT(naturalpersons.number) FROM TimeReportingEntriesArchive timereportingentries INNER JOIN NaturalPersons naturalpersons ON (timereportingentries.person_id = naturalpersons.id) AND (timereportingentries.organization_id = naturalpersons.organization_id) WHERE (timereportingentries.organization_id = " + appctx.getOrganizationId() + (zCount != null ? " AND zcount = " + zCount : "") + (businessdate != null ? " AND bookdate = '" + dbformat.format(businessdate) + "'" : "") + ") ORDER BY naturalpersons.number ASC;");
                            }

                            for (List<Object> number : numbers) {
                                // Expects the driver to return the person number column as
                                // Integer. Any other numeric type would fail this cast with a
                                // ClassCastException.
                                persons.add(((Integer) number.get(0)));
                            }

                        }
                        for (Integer person : persons) {
                            List<List<Object>> data;
                            // In this branch both Z count and business date are null, so the two
                            // conditional fragments add nothing. Only the archive branch narrows
                            // by them. Each row holds bookdate, zcount, person number, start and
                            // stop, ordered by start.
                            if (zCount == null && businessdate == null) {
                                data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT bookdate, zcount, naturalpersons.number, start, stop FROM TimeReportingEntries timereportingentries INNER JOIN NaturalPersons naturalpersons ON (timereportingentries.person_id = naturalpersons.id) AND (timereportingentries.organization_id = naturalpersons.organization_id) WHERE (timereportingentries.organization_id = " + appctx.getOrganizationId() + ") AND naturalpersons.number = " + person + (zCount != null ? " AND zcount = " + zCount : "") + (businessdate != null ? " AND bookdate = '" + dbformat.format(businessdate) + "'" : "") + " ORDER BY start ASC;");
                            } else {
                                data = appctx.getPersistencySession().executeJdbcQueryArray("SELECT bookdate, zcount, naturalpersons.number, start, stop FROM TimeReportingEntriesArchive timereportingentries INNER JOIN NaturalPersons naturalpersons ON (timereportingentries.person_id = naturalpersons.id) AND (timereportingentries.organization_id = naturalpersons.organization_id) WHERE (timereportingentries.organization_id = " + appctx.getOrganizationId() + ") AND naturalpersons.number = " + person + (zCount != null ? " AND zcount = " + zCount : "") + (businessdate != null ? " AND bookdate = '" + dbformat.format(businessdate) + "'" : "") + " ORDER BY start ASC;");
                            }

                            // Appends to the list registered under "timereporting". Rows from all
                            // persons and all sub-requests follow one another in the order they
                            // were fetched.
                            entries.addAll(data);
                        }
                        // the queries above do not depend on the match; one pass covers all matches
                        break;
                    }
                }
            }
        }

        // Builds one list of closed-business periods, with the first and last booking time in each
        // period. The date bounds are optional and both inclusive.
        if (replication.getRequest().getBusinessoverview() != null) {

            Date dateFrom = null;
            Date dateUntil = null;
            // Each bound is converted only when present. A missing bound leaves its Date null,
            // which drops the matching SQL condition below.
            if (replication.getRequest().getBusinessoverview().getDatefrom() != null) {
                GregorianCalendar gc = replication.getRequest().getBusinessoverview().getDatefrom().toGregorianCalendar();
                dateFrom = gc.getTime();
            }

            if (replication.getRequest().getBusinessoverview().getDateuntil() != null) {
                GregorianCalendar gc = replication.getRequest().getBusinessoverview().getDateuntil().toGregorianCalendar();
                dateUntil = gc.getTime();
            }

            StringBuilder sql = new StringBuilder();

            // Result columns are Z count, business date, earliest booking time and latest booking
            // time. The rows come from CloseBusinessLog, which the right outer join keeps on its
            // side. A close with no archived table data still yields a row, with null MIN and MAX.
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
            sql.append(" WHERE cb.organization_id = " + appctx.getOrganizationId());
            // Leaves out the organization's current Z count, so the overview lists only Z counts
            // that differ from the one the organization holds now.
            sql.append(" AND cb.new_zcount <> " + appctx.getOrganization().getZCount());
            // The bounds compare against the close-log date as year-month-day text. For example, a
            // from-date and an until-date on the same day keep only closes on that day.
            sql.append(dateFrom != null ? " AND cb.new_date >= '" + dbformat.format(dateFrom) + "'" : "");
            sql.append(dateUntil != null ? " AND cb.new_date <= '" + dbformat.format(dateUntil) + "'" : "");
            // Grouping by Z count and date gives one row per close entry. The ordering is by Z
            // count first, then date.
            sql.append(" GROUP BY cb.new_zcount, cb.new_date ");
            sql.append(" ORDER BY cb.new_zcount, cb.new_date ASC ");

            // Stays null unless the earliest-period query below runs and succeeds. The null is
            // what decides below whether the main query's rows are appended or stand alone.
            List<List<Object>> businessoverview1 = null;

            try {
                // Reads the lowest archived table-header Z count and the lowest close-log Z count
                // for the organization. On an empty table MIN returns null, and the cast then
                // throws. A result that cannot be cast to int also throws. Any such exception is
                // caught below, and the overview falls back to the main query alone.
                int minzcountth = ((int) (appctx.getPersistencySession().createNativeQuery("SELECT MIN(TableHeaderArchive.zcount)  FROM TableHeaderArchive WHERE TableHeaderArchive.organization_id = :orgid").setParameter("orgid", appctx.getOrganizationId()).uniqueResult()));
                int minzcountcb = ((int) (appctx.getPersistencySession().createNativeQuery("SELECT MIN(new_zcount) FROM CloseBusinessLog WHERE CloseBusinessLog.organization_id = :orgid").setParameter("orgid", appctx.getOrganizationId()).uniqueResult()));
                // When archived headers start at a lower Z count than the close log, that first Z
                // count has archived data but no close-log row. It is fetched straight from the
                // header archive. For example, headers starting at 1 and close log at 2 add a row
                // for Z count 1, and no row is added when both minima are equal.
                if (minzcountcb > minzcountth) {
                    StringBuilder firstsql = new StringBuilder();

                    // Selects the same four columns in the same order as the main query, so its
                    // rows can sit in the same list ahead of the close-log rows.
                    firstsql.append("SELECT tha.zcount, tha.bookdate, MIN(tda.bookdatetime), MAX(tda.bookdatetime) FROM TableDataArchive tda RIGHT OUTER JOIN TableHeaderArchive tha ON (tda.tableheaderarchive_id = tha.tableheaderarchive_id)  AND (tda.organization_id = tha.organization_id) ");
                    firstsql.append(" WHERE tha.organization_id = " + appctx.getOrganizationId());
                    firstsql.append(" AND tha.zcount = " + minzcountth);
                    // Here the optional bounds are applied to the header's booking date instead of
                    // the close-log date, with the same inclusive comparisons.
                    firstsql.append(dateFrom != null ? " AND tha.bookdate >= '" + dbformat.format(dateFrom) + "'" : "");
                    firstsql.append(dateUntil != null ? " AND tha.bookdate <= '" + dbformat.format(dateUntil) + "'" : "");

                    businessoverview1 = appctx.getPersistencySession().executeJdbcQueryArray(firstsql.toString());
                }
            } catch (Exception e) {
                // Failures of the first-period lookup are only printed. Processing goes on and the
                // result holds just the main query's rows.
                e.printStackTrace();
            }

            // The earliest-period rows stay in front and the close-log rows follow in their Z
            // count order. If the extra query did not run, the main query's list is used directly.
            if (businessoverview1 != null) {
                businessoverview1.addAll(appctx.getPersistencySession().executeJdbcQueryArray(sql.toString()));
            } else {
                businessoverview1 = appctx.getPersistencySession().executeJdbcQueryArray(sql.toString());
            }

            objects.put("businessoverview", businessoverview1);
        }

        // Each revenue sub-request produces its own "revenue.data.N" entry, or else the shared
        // "revenue.failure" entry, through generateRevenueData.
        if (replication.getRequest().getRevenue() != null) {
            for (Revenuerequest req : replication.getRequest().getRevenue()) {

                Date businessdate = null;
                if (req.getBusinessdate() != null) {
                    GregorianCalendar gc = req.getBusinessdate().toGregorianCalendar();
                    businessdate = gc.getTime();
                }
                Integer zCount = req.getZcount();
                String view = req.getView();
                // Only the exact view text "accumulated" turns on finance accumulation. Every
                // other value, including null, leaves it off.
                boolean accumulateFinance = "accumulated".equals(view);

                // A table number that is null, empty or only whitespace counts as absent.
                // Otherwise it is used trimmed.
                String tableNumber = StringUtils.trimToNull(req.getTablenumber());
                Integer documentNumber = (req.getDocumentnumber());
                Integer billNumber = req.getBillnumber();

                // Extra header conditions passed on to every revenue query. Each part appears only
                // if its value is present. Single quotes in the table number are doubled so they
                // stay inside the string literal. For example, table 12 and document 7 give " AND
                // tableheaderarchive.table_number = '12' AND tableheaderarchive.document = 7".
                // With nothing given, the string is empty.
                String restriction = (tableNumber != null ? " AND tableheaderarchive.table_number = '" + StringUtils.replace(tableNumber, "'", "''") + "'" : "") + (documentNumber != null ? " AND tableheaderarchive.document = " + documentNumber : "") + (billNumber != null ? " AND tableheaderarchive.billnumber = " + billNumber : "");

                generateRevenueData(appctx, objects, businessdate, zCount, view, accumulateFinance, restriction);
            }
        }

        try {
            // The option value is 1, or 3 when compressResponse is set. What those values select
            // is defined by the project's Base64 class. The XML covers every key placed in the map
            // above, including failure keys.
            return Base64.encodeBytes(RestTool.getInstance().toXml(appctx, objects), 1 + (compressResponse ? 2 : 0));
        } catch (IOException e) {
            // A serialization error gives the same empty string as a request with no request part,
            // so callers cannot tell the two apart.
            return "";
        }
    }

    /**
     * Adds one revenue result to objects. It either registers a failure row or a new
     * "revenue.data.N" list that starts with a meta row, followed by article lines with their
     * tender rows, and then finance rows. restriction is appended to every query as it is. It must
     * start with " AND " or be empty, and a null would be appended as the text null. With neither
     * zCount nor businessdate, live tables are read, otherwise archive tables.
     */
    public void generateRevenueData(ApplicationContext appctx, Map<String, List<List<Object>>> objects, Date businessdate, Integer zCount, String view, boolean accumulateFinance, String restriction) {
        // Own formatter instance, independent of the one in handleRequest.
        SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd");
        List<List<Object>> matches;
        // This first query only checks that something matches and supplies the Z count and date of
        // the first match, at positions 1 and 2, for the meta row. In this branch both filters are
        // null, so only restriction narrows the live tables. The live tables join on the header id
        // column, and the archive ones below on tableheaderarchive_id.
        if (zCount == null && businessdate == null) {
            matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.id, tableheaderarchive.zcount, tableheaderarchive.bookdate FROM TableData tabledataarchive JOIN TableHeaders tableheaderarchive ON (tabledataarchive.tableheader_id = tableheaderarchive.id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id) WHERE tableheaderarchive.organization_id = " + appctx.getOrganizationId() + (zCount != null ? " AND zcount = " + zCount : "") + (businessdate != null ? " AND bookdate = '" + dbformat.format(businessdate) + "'" : "") + restriction + ";");
        } else {
            matches = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.tableheaderarchive_id, tableheaderarchive.zcount, tableheaderarchive.bookdate FROM TableDataArchive tabledataarchive JOIN TableHeaderArchive tableheaderarchive ON (tabledataarchive.tableheaderarchive_id = tableheaderarchive.tableheaderarchive_id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id) WHERE tableheaderarchive.organization_id = " + appctx.getOrganizationId() + (zCount != null ? " AND zcount = " + zCount : "") + (businessdate != null ? " AND bookdate = '" + dbformat.format(businessdate) + "'" : "") + restriction + ";");
        }
        // Nothing matched, so no revenue.data entry is created for this call. As with time
        // reporting, a later failing call replaces the single failure row.
        if (matches.isEmpty()) {
            List<List<Object>> failures = new ArrayList<>();
            objects.put("revenue.failure", failures);
            List<Object> failure = new ArrayList<>();
            failures.add(failure);
            failure.add("invalidparameter");
            failure.add("No matching data found.");

        } else {
            // Finds the first unused index, so repeated calls on one map never overwrite each
            // other. For example, with revenue.data.0 and revenue.data.1 present, idx becomes 2.
            int idx = 0;
            while (objects.get("revenue.data." + idx) != null) {
                ++idx;
            }
            List<List<Object>> revenue = new ArrayList<>();
            objects.put("revenue.data." + idx, revenue);
            // The meta row is always the first row of the list. It holds the Z count, the business
            // date, the view, and a flag. The Z count and business date come from the request, or
            // from the first match when the request gives none.
            List<Object> meta = new ArrayList<>();
            meta.add(zCount == null ? (Integer) matches.get(0).get(1) : zCount);
            // The archived bookdate is cast to Date. This expects the driver to return a
            // java.util.Date subtype for that column.
            meta.add(businessdate == null ? (Date) matches.get(0).get(2) : businessdate);
            meta.add(view);
            // The flag is true for the views "table" and "journal", and also for a null or blank
            // view, because trimToEmpty turns null into an empty string. "accumulated" and any
            // other text give false.
            meta.add("table".equals(view) || "journal".equals(view) || StringUtils.trimToEmpty(view).isEmpty() ? true : false);
            revenue.add(meta);
            List<List<Object>> entries = null;
            List<List<Object>> tenders = null;
            // Collects lines without an article, meaning article number 0, when finance is not
            // accumulated. They are sorted and appended after all article lines and their tenders.
            List<List<Object>> finance = new ArrayList<>();
            String groupBy;
            if ("accumulated".equals(view)) {
                // The grouping includes the line id, so each line stays its own row. The SUM over
                // count and balance totals only the rows the joins produce for that one line.
                groupBy = " GROUP BY tableheaderarchive.id, tabledataarchive.id, tableheaderarchive.zcount, tabledataarchive.addinfo";
            } else if ("table".equals(view)) {
                groupBy = " GROUP BY tableheaderarchive.id, tabledataarchive.id, tableheaderarchive.zcount, tabledataarchive.addinfo";
            } else {
                groupBy = " GROUP BY tableheaderarchive.id, tabledataarchive.id, tableheaderarchive.zcount, tabledataarchive.addinfo";
            }

            // Both branches build the same 44-column select over different tables. Later code
            // reads fixed positions: 0 Z count (used for sorting), 10 line id, 21 finance type
            // number, 22 article number and 23 reference id. Reordering or inserting columns
            // shifts these positions.
            if (zCount == null && businessdate == null) {

                String sql = "SELECT tableheaderarchive.zcount, tableheaderarchive.bookdate, tableheaderarchive.table_number, floatingguestchecknumbers.number, tableheaderarchive.document, tableheaderarchive.billnumber, tableheaderarchive.print_time, tableheaderarchive.accounting_type, tableheaderarchive.parent_id, tableheaderarchive.id, tabledataarchive.id, terminals.number, waiters.number, naturalpersons.number, waiters_1.number, naturalpersons_1.number, waiterteams.number, sites.number, sites_1.number, menucards.number, vats.number, financetypes.number, salesarticles.number, tabledataarchive.reference_id, pricelevels.number, sortorders.number, tabledataarchive.signature, tabledataarchive.bookdatetime, SUM(tabledataarchive.count), tabledataarchive.amount, tabledataarchive.price_per_unit, SUM(tabledataarchive.balance), tabledataarchive.addinfo, tabledataarchive.reference_id, tabledataarchive.articlename, tableheaderarchive.billingdata, tableheaderarchive.signature, tableheaderarchive.vat1sum, tableheaderarchive.vat2sum, tableheaderarchive.number_adults, tableheaderarchive.number_kids, tableheaderarchive.number_infants, debitor.number, financetypes_1.number FROM (((((((((((((((((((((((TableData tabledataarchive JOIN Terminals terminals ON (tabledataarchive.terminal_id = terminals.id) AND (tabledataarchive.organization_id = terminals.organization_id)) JOIN TableHeaders tableheaderarchive ON (tabledataarchive.tableheader_id = tableheaderarchive.id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id)) JOIN FloatingGuestCheckNumbers floatingguestchecknumbers ON (tableheaderarchive.floatingguestchecknumber_id = floatingguestchecknumbers.id) AND (tableheaderarchive.organization_id = floatingguestchecknumbers.organization_id)) LEFT OUTER JOIN debitors debitor ON (tableheaderarchive.debitor_id = debitor.id) AND (tableheaderarchive.organization_id = debitor.organization_id)) JOIN Waiters waiters ON (tabledataarchive.waiter_id = waiters.id) AND (tabledataarchive.organization_id = waiters.organization_id)) JOIN NaturalPersons naturalpersons ON (tabledataarchive.waiterperson_id = naturalpersons.id) AND (tabledataarchive.organization_id = naturalpersons.organization_id)) LEFT OUTER JOIN NaturalPersons naturalpersons_1 ON (tabledataarchive.organization_id = naturalpersons_1.organization_id) AND (tabledataarchive.masterwaiterperson_id = naturalpersons_1.id)) LEFT OUTER JOIN Waiters waiters_1 ON (tabledataarchive.organization_id = waiters_1.organization_id) AND (tabledataarchive.masterwaiter_id = waiters_1.id)) JOIN Sites sites ON (tabledataarchive.organization_id = sites.organization_id) AND (tabledataarchive.site_id = sites.id)) JOIN MenuCards menucards ON (tabledataarchive.organization_id = menucards.organization_id) AND (tabledataarchive.menucard_id = menucards.id)) LEFT OUTER JOIN PriceLevels pricelevels ON (tabledataarchive.pricelevel_id = pricelevels.id) AND (tabledataarchive.organization_id = pricelevels.organization_id)) LEFT OUTER JOIN SortOrders sortorders ON (tabledataarchive.sortorder_id = sortorders.id) AND (tabledataarchive.organization_id = sortorders.organization_id)) LEFT OUTER JOIN Sites sites_1 ON (tabledataarchive.organization_id = sites_1.organization_id) AND (tabledataarchive.situation_id = sites_1.id)) LEFT OUTER JOIN RebateRules rebaterules_1 ON (tabledataarchive.rebate2_id = rebaterules_1.id) AND (tabledataarchive.organization_id = rebaterules_1.organization_id)) LEFT OUTER JOIN RebateRules rebaterules_2 ON (tabledataarchive.organization_id = rebaterules_2.organization_id) AND (tabledataarchive.rebate2_id = rebaterules_2.id)) LEFT OUTER JOIN WaiterTeams waiterteams ON (tabledataarchive.waiterteam_id = waiterteams.id) AND (tabledataarchive.organization_id = waiterteams.organization_id)) JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id)) JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)) JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id)) LEFT OUTER JOIN RebateRules rebaterules ON (tabledataarchive.organization_id = rebaterules.organization_id) AND (tabledataarchive.rebate1_id = rebaterules.id)) LEFT OUTER JOIN CancellationReasons cancellationreasons ON (tabledataarchive.cancellationreason = cancellationreasons.id) AND (tabledataarchive.organization_id = cancellationreasons.organization_id)) LEFT OUTER JOIN FinanceExtendedInfo financeextendedinfo ON (tabledataarchive.financeextendedinfo_id = financeextendedinfo.id) AND (tabledataarchive.organization_id = financeextendedinfo.organization_id)) LEFT OUTER JOIN FinancialServiceProviders financialserviceproviders ON (financeextendedinfo.fsp_id = financialserviceproviders.id) AND (financeextendedinfo.organization_id = financialserviceproviders.organization_id)) JOIN SalesArticles salesarticles ON (tabledataarchive.article_id = salesarticles.id) AND (tabledataarchive.organization_id = salesarticles.organization_id) LEFT OUTER JOIN FinanceTypes financetypes_1 ON  (tabledataarchive.organization_id = financetypes_1.organization_id)"
                        + "   AND (tabledataarchive.captive_supply_fintype_id = financetypes_1.id)"

                        + " WHERE (tableheaderarchive.organization_id = " + appctx.getOrganizationId();

                // The base string ends with an open parenthesis after the organization id, and
                // this suffix closes it. Entries are lines whose reference_id is null. Tenders, in
                // the next line, are lines whose reference_id points at another line's id. For
                // example, Z count 42 yields "(...organization_id = N) AND
                // (tabledataarchive.reference_id IS NULL) AND (tableheaderarchive.zcount = 42)".
                String sqlentries = sql + ") AND (tabledataarchive.reference_id IS NULL)" + (zCount != null ? " AND (tableheaderarchive.zcount = " + zCount + ")" : "") + (businessdate != null ? " AND (tableheaderarchive.bookdate = '" + dbformat.format(businessdate) + "')" : "") + restriction + groupBy + " ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC, tabledataarchive.bookdatetime ASC;";
                String sqltender = sql + ") AND (tabledataarchive.reference_id IS NOT NULL)" + (zCount != null ? " AND (tableheaderarchive.zcount = " + zCount + ")" : "") + (businessdate != null ? " AND (tableheaderarchive.bookdate = '" + dbformat.format(businessdate) + "')" : "") + restriction + groupBy + " ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC, tabledataarchive.bookdatetime ASC;";
                // Both queries share the same filters, restriction, grouping and order, and differ
                // only in the reference_id condition.
                entries = appctx.getPersistencySession().executeJdbcQueryArray(sqlentries);
                tenders = appctx.getPersistencySession().executeJdbcQueryArray(sqltender);

            } else {

                // Archive variant: headers join to lines on tableheaderarchive_id, but position 9
                // still selects the header's id column. The column positions match the live query,
                // so the merging code below works for both.
                String sql = "SELECT tableheaderarchive.zcount, tableheaderarchive.bookdate, tableheaderarchive.table_number, floatingguestchecknumbers.number, tableheaderarchive.document, tableheaderarchive.billnumber, tableheaderarchive.print_time, tableheaderarchive.accounting_type, tableheaderarchive.parent_id, tableheaderarchive.id, tabledataarchive.id, terminals.number, waiters.number, naturalpersons.number, waiters_1.number, naturalpersons_1.number, waiterteams.number, sites.number, sites_1.number, menucards.number, vats.number, financetypes.number, salesarticles.number, tabledataarchive.reference_id, pricelevels.number, sortorders.number, tabledataarchive.signature, tabledataarchive.bookdatetime, SUM(tabledataarchive.count), tabledataarchive.amount, tabledataarchive.price_per_unit, SUM(tabledataarchive.balance), tabledataarchive.addinfo, tabledataarchive.reference_id, tabledataarchive.articlename, tableheaderarchive.billingdata, tableheaderarchive.signature, tableheaderarchive.vat1sum, tableheaderarchive.vat2sum, tableheaderarchive.number_adults, tableheaderarchive.number_kids, tableheaderarchive.number_infants, debitor.number, financetypes_1.number  FROM (((((((((((((((((((((((TableDataArchive tabledataarchive JOIN Terminals terminals ON (tabledataarchive.terminal_id = terminals.id) AND (tabledataarchive.organization_id = terminals.organization_id)) JOIN TableHeaderArchive tableheaderarchive ON (tabledataarchive.tableheaderarchive_id = tableheaderarchive.tableheaderarchive_id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id)) JOIN FloatingGuestCheckNumbers floatingguestchecknumbers ON (tableheaderarchive.floatingguestchecknumber_id = floatingguestchecknumbers.id) AND (tableheaderarchive.organization_id = floatingguestchecknumbers.organization_id)) LEFT OUTER JOIN debitors debitor ON (tableheaderarchive.debitor_id = debitor.id) AND (tableheaderarchive.organization_id = debitor.organization_id)) JOIN Waiters waiters ON (tabledataarchive.waiter_id = waiters.id) AND (tabledataarchive.organization_id = waiters.organization_id)) JOIN NaturalPersons naturalpersons ON (tabledataarchive.waiterperson_id = naturalpersons.id) AND (tabledataarchive.organization_id = naturalpersons.organization_id)) LEFT OUTER JOIN NaturalPersons naturalpersons_1 ON (tabledataarchive.organization_id = naturalpersons_1.organization_id) AND (tabledataarchive.masterwaiterperson_id = naturalpersons_1.id)) LEFT OUTER JOIN Waiters waiters_1 ON (tabledataarchive.organization_id = waiters_1.organization_id) AND (tabledataarchive.masterwaiter_id = waiters_1.id)) JOIN Sites sites ON (tabledataarchive.organization_id = sites.organization_id) AND (tabledataarchive.site_id = sites.id)) JOIN MenuCards menucards ON (tabledataarchive.organization_id = menucards.organization_id) AND (tabledataarchive.menucard_id = menucards.id)) LEFT OUTER JOIN PriceLevels pricelevels ON (tabledataarchive.pricelevel_id = pricelevels.id) AND (tabledataarchive.organization_id = pricelevels.organization_id)) LEFT OUTER JOIN SortOrders sortorders ON (tabledataarchive.sortorder_id = sortorders.id) AND (tabledataarchive.organization_id = sortorders.organization_id)) LEFT OUTER JOIN Sites sites_1 ON (tabledataarchive.organization_id = sites_1.organization_id) AND (tabledataarchive.situation_id = sites_1.id)) LEFT OUTER JOIN RebateRules rebaterules_1 ON (tabledataarchive.rebate2_id = rebaterules_1.id) AND (tabledataarchive.organization_id = rebaterules_1.organization_id)) LEFT OUTER JOIN RebateRules rebaterules_2 ON (tabledataarchive.organization_id = rebaterules_2.organization_id) AND (tabledataarchive.rebate2_id = rebaterules_2.id)) LEFT OUTER JOIN WaiterTeams waiterteams ON (tabledataarchive.waiterteam_id = waiterteams.id) AND (tabledataarchive.organization_id = waiterteams.organization_id)) JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id)) JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)) JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id)) LEFT OUTER JOIN RebateRules rebaterules ON (tabledataarchive.organization_id = rebaterules.organization_id) AND (tabledataarchive.rebate1_id = rebaterules.id)) LEFT OUTER JOIN CancellationReasons cancellationreasons ON (tabledataarchive.cancellationreason = cancellationreasons.id) AND (tabledataarchive.organization_id = cancellationreasons.organization_id)) LEFT OUTER JOIN FinanceExtendedInfo financeextendedinfo ON (tabledataarchive.financeextendedinfo_id = financeextendedinfo.id) AND (tabledataarchive.organization_id = financeextendedinfo.organization_id)) LEFT OUTER JOIN FinancialServiceProviders financialserviceproviders ON (financeextendedinfo.fsp_id = financialserviceproviders.id) AND (financeextendedinfo.organization_id = financialserviceproviders.organization_id)) JOIN SalesArticles salesarticles ON (tabledataarchive.article_id = salesarticles.id) AND (tabledataarchive.organization_id = salesarticles.organization_id) LEFT OUTER JOIN FinanceTypes financetypes_1 ON  (tabledataarchive.organization_id = financetypes_1.organization_id)"
                        + "   AND (tabledataarchive.captive_supply_fintype_id = financetypes_1.id)"
                        + " WHERE (tableheaderarchive.organization_id = " + appctx.getOrganizationId();

                // Same split as for live data: unreferenced lines become entries, referencing
                // lines become tenders.
                String sqlentries = sql + ") AND (tabledataarchive.reference_id IS NULL)" + (zCount != null ? " AND (tableheaderarchive.zcount = " + zCount + ")" : "") + (businessdate != null ? " AND (tableheaderarchive.bookdate = '" + dbformat.format(businessdate) + "')" : "") + restriction + groupBy + " ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC, tabledataarchive.bookdatetime ASC;";
                String sqltender = sql + ") AND (tabledataarchive.reference_id IS NOT NULL)" + (zCount != null ? " AND (tableheaderarchive.zcount = " + zCount + ")" : "") + (businessdate != null ? " AND (tableheaderarchive.bookdate = '" + dbformat.format(businessdate) + "')" : "") + restriction + groupBy + " ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC, tabledataarchive.bookdatetime ASC;";
                entries = appctx.getPersistencySession().executeJdbcQueryArray(sqlentries);
                tenders = appctx.getPersistencySession().executeJdbcQueryArray(sqltender);
            }

            // Tender rows grouped by the id of the row they reference
            Map<Long, List<List<Object>>> maptenders = new HashMap<>();
            for (List<Object> tender : tenders) {
                long refid = (long) tender.get(23);
                List<List<Object>> list;
                if (maptenders.containsKey(refid)) {
                    list = maptenders.get(refid);
                } else {
                    list = new ArrayList<>();
                }
                // A list is put back on every iteration. This is harmless for an existing key and
                // registers new lists the first time a key is seen.
                list.add(tender);
                maptenders.put(refid, list);
            }
            if (entries != null) {
                for (List<Object> entry : entries) {
                    // Position 22 is the article number and position 10 the line id. This expects
                    // Integer and Long from the driver, and a null article number would fail the
                    // unboxing.
                    int artNbr = (int) entry.get(22);
                    long id = (long) entry.get(10);
                    // An article line is written straight into the revenue list, followed at once
                    // by every tender that references it, in tender query order.
                    if (artNbr != 0) {
                        revenue.add(entry);
                        if (maptenders.containsKey(id)) {
                            List<List<Object>> ltenders = maptenders.get(id);
                            for (List<Object> t : ltenders) {
                                revenue.add(t);
                                long tenderId = (long) t.get(10);
                                long reftenderId = (long) t.get(23);
                                // For a tender whose finance type number, at position 21, is 10,
                                // 11 or 13, the tenders that reference this tender are added right
                                // after it. This second level reaches only tenders that point at
                                // the tender itself.
                                if ((11 == (int) t.get(21)) || (10 == (int) t.get(21)) || (13 == (int) t.get(21))) {
                                    if (maptenders.containsKey(tenderId)) {
                                        List<List<Object>> innertender = maptenders.get(tenderId);
                                        for (List<Object> it : innertender) {
                                            revenue.add(it);
                                        }
                                    }
                                }
                                else if (maptenders.containsKey(reftenderId)) {
                                    List<List<Object>> innertender = maptenders.get(tenderId);
                                    if (innertender != null) {
                                        for (List<Object> it : innertender) {
                                            revenue.add(it);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (artNbr == 0 && !accumulateFinance) {
                        finance.add(entry);
                        if (maptenders.containsKey(id)) {
                            List<List<Object>> ltenders = maptenders.get(id);
                            finance.addAll(ltenders);
                        }
                    }
                }
            }

            if (accumulateFinance) {
                // Groups by Z count and the dimension numbers but not by line id. Article-less
                // lines that agree on all these columns collapse into one row, with count and
                // balance summed. For example, two such lines with balance 10 and 5 under
                // identical values become one row with balance 15.
                groupBy = " GROUP BY tableheaderarchive.zcount, terminals.number, waiters.number, waiters_1.number, waiterteams.number, sites.number, sites_1.number, menucards.number, vats.number, financetypes.number, pricelevels.number, sortorders.number, tabledataarchive.addinfo";

                if (zCount == null && businessdate == null) {
                    // Same select list as above, so positions 0 and 22 still mean Z count and
                    // article number. Only unreferenced lines are read. Tenders are not merged in
                    // accumulated mode.
                    entries = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.zcount, tableheaderarchive.bookdate, tableheaderarchive.table_number, floatingguestchecknumbers.number, tableheaderarchive.document, tableheaderarchive.billnumber, tableheaderarchive.print_time, tableheaderarchive.accounting_type, tableheaderarchive.parent_id, tableheaderarchive.id, tabledataarchive.id, terminals.number, waiters.number, naturalpersons.number, waiters_1.number, naturalpersons_1.number, waiterteams.number, sites.number, sites_1.number, menucards.number, vats.number, financetypes.number, salesarticles.number, tabledataarchive.reference_id, pricelevels.number, sortorders.number, tabledataarchive.signature, tabledataarchive.bookdatetime, SUM(tabledataarchive.count), tabledataarchive.amount, tabledataarchive.price_per_unit, SUM(tabledataarchive.balance), tabledataarchive.addinfo, tabledataarchive.reference_id, tabledataarchive.articlename, tableheaderarchive.billingdata, tableheaderarchive.signature, tableheaderarchive.vat1sum, tableheaderarchive.vat2sum, tableheaderarchive.number_adults, tableheaderarchive.number_kids, tableheaderarchive.number_infants, debitor.number, financetypes_1.number  FROM (((((((((((((((((((((((TableData tabledataarchive JOIN Terminals terminals ON (tabledataarchive.terminal_id = terminals.id) AND (tabledataarchive.organization_id = terminals.organization_id)) JOIN TableHeaders tableheaderarchive ON (tabledataarchive.tableheader_id = tableheaderarchive.id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id)) JOIN FloatingGuestCheckNumbers floatingguestchecknumbers ON (tableheaderarchive.floatingguestchecknumber_id = floatingguestchecknumbers.id) AND (tableheaderarchive.organization_id = floatingguestchecknumbers.organization_id)) LEFT OUTER JOIN debitors debitor ON (tableheaderarchive.debitor_id = debitor.id) AND (tableheaderarchive.organization_id = debitor.organization_id)) JOIN Waiters waiters ON (tabledataarchive.waiter_id = waiters.id) AND (tabledataarchive.organization_id = waiters.organization_id)) JOIN NaturalPersons naturalpersons ON (tabledataarchive.waiterperson_id = naturalpersons.id) AND (tabledataarchive.organization_id = naturalpersons.organization_id)) LEFT OUTER JOIN NaturalPersons naturalpersons_1 ON (tabledataarchive.organization_id = naturalpersons_1.organization_id) AND (tabledataarchive.masterwaiterperson_id = naturalpersons_1.id)) LEFT OUTER JOIN Waiters waiters_1 ON (tabledataarchive.organization_id = waiters_1.organization_id) AND (tabledataarchive.masterwaiter_id = waiters_1.id)) JOIN Sites sites ON (tabledataarchive.organization_id = sites.organization_id) AND (tabledataarchive.site_id = sites.id)) JOIN MenuCards menucards ON (tabledataarchive.organization_id = menucards.organization_id) AND (tabledataarchive.menucard_id = menucards.id)) LEFT OUTER JOIN PriceLevels pricelevels ON (tabledataarchive.pricelevel_id = pricelevels.id) AND (tabledataarchive.organization_id = pricelevels.organization_id)) LEFT OUTER JOIN SortOrders sortorders ON (tabledataarchive.sortorder_id = sortorders.id) AND (tabledataarchive.organization_id = sortorders.organization_id)) LEFT OUTER JOIN Sites sites_1 ON (tabledataarchive.organization_id = sites_1.organization_id) AND (tabledataarchive.situation_id = sites_1.id)) LEFT OUTER JOIN RebateRules rebaterules_1 ON (tabledataarchive.rebate2_id = rebaterules_1.id) AND (tabledataarchive.organization_id = rebaterules_1.organization_id)) LEFT OUTER JOIN RebateRules rebaterules_2 ON (tabledataarchive.organization_id = rebaterules_2.organization_id) AND (tabledataarchive.rebate2_id = rebaterules_2.id)) LEFT OUTER JOIN WaiterTeams waiterteams ON (tabledataarchive.waiterteam_id = waiterteams.id) AND (tabledataarchive.organization_id = waiterteams.organization_id)) JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id)) JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)) JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id)) LEFT OUTER JOIN RebateRules rebaterules ON (tabledataarchive.organization_id = rebaterules.organization_id) AND (tabledataarchive.rebate1_id = rebaterules.id)) LEFT OUTER JOIN CancellationReasons cancellationreasons ON (tabledataarchive.cancellationreason = cancellationreasons.id) AND (tabledataarchive.organization_id = cancellationreasons.organization_id)) LEFT OUTER JOIN FinanceExtendedInfo financeextendedinfo ON (tabledataarchive.financeextendedinfo_id = financeextendedinfo.id) AND (tabledataarchive.organization_id = financeextendedinfo.organization_id)) LEFT OUTER JOIN FinancialServiceProviders financialserviceproviders ON (financeextendedinfo.fsp_id = financialserviceproviders.id) AND (financeextendedinfo.organization_id = financialserviceproviders.organization_id)) JOIN SalesArticles salesarticles ON (tabledataarchive.article_id = salesarticles.id) AND (tabledataarchive.organization_id = salesarticles.organization_id) LEFT OUTER JOIN FinanceTypes financetypes_1 ON  (tabledataarchive.organization_id = financetypes_1.organization_id)"
                            + "   AND (tabledataarchive.captive_supply_fintype_id = financetypes_1.id)"

                            + " WHERE (tableheaderarchive.organization_id = " + appctx.getOrganizationId() + ") AND (tabledataarchive.reference_id IS NULL)" + (zCount != null ? " AND (tableheaderarchive.zcount = " + zCount + ")" : "") + (businessdate != null ? " AND (tableheaderarchive.bookdate = '" + dbformat.format(businessdate) + "')" : "") + restriction + groupBy + " ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC, tabledataarchive.bookdatetime ASC;");
                } else {
                    entries = appctx.getPersistencySession().executeJdbcQueryArray("SELECT tableheaderarchive.zcount, tableheaderarchive.bookdate, tableheaderarchive.table_number, floatingguestchecknumbers.number, tableheaderarchive.document, tableheaderarchive.billnumber, tableheaderarchive.print_time, tableheaderarchive.accounting_type, tableheaderarchive.parent_id, tableheaderarchive.id, tabledataarchive.id, terminals.number, waiters.number, naturalpersons.number, waiters_1.number, naturalpersons_1.number, waiterteams.number, sites.number, sites_1.number, menucards.number, vats.number, financetypes.number, salesarticles.number, tabledataarchive.reference_id, pricelevels.number, sortorders.number, tabledataarchive.signature, tabledataarchive.bookdatetime, SUM(tabledataarchive.count), tabledataarchive.amount, tabledataarchive.price_per_unit, SUM(tabledataarchive.balance), tabledataarchive.addinfo, tabledataarchive.reference_id, tabledataarchive.articlename, tableheaderarchive.billingdata, tableheaderarchive.signature, tableheaderarchive.vat1sum, tableheaderarchive.vat2sum, tableheaderarchive.number_adults, tableheaderarchive.number_kids, tableheaderarchive.number_infants, debitor.number, financetypes_1.number  FROM (((((((((((((((((((((((TableDataArchive tabledataarchive JOIN Terminals terminals ON (tabledataarchive.terminal_id = terminals.id) AND (tabledataarchive.organization_id = terminals.organization_id)) JOIN TableHeaderArchive tableheaderarchive ON (tabledataarchive.tableheaderarchive_id = tableheaderarchive.tableheaderarchive_id) AND (tabledataarchive.organization_id = tableheaderarchive.organization_id)) JOIN FloatingGuestCheckNumbers floatingguestchecknumbers ON (tableheaderarchive.floatingguestchecknumber_id = floatingguestchecknumbers.id) AND (tableheaderarchive.organization_id = floatingguestchecknumbers.organization_id)) LEFT OUTER JOIN debitors debitor ON (tableheaderarchive.debitor_id = debitor.id) AND (tableheaderarchive.organization_id = debitor.organization_id)) JOIN Waiters waiters ON (tabledataarchive.waiter_id = waiters.id) AND (tabledataarchive.organization_id = waiters.organization_id)) JOIN NaturalPersons naturalpersons ON (tabledataarchive.waiterperson_id = naturalpersons.id) AND (tabledataarchive.organization_id = naturalpersons.organization_id)) LEFT OUTER JOIN NaturalPersons naturalpersons_1 ON (tabledataarchive.organization_id = naturalpersons_1.organization_id) AND (tabledataarchive.masterwaiterperson_id = naturalpersons_1.id)) LEFT OUTER JOIN Waiters waiters_1 ON (tabledataarchive.organization_id = waiters_1.organization_id) AND (tabledataarchive.masterwaiter_id = waiters_1.id)) JOIN Sites sites ON (tabledataarchive.organization_id = sites.organization_id) AND (tabledataarchive.site_id = sites.id)) JOIN MenuCards menucards ON (tabledataarchive.organization_id = menucards.organization_id) AND (tabledataarchive.menucard_id = menucards.id)) LEFT OUTER JOIN PriceLevels pricelevels ON (tabledataarchive.pricelevel_id = pricelevels.id) AND (tabledataarchive.organization_id = pricelevels.organization_id)) LEFT OUTER JOIN SortOrders sortorders ON (tabledataarchive.sortorder_id = sortorders.id) AND (tabledataarchive.organization_id = sortorders.organization_id)) LEFT OUTER JOIN Sites sites_1 ON (tabledataarchive.organization_id = sites_1.organization_id) AND (tabledataarchive.situation_id = sites_1.id)) LEFT OUTER JOIN RebateRules rebaterules_1 ON (tabledataarchive.rebate2_id = rebaterules_1.id) AND (tabledataarchive.organization_id = rebaterules_1.organization_id)) LEFT OUTER JOIN RebateRules rebaterules_2 ON (tabledataarchive.organization_id = rebaterules_2.organization_id) AND (tabledataarchive.rebate2_id = rebaterules_2.id)) LEFT OUTER JOIN WaiterTeams waiterteams ON (tabledataarchive.waiterteam_id = waiterteams.id) AND (tabledataarchive.organization_id = waiterteams.organization_id)) JOIN FinanceTypes financetypes ON (tabledataarchive.financetype_id = financetypes.id) AND (tabledataarchive.organization_id = financetypes.organization_id)) JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)) JOIN Vats vats ON (tabledataarchive.vat_id = vats.id) AND (tabledataarchive.organization_id = vats.organization_id)) LEFT OUTER JOIN RebateRules rebaterules ON (tabledataarchive.organization_id = rebaterules.organization_id) AND (tabledataarchive.rebate1_id = rebaterules.id)) LEFT OUTER JOIN CancellationReasons cancellationreasons ON (tabledataarchive.cancellationreason = cancellationreasons.id) AND (tabledataarchive.organization_id = cancellationreasons.organization_id)) LEFT OUTER JOIN FinanceExtendedInfo financeextendedinfo ON (tabledataarchive.financeextendedinfo_id = financeextendedinfo.id) AND (tabledataarchive.organization_id = financeextendedinfo.organization_id)) LEFT OUTER JOIN FinancialServiceProviders financialserviceproviders ON (financeextendedinfo.fsp_id = financialserviceproviders.id) AND (financeextendedinfo.organization_id = financialserviceproviders.organization_id)) JOIN SalesArticles salesarticles ON (tabledataarchive.article_id = salesarticles.id) AND (tabledataarchive.organization_id = salesarticles.organization_id) LEFT OUTER JOIN FinanceTypes financetypes_1 ON  (tabledataarchive.organization_id = financetypes_1.organization_id)"
                            + "   AND (tabledataarchive.captive_supply_fintype_id = financetypes_1.id)"
                            + " WHERE (tableheaderarchive.organization_id = " + appctx.getOrganizationId() + ") AND (tabledataarchive.reference_id IS NULL)" + (zCount != null ? " AND (tableheaderarchive.zcount = " + zCount + ")" : "") + (businessdate != null ? " AND (tableheaderarchive.bookdate = '" + dbformat.format(businessdate) + "')" : "") + restriction + groupBy + " ORDER BY tableheaderarchive.bookdate ASC, tableheaderarchive.zcount ASC, tabledataarchive.bookdatetime ASC;");
                }

                // The grouped query also returns article lines. Only the article-less rows,
                // position 22 equal to 0, are added to the revenue list.
                if (entries != null) {
                    for (List<Object> entry : entries) {
                        int artNbr = (int) entry.get(22);
                        if (artNbr == 0) {
                            revenue.add(entry);
                        }
                    }
                }
                // Sorts the whole list, meta row included, by the Integer at position 0, which is
                // the Z count in every row. Collections.sort is stable, so rows with equal Z
                // counts keep their insertion order, and article lines stay next to their tenders
                // within a Z count.
                Collections.sort(revenue, new AccumulatedRevenueComparator());
            }

            // In non-accumulated mode the finance rows are sorted on their own by Z count and then
            // appended. The finance block always comes after every article line, whatever its Z
            // count.
            if (!accumulateFinance && finance.size() != 0) {
                Collections.sort(finance, new AccumulatedRevenueComparator());
                revenue.addAll(finance);
            }
        }
    }

    /**
     * Orders rows ascending by the Integer in their first column, which is the Z count in both
     * data rows and the meta row. A null in that column throws a NullPointerException. It
     * implements Serializable alongside Comparator.
     */
    static private class AccumulatedRevenueComparator implements Comparator<List<Object>>, Serializable {
        private static final long serialVersionUID = 1L;

        public AccumulatedRevenueComparator() {
        }

        @Override
        public int compare(List<Object> o1, List<Object> o2) {
            // Compares the boxed values, so a non-Integer first column fails the cast.
            return ((Integer)o1.get(0)).compareTo((Integer)o2.get(0));
        }

    }

    /**
     * Applies incoming data and returns the messages produced by each setter, concatenated in call
     * order. A request without data, or XML that RestTool cannot turn into a map, gives an empty
     * list.
     */
    public List<String> handleData(ApplicationContext appctx, Replication replication) {
        List<String> response = new ArrayList<>();
        if (replication.getData() == null) {
            return response;
        }

        // Parses the request's data into the same map shape handleRequest sends out. A null result
        // skips every setter.
        Map<String, List<List<Object>>> objects = RestTool.getInstance().fromXml(appctx, replication);
        if (objects != null) {
            // Every setter gets the whole map, and the calls run in this fixed sequence.
            // Reordering them changes the order in which the manager stores each type and the
            // order of messages in the response. A setter whose key is missing from the map still
            // gets called.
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
            response.addAll(FullReplicationManagerImpl.getInstance().setArticles(appctx, objects));
            response.addAll(FullReplicationManagerImpl.getInstance().setTimeRules(appctx, objects));
            response.addAll(FullReplicationManagerImpl.getInstance().setDebitors(appctx, objects));
            response.addAll(FullReplicationManagerImpl.getInstance().setPlulist(appctx, objects));
            response.addAll(FullReplicationManagerImpl.getInstance().setPluNumber(appctx, objects));
            response.addAll(FullReplicationManagerImpl.getInstance().setVouchers(appctx, objects));
        }
        // Messages from earlier setters come first. The list is new on every call, so callers can
        // keep or change it.
        return response;
    }
}
