/*
 * Builds the dataset list for the finance report: criteria rows, per-category and per-finance-type
 * balances with gross, net and tax breakdowns for sales categories, a grand total, an optional
 * provision summary and a per-waiter bill listing. getReportData picks the live
 * TableData/TableHeaders tables or the archive tables by whether a date clause exists. It then
 * runs two aggregate queries and walks their ordered rows, emitting a category header before each
 * category's type rows. Sales breakdown rows are buffered and flushed when a category closes, then
 * condenseSalesByVat merges them by VAT factor. provisionFree and billPayments run their own
 * queries on the same table choice and their datasets are appended last.
 */
package amadeus.branch.reporting.tools.finance;

import amadeus.branch.Waiter;
import amadeus.branch.dao.WaiterDao;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.documents.criteria.InCriteria;
import amadeus.branch.documents.sectiongenerators.report.statistic.StatisticReportGenerator;
import amadeus.branch.reporting.tools.AbstractReportDataSource;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.jaxb.model.Dataset;
import amadeus.tools.MathImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class FinanceReportDataSource extends AbstractReportDataSource {

	/**
	 * Sole instance, created when the class loads; the private constructor keeps other code from
	 * creating more.
	 */
	private static final FinanceReportDataSource INSTANCE = new FinanceReportDataSource();

	private FinanceReportDataSource() {
		super();
	}
	
	public static FinanceReportDataSource getInstance() {
		return INSTANCE;
	}
	
	/**
	 *  gibt die daten der auswertung (header der reports) zurück
	 */
	@Override
	public List<Dataset> getReportData(ApplicationContext appctx, Date dateFrom, Date dateUntil, Waiter waiter, Map<String,String> queryParams, Criteria documentcriteria){
		
		List<Dataset> datasets = new ArrayList<Dataset>();
		// Number format from the base class; every MathImpl convert and divid call below is passed
		// this value.
		String format = getFormat(appctx);

		// Null when TimeSpanTool returns no restriction for the range, and that null decides every
		// later branch: live tables instead of archive tables, whether a provision summary is
		// built, and no date filter in the bill query.
		String dateClause = TimeSpanTool.getInstance().getDateClause(appctx, "tableheaders.bookdate", dateFrom, dateUntil);
		// This exact text is parsed again in provisionFree to recover the waiter id, so the prefix
		// and the closing parenthesis must stay as written.
		String waiterClause = waiter != null ? "(tabledata.waiter_id = " + waiter.getId() + ")" : null; 
		
		
		String sql;
		String sqlrabatt;
		
		// Stays null while the main queries are built and is filled from documentcriteria only
		// afterwards, so only billPayments receives it.
		String criterium=null;

		if (dateClause == null) {
			// Main query: one row per category, finance type and VAT number, summing balances,
			// counts and amount times unit price, with finance type number 26 left out; rows
			// arrive ordered by category, type and VAT factor, and the grouping loop below depends
			// on that order.
			sql = "SELECT financecategories.number, financecategories.name, financecategories.cattype, financetypes.number, financetypes.name, SUM(tabledata.balance), SUM(tabledata.count), vats.number, vats.name, vats.factor, SUM(tabledata.amount * tabledata.price_per_unit), tabledata.captive_supply_fintype_id "
				   + "FROM (((FinanceTypes financetypes "
				   + "JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)) "
				   + "JOIN TableData tabledata ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) "
				   + "JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id)) "
				   + "JOIN Vats vats ON (tabledata.vat_id = vats.id) AND (tabledata.organization_id = vats.organization_id) "
				   + "WHERE (tabledata.organization_id = " + appctx.getOrganizationId() + ") AND financetypes.number != 26 "
				   + (waiterClause != null ? " AND " + waiterClause + " " : "") 
				   + (StringUtils.trimToNull(criterium) != null ? " AND " + criterium + " " : "") 
				   + " GROUP BY financecategories.number, financetypes.number, vats.number "
				   + "ORDER BY financecategories.number ASC, financetypes.number ASC, vats.factor ASC;";
			// Second query covers rows with a captive supply finance type: FinanceTypes is joined
			// on that id instead of financetype_id, so the type and category columns describe the
			// captive supply type, and the count sums a row's count when financetype_id is 1 and
			// adds -1 for any other row.
			sqlrabatt = "SELECT financecategories.number, financecategories.name, financecategories.cattype"
					+ ", financetypes.number, financetypes.name, SUM(tabledata.balance)"
					+ ", SUM( CASE WHEN tabledata.financetype_id = 1 THEN tabledata.count ELSE -1 END),"
					+ " vats.number,  vats.name, vats.factor, SUM(tabledata.amount * tabledata.price_per_unit)" +
					", tabledata.captive_supply_fintype_id, tabledata.financetype_id"
					+ "  FROM((( TableData tabledata "
					+ "INNER JOIN Vats vats ON (tabledata.vat_id = vats.id) AND (tabledata.organization_id = vats.organization_id)) "  
					+ "INNER JOIN FinanceTypes financetypes "
					+ "ON  (tabledata.organization_id = financetypes.organization_id) AND (tabledata.captive_supply_fintype_id = financetypes.id)) "  
					+ " INNER JOIN FinanceCategories financecategories "  
					+ "ON(financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)) "  
					+ "INNER JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id)"  
					+ " AND (tabledata.organization_id = tableheaders.organization_id)  WHERE (tabledata.organization_id = " 
					+ appctx.getOrganizationId() + ") AND tabledata.captive_supply_fintype_id is NOT NULL "
					+ (waiterClause != null ? " AND " + waiterClause + " " : "") 
					+ " GROUP BY financecategories.number, tabledata.financetype_id,financetypes.number, vats.number"
					+ " ORDER BY financecategories.number ASC, financetypes.number ASC, vats.factor ASC";
			
		}
		else {
			// Same main query on TableDataArchive and TableHeaderArchive, joined on
			// tableheaderarchive_id and restricted by the date clause.
			sql = "SELECT financecategories.number, financecategories.name, financecategories.cattype, financetypes.number, financetypes.name, SUM(tabledata.balance), SUM(tabledata.count), vats.number, vats.name, vats.factor, SUM(tabledata.amount * tabledata.price_per_unit), tabledata.captive_supply_fintype_id "
				   + "FROM (((FinanceTypes financetypes "
				   + "JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)) "
				   + "JOIN TableDataArchive tabledata ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) "
				   + "JOIN TableHeaderArchive tableheaders ON (tabledata.tableheaderarchive_id = tableheaders.tableheaderarchive_id) AND (tabledata.organization_id = tableheaders.organization_id)) "
				   + "JOIN Vats vats ON (tabledata.vat_id = vats.id) AND (tabledata.organization_id = vats.organization_id) "
				   + "WHERE (tabledata.organization_id = " + appctx.getOrganizationId() + ") AND financetypes.number != 26 "
				   + "AND" + dateClause + " " 
				   + (waiterClause != null ? " AND " + waiterClause + " " : "") 
				   + (StringUtils.trimToNull(criterium) != null ? " AND " + criterium + " " : "") 
				   + " GROUP BY financecategories.number, financetypes.number, vats.number "
				   + "ORDER BY financecategories.number ASC, financetypes.number ASC, vats.factor ASC;";
			
			 
			// Archive form of the captive supply query, also limited by the date clause.
			sqlrabatt = "SELECT financecategories.number, financecategories.name, financecategories.cattype"
					+ ", financetypes.number, financetypes.name, SUM(tabledata.balance), SUM( CASE WHEN "
					+ "tabledata.financetype_id = 1 THEN tabledata.count ELSE -1 END), vats.number,  vats.name, vats.factor, " 
					+ "SUM(tabledata.amount * tabledata.price_per_unit), tabledata.captive_supply_fintype_id, tabledata.financetype_id "
					+ "FROM((( TableDataArchive tabledata "
					+ "INNER JOIN vats vats ON (tabledata.vat_id = vats.id) AND (tabledata.organization_id = vats.organization_id)) "  
					+ "INNER JOIN FinanceTypes financetypes "
					+ "ON  (tabledata.organization_id = financetypes.organization_id) AND (tabledata.captive_supply_fintype_id = financetypes.id)) "  
					+ "INNER JOIN FinanceCategories financecategories "  
					+ "ON(financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id)) "  
					+ "INNER JOIN TableHeaderArchive tableheaders ON (tabledata.tableheaderarchive_id = tableheaders.tableheaderarchive_id)"  
					+ " AND (tabledata.organization_id = tableheaders.organization_id)  WHERE (tabledata.organization_id = " 
					+ appctx.getOrganizationId() + ") AND tabledata.captive_supply_fintype_id is NOT NULL AND " + dateClause + " "
					+ (waiterClause != null ? " AND " + waiterClause + " " : "") 
					+ " GROUP BY financecategories.number, tabledata.financetype_id, financetypes.number, vats.number"
					+ " ORDER BY financecategories.number ASC, financetypes.number ASC, vats.factor ASC";
					
		}
		
		List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(sql);
		// Captive supply rows are appended after all main rows rather than merged in, so headers
		// open on each change of category number and a category that reappears in the second run
		// after other categories gets another header.
		result.addAll(appctx.getPersistencySession().executeJdbcQueryArray(sqlrabatt));

		// Holds the Netto header plus the gross, net and VAT rows of the current sales category
		// until that category closes, so they land after its finance type rows.
		List<Dataset> net = new ArrayList<Dataset>();

		Dataset dataset = null;

		// currentFCat is the category number of the previous row and currentFCatIndex the position
		// of its header in datasets, -1 before any header exists.
		int currentFCat = 0;
		int currentFCatIndex = -1;
		// fCatSum and fCatSumNet restart with each category; totalSum runs over the whole report.
		long fCatSum = 0;
		long fCatSumNet = 0;
		long totalSum = 0;
		// Last finance type written and its accumulated balance, used to fold further VAT rows of
		// the same sales type into one row.
		int prevFinTypeNbr = -1;
		long prevFinTypeBalance = 0;

		// Criteria rows come first, so the header positions recorded later are absolute indexes
		// into datasets.
		datasets.add(createDatecriteria("report.finance.datecriteria",dateFrom,dateUntil, appctx.getOrganization().getBusinessDate()));
		addWaiterCriteria(datasets,"report.finance.waitercriteria",appctx,waiter);
		
		for (List<Object> line : result) {
			// Create financecategory entries
			dataset = factory.createDatasetWithType("report.finance.financetype." + ((String)line.get(2)).toLowerCase());
			String type = (String)line.get(2);
			// A change of category closes the previous one: its header receives the summed balance
			// and any buffered sales rows are flushed behind its type rows, with the Netto header
			// at index 0 carrying the net sum.
			if (((Integer)line.get(0)) != currentFCat) {
				if (currentFCatIndex != -1) {
					datasets.get(currentFCatIndex).setFinancecategoryBalance(fCatSum);

					if (!net.isEmpty()) {
						net.get(0).setFinancecategoryBalance(fCatSumNet);
						for (Dataset n : net) {
							datasets.add(n);
						}
						net.clear();
					}
				}
				
				fCatSum = 0;
				fCatSumNet = 0;
				dataset.setFinancecategoryNumber(Integer.parseInt(String.valueOf(line.get(0))));
				dataset.setFinancecategoryName((String)line.get(1));
				dataset.setFinancecategoryType(type);
				dataset.setDatasetType("report.finance.financecategory." + ((String)line.get(2)).toLowerCase());
				// Index is taken before the add, so it points at this header.
				currentFCatIndex = datasets.size();
				datasets.add(dataset);

				if (dateFrom == null && dateUntil == null) {
					StatisticReportGenerator.getInstance().getReportDataTableTake(appctx , dateFrom, dateUntil, waiter, (Integer)line.get(3));
					StatisticReportGenerator.getInstance().getReportDataTableGive(appctx , dateFrom, dateUntil, waiter, (Integer)line.get(3));
				}
				if ("SALES".equals(type)) {
					dataset = factory.createDatasetWithType("report.finance.financecategory.sales.net");
					// Example: category 3 gives the Netto header the number 100000003, distinct
					// from the gross header's 3.
					dataset.setFinancecategoryNumber(100000000 + (Integer)line.get(0));
					dataset.setFinancecategoryName((String)line.get(1) + " Netto");
					dataset.setFinancecategoryType(type + "_NET");
					net.add(dataset);
				}
				currentFCat = ((Integer)line.get(0)).intValue();
				dataset = factory.createDatasetWithType("report.finance.financetype." + ((String)line.get(2)).toLowerCase());
			}
			
			// Category sum uses the stored balance and, only when that is zero, falls back to
			// amount times unit price converted with the report format.
			if(((java.math.BigDecimal)line.get(5)).longValue() != 0)
				fCatSum += ((java.math.BigDecimal)line.get(5)).longValue();
			else 
				fCatSum += (long) MathImpl.getInstance().convert(((java.math.BigDecimal)line.get(10)).longValue(), format);
			
			// Captive supply rows count toward their category but not toward the grand total,
			// which uses the stored balance only.
			if (!"CAPTIVE_SUPPLY".equals(type)) {
				totalSum += ((java.math.BigDecimal)line.get(5)).longValue();
			}
			
			// A sales line with the same type number as the last written row is another VAT rate
			// of that type: its balance is added to that row, which is the last element of
			// datasets because sales breakdown rows wait in net. Example: balances 500 then 300
			// leave one row showing 800.
			if ("SALES".equals(type) && ((Integer)line.get(3)).intValue() == prevFinTypeNbr) {
				dataset = datasets.get(datasets.size() - 1);		
				prevFinTypeBalance += ((java.math.BigDecimal)line.get(5)).longValue();
				dataset.setFinancetypeBalance(prevFinTypeBalance);
			}
			else {
				dataset.setFinancetypeNumber(Integer.parseInt(String.valueOf(line.get(3))));
				dataset.setFinancetypeName((String)line.get(4));
				// On a zero balance the fallback amount is stored here without the format
				// conversion the category sum applies.
				if(((java.math.BigDecimal)line.get(5)).longValue() != 0) {
					dataset.setFinancetypeBalance(((java.math.BigDecimal)line.get(5)).longValue());
					dataset.setFinancetypeBalanceRaw(((java.math.BigDecimal)line.get(5)).longValue());
				}
				else {
					dataset.setFinancetypeBalance(((java.math.BigDecimal)line.get(10)).longValue());
					dataset.setFinancetypeBalanceRaw(((java.math.BigDecimal)line.get(10)).longValue());
				}	
				
				// Count arrives as a database value and is parsed from its text form.
				dataset.setFinancetypeCount(Long.decode(String.valueOf(line.get(6))));
				dataset.setVat(String.valueOf(line.get(7)));
				datasets.add(dataset);
				// Remember this type and its starting balance for the merge branch above; here the
				// fallback is converted like the category sum.
				prevFinTypeNbr = ((Integer)line.get(3)).intValue();
				
				if(((java.math.BigDecimal)line.get(5)).longValue() != 0)
					prevFinTypeBalance = ((java.math.BigDecimal)line.get(5)).longValue();
				else
					prevFinTypeBalance = (long) MathImpl.getInstance().convert(((java.math.BigDecimal)line.get(10)).longValue(), format);
			}
			// Each sales line adds a gross, a net and a VAT row for its VAT rate to the buffer,
			// and its net share to the Netto header's sum.
			if ("SALES".equals(type)) {
				// Gross row keeps the stored balance; its entry number is the finance type number,
				// while the net and VAT rows use the VAT number.
				Dataset grossRow = factory.createDatasetWithType("report.finance.financetype.sales.gross");
				grossRow.setEntryNumber(Integer.parseInt(String.valueOf(line.get(3))));
				grossRow.setEntryName("Brutto " + (String)line.get(8));
				long sum = MathImpl.getInstance().divid(((java.math.BigDecimal)line.get(5)).longValue(), 
						(MathImpl.getInstance().convert(100d, format) + (Long)line.get(9)) / 100, format);
				grossRow.setEntryBalance(((java.math.BigDecimal)line.get(5)).longValue());
				grossRow.setEntryFactor((Long)line.get(9));
				grossRow.setEntryBalanceRaw(((java.math.BigDecimal)line.get(5)).longValue());
				net.add(grossRow);

				// Net value divides the balance by (converted 100 plus the VAT factor) over 100
				// through MathImpl.divid with the report format.
				Dataset netRow = factory.createDatasetWithType("report.finance.financetype.sales.net");
				netRow.setEntryNumber(Integer.parseInt(String.valueOf(line.get(7))));
				netRow.setEntryName("Netto " + (String)line.get(8));
				sum = MathImpl.getInstance().divid(((java.math.BigDecimal)line.get(5)).longValue(), 
						(MathImpl.getInstance().convert(100d, format) + (Long)line.get(9)) / 100, format);
				netRow.setEntryBalance(sum);
				netRow.setEntryFactor((Long)line.get(9));
				netRow.setEntryBalanceRaw(sum);
				net.add(netRow);
				
				Dataset vatRow = factory.createDatasetWithType("report.finance.financetype.sales.vat");
				vatRow.setEntryNumber(Integer.parseInt(String.valueOf(line.get(7))));
				vatRow.setEntryName("Steuer " + (String)line.get(8));
				// Tax is the balance minus that same net value, so gross equals net plus tax; a
				// balance of 1190 with a net result of 1000 gives 190.
				sum = ((java.math.BigDecimal)line.get(5)).longValue() - MathImpl.getInstance().divid(((java.math.BigDecimal)line.get(5)).longValue(), 
						(MathImpl.getInstance().convert(100d, format) + (Long)line.get(9)) / 100, format);
				vatRow.setEntryBalance(sum);
				vatRow.setEntryFactor((Long)line.get(9));
				vatRow.setEntryBalanceRaw(sum);
				net.add(vatRow);
				
				fCatSumNet += MathImpl.getInstance().divid(((java.math.BigDecimal)line.get(5)).longValue(), 
						(MathImpl.getInstance().convert(100d, format) + (Long)line.get(9)) / 100, format);
			}
		}

		// Closes the last category the same way a category change does inside the loop, because no
		// following row triggers it.
		if (currentFCatIndex != -1) {
			datasets.get(currentFCatIndex).setFinancecategoryBalance(fCatSum);
			if (!net.isEmpty()) {
				net.get(0).setFinancecategoryBalance(fCatSumNet);
				for (Dataset n : net) {
					datasets.add(n);
				}
				net.clear();
			}
		}
		
		// Merging by VAT factor runs before the total, provision and bill rows are added, so those
		// rows are never merged.
		datasets = condenseSalesByVat(appctx, datasets, format);

		// Total amount entry
		dataset = factory.createDatasetWithType("report.finance.total");
		// Grand total of the non-captive balances from both queries.
		dataset.setTotalBalance(totalSum);
		datasets.add(dataset);

		// Provision summary is built only for the live tables; the two calls differ only in
		// whether the waiter clause is passed, both pass no criterium, and a null result adds
		// nothing.
		if (dateClause == null) {
			if (waiterClause == null) {
					Dataset provisionDataset = provisionFree(appctx,dateClause,null,format, null);
					if(provisionDataset != null)
						datasets.add(provisionDataset);
			}
			else {
					Dataset provisionDataset = provisionFree(appctx,dateClause,waiterClause,format, null);
					if(provisionDataset != null)
							datasets.add(provisionDataset);
			} 
		}

		// criterium SFT /SFC
		if(documentcriteria != null && documentcriteria instanceof InCriteria) {
			List<Object> criteriasft = ((InCriteria)documentcriteria).getSet();
			// Field name picks which number column the IN list tests; any other field leaves
			// criterium null and the bill listing unfiltered.
			if("db.financetype.number".equals(((InCriteria)documentcriteria).getField())) {
				criterium = "(financetypes.number IN (";
			}
			else if("db.financecategory.number".equals(((InCriteria)documentcriteria).getField())) {
				criterium = "(financecategories.number IN (";
			}
			if(criterium != null) {
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				// Values 1 and 99 are skipped in the loop and written once ahead of the first
				// other value; a set iterated as 5, 1, 7 gives (financetypes.number IN (1, 99,
				// 5,7)). A value whose text is not an integer throws NumberFormatException out of
				// getReportData.
				for(Object c : criteriasft ) {
					// 1 and 99 are always part of the list
					if("1".equals(""+c) || "99".equals(""+c)) continue;
					if(first) {
						first = false;
						sb.append( "1, 99, " + new Integer(""+c));
					}
					else
						sb.append("," + new Integer(""+c));
				}
				criterium = criterium + sb.toString() + "))";
			}
		}

		// Bill rows are appended last; a null result, which billPayments also returns after any
		// exception, adds nothing.
		if (waiterClause == null) {
				List<Dataset> rs = billPayments(appctx,dateClause,null,format,criterium);
				if(rs != null)
						datasets.addAll(rs);
		}
		else {
				List<Dataset> rs = billPayments(appctx,dateClause,waiterClause,format,criterium);
				if(rs != null)
						datasets.addAll(rs);
		} 
		
		return datasets;
	}
	
	
	/**
	 * Sums provision-free and regular balances and counts over rows that carry an article, plus
	 * each row's provision share, into one report.finance.provision dataset, or returns null when
	 * the query yields no rows.
	 */
	private Dataset provisionFree(ApplicationContext appctx,String dateClause,String waiterclause,String format, String criterium) {
		
		StringBuilder sql = new StringBuilder();
		String cfree = "SUM(CASE WHEN tabledata.provision_free = 'Y' THEN tabledata.count ELSE 0 END) AS count_free, ";
		String c = "SUM(CASE WHEN tabledata.provision_free = 'N' THEN tabledata.count ELSE 0 END) AS count, ";
		String bfree = "SUM(CASE WHEN tabledata.provision_free = 'Y' THEN tabledata.balance ELSE 0 END) AS b_free, ";
		String b = "SUM(CASE WHEN tabledata.provision_free = 'N' THEN tabledata.balance ELSE 0 END) AS b, ";
		String join = " JOIN waiters waiters  ON     (tabledata.waiter_id = waiters.id)    AND (tabledata.organization_id = waiters.organization_id) AND (tabledata.article_id != '0')"; 
		String provbtto = "SUM(CASE WHEN tabledata.provision_free = 'N' THEN tabledata.balance/100*waiters.provision_percent ELSE 0 END) AS provbtto ";

		// Live branch applies the organization and article filters in the JOIN condition and adds
		// WHERE only when a waiter clause or criterium is present; the archive branch always has
		// WHERE because the date clause is required there.
		if(dateClause == null) {
			// Column order read below: 0 free balance, 1 regular balance, 2 free count, 3 regular
			// count, 4 provision percent, 5 finance type id, 6 waiter id, 7 captive supply type
			// id, 8 provision amount; the archive query adds the booking time as column 9.
			sql.append("SELECT SUM(CASE WHEN tabledata.provision_free = 'Y' THEN tabledata.balance ELSE 0 END) AS b_free, SUM(CASE WHEN tabledata.provision_free = 'N' THEN tabledata.balance ELSE 0 END) AS b, SUM(CASE WHEN tabledata.provision_free = 'Y' THEN tabledata.count ELSE 0 END) AS count_free, " +
					"SUM(CASE WHEN tabledata.provision_free = 'N' THEN tabledata.count ELSE 0 END) AS count,  waiters.provision_percent, tabledata.financetype_id, tabledata.waiter_id, tabledata.captive_supply_fintype_id, "
					+ "SUM(CASE WHEN tabledata.provision_free = 'N' THEN tabledata.balance/100*waiters.provision_percent ELSE 0 END) AS provbtto ");
			sql.append(" FROM TableData tabledata");
			sql.append(" JOIN waiters waiters  ON     (tabledata.waiter_id = waiters.id)    AND (tabledata.organization_id = waiters.organization_id) AND (tabledata.article_id != '0')"
					+ " AND (tabledata.organization_id = " + appctx.getOrganizationId() + ")");
			if(waiterclause != null) {
					sql.append(" WHERE ");
					sql.append(" " + waiterclause);
					sql.append(StringUtils.trimToNull(criterium) != null ? " AND " + criterium + " " : "");
			}
			else 
				sql.append(StringUtils.trimToNull(criterium) != null ? " WHERE " + criterium + " " : "");
			// Grouped per waiter, finance type and captive supply type, so one waiter can yield
			// several rows that the loop adds up.
			sql.append(" GROUP BY tabledata.waiter_id,tabledata.financetype_id, tabledata.captive_supply_fintype_id");
		}
		else {
			sql.append("SELECT SUM(CASE WHEN tabledata.provision_free = 'Y' THEN tabledata.balance ELSE 0 END) AS b_free, SUM(CASE WHEN tabledata.provision_free = 'N' THEN tabledata.balance ELSE 0 END) AS b, SUM(CASE WHEN tabledata.provision_free = 'Y' THEN tabledata.count ELSE 0 END) AS count_free, "+
					"SUM(CASE WHEN tabledata.provision_free = 'N' THEN tabledata.count ELSE 0 END) AS count,   waiters.provision_percent, tabledata.financetype_id, tabledata.waiter_id, tabledata.captive_supply_fintype_id," +
					"SUM(CASE WHEN tabledata.provision_free = 'N' THEN tabledata.balance/100*waiters.provision_percent ELSE 0 END) AS provbtto , tabledata.bookdatetime");
			sql.append(" FROM TableDataArchive tabledata");
			sql.append(" JOIN TableHeaderArchive tableheaders ON (tabledata.tableheaderarchive_id = tableheaders.tableheaderarchive_id) AND (tabledata.organization_id = tableheaders.organization_id) ");
			sql.append(" JOIN waiters waiters  ON     (tabledata.waiter_id = waiters.id)    AND (tabledata.organization_id = waiters.organization_id) AND (tabledata.article_id != '0')");
			sql.append(" WHERE ");
			sql.append(" " + dateClause + " ");
			if(waiterclause != null )
				sql.append(" AND " + waiterclause);
			
			sql.append(StringUtils.trimToNull(criterium) != null ? " AND " + criterium + " " : ""); 
			sql.append(" GROUP BY tabledata.waiter_id,tabledata.financetype_id, tabledata.captive_supply_fintype_id");
		}
		
		
		List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(sql.toString());
		// No rows means no provision dataset, and getReportData then adds nothing.
		if (result == null || result.size()==0) {
			return null;
		}
		 Dataset dataset = null;
		 long bafreeSum=0,balanceSum=0;
		 long countfreeSum=0;
		 long lcountSum=0;
		 long balancepercent=0; 
		 
		 for (List<Object> line : result) {
			 	long balanceFree =0,balance =0;
			 	long countFree=0,count =0;
			 	Integer rabatt= null;
			    balanceFree = ((java.math.BigDecimal)line.get(0)).longValue();
				balance = ((java.math.BigDecimal)line.get(1)).longValue();
				countFree = ((java.math.BigDecimal)line.get(2)).longValue();
				count = ((java.math.BigDecimal)line.get(3)).longValue();
				int ftidLine = (Integer)line.get(5);
				int waiterId = (int) line.get(6);
				
				rabatt = (Integer)line.get(7);

				// Balances are summed over every row, with or without a captive supply type.
				bafreeSum +=balanceFree;
				balanceSum +=balance;
				
				// prozentanteil
				double test;
				// Provision amount is converted with the report format; the compound assignment
				// casts the running sum back to long after each addition, dropping the fraction.
				long xy = ((java.math.BigDecimal)line.get(8)).longValue();
				test = MathImpl.getInstance().convert(xy, format);
				balancepercent +=test;
				
				// Counts come only from rows without a captive supply type: finance type id 1 adds
				// them and any other id subtracts them, so a count of 10 under id 1 and 2 under
				// another id gives 8.
				if(rabatt==null) {
					if(1 ==  ftidLine) {
						countfreeSum +=countFree;
						lcountSum +=count;
					}else {
						//rabatt
						countfreeSum -=countFree;
						lcountSum -=count;
					}
				}
		 } //for

		 dataset = factory.createDatasetWithType("report.finance.provision");
		 dataset.setFreeBalance(bafreeSum);
		 dataset.setFreeCount(countfreeSum);
		 dataset.setBalance(balanceSum);
		 dataset.setCount(String.valueOf(lcountSum));
		 dataset.setPercentBalance(balancepercent);
		 
		 // w percent
		 if(waiterclause != null) {
			 // Waiter id is cut back out of the clause text built in getReportData, so this
			 // depends on that exact prefix and closing parenthesis.
			 String waiteid = StringUtils.substringBetween(waiterclause,"(tabledata.waiter_id = ",")").trim();
		
			 Integer wid = null;
			 // A non-numeric id leaves the waiter percent unset instead of failing the report.
			 try {
				 wid = new Integer(waiteid);
			 }catch (java.lang.NumberFormatException e) {
				 wid=null;
			 }
			 
			 if(wid != null) {
				 Waiter w = (Waiter) WaiterDao.getInstance().read(appctx, wid);
				 dataset.setWaiterPercent(w.getProvisionPercent());
			 }
		 }
		 
		 return dataset;

	}
	
	

	/**
	 * Lists rows without an article (article_id '0') that carry a bill number and belong to
	 * non-STATISTICS categories, grouped per waiter, category type, finance type and bill, as
	 * datasets with per-waiter category and finance type totals; returns null if the query or row
	 * handling fails.
	 */
	private List<Dataset> billPayments(ApplicationContext appctx,String dateClause,String waiterclause,String format, String criterium) {

		StringBuilder sql = null;
		
		// Booking times are formatted with the master data time format.
		SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat());

		if(dateClause == null) {
			sql = new StringBuilder();
			// Columns read below: 0 to 2 category number, name and type, 3 and 4 finance type
			// number and name, 5 balance sum, 6 count sum, 8 bill number, 9 waiter number, 10
			// waiter name, 11 table number, 12 booking time.
			sql.append("SELECT financecategories.number, financecategories.name, financecategories.cattype, financetypes.number, financetypes.name, sum(tabledata.balance), sum(tabledata.count), SUM(tabledata.amount * tabledata.price_per_unit) AS CALCULATED_COLUMN3, " 
				    + " tableheaders.billnumber, waiters.number, waiters.name, tableheaders.table_number, tabledata.bookdatetime ");
			sql.append(" FROM (((FinanceTypes financetypes ");
			sql.append(" CROSS JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id =  financecategories.organization_id)) ");
			sql.append(" CROSS JOIN TableData tabledata ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) ");
			sql.append(" CROSS JOIN TableHeaders tableheaders ON (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id))");
			sql.append(" CROSS JOIN Waiters waiters ON (tabledata.waiter_id = waiters.id) AND (tabledata.organization_id = waiters.organization_id)");
			sql.append(" WHERE tabledata.article_id = '0' AND tableheaders.billnumber IS NOT NULL AND financecategories.cattype != 'STATISTICS'"
					+ " AND (tabledata.organization_id = " + appctx.getOrganizationId() + ")");
			if(waiterclause != null)
				sql.append(" AND " + waiterclause);
			
			sql.append(StringUtils.trimToNull(criterium) != null ? " AND " + criterium + " " : ""); 
			
			sql.append(" GROUP BY tabledata.waiter_id, financecategories.cattype, financetypes.number, tableheaders.billnumber");		
		}
		else {

			sql = new StringBuilder();
			sql.append("SELECT financecategories.number, financecategories.name, financecategories.cattype, financetypes.number, financetypes.name, sum(tabledata.balance), sum(tabledata.count), SUM(tabledata.amount * tabledata.price_per_unit) AS CALCULATED_COLUMN3, " 
					    + " tableheaders.billnumber, waiters.number, waiters.name, tableheaders.table_number, tabledata.bookdatetime ");
				sql.append(" FROM (((FinanceTypes financetypes ");
				sql.append(" CROSS JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id =  financecategories.organization_id)) ");
				sql.append(" CROSS JOIN TableDataArchive tabledata ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id)) ");
				sql.append(" CROSS JOIN TableHeaderArchive tableheaders ON (tabledata.tableheaderarchive_id = tableheaders.tableheaderarchive_id) AND (tabledata.organization_id = tableheaders.organization_id)) ");
				sql.append(" CROSS JOIN Waiters waiters ON (tabledata.waiter_id = waiters.id) AND (tabledata.organization_id = waiters.organization_id)");
				sql.append(" WHERE tabledata.article_id = '0' AND tableheaders.billnumber IS NOT NULL AND financecategories.cattype != 'STATISTICS'"
						+ " AND (tabledata.organization_id = " + appctx.getOrganizationId() + ")");
				// Archive variant differs only in its tables and the added date restriction.
				sql.append(" AND " + dateClause + " ");
				if(waiterclause != null)
					sql.append(" AND " + waiterclause);
			
				sql.append(StringUtils.trimToNull(criterium) != null ? " AND " + criterium + " " : ""); 
			
				sql.append(" GROUP BY tabledata.waiter_id, financecategories.cattype, financetypes.number, tableheaders.billnumber");
		}
		
		
		// Any exception from the query or from the casts below ends in null.
		try {
		List<List<Object>> result = appctx.getPersistencySession().executeJdbcQueryArray(sql.toString());

		if (result == null) {
			return null;
		}

			// Rows are bucketed by waiter number; HashMap iteration gives no defined order of
			// waiters in the output, while rows within one waiter keep query order.
			Map<Integer,List<List<Object>>> map = new HashMap<Integer,List<List<Object>>>();
			
			for (List<Object> line : result) {
				int waiternumber = (int)line.get(9);
				if(map.containsKey(waiternumber)) {
					List<List<Object>> x =  map.get(waiternumber);
					x.add(line);
					map.put(waiternumber,x);
				}
				else {
						List<List<Object>> x = new ArrayList<List<Object>>();
						x.add(line);
						map.put(waiternumber,x);
				}
			}
		
			
			ArrayList<Dataset> complete = new ArrayList<Dataset>();
			
			for (Map.Entry<Integer,List<List<Object>>> entry : map.entrySet()) {
				
				// Per-waiter state: catbefore and rowsperCat track the current run of rows with
				// one category number, mapfinnumber collects finished runs, and mapfintotal sums
				// balances per finance type number across all of this waiter's bills.
				int catbefore = -1;
				long waitercatbalance=0;
				int finnumber = 0, catnumber=0;
				ArrayList<Dataset> rowsperCat = null;
				Map<Integer,List<Dataset>> mapfinnumber = new HashMap<Integer,List<Dataset>>();
				Map<Integer,Long> mapfintotal = new HashMap<Integer,Long>();
				ArrayList<Dataset> gesamtrow =  new ArrayList<Dataset>();
				
				for (List<Object> line : entry.getValue()) {
					Dataset row = factory.createDatasetWithType("report.finance.bills.financecategory");
					
					catnumber = (int)line.get(0);
					String catname = (String)line.get(1);
					String cattype = (String)line.get(2);
					
					row.setFinancecategoryType(cattype);
					row.setFinancecategoryNumber(catnumber);
					row.setFinancecategoryName(catname);
				
					finnumber = (int)line.get(3);
					String finname = (String)line.get(4);
					
					long count = ((java.math.BigDecimal)line.get(6)).longValue();
			    	long balance = ((java.math.BigDecimal)line.get(5)).longValue();
			    	
			    	// Sign is flipped for the listing, so a stored 500 shows as -500, and every
			    	// total below uses the flipped value.
			    	balance *= -1;
			    	
					double u = MathImpl.getInstance().convert(balance, format);
					formatDouble(u);
					
					int billnumber = (int)line.get(8);
					
					row.setBillNumber(billnumber);
					row.setFinancetypeBalance(balance);
					row.setFinancetypeCount(count);
					row.setBillNumber(billnumber);
					row.setFinancetypeNumber(finnumber);
					row.setFinancetypeName(finname);
					
					int waiternumber = (int)line.get(9);
					String waitername = (String)line.get(10);
					row.setWaiterNumber(waiternumber);
					row.setWaiterName(waitername);

					row.setTableNumber((String)line.get(11));
					
					// Booking time column must be a Date for this cast.
					long time = ((Date) line.get(12)).getTime();
					row.setFinancecategoryBills(sdf.format(time));

					if(mapfintotal.containsKey(finnumber))
					{
						long b = mapfintotal.get(finnumber) + balance;
						mapfintotal.put(finnumber,b);
					}
					else {
						mapfintotal.put(finnumber,balance);
					}

					// A new category number closes the previous run: each of its rows gets the run
					// total, then the run moves into mapfinnumber. Example: flipped balances -500
					// and -200 in one run give both rows a total of -700.
					if(catnumber != catbefore) {
						if(rowsperCat != null) {
							for(Dataset r : rowsperCat)
								r.setFinancecategoryTotal(waitercatbalance);

							//move the Cat rows to final list
							if(mapfinnumber.containsKey(catnumber)) {
								List<Dataset> a = mapfinnumber.get(catnumber);
								if(a != null) {
									a.addAll(rowsperCat);
									mapfinnumber.put(catnumber, a);
								}
							}
							else mapfinnumber.put(catnumber, rowsperCat);
						}
						rowsperCat = new ArrayList<Dataset>();
						// New run starts with the current row's balance.
						waitercatbalance = balance;
						catbefore = catnumber;
					}
					else {
						waitercatbalance += balance;
					}
					rowsperCat.add(row);
				}
				
				
				// fehlendes Cat
				if(rowsperCat != null) {
					// The last run is never followed by a category change, so it is closed here.
					for(Dataset r : rowsperCat)
						r.setFinancecategoryTotal(waitercatbalance);

					if(mapfinnumber.containsKey(catnumber)) {
						List<Dataset> a = mapfinnumber.get(catnumber);
						a.addAll(rowsperCat);
						mapfinnumber.put(catnumber, a);
					}
					else mapfinnumber.put(catnumber, rowsperCat);
				}	// rowspercat
				
				//annotiere Feintotals
				for(Integer cnr : mapfinnumber.keySet()) {
					// Each row gets its finance type's total over all of this waiter's bills, and
					// runs are emitted in mapfinnumber's key iteration order.
					List<Dataset> finrows = mapfinnumber.get(cnr);
					
					//find feintotal
					for(Dataset r : finrows) {
						try {
						Integer fnr = r.getFinancetypeNumber();
						Long b = mapfintotal.get(fnr);
						
						if(b != null)
							r.setFinancetypeTotal(b);
						}
						catch(NullPointerException | NumberFormatException e) {
							e.printStackTrace();
						}
					}
					gesamtrow.addAll(finrows);
				}
				
				complete.addAll(gesamtrow);
			}
			
			return complete;
		}
		catch (Exception e) {
		}
		
		return null;
	}

	/**
	 * Returns a new list where a dataset with a type and an entry factor is folded into the
	 * earlier kept dataset of the same type and factor; datasets without an entry factor are kept
	 * in order. Merging crosses category boundaries, so all net rows for one VAT factor end up in
	 * the first such row.
	 */
	protected List<Dataset> condenseSalesByVat(ApplicationContext appctx, List<Dataset> datasets, String format) {

		List<Dataset> datasetsNew = new ArrayList<Dataset>();
		
		for (Dataset dataset : datasets) {
			boolean found = false;
			for (Dataset datasetNew : datasetsNew) {
				// At most one kept dataset can match, because a dataset is kept only when nothing
				// matched it; matching rows need non-null raw balances for the unboxed addition.
				if ((null != dataset.getType() && dataset.getType().equals(datasetNew.getType())) && dataset.getEntryFactor() != null && dataset.getEntryFactor().equals(datasetNew.getEntryFactor())) { 
					// Example: raw balances 100 and 50 leave one row whose raw and displayed
					// balance are both 150.
					Long sum = dataset.getEntryBalanceRaw() + datasetNew.getEntryBalanceRaw();
					datasetNew.setEntryBalanceRaw(sum);
					datasetNew.setEntryBalance(sum);
					found = true;
				}
			}

			if (!found) {
				datasetsNew.add(dataset);
			}
		}

		return datasetsNew;
	}
}
