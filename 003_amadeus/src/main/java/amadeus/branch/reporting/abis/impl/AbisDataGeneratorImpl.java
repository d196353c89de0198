/*
 * Builds the child organization report: it loads and caches the organization map for the context's
 * organization, runs a native SQL query that sums journal balances per organization, booking date,
 * finance category and finance type, then walks the sorted rows in nested control-break loops to
 * fill a ChildOrganizationReportData. Sales sums count only rows of the category with id 1, and
 * every stored total goes through MathImpl.convertTwice. The single instance shares the cached map
 * and the organization id it was loaded for across all calls. getOrganizationJournalReport uses
 * the same map and returns null for an unknown organization id.
 */
package amadeus.branch.reporting.abis.impl;

import amadeus.branch.reporting.abis.AbisDataGenerator;
import amadeus.branch.reporting.abis.ChildOrganizationReportData;
import amadeus.branch.reporting.abis.OrganizationJournalReportData;
import amadeus.common.ApplicationContext;
import amadeus.common.Organization;
import amadeus.tools.MathImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hibernate.Query;

/**
 * Single shared generator. The organization map is filled on first use and reused for later calls
 * of the same organization; it is reloaded when a context of another organization is used.
 */
public final class AbisDataGeneratorImpl implements AbisDataGenerator {
	/** Klassenkonstante - SALESCATEGORY. */
    private final static int SALESCAT = 1; // Umsatzkategorie

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static AbisDataGenerator instance = new AbisDataGeneratorImpl();

    /**
     * Organization data keyed by id; null until the first call, after which createlist replaces it
     * with a new map.
     */
    private Map<Integer, StructOrganization> listOrganizsations = null;

    /** Organization id of the context the map was loaded for. */
    private Object loadedOrganizationId = null;

    private AbisDataGeneratorImpl() {
    	super();
    }

    public static AbisDataGenerator getInstance() {
		return instance;
    }

