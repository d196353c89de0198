/*
 * Produces one journal dataset per booked table line, newest first, optionally filtered by waiter
 * and by table number. A single joined query fetches each line with its header, article, finance
 * type and category, VAT, sort order and price level. It also fetches the waiter and the master
 * waiter together with their persons. Each result row is then copied field by field into a
 * dataset. The query uses the live tables when the time-span tool returns no date clause and the
 * archive tables otherwise. The short overload passes no table number.
 */
package amadeus.branch.reporting.tools.journal;

import amadeus.branch.Waiter;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.reporting.tools.AbstractReportDataSource;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.model.Dataset;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless singleton; all per-report values live in locals, so the shared instance keeps nothing
 * between calls.
 */
public final class JournalReportDataSource extends AbstractReportDataSource {
	
	private static final JournalReportDataSource INSTANCE = new JournalReportDataSource();
	
	private JournalReportDataSource () {}
	
	public static JournalReportDataSource getInstance() {
		return INSTANCE;
	}

	@Override
	public List<Dataset> getReportData(ApplicationContext appctx, Date dateFrom, Date dateUntil, Waiter waiter, Map<String, String> queryParams, Criteria documentcriteria) {
		// A null table number drops the table filter entirely, leaving date, organization and the
		// optional waiter as the only filters.
		return this.getReportData(appctx, dateFrom, dateUntil, waiter, queryParams, null, documentcriteria);
	}
	
