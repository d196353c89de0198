/*
 * Runs one native SQL query that sums tabledata.balance per waiter over SALES finance categories
 * in the context's organization. The query can be narrowed by date range, by one waiter and by a
 * row limit, and its result becomes report datasets. The returned list starts with a date criteria
 * dataset, then whatever addWaiterCriteria adds, then one dataset per waiter in ascending waiter
 * number. The class is a singleton reached through getInstance.
 */
package amadeus.branch.reporting.tools.waiter;

import amadeus.branch.Waiter;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.reporting.tools.AbstractReportDataSource;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.model.Dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Report source for sales per waiter: one row per waiter with the balance of his sales bookings.
 * Uses current tables with no date clause and the archive tables with one.
 */
public final class WaiterReportDataSource extends AbstractReportDataSource {

	/**
	 * Instance of WaiterReportDataSource.
	 */
	private final static WaiterReportDataSource INSTANCE = new WaiterReportDataSource();

	/**
	 * Private constructor to prevent instance creation.
	 */
	private WaiterReportDataSource() {
		super();
	}

	/**
	 * Instance getter method.
	 * @return instance of WaiterReportDataSource
	 */
	public static WaiterReportDataSource getInstance() {
		return WaiterReportDataSource.INSTANCE;
	}

	@Override
	public List<Dataset> getReportData(final ApplicationContext appctx, final Date dateFrom, final Date dateUntil, final Waiter waiter, final Map<String, String> queryParams, final Criteria documentcriteria) {
		final var datasets = new ArrayList<Dataset>();

		// A null clause from TimeSpanTool selects the current tables below. Any non-null clause
		// selects the archive tables and is ANDed into WHERE.
		final String dateClause = TimeSpanTool.getInstance().getDateClause(appctx, "tableheaders.bookdate", dateFrom, dateUntil);
		final String waiterClause = waiter != null ? "(tabledata.waiter_id = :waiterId)" : null;
		// Examples: " 20 " becomes " LIMIT 20" and "10, 5" becomes " LIMIT 10, 5". "abc", "-1", a
		// blank value or a missing key all give no limit.
		String limit = queryParams != null && queryParams.get("LIMIT") != null ? StringUtils.trimToNull(queryParams.get("LIMIT")) : null;
		// only numeric row counts/offsets are accepted
		limit = limit != null && limit.matches("\\d+(\\s*,\\s*\\d+)?") ? " LIMIT " + limit : "";

		final String from;
		// The two FROM variants differ in their table names and in the header join column,
		// tableheader_id versus tableheaderarchive_id. Both join waiters on id and organization.
		if (dateClause == null) {
			// aktuelle Belegungen
			from = " FROM (((TableData tabledata JOIN FinanceTypes financetypes ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)) JOIN Waiters waiters ON (tabledata.organization_id = waiters.organization_id) AND (tabledata.waiter_id = waiters.id)) ";
		} else {
			// archivierte Tische des gewählten Zeitraums
			from = " FROM (((TableDataArchive tabledata JOIN FinanceTypes financetypes ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) JOIN TableHeaderArchive tableheaders ON (tabledata.tableheaderarchive_id = tableheaders.tableheaderarchive_id) AND (tabledata.organization_id = tableheaders.organization_id)) JOIN Waiters waiters ON (tabledata.organization_id = waiters.organization_id) AND (tabledata.waiter_id = waiters.id)) ";
		}
		// Rows with a non-null captive_supply_fintype_id are left out of the sum. Grouping is by
		// waiters.number only, with the name selected alongside it.
		final String sql =
			// SELECT-Anweisung
			"SELECT waiters.number, waiters.name, SUM(tabledata.balance)" + from +
			" JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)" +
			// WHERE-Anweisung
			" WHERE " + (dateClause != null ? dateClause + " AND " : "") + "(tabledata.captive_supply_fintype_id is null) AND (tabledata.organization_id = :orgId) AND (financecategories.cattype = 'SALES') " + (waiterClause != null ? "AND " + waiterClause + " " : "") +
			// GROUP BY -Anweisung
			"GROUP BY waiters.number" +
			// ORDER BY-Anweisung
			" ORDER BY waiters.number ASC" + limit + ";";
		// orgId is always bound. waiterId is bound only when waiterClause has put :waiterId into
		// the SQL.
		final org.hibernate.Query query = appctx.getPersistencySession().createNativeQuery(sql).setParameter("orgId", appctx.getOrganizationId());
		if (waiter != null) {
			query.setParameter("waiterId", waiter.getId());
		}
		@SuppressWarnings("unchecked")
		final List<Object[]> result = query.list();

		// The criteria datasets are added before any waiter row, so they head the list even when
		// the query returns no rows.
		datasets.add(createDatecriteria("report.waiter.datecriteria", dateFrom, dateUntil, appctx.getOrganization().getBusinessDate()));
		addWaiterCriteria(datasets, "report.waiter.waitercriteria", appctx, waiter);
		for (final Object[] line : result) {
			// A group whose waiter number is null produces no dataset.
			if (line[0] == null) {
				continue;
			}
			final var dataset = factory.createDatasetWithType("report.waiter.waiter");
			// The number goes through String.valueOf, so the value parses whatever numeric or text
			// type the driver returns; for example, 12 becomes 12.
			dataset.setWaiterNumber(Integer.parseInt(String.valueOf(line[0])));
			dataset.setWaiterName((String) line[1]);
			// Balances are truncated to long.
			dataset.setBalance(((BigDecimal) line[2]).longValue());
			datasets.add(dataset);
		}

		return datasets;
	}
}