    @Override
    public ChildOrganizationReportData getChildOrganizationReport(ApplicationContext appctx, Date dateFrom, Date dateUntil) {
        // Reloads when nothing is cached yet or when the context's organization id differs from
        // the one the map was built for; Objects.equals also handles a null id.
        if (listOrganizsations == null || !Objects.equals(loadedOrganizationId, appctx.getOrganizationId())) {
            createlist(appctx);
        }

        ChildOrganizationReportData result = new ChildOrganizationReportData();
        
        // Adds one organization entry to the result for every cached organization, in HashMap
        // order, before any rows are read, so organizations without journal rows still appear with
        // no date data.
        for (Map.Entry<Integer, StructOrganization> entry : listOrganizsations.entrySet()) {
            StructOrganization orgData = entry.getValue();
            result.addOrganizationReportData(orgData.getId(), orgData.getNummer(), orgData.getName());
        }

        // Picks the range form of the query only when both dates are set; every other case uses
        // the single-date form.
        String sqlCommand = ReportOrganization.getSelcect((dateFrom != null && dateUntil != null));
        Query query = appctx.getPersistencySession().createNativeQuery(sqlCommand);
        
        if ((dateFrom != null) && (dateUntil != null)) {
            query.setParameter("from", dateFrom);
            query.setParameter("until", dateUntil);
        } else {
            // Single-date case: with neither date, the current date and time are bound; with one
            // date, that date is bound. For example, dateFrom null and dateUntil set gives datum =
            // dateUntil.
            Date datum = null;
            if ((dateFrom == null) && (dateUntil == null)) {
                datum = new Date();
            } else {
                if (dateFrom == null) {
                    datum = dateUntil;
                } else {
                    datum = dateFrom;
                }
            }
            query.setParameter("datum", datum);
        }

        /*
         * List with Data
         */
        List<Object> resultlist = query.list();
        List<ReportOrganization> list = new ArrayList<ReportOrganization>();

        // Each row arrives as an Object[] and is parsed into a ReportOrganization; a null result
        // list leaves the list empty.
        if (resultlist != null) {
            for (int i = 0; i < resultlist.size(); i++) {
                Object[] line = (Object[]) resultlist.get(i);
                ReportOrganization reportOrganization = new ReportOrganization(line);
                list.add(reportOrganization);
            }
        }
        
        // save the complete sum
        long completesum = 0;
        
        /*
         * Create hierarchical structure for
         *  1. OrganizationId
         *  2. Bookingdate (per organization id)
         *  3. Category Name with Category-Numbers (per organization id and bookingdate)
         *  4. Type Name with Type-Numbers (per organization id and bookingdate and category numbers)
         */
        if (list.size() != 0) {
            // Control-break walk over rows sorted by organization, date, category id and type (the
            // query's ORDER BY). Only the innermost loop advances i; each outer loop ends when its
            // key changes. Example for organization 5 on one date: category 1 type 10 balance 300,
            // category 1 type 11 balance 200, category 2 type 20 balance 50 gives category totals
            // 500 and 50, and date and organization sales of 500.
            int i = 0;
            while (i < list.size()) {
                int orgId = list.get(i).getOrganizationId();
                // Rows of organizations not in the cached map are skipped one at a time by the
                // else branch below.
                if (listOrganizsations.containsKey(orgId)) {
                    StructOrganization entryOrg = listOrganizsations.get(orgId);
                    ChildOrganizationReportData.OrganizationReportData data = result.getOrganizationReportData(entryOrg.getId());
                    ChildOrganizationReportData.OrganizationReportData.DateReportData.FinanceCategoryReportData catDate = null;
                    // save the organization sum
                    long organisationSum = 0;
                    
                    // Start organization loop
                    while ((i < list.size()) && (list.get(i).getOrganizationId() == entryOrg.getId())) {

                        Date date = list.get(i).getBookingdate();
                        // Adds a new date entry for each run of rows with an equal booking date;
                        // Date.equals compares exact milliseconds.
                        ChildOrganizationReportData.OrganizationReportData.DateReportData datereport = data.addDateReportData(date);
                        // brutoUmsatz
                        long sumdateUmsatz = 0;
                        // Start date loop
                        while ((i < list.size()) && (list.get(i).getOrganizationId() == entryOrg.getId()) && (list.get(i).getBookingdate().equals(date))) {

                            // Starts a new category entry whenever the category number changes;
                            // the loop below compares by number, while the query orders by
                            // category id.
                            catDate = datereport.addFinanceCategoryReportData(list.get(i).getFinancecatId(), list.get(i).getFinancecatnr(), (list.get(i).getFincatname()));
                            // categoryUmsatz
                            long financCatUmsatz = 0;
                            // categoryUmsatz without clearing factor
                            long fincacCatWithoutFactor = 0;
                            // Start category loop
                            while ((i < list.size()) && (list.get(i).getOrganizationId() == entryOrg.getId()) && (list.get(i).getBookingdate().equals(date)) && (list.get(i).getFinancecatnr().intValue() == catDate.getFinanceCategoryNumber())) {

                                int financeTypeNr = list.get(i).getFinancetypenr();
                                int financeTypeId = list.get(i).getFincancetypeId();
                                String financeTypeName = list.get(i).getFincancetypeName();

                                // Start type loop
                                while ((i < list.size()) && (list.get(i).getOrganizationId() == entryOrg.getId()) && (list.get(i).getBookingdate().equals(date)) && (list.get(i).getFinancecatnr().intValue() == catDate.getFinanceCategoryNumber())
                                        && (list.get(i).getFinancetypenr().intValue() == financeTypeNr)) {
                                    long balancetype = list.get(i).getBalance();
                                    long sumwithoutfactor = list.get(i).getBalanceWithoutFactor();
                                    // category
                                    fincacCatWithoutFactor = fincacCatWithoutFactor + list.get(i).getBalanceWithoutFactor();
                                    financCatUmsatz = financCatUmsatz + list.get(i).getBalance();
                                    // Only rows whose category id is SALESCAT add to the date,
                                    // organization and complete sums; every row still adds to its
                                    // category totals.
                                    if (list.get(i).getFinancecatId().intValue() == SALESCAT) {
                                        sumdateUmsatz = sumdateUmsatz + list.get(i).getBalance();
                                        completesum += list.get(i).getBalance();
                                        organisationSum += list.get(i).getBalance();
                                    }

                                    
                                    // Each row becomes its own type entry, since the query groups
                                    // by type, so one row is one finance type per date.
                                    double balance = MathImpl.getInstance().convertTwice(appctx, balancetype);
                                    double balance2 = MathImpl.getInstance().convertTwice(appctx, sumwithoutfactor);
                                    catDate.addFinanceTypeReportData(financeTypeId, financeTypeNr, financeTypeName, balance, balance2);
                                    ++i;
                                    
                                } // End of type loop
                            }

                            
                            // Category totals are set after the category loop ends, with and
                            // without the clearing factor.
                            catDate.setCategoryBalance(MathImpl.getInstance().convertTwice(appctx, financCatUmsatz));
                            catDate.setCategoryBalance2(MathImpl.getInstance().convertTwice(appctx, fincacCatWithoutFactor));
                        }
                        
                        datereport.setSalesBalance(MathImpl.getInstance().convertTwice(appctx, sumdateUmsatz));
                    }
                    // Organization total is the sum of its SALESCAT rows across all its dates.
                    data.setBalance(MathImpl.getInstance().convertTwice(appctx, organisationSum));

                } else {
                    ++i;
                }
            }
        }

        // Complete total covers SALESCAT rows of cached organizations only; it is 0 when no rows
        // match.
        result.setBalance(MathImpl.getInstance().convertTwice(appctx, completesum));
        
        return result;
    }

