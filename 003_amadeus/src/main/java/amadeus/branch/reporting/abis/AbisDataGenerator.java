package amadeus.branch.reporting.abis;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import java.util.Date;

/**
 * The interface AbisDataGenerator allows to generate several reports for ABIS.
 *
 */
public interface AbisDataGenerator extends BusinessService {

    /**
     * Generates a "Child Organization report" for ABIS. The report will
     * contain some data of all depending child Organizations of this branch
     * 
     * @param appctx
     *            The Application context
     * @param startDate
     *            The start date of the report period
     * @param endDate
     *            The end date of the report period
     * @return Returns the generated report
     */
    public ChildOrganizationReportData getChildOrganizationReport(ApplicationContext appctx, Date startDate, Date endDate);

    /**
     * The same report for the one child Organization with the id orgId (the journal that ABIS
     * shows for it).
     */
    public ChildOrganizationReportData getChildOrganizationReport(ApplicationContext appctx, Date startDate, Date endDate, Integer orgId);

    /**
     * Generates a "Organization Journal report" for ABIS. The report will
     * contain several data of this branch
     * 
     * @param appctx
     *            The Application context
     * @param start
     *            The start date of the period for which the stats shall be
     *            calculated
     * @param end
     *            The end date of the period for which the stats shall be
     *            calculated
     * @return Returns the generated report
     * 
     */
    public OrganizationJournalReportData getOrganizationJournalReport(ApplicationContext appctx, Date start, Date end, int orgid,
            Integer terminalId, Integer siteId, Integer personId, Integer masterPersonId, Integer debitorId,
            Integer financeTypeId, Integer articleId, Integer vatId);
}
