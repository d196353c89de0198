package amadeus.branch.reporting.tools;

import amadeus.branch.Waiter;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;
import amadeus.jaxb.model.Dataset;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An interface of a datasource for a report.
 */
public interface ReportDataSource  extends BusinessService
{
	/**
	 * Get the datasets that hold the report data, defined by a time span and 
	 * specific waiter informations.
	 * 
	 * @param appctx The application context
	 * @param dateFrom Date (and time) from which from the report shall be created
	 * @param dateUntil Date (and time) until which from the report shall be created
	 * @param waiter The waiter for which the report shall be created (optional)
	 * @param settings Optional settings to customize the report
	 * @param criteria The criteria of the report
	 * @return All the required and available data for creating the report
	 */
	public List<Dataset> getReportData(ApplicationContext appctx, Date dateFrom, Date dateUntil, 
			Waiter waiter, Map<String, String> settings, Criteria criteria);
}