	public List<Dataset> getReportData(ApplicationContext appctx, Date dateFrom, Date dateUntil, Waiter waiter, Map<String, String> queryParams, String tableNumber, Criteria documentcriteria) {
		String dateClause = TimeSpanTool.getInstance().getDateClause(appctx, "tableheaders.bookdate", dateFrom, dateUntil);
		// Null when no waiter is given, in which case lines of every waiter are listed.
		String waiterClause = (waiter != null) ? "(tabledata.waiter_id = "+waiter.getId()+")" : null;
		// Only an all-digit LIMIT value after trimming adds a clause: " 20 " gives " LIMIT 20",
		// while "abc" gives an empty string and no limit.
		String limit = (((queryParams != null) && (queryParams.get("LIMIT") != null)) ? StringUtils.trimToNull(queryParams.get("LIMIT")) : null);
		limit = (limit != null && StringUtils.isNumeric(limit)) ? " LIMIT "+limit : "";
		// Backslashes and quotes doubled so the table number stays inside its SQL literal
		String escapedTableNumber = (tableNumber != null) ? tableNumber.replace("\\", "\\\\").replace("'", "''") : null;
		String sql;
		// Without a date clause the live TableData/TableHeaders tables are queried; otherwise the
		// same select runs over the archive tables with the clause at the start of WHERE.
		if (dateClause == null) {
			sql = "SELECT "+
			"tableheaders.bookdate, "+
			"tabledata.bookdatetime, "+
			"tableheaders.table_number, "+
			"salesarticles.number, "+
			"tabledata.articlename, "+
			"tabledata.count, "+
			"tabledata.amount, "+
			"tabledata.price_per_unit, "+
			"tabledata.balance, "+
			"financetypes.number, "+
			"financetypes.name, "+
			"financecategories.number, "+
			"financecategories.name, "+
			"vats.number, "+
			"vats.name, "+
			"sortorders.number, "+
			"sortorders.name, "+
			"pricelevels.number, "+
			"pricelevels.name, "+
			"waiters.number, "+
			"waiters.name, "+
			"naturalpersons.number, "+
			"naturalpersons.first_name, "+
			"naturalpersons.middle_name, "+
			"naturalpersons.last_name, "+
			"waiters_1.number, "+
			"waiters_1.name, "+
			"naturalpersons_1.number, "+
			"naturalpersons_1.first_name, "+
			"naturalpersons_1.middle_name, "+
			"naturalpersons_1.last_name, "+
			"tabledata.id, "+
			"tabledata.reference_id, "+
			"tableheaders.zcount "+
			"FROM ((((((((((TableData tabledata JOIN FinanceTypes financetypes ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) "+
			"JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)) "+
			"JOIN SalesArticles salesarticles ON (tabledata.article_id = salesarticles.id) AND (tabledata.organization_id = salesarticles.organization_id)) "+
			"JOIN Vats vats ON (tabledata.vat_id = vats.id) AND (tabledata.organization_id = vats.organization_id)) "+
			"JOIN SortOrders sortorders ON (tabledata.sortorder_id = sortorders.id) AND (tabledata.organization_id = sortorders.organization_id)) "+
			"JOIN PriceLevels pricelevels ON (pricelevels.organization_id = tabledata.organization_id) AND (pricelevels.id = tabledata.pricelevel_id)) "+
			"JOIN Waiters waiters ON (waiters.organization_id = tabledata.organization_id) AND (waiters.id = tabledata.waiter_id)) "+
			"JOIN NaturalPersons naturalpersons ON (naturalpersons.organization_id = tabledata.organization_id) AND (naturalpersons.id = tabledata.waiterperson_id)) "+
			"JOIN Waiters waiters_1 ON (waiters_1.organization_id = tabledata.organization_id) AND (waiters_1.id = tabledata.masterwaiter_id)) "+
			"JOIN NaturalPersons naturalpersons_1 ON (naturalpersons_1.organization_id = tabledata.organization_id) AND (naturalpersons_1.id = tabledata.masterwaiterperson_id)) "+
			"JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id) "+
			"WHERE (tabledata.organization_id = "+appctx.getOrganizationId()+") "+
			((tableNumber != null) ? "AND tableheaders.table_number = '"+escapedTableNumber+"'" : "")+" "+
			((waiterClause != null) ? "AND "+waiterClause+" " : "")+
			"ORDER BY tableheaders.bookdate DESC, tabledata.bookdatetime DESC"+limit+";";
		} else {
			// Archive lines join their header through tableheaderarchive_id instead of the header
			// id used in the live query.
			sql = "SELECT "+
			"tableheaders.bookdate, "+
			"tabledata.bookdatetime, "+
			"tableheaders.table_number, "+
			"salesarticles.number, "+
			"tabledata.articlename, "+
			"tabledata.count, "+
			"tabledata.amount, "+
			"tabledata.price_per_unit, "+
			"tabledata.balance, "+
			"financetypes.number, "+
			"financetypes.name, "+
			"financecategories.number, "+
			"financecategories.name, "+
			"vats.number, "+
			"vats.name, "+
			"sortorders.number, "+
			"sortorders.name, "+
			"pricelevels.number, "+
			"pricelevels.name, "+
			"waiters.number, "+
			"waiters.name, "+
			"naturalpersons.number, "+
			"naturalpersons.first_name, "+
			"naturalpersons.middle_name, "+
			"naturalpersons.last_name, "+
			"waiters_1.number, "+
			"waiters_1.name, "+
			"naturalpersons_1.number, "+
			"naturalpersons_1.first_name, "+
			"naturalpersons_1.middle_name, "+
			"naturalpersons_1.last_name, "+
			"tabledata.id, "+
			"tabledata.reference_id, "+
			"tableheaders.zcount "+
			"FROM ((((((((((TableDataArchive tabledata JOIN FinanceTypes financetypes ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) "+
			"JOIN TableHeaderArchive tableheaders ON (tabledata.tableheaderarchive_id = tableheaders.tableheaderarchive_id) AND (tabledata.organization_id = tableheaders.organization_id)) "+
			"JOIN SalesArticles salesarticles ON (tabledata.article_id = salesarticles.id) AND (tabledata.organization_id = salesarticles.organization_id)) "+
			"JOIN Vats vats ON (tabledata.vat_id = vats.id) AND (tabledata.organization_id = vats.organization_id)) "+
			"JOIN SortOrders sortorders ON (tabledata.sortorder_id = sortorders.id) AND (tabledata.organization_id = sortorders.organization_id)) "+
			"JOIN PriceLevels pricelevels ON (pricelevels.organization_id = tabledata.organization_id) AND (pricelevels.id = tabledata.pricelevel_id)) "+
			"JOIN Waiters waiters ON (waiters.organization_id = tabledata.organization_id) AND (waiters.id = tabledata.waiter_id)) "+
			"JOIN NaturalPersons naturalpersons ON (naturalpersons.organization_id = tabledata.organization_id) AND (naturalpersons.id = tabledata.waiterperson_id)) "+
			"JOIN Waiters waiters_1 ON (waiters_1.organization_id = tabledata.organization_id) AND (waiters_1.id = tabledata.masterwaiter_id)) "+
			"JOIN NaturalPersons naturalpersons_1 ON (naturalpersons_1.organization_id = tabledata.organization_id) AND (naturalpersons_1.id = tabledata.masterwaiterperson_id)) "+
			"JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id) "+
			"WHERE "+dateClause+" AND (tabledata.organization_id = "+appctx.getOrganizationId()+") "+
			((tableNumber != null) ? "AND tableheaders.table_number = '"+escapedTableNumber+"'" : "")+" "+
			((waiterClause != null) ? "AND "+waiterClause+" " : "")+
			"ORDER BY tableheaders.bookdate DESC, tabledata.bookdatetime DESC"+limit+";";
		}
		// Row columns arrive as 0 header book date, 1 line booking timestamp, 2 table number, 3
		// and 4 article, 5 to 8 count, amount, unit price and balance, 9 to 30 the joined numbers,
		// names and persons, then 31 line id, 32 reference id and 33 zcount. Any change to the
		// select list must move the indices below with it.
		final List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(sql);
		final List<Dataset> datasets = new ArrayList<Dataset>();
		int yy;
		int month;
		int dd;
		int hh;
		int mm;
		int ss;
		// Every row becomes a dataset with no filtering here, so LIMIT caps the number of journal
		// entries directly.
		for (List<Object> line : result) {
			final Dataset dataset = this.factory.createDatasetWithType("journal.data");
			// The calendar uses the JVM default locale and time zone, so the date and time fields
			// below are read in that zone.
			Calendar d = new GregorianCalendar(Locale.getDefault());
			d.setTime((Date)line.get(1));
			hh = d.get(Calendar.HOUR_OF_DAY);
			mm = d.get(Calendar.MINUTE);
			ss = d.get(Calendar.SECOND);
			yy = d.get(Calendar.YEAR);
			// Calendar months are zero-based, hence the +1; month 0 becomes "01" after the padding
			// below.
			month = d.get(Calendar.MONTH)+1;
			dd = d.get(Calendar.DAY_OF_MONTH);
			// Fields below 10 are padded by hand, so hour 9, minute 5, second 7 become "09:05:07",
			// "09:05" and "09".
			dataset.setBookDate(String.valueOf(yy+"-"+((month < 10) ? "0"+month : month)+"-"+((dd < 10) ? "0"+dd : dd)));
			dataset.setBookTime(String.valueOf(((hh < 10) ? "0"+hh : hh)+":"+((mm < 10) ? "0"+mm : mm)+":"+((ss < 10) ? "0"+ss : ss)));
			dataset.setBookTimeMinute(String.valueOf(((hh < 10) ? "0"+hh : hh)+":"+((mm < 10) ? "0"+mm : mm)));
			dataset.setBookTimeHour(String.valueOf(((hh < 10) ? "0"+hh : hh)));
			dataset.setTableNumber((String)line.get(2));
			// Going through String.valueOf lets parseInt accept whatever integer type the driver
			// returns, provided the value fits an int; a null column would become "null" and throw
			// NumberFormatException.
			dataset.setArticleNumber(Integer.parseInt(String.valueOf(line.get(3))));
			dataset.setArticleName((String)line.get(4));
			dataset.setCount(String.valueOf(line.get(5)));
			// These casts expect the driver to return Long for amount, unit price and balance; any
			// other type throws ClassCastException.
			dataset.setAmount((Long)line.get(6));
			dataset.setPriceperunit((Long)line.get(7));
			dataset.setBalance((Long)line.get(8));
			dataset.setFinancetypeNumber(Integer.parseInt(String.valueOf(line.get(9))));
			dataset.setFinancetypeName((String)line.get(10));
			dataset.setFinancecategoryNumber(Integer.parseInt(String.valueOf(line.get(11))));
			dataset.setFinancecategoryName((String)line.get(12));
			dataset.setVatNumber(Integer.parseInt(String.valueOf(line.get(13))));
			dataset.setVatName((String)line.get(14));
			dataset.setSortorderNumber(Integer.parseInt(String.valueOf(line.get(15))));
			dataset.setSortorderName((String)line.get(16));
			dataset.setPricelevelNumber(Integer.parseInt(String.valueOf(line.get(17))));
			dataset.setPricelevelName((String)line.get(18));
			dataset.setWaiterNumber(Integer.parseInt(String.valueOf(line.get(19))));
			dataset.setWaiterName((String)line.get(20));
			dataset.setWaiterPersonNumber(Integer.parseInt(String.valueOf(line.get(21))));
			dataset.setWaiterPersonFirstname((String)line.get(22));
			dataset.setWaiterPersonMiddlename((String)line.get(23));
			dataset.setWaiterPersonLastname((String)line.get(24));
			dataset.setMasterwaiterNumber(Integer.parseInt(String.valueOf(line.get(25))));
			dataset.setMasterwaiterName((String)line.get(26));
			dataset.setMasterwaiterPersonNumber(Integer.parseInt(String.valueOf(line.get(27))));
			dataset.setMasterwaiterPersonFirstname((String)line.get(28));
			dataset.setMasterwaiterPersonMiddlename((String)line.get(29));
			dataset.setMasterwaiterPersonLastname((String)line.get(30));
			dataset.setTabledataId(String.valueOf(line.get(31)));
			// Lines without a reference get 0 instead of null.
			dataset.setTabledataRefid((null == line.get(32)) ? 0L : Long.valueOf(String.valueOf(line.get(32))));
			dataset.setZcount(String.valueOf(line.get(33)));
			// The same calendar is reused for the header's book date, which becomes the business
			// date, kept separate from the line's own booking timestamp used above.
			d.setTime((Date)line.get(0));
			yy = d.get(Calendar.YEAR);
			month = d.get(Calendar.MONTH)+1;
			dd = d.get(Calendar.DAY_OF_MONTH);
			dataset.setBusinessdate(String.valueOf(yy+"-"+((month < 10) ? "0"+month : month)+"-"+((dd < 10) ? "0"+dd : dd)));
			datasets.add(dataset);
		}
		return datasets;
	}
}