    private void createlist(final ApplicationContext appctx) {

        // Selects organizations whose organization_id column equals the context's organization id;
        // the id is joined into the SQL text rather than bound as a parameter.
        String siteselect = "SELECT " + StructOrganization.getSelcect() + " FROM `Organizations` WHERE organization_id = " + appctx.getOrganizationId();

        List<Object> resultlist = null;

        Query querysite = appctx.getPersistencySession().createNativeQuery(siteselect);

        resultlist = querysite.list();

        // The new map and its organization id are set before the rows are read, so the cache is
        // marked loaded even if the result is empty.
        this.listOrganizsations = new HashMap<Integer, StructOrganization>();
        this.loadedOrganizationId = appctx.getOrganizationId();
        if (resultlist != null) {
            // Fill lists
            for (int i = 0; i < resultlist.size(); i++) {

                Object[] line = (Object[]) resultlist.get(i);

                StructOrganization orgsturct = new StructOrganization(line);
                listOrganizsations.put(orgsturct.getId(), orgsturct);
            }
        }

        /*
         * If the select finds no organizations, fall back to the current organization.
         */
        if (listOrganizsations.size() == 0) {
            // With no matching rows, the context's own organization is the only entry, so the
            // report always has at least one organization.
            Organization organization = appctx.getOrganization();
            StructOrganization orgsturct = new StructOrganization(organization.getId(), organization.getNumber(), organization.getName());
            listOrganizsations.put(orgsturct.getId(), orgsturct);
        }
    }

    @Override
    public OrganizationJournalReportData getOrganizationJournalReport(ApplicationContext appctx, Date dateFrom, Date dateUntil, int orgid, Integer terminalId, Integer siteId, Integer personId,
            Integer masterPersonId, Integer debitorId, Integer financeTypeId, Integer articleId, Integer vatId) {
        if (this.listOrganizsations == null || !Objects.equals(loadedOrganizationId, appctx.getOrganizationId())) {
            createlist(appctx);
        }
        // Returns null when the requested id is not among the cached organizations.
        if (!listOrganizsations.containsKey(Integer.valueOf(orgid))) {
            return null;
        }

        // Header values come from the cached entry for orgid.
        OrganizationJournalReportData result = new OrganizationJournalReportData(
        		listOrganizsations.get(orgid).getId(),
        		listOrganizsations.get(orgid).getNummer(), 
        		listOrganizsations.get(orgid).getName());

        // Passes true only when both dates are set, the same rule as the child organization
        // report.
        String sqlCommand = ReportOrganizationJournal.getSelcect((dateFrom != null) && (dateUntil != null));
        
        Query query = appctx.getPersistencySession().createNativeQuery(sqlCommand);

        return null;
    }

}
