/*
 * Builds the site sales report: sales are summed per site, either from live table data or, when a
 * date range applies, from the archive tables. After each site's dataset, getReportData inserts
 * two top-ten seller blocks from getSellerData, one ranked by quantity and one by balance. It
 * passes along the same date clause and waiter clause, so the seller figures follow the site
 * filter. A shared singleton holds no per-call state, and each call builds its own result list.
 */
package amadeus.branch.reporting.tools.site;

import amadeus.branch.Waiter;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.reporting.tools.AbstractReportDataSource;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.model.Dataset;
import amadeus.tools.MathImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class SiteReportDataSource extends AbstractReportDataSource {

	/**
	 * Instance of SiteReportDataSource.
	 */
	private final static SiteReportDataSource INSTANCE = new SiteReportDataSource();

	/**
	 * Private constructor to prevent instance creation.
	 */
	private SiteReportDataSource() {
		super();
	}

	/**
	 * Instance getter method.
	 * @return instance of SiteReportDataSource
	 */
	public static SiteReportDataSource getInstance() {
		return SiteReportDataSource.INSTANCE;
	}

	@Override
	public List<Dataset> getReportData(final ApplicationContext appctx, final Date dateFrom, final Date dateUntil, final Waiter waiter, final Map<String, String> queryParams, final Criteria documentcriteria) {
		final var datasets = new ArrayList<Dataset>();

		// A null date clause means no range applies. Then every query reads the live
		// TableData/TableHeaders tables instead of the archive tables.
		final String dateClause = TimeSpanTool.getInstance().getDateClause(appctx, "tableheaders.bookdate", dateFrom, dateUntil);
		final String waiterClause = waiter != null ? "(tabledata.waiter_id = " + waiter.getId() + ")" : null;
		// The optional LIMIT parameter is trimmed to null when blank. For example, "  20 " becomes
		// "20".
		String limit = queryParams != null && queryParams.get("LIMIT") != null ? StringUtils.trimToNull(queryParams.get("LIMIT")) : null;
		// only numeric row counts/offsets are accepted
		limit = limit != null && limit.matches("\\d+(\\s*,\\s*\\d+)?") ? " LIMIT " + limit : "";

		final String sql;
		// Both branches return the same four columns, read by index below: site number, site name,
		// summed balance and site id. They also apply the same filters: the organization, SALES
		// categories only, and no captive-supply lines. The branches differ only in the source
		// tables and the leading date clause.
		if (dateClause == null) {
			// aktuelle Belegungen
			sql = 
				// SELECT-Anweisung
				"SELECT sites.number, sites.name, SUM(tabledata.balance), sites.id" + 
				// FROM-Anweisung
				" FROM (((TableData tabledata JOIN FinanceTypes financetypes ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)) JOIN Sites sites ON (tabledata.organization_id = sites.organization_id) AND (tabledata.site_id = sites.id)) " +
				" JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)" +
				// WHERE-Anweisung
				" WHERE (tabledata.captive_supply_fintype_id is null) AND (tabledata.organization_id = " + appctx.getOrganizationId() + ") AND (financecategories.cattype = 'SALES') " + (waiterClause != null ? "AND " + waiterClause + " " : "") +
				// GROUP BY -Anweisung
				"GROUP BY sites.number" +
				// ORDER BY-Anweisung
				" ORDER BY sites.number ASC" + limit + ";";
		} else {
			// archivierte Tische des gewählten Zeitraums
			sql = 
				// SELECT-Anweisung
				"SELECT sites.number, sites.name, SUM(tabledata.balance), sites.id" +
				// FROM-Anweisung
				" FROM (((TableDataArchive tabledata JOIN FinanceTypes financetypes ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) JOIN TableHeaderArchive tableheaders ON (tabledata.tableheaderarchive_id = tableheaders.tableheaderarchive_id) AND (tabledata.organization_id = tableheaders.organization_id)) JOIN Sites sites ON (tabledata.organization_id = sites.organization_id) AND (tabledata.site_id = sites.id)) " +
				" JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)" +
				// WHERE-Anweisung
				" WHERE " + dateClause + " AND (tabledata.captive_supply_fintype_id is null) AND (tabledata.organization_id = " + appctx.getOrganizationId() + ") AND (financecategories.cattype = 'SALES') " + (waiterClause != null ? "AND " + waiterClause + " " : "") +
				// GROUP BY -Anweisung
				"GROUP BY sites.number" +
				// ORDER BY-Anweisung
				" ORDER BY sites.number ASC" + limit + ";";
		}
		final List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(sql);
		long totalSum = 0;

		// The criteria datasets are added after the query has run but before any site row, so they
		// still open the list.
		datasets.add(createDatecriteria("report.site.datecriteria", dateFrom, dateUntil, appctx.getOrganization().getBusinessDate()));
		addWaiterCriteria(datasets, "report.site.waitercriteria", appctx, waiter);
		for (final var line : result) {
			if (line.get(0) == null) {
				continue;
			}

			final var dataset = factory.createDatasetWithType("report.site.site");
			// The site number goes through its string form and Integer.parseInt, so any value that
			// is not an integer throws a NumberFormatException.
			dataset.setSiteNumber(Integer.parseInt(String.valueOf(line.get(0))));
			dataset.setSiteName((String) line.get(1));
			// Both the site balance and the total take the truncated long of the summed
			// BigDecimal.
			dataset.setSiteBalance(((java.math.BigDecimal) line.get(2)).longValue());
			totalSum +=  ((java.math.BigDecimal) line.get(2)).longValue();
			datasets.add(dataset);
			// Add the top sellers of the current site, by count and by balance
			datasets.addAll(getInstance().getSellerData(appctx, ((Integer) line.get(3)).intValue(), dateClause, waiterClause, true));
			datasets.addAll(getInstance().getSellerData(appctx, ((Integer) line.get(3)).intValue(), dateClause, waiterClause, false));
		}
		// The single total closes the list after all site and seller blocks.
		final var dataset = factory.createDatasetWithType("report.site.total");
		dataset.setTotalBalance(totalSum);
		datasets.add(dataset);

		return datasets;
	}

	/**
	 * Method getSellerData - gets the ten top sellers of a given site, ordered by count or by balance.
	 * @param appctx {@link ApplicationContext}
	 * @param siteId int
	 * @param dateClause {@link String}
	 * @param waiterClause {@link String}
	 * @param byCount boolean
	 * @return {@link List}
	 */
	public List<Dataset> getSellerData(final ApplicationContext appctx, final int siteId, final String dateClause, final String waiterClause, final boolean byCount) {
		final var rows = new ArrayList<Dataset>();
		// The number format returned here is used only to render each article balance below.
		final String format = getFormat(appctx);

		final List<List<Object>> details;
		// The quantity is each line's count weighted by its finance type's clearing factor, so 3
		// items at factor 2 count as 6. Tender articles are excluded. Rows are sorted descending
		// on the selected alias and cut to the first ten.
		if (dateClause == null) {
			// aktuelle Belegungen
			details = appctx.getPersistencySession().executeJdbcQueryArray(
					// SELECT-Anweisung
					"SELECT salesarticles.number, salesarticles.name, SUM(tabledata.count * financetypes.clearing_factor) AS count, SUM(tabledata.balance) AS balance" +
					// FROM-Anweisung
					" FROM ((((TableData tabledata JOIN SalesArticles salesarticles ON (tabledata.article_id = salesarticles.id) AND (tabledata.organization_id = salesarticles.organization_id)) JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)) JOIN FinanceTypes financetypes ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)) JOIN Sites sites ON (tabledata.organization_id = sites.organization_id) AND (tabledata.site_id = sites.id)" +
					// WHERE-Anweisung
					" WHERE (tabledata.organization_id = " + appctx.getOrganizationId() + ") AND (financecategories.cattype = 'SALES') AND (tabledata.site_id = " + siteId + ") AND (tabledata.captive_supply_fintype_id is null) AND (salesarticles.type <> 'TENDER')" + (waiterClause != null ? " AND " + waiterClause : "") +
					// GROUP BY -Anweisung
					" GROUP BY salesarticles.number" +
					// ORDER BY-Anweisung
					" ORDER BY " + (byCount ? "count" : "balance") + " DESC LIMIT 0,10;");
		} else {
			// archivierte Tische des gewählten Zeitraums
			details = appctx.getPersistencySession().executeJdbcQueryArray(
					// SELECT-Anweisung
					"SELECT salesarticles.number, salesarticles.name, SUM(tabledata.count * financetypes.clearing_factor) AS count, SUM(tabledata.balance) AS balance" +
					// FROM-Anweisung
					" FROM ((((TableDataArchive tabledata JOIN SalesArticles salesarticles ON (tabledata.article_id = salesarticles.id) AND (tabledata.organization_id = salesarticles.organization_id)) JOIN TableHeaderArchive tableheaders ON (tabledata.tableheaderarchive_id = tableheaders.tableheaderarchive_id) AND (tabledata.organization_id = tableheaders.organization_id)) JOIN FinanceTypes financetypes ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)) JOIN Sites sites ON (tabledata.organization_id = sites.organization_id) AND (tabledata.site_id = sites.id)" +
					// WHERE-Anweisung
					" WHERE " + dateClause + " AND (tabledata.organization_id = " + appctx.getOrganizationId() + ") AND (financecategories.cattype = 'SALES') AND (tabledata.captive_supply_fintype_id is null) AND (tabledata.site_id = " + siteId + ") AND (salesarticles.type <> 'TENDER')" + (waiterClause != null ? " AND " + waiterClause : "") +
					// GROUP BY-Anweisung
					" GROUP BY salesarticles.number" +
					// ORDER BY-Anweisung
					" ORDER BY " + (byCount ? "count" : "balance") + " DESC LIMIT 0,10;");
		}

		// The header is added before the rows and only receives its totals after the loop. This
		// works because the list holds a reference to the same object.
		final var header = factory.createDatasetWithType("report.site.seller." + (byCount ? "count" : "balance") + ".header");
		rows.add(header);

		long totalCount = 0;
		long totalBalance = 0;
		// With no detail rows, the block consists of the header alone, with zero totals.
		for (final var detail : details) {
			final var row = factory.createDatasetWithType("report.site.seller." + (byCount ? "count" : "balance"));
			row.setArticleNumber(Integer.parseInt(String.valueOf(detail.get(0))));
			row.setArticleName((String) detail.get(1));
			row.setArticleCount(((BigDecimal) detail.get(2)).longValue());
			totalCount += ((java.math.BigDecimal) detail.get(2)).longValue();
			// The row balance is converted with the organization's format, while totalBalance
			// accumulates the raw long value. For example, two rows of 1250 and 830 give a header
			// total of 2080.
			row.setArticleBalance(MathImpl.getInstance().convert(Long.valueOf(((java.math.BigDecimal) detail.get(3)).longValue()), format));
			totalBalance += ((java.math.BigDecimal) detail.get(3)).longValue();
			rows.add(row);
		}
		header.setTotalCount(totalCount);
		header.setTotalBalance(totalBalance);

		return rows;
	}

}
