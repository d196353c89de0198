/*
 * Builds the rows of a sales-by-category report. One SQL query sums the balance of sales lines per
 * gross category and category, and the result rows become typed datasets. The output starts with a
 * date-criteria dataset and then a waiter-criteria dataset when a waiter is given. Next comes each
 * gross-category header followed by its categories, and a total closes the list. The query reads
 * the live table data when the time-span tool returns no date clause and the archive tables
 * otherwise. Either way it counts only lines of the context's organization whose finance category
 * type is SALES.
 */
package amadeus.branch.reporting.tools.category;

import amadeus.branch.Waiter;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.reporting.tools.AbstractReportDataSource;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.crm.profile.NaturalPerson;
import amadeus.jaxb.model.Dataset;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless singleton: each call builds its own formatter, maps and list, so the shared instance
 * carries no data from one report to the next.
 */
public final class CategoryReportDataSource extends AbstractReportDataSource {
	
	private static final CategoryReportDataSource INSTANCE = new CategoryReportDataSource();
	
	private CategoryReportDataSource () {}
	
	public static CategoryReportDataSource getInstance() {
		return INSTANCE;
	}

	@Override
	public List<Dataset> getReportData(ApplicationContext appctx, Date dateFrom, Date dateUntil, Waiter waiter, Map<String, String> queryParams, Criteria documentcriteria) {
		final List<Dataset> datasets = new ArrayList<Dataset>();
		// The formatter is used only for the date-criteria dataset, never for the query, which
		// gets its dates from the time-span tool.
		final SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat());
		String sql;
		final String dateClause = TimeSpanTool.getInstance().getDateClause(appctx, "tableheaders.bookdate", dateFrom, dateUntil);
		// With no waiter this stays null and the query is not restricted by waiter at all.
		final String waiterClause = (waiter != null) ? "(tabledata.waiter_id = "+waiter.getId()+")" : null;
		// The LIMIT parameter is trimmed to null when blank; only an all-digit value survives, so
		// " 50 " becomes " LIMIT 50" and "10;x" or "abc" adds nothing.
		String limit = (((queryParams != null) && (queryParams.get("LIMIT") != null)) ? StringUtils.trimToNull(queryParams.get("LIMIT")) : null);
		limit = (limit != null && StringUtils.isNumeric(limit)) ? " LIMIT "+limit : "";
		// A null date clause selects the live TableData/TableHeaders tables; a non-null one is
		// prepended to the WHERE of a query over the archive tables.
		if (dateClause == null) {
			sql = "SELECT "+
					"grosscategories.number, "+
					"grosscategories.name, "+
					"categories.number, "+
					"categories.name, "+
					"SUM(tabledata.balance) "+
					"FROM ((((((DetailCategories detailcategories JOIN Categories categories ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id)) "+
					"JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id)) "+
					"JOIN SalesArticles salesarticles ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) "+
					"JOIN TableData tabledata ON (tabledata.article_id = salesarticles.id) AND (tabledata.organization_id = salesarticles.organization_id)) "+
					"JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)) "+
					"JOIN FinanceTypes financetypes ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) "+
					"JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id) "+
					"WHERE (tabledata.organization_id = "+appctx.getOrganizationId()+") "+
					"AND (financecategories.cattype = 'SALES') "+
					((waiterClause != null) ? "AND "+waiterClause+" " : "")+
					"GROUP BY grosscategories.number, categories.number "+
					"ORDER BY grosscategories.number ASC, categories.number ASC"+
					limit+
					";";
		} else {
			// Archive lines link to their header through tableheaderarchive_id rather than through
			// the header id used by the live query.
			sql = "SELECT "+
					"grosscategories.number, "+
					"grosscategories.name, "+
					"categories.number, "+
					"categories.name, "+
					"SUM(tabledata.balance) "+
					"FROM ((((((DetailCategories detailcategories JOIN Categories categories ON (detailcategories.organization_id = categories.organization_id) AND (detailcategories.category_id = categories.id)) "+
					"JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id)) "+
					"JOIN SalesArticles salesarticles ON (salesarticles.organization_id = detailcategories.organization_id) AND (salesarticles.detailcategory_id = detailcategories.id)) "+
					"JOIN TableDataArchive tabledata ON (tabledata.article_id = salesarticles.id) AND (tabledata.organization_id = salesarticles.organization_id)) "+
					"JOIN TableHeaderArchive tableheaders ON (tabledata.tableheaderarchive_id = tableheaders.tableheaderarchive_id) AND (tabledata.organization_id = tableheaders.organization_id)) "+
					"JOIN FinanceTypes financetypes ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) "+
					"JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id) "+
					"WHERE "+dateClause+" AND (tabledata.organization_id = "+appctx.getOrganizationId()+") "+
					"AND (financecategories.cattype = 'SALES') "+
					((waiterClause != null) ? "AND "+waiterClause+" " : "")+
					"GROUP BY grosscategories.number, categories.number "+
					"ORDER BY grosscategories.number ASC, categories.number ASC"+
					limit+
					";";
		}
		// Each row holds gross-category number, gross-category name, category number, category
		// name and summed balance, in that order, and the loop below reads them by those indices.
		final List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(sql);
		// Statics date
		Dataset dataset = this.factory.createDatasetWithType("report.category.datecriteria");
		// A missing end date reuses the start date, and with no start date both ends show the
		// organization's business date, so the criteria dataset always has two dates.
		if (dateFrom != null) {
			dataset.setDateFrom(sdf.format(dateFrom));
			if (dateUntil != null) {
				dataset.setDateUntil(sdf.format(dateUntil));
			} else {
				dataset.setDateUntil(sdf.format(dateFrom));
			}
		} else {
			dataset.setDateFrom(sdf.format(appctx.getOrganization().getBusinessDate()));
			dataset.setDateUntil(sdf.format(appctx.getOrganization().getBusinessDate()));
		}
		datasets.add(dataset);
		
