/*
 * Builds the open-table report: without a date range it lists the tables that are still open, and
 * with one it lists archived sales per booking day. getReportData picks one of two SQL queries
 * from whether TimeSpanTool yields a date clause, then turns each result row into a Dataset of
 * matching type. It adds criteria datasets first and a single total dataset last. getOpenTableData
 * separately loads the booked lines of one open table through BookingManagerImpl and
 * CompressionManager and turns each line into an article or finance dataset.
 */
package amadeus.branch.reporting.tools.opentable;

import amadeus.branch.Waiter;
import amadeus.branch.booking.CompressionManager;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.reporting.tools.AbstractReportDataSource;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.jaxb.model.Dataset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class OpenTableReportDataSource extends AbstractReportDataSource {

	/**
	 * Instance of OpenTableReportDataSource.
	 */
	private final static OpenTableReportDataSource INSTANCE = new OpenTableReportDataSource();

	/**
	 * Instance getter method.
	 * @return instance of OpenTableReportDataSource
	 */
	public static OpenTableReportDataSource getInstance() {
		return OpenTableReportDataSource.INSTANCE;
	}

	/**
	 * The returned list holds the date criteria, then whatever addWaiterCriteria adds, then one
	 * dataset per table (open mode) or per booking day (archive mode), and always ends with
	 * exactly one total dataset, even when the query returns no rows.
	 */
	@Override
	public List<Dataset> getReportData(final ApplicationContext appctx, final Date dateFrom, final Date dateUntil, final Waiter waiter, final Map<String, String> queryParams, final Criteria documentcriteria) {
		final var datasets = new ArrayList<Dataset>();
		getFormat(appctx);
		final var sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat());

		final String dateClause = TimeSpanTool.getInstance().getDateClause(appctx, "tableheaders.bookdate", dateFrom, dateUntil);
		String waiterClause = null;
		if (waiter != null) {
			// The waiter filter names a different alias per mode. Archived rows are filtered on
			// the header's waiter, while open tables are filtered on the waiter of each booked
			// line. For waiter id 7 with no date range, the result is "(tabledata.waiter_id = 7)".
			waiterClause = dateClause != null ? "(tableheaders.waiter_id = " + waiter.getId() + ")" : "(tabledata.waiter_id = " + waiter.getId() + ")";
		}

		final String sql;
		// A null date clause selects live tables whose header has document = 0, summed per header.
		// Otherwise only SALES category lines from the archive tables within the range are summed
		// per bookdate. The column positions of each SELECT are read by index further down, so
		// they must stay in step with the loop.
		if (dateClause == null) {
			// offene Tische
			sql = 
				// SELECT-Anweisung
				"SELECT tableheaders.table_number, waiters.number, waiters.name, SUM(tabledata.balance)" +
				// FROM-Anweisung
				" FROM (TableData tabledata JOIN Waiters waiters ON (tabledata.waiter_id = waiters.id) AND (tabledata.organization_id = waiters.organization_id)) JOIN TableHeaders tableheaders ON (tableheaders.waiter_id = waiters.id) AND (tableheaders.organization_id = waiters.organization_id) AND (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)" +
				// WHERE-Anweisung
				" WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ") AND (tableheaders.document = 0) " + (waiterClause != null ? "AND " + waiterClause + " " : "") +
				// GROUP BY-Anweisung
				"GROUP BY tableheaders.id" +
				// ORDER BY-Anweisung
				" ORDER BY tableheaders.table_number ASC;";
		} else {
			// archivierte Tische des gewählten Zeitraums
			sql = 
				// SELECT-Anweisung
				"SELECT tableheaders.bookdate, SUM(tabledata.balance)" +
				// FROM-Anweisung
				" FROM ((FinanceTypes financetypes JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)) JOIN TableDataArchive tabledata ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) JOIN TableHeaderArchive tableheaders ON (tabledata.tableheaderarchive_id = tableheaders.tableheaderarchive_id) AND (tabledata.organization_id = tableheaders.organization_id)" +
				// WHERE-Anweisung
				" WHERE (tableheaders.organization_id = " + appctx.getOrganizationId() + ") AND (financecategories.cattype = 'SALES') AND " + dateClause + " " + (waiterClause != null ? "AND " + waiterClause + " " : "") +
				// GROUP BY-Anweisung (sortiert aufsteigend)
				"GROUP BY tableheaders.bookdate ASC";
		}
		datasets.add(createDatecriteria("report.opentable.datecriteria", dateFrom, dateUntil, appctx.getOrganization().getBusinessDate()));
		addWaiterCriteria(datasets, "report.opentable.waitercriteria", appctx, waiter);

		final List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(sql);
		long totalSum = 0;
		for (final var line : result) {
			// Rows with a null first column add neither a dataset nor anything to the total.
			if (line.get(0) == null) {
				continue;
			}

			final Dataset dataset;
			if (dateClause == null) {
				dataset = factory.createDatasetWithType("report.opentable.table");
				dataset.setTableNumber((String) line.get(0));
				dataset.setWaiterNumber(Integer.parseInt(String.valueOf(line.get(1))));
				dataset.setWaiterName((String) line.get(2));
				// The table balance keeps its fraction as a double, but the running total adds
				// only the truncated long value. For example, 12.75 shows as 12.75 while adding 12
				// to the total.
				dataset.setTableBalance(((java.math.BigDecimal) line.get(3)).doubleValue());
				totalSum +=  ((java.math.BigDecimal) line.get(3)).longValue();
			} else {
				dataset = factory.createDatasetWithType("report.opentable.day");
				// The day is rendered with the master-data date format built above.
				dataset.setDayDate(sdf.format((Date) line.get(0)));
				dataset.setDayBalance(((java.math.BigDecimal) line.get(1)).longValue());
				totalSum +=  ((java.math.BigDecimal) line.get(1)).longValue();
			}
			datasets.add(dataset);
		}
		// Added after the loop, so the total always comes last in the list.
		final Dataset dataset = factory.createDatasetWithType("report.opentable.total");
		dataset.setTotalBalance(totalSum);
		datasets.add(dataset);

		return datasets;
	}

	/**
	 * Method getOpenTableData - returns open table information for the given table.
	 * @param appctx {@link ApplicationContext}
	 * @param tableNumber {@link String}
	 * @return {@link List}
	 */
	public List<Dataset> getOpenTableData(final ApplicationContext appctx, final String tableNumber) {
		// The compression service is fetched by its registered name and must be a
		// CompressionManager, or the cast fails.
		final var compressionManager = (CompressionManager) ApplicationController.getInstance().getBusinessService(appctx, "CompressionManager");
		final var rows = new ArrayList<Dataset>();
		getFormat(appctx);

		// escape the table number for use inside a quoted SQL literal
		final String escapedTableNumber = tableNumber != null ? tableNumber.replace("\\", "\\\\").replace("'", "''") : null;
		// Only a table that is still open (document = 0) and is not tied to a floating guest check
		// matches.
		final String sql = 
				// SELECT-Anweisung
				"SELECT id" +
				// FROM-Anweisung
				" FROM TableHeaders" +
				// WHERE-Anweisung
				" WHERE organization_id = " + appctx.getOrganizationId() + " and table_number = '" + escapedTableNumber + "' and floatingguestchecknumber_id = 0 and document = 0;";

		final List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(sql);
		if (!result.isEmpty()) {
			// If several headers match, only the id in the first returned row is used. With no
			// match, the result is an empty list.
			final var table = BookingManagerImpl.getInstance().getTable(appctx, (Long)result.get(0).get(0));
			// Load the table's data and get back compressed data
			final var tabledata = compressionManager.getCompressedData(appctx, table.getData(appctx));
			if (tabledata != null) {
				for (final var td : tabledata) {
					final Dataset ds;
					// A line carrying an article with a non-zero id becomes an article row, and a
					// line with a non-null reference id is additionally flagged as a tender. Every
					// other line is reported only by its finance type.
					if (td.getArticle() != null && td.getArticle().getId() != 0) {
						ds = factory.createDatasetWithType("report.opentable.article");
						ds.setFinanceNumber(td.getFinanceType().getNumber());
						ds.setFinanceName(td.getFinanceType().getName());
						ds.setArticleNumber(td.getArticle().getNumber());
						ds.setArticleName(td.getArticle().getName());
						ds.setArticleCount(td.getCount());
						if(td.getReferenceId()!=null) {
							ds.setIsTender(true);
						}
					} else {
						ds = factory.createDatasetWithType("report.opentable.finance");
						ds.setFinanceNumber(td.getFinanceType().getNumber());
						ds.setFinanceName(td.getFinanceType().getName());
					}
					// The balance is set for both row kinds.
					ds.setBalance(td.getBalance());
					rows.add(ds);
				}
			}
		}

		return rows;
	}

}