		// Statics waiter
		if (waiter != null) {
			// The dataset variable is reused here after the date dataset was already added, so the
			// earlier one stays in the list unchanged.
			dataset = this.factory.createDatasetWithType("report.category.waitercriteria");
			dataset.setWaiterNumber(waiter.getNumber());
			dataset.setWaiterName(waiter.getName());
			final NaturalPerson p = waiter.getPerson(appctx);
			dataset.setWaiterPersonNumber(p.getNumber());
			dataset.setWaiterPersonFirstname(p.getFirstName());
			dataset.setWaiterPersonMiddlename(p.getMiddleName());
			dataset.setWaiterPersonLastname(p.getLastName());
			datasets.add(dataset);
		}

		// Data
		final Map<Integer, Map<Integer, Dataset>> mapGrossCat = new HashMap<Integer, Map<Integer, Dataset>>();
		// Running balances kept apart from the datasets and written into them only after every row
		// is read.
		final Map<Integer, Long> balancegrosscat = new HashMap<Integer, Long>();
		final Map<Integer, Long> balancecat = new HashMap<Integer, Long>();
		Integer grossnr, catnr;
		String catName;
		long balance;
		Long totalSum = 0L;
		for (List<Object> line : result) {
			// Rows without a gross-category number are dropped before any sum, so they count
			// neither in the group totals nor in the grand total.
			if (line.get(0) == null) {
				continue;
			}
			grossnr = (Integer)line.get(0);
			catnr = (Integer)line.get(2);
			catName = (String)line.get(3);
			// SUM arrives as a BigDecimal; longValue discards any fractional part.
			balance = ((BigDecimal)line.get(4)).longValue();
			
			totalSum = totalSum + balance;
			
			// Rows for gross category 1 with balances 300 and 200 leave 500 here; a first row
			// simply stores its own balance.
			balancegrosscat.put(grossnr, (balancegrosscat.containsKey(grossnr)) ? balancegrosscat.get(grossnr)+balance : balance);
			balancecat.put(catnr, (balancecat.containsKey(catnr)) ? balancecat.get(catnr)+balance : balance);
			
			if (mapGrossCat.containsKey(grossnr)) {
				final Map<Integer, Dataset> grosdetmap = mapGrossCat.get(grossnr);
				// A category already seen only adds to the sums above and creates no second
				// dataset.
				if (grosdetmap.containsKey(catnr)) {
					continue;
				} else {
					final Dataset rowcat = this.factory.createDatasetWithType("report.category.category");
					rowcat.setCategoryNumber(catnr);
					rowcat.setCategoryName(catName);
					grosdetmap.put(catnr, rowcat);
					mapGrossCat.put(grossnr, grosdetmap);
				}
			} else {
				// The first row of a gross category creates its header and the dataset for that
				// row's category together.
				dataset = this.factory.createDatasetWithType("report.category.grosscategory");
				dataset.setGrosscategoryNumber(grossnr);
				dataset.setGrosscategoryName((String)line.get(1));
				
				final Map<Integer, Dataset> mapCat = new HashMap<Integer, Dataset>();
				mapCat.put(-1, dataset);
				final Dataset reportCategoryCategory = this.factory.createDatasetWithType("report.category.category");
				reportCategoryCategory.setCategoryNumber(catnr);
				reportCategoryCategory.setCategoryName(catName);
				mapCat.put(catnr, reportCategoryCategory);
				
				mapGrossCat.put(grossnr, mapCat);
			}
		}
		Map<Integer, Dataset> map;
		Dataset main;
		Dataset ds;
		for (Entry<Integer, Map<Integer, Dataset>> entryGrosscat : mapGrossCat.entrySet()) {
			map = entryGrosscat.getValue();
			// The header is taken from slot -1 before removal, so the inner loop below sees only
			// category datasets.
			main = map.get(-1);
			main.setGrosscategoryBalance(balancegrosscat.get(entryGrosscat.getKey()));
			datasets.add(main);
			map.remove(-1);
			for (Entry<Integer, Dataset> entryCat : map.entrySet()) {
				ds = entryCat.getValue();
				// Each category dataset receives the balance accumulated for its category number
				// over all counted rows.
				ds.setCategoryBalance(balancecat.get(entryCat.getKey()));
				datasets.add(ds);
			}
		}
		// The total is the sum of every counted row's balance, equal to the sum of all
		// gross-category balances.
		dataset = this.factory.createDatasetWithType("report.category.total");
		dataset.setTotalBalance(totalSum);
		datasets.add(dataset);
		return datasets;
	}
}
