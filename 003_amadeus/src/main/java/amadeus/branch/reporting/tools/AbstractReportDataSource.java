package amadeus.branch.reporting.tools;

import amadeus.branch.Waiter;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.crm.profile.NaturalPerson;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base for report data sources with shared number and date formatting, SQL for table data, and
 * criteria datasets; the date pattern is read from master data once, when the instance is built.
 */
public abstract class AbstractReportDataSource implements ReportDataSource 
{
	/**
	 * Format object to format dates according to the system settings
	 */
	protected final SimpleDateFormat sdf = 
		new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat());
	
	protected final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;


	/**
	 * Get the string representation of the decimal places
	 * 
	 * @param appctx Application context
	 * @return The decimal places as a string; ".2" if not available
	 */
	protected String getFormat(ApplicationContext appctx)
	{
		String commaStr = null;
		try 
		{
			// The lookup is made on every call; a null value or a NullPointerException anywhere in
			// it falls back to ".2".
			commaStr = MasterDataManagerImpl.getInstance().getMasterDataValue(appctx, "Decimal Places");
			if(commaStr == null) 
				commaStr = ".2";
		}
		catch(NullPointerException ex) { commaStr = ".2"; }
		
		return commaStr;
	}
	
	/**
	 * Format a double using the german default locale
	 * @param dbl The value to format
	 * @return The value formatted as string
	 */
	protected String formatDouble(double dbl)
	{ return formatDouble(dbl, Locale.GERMANY); }
	
	/**
	 * Format a double with exactly two decimal places using the given locale
	 * @param dbl The value to format
	 * @param locale The locale
	 * @return The value formatted as string
	 */
	protected String formatDouble(double dbl, Locale locale)
	{
		// A new NumberFormat is made on every call because NumberFormat instances are not
		// thread-safe; with Locale.GERMANY, 1234.5 gives "1.234,50".
		NumberFormat f = NumberFormat.getInstance(locale);
		f.setMaximumFractionDigits(2);
		f.setMinimumFractionDigits(2);
		return f.format(dbl);
	}
	
	/**
	 * Format a '4-digit'-double string using the german default locale
	 * @param dbl The value to format
	 * @return The value formatted as string
	 */
	protected String formatDouble4(double dbl)
	{ return formatDouble4(dbl, Locale.GERMANY); }
	
	/**
	 * Format a double with exactly four decimal places using the given locale
	 * @param dbl The value to format
	 * @param locale The locale
	 * @return The value formatted as string
	 */	
	protected String formatDouble4(double dbl, Locale locale)
	{
		// Same as formatDouble with four places: 1234.5 in Locale.GERMANY gives "1.234,5000".
		NumberFormat f = NumberFormat.getInstance(locale);
		f.setMaximumFractionDigits(4);
		f.setMinimumFractionDigits(4);
		return f.format(dbl);
	}

    /**
     * Builds the SQL over archived table data; zcount is not used in the query. The amounts are
     * stored scaled by 1,000,000, so a stored price of 2500000 reads as 2.5.
     */
    protected String sqlStatementGeneralArchive(int organization_id, Waiter waiter, String dateClause, int zcount)
    {
    	StringBuilder sql = new StringBuilder();
		sql.append("SELECT tableheaderarchive.zcount as zcount, tableheaderarchive.bookdate as businessdate, " +
				"SUM(t.count) as count, " +
				"SUM((t.price_per_unit / 1000000) * t.count) as origbalance, " +
				"SUM(t.balance / 1000000) as balance, " +
				"SUM(t.amount / 1000000) as amount, " +
				"t.price_per_unit/1000000 as priceperunit, " +
				"t.id as id, " +
				"t.reference_id as parentid, " +
				"captivetype.number as captive_supply_fintype_id, " +
				"tableheaderarchive.id as tableid, " +
				"t.tableheaderarchive_id as tableheader_id, " +
				"terminals.number as terminal, " +
				"w_waiter.number as waiter, " +
				"np_waiter.number as waiterperson, " +
				"w_mwaiter.number as masterwaiter, " +
				"np_mwaiter.number as masterwaiterperson, " +
				"sites_sites.number as site, " +
				"sites_situation.number as situation, " +
				"menucards.number as menucard, " +
				"vats.number as vat, " +
				"fintype.number as finance, " +
				"salesarticles.number as article, " +
				"pricelevels.number as pricelevel, " +
				"sortorders.number as sortorder, " +
				"t.signature as signature, " +
				"t.bookdatetime as bookdatetime, " +
				"t.articlename as articelname " +
				"FROM tabledataarchive as t " +
				"LEFT JOIN tableheaderarchive USING (tableheaderarchive_id) " +
				"LEFT JOIN terminals ON (terminals.id = t.terminal_id) " +
				"LEFT JOIN waiters as w_waiter ON (w_waiter.id = t.waiter_id) " +
				"LEFT JOIN naturalpersons as np_waiter ON (np_waiter.id = t.waiterperson_id) " +
				"LEFT JOIN waiters as w_mwaiter ON (w_mwaiter.id = t.masterwaiter_id) " +
				"LEFT JOIN naturalpersons as np_mwaiter ON (np_mwaiter.id = t.masterwaiterperson_id) " +
				"LEFT JOIN sites as sites_sites ON (sites_sites.id = t.site_id) " +
				"LEFT JOIN sites as sites_situation ON (sites_situation.id = t.situation_id) " +
				"LEFT JOIN menucards ON (menucards.id = t.menucard_id) " +
				"LEFT JOIN vats ON (vats.id = t.vat_id) " +
				"LEFT JOIN financetypes as fintype ON (fintype.id = t.financetype_id) " +
				"LEFT JOIN financetypes as captivetype ON (captivetype.id = t.captive_supply_fintype_id) " +
				"LEFT JOIN salesarticles ON (salesarticles.id = t.article_id) " +
				"LEFT JOIN pricelevels ON (pricelevels.id = t.pricelevel_id) " +
				"LEFT JOIN sortorders ON (sortorders.id = t.sortorder_id)");
		sql.append(" WHERE tableheaderarchive.organization_id = ");
		sql.append("" + organization_id);
		// dateClause is appended right after the organization id with nothing in between, so the
		// caller has to pass it with its own leading " AND ", or as an empty string.
		sql.append(dateClause);
		// Leaves off the waiter filter when waiter is null; otherwise the filter compares
		// waiter_id to the waiter's id, not its number.
		sql.append(waiter == null ? "" : " and waiter_id= " + waiter.getId());
		// Keeps top-level rows, and child rows whose parent is a top-level article row of the same
		// table header, joined as "id_headerid" strings; rows with finance type 10 or 11 are kept
		// either way.
		sql.append(" AND t.article_id > 0 AND (t.reference_id IS NULL OR t.reference_id IS NOT null AND " +
				"(CONCAT(t.reference_id,'_',t.tableheaderarchive_id) IN " +
				"(SELECT CONCAT(p.id,'_',p.tableheaderarchive_id) FROM tabledataarchive as p ");
		sql.append(" WHERE p.tableheaderarchive_id = t.tableheaderarchive_id AND p.article_id > 0 AND p.reference_id " +
				"IS null) OR t.financetype_id = 10 OR t.financetype_id = 11) )");
		// The grouping uses the select aliases, so one row comes out per article, finance type,
		// VAT, business date and captive type; the non-summed columns come from any one row of
		// that group.
		sql.append(" GROUP BY article,finance,vat,businessdate,captive_supply_fintype_id");
		return sql.toString();
    }

	/**
	 * Live-table counterpart of sqlStatementGeneralArchive: same columns and joins over tabledata
	 * and tableheaders, with no date clause.
	 */
	protected String sqlStatementGeneral(int organization_id, Waiter waiter)
	{
    	StringBuilder sql = new StringBuilder();
		sql.append("SELECT SUM(t.count) as count, " +
				"SUM((t.price_per_unit / 1000000) * t.count) as origbalance, " +
				"SUM(t.balance / 1000000) as balance, " +
				"SUM(t.amount / 1000000) as amount, " +
				"t.price_per_unit/1000000 as priceperunit, " +
				"t.id as id, " +
				"t.reference_id as parentid, " +
				"captivetype.number as captive_supply_fintype_id, " +
				"tableheaders.id as tableid, " +
				"t.tableheader_id as tableheader_id, " +
				"terminals.number as terminal, " +
				"w_waiter.number as waiter, " +
				"np_waiter.number as waiterperson, " +
				"w_mwaiter.number as masterwaiter, " +
				"np_mwaiter.number as masterwaiterperson, " +
				"sites_sites.number as site, " +
				"sites_situation.number as situation, " +
				"menucards.number as menucard, " +
				"vats.number as vat, " +
				"fintype.number as finance, " +
				"salesarticles.number as article, " +
				"pricelevels.number as pricelevel, " +
				"sortorders.number as sortorder, " +
				"t.signature as signature, " +
				"t.bookdatetime as bookdatetime, " +
				"t.articlename as articelname " +
				"FROM tabledata as t " +
				"LEFT JOIN tableheaders USING (tableheader_id) " +
				"LEFT JOIN terminals ON (terminals.id = t.terminal_id) " +
				"LEFT JOIN waiters as w_waiter ON (w_waiter.id = t.waiter_id) " +
				"LEFT JOIN naturalpersons as np_waiter ON (np_waiter.id = t.waiterperson_id) " +
				"LEFT JOIN waiters as w_mwaiter ON (w_mwaiter.id = t.masterwaiter_id) " +
				"LEFT JOIN naturalpersons as np_mwaiter ON (np_mwaiter.id = t.masterwaiterperson_id) " +
				"LEFT JOIN sites as sites_sites ON (sites_sites.id = t.site_id) " +
				"LEFT JOIN sites as sites_situation ON (sites_situation.id = t.situation_id) " +
				"LEFT JOIN menucards ON (menucards.id = t.menucard_id) " +
				"LEFT JOIN vats ON (vats.id = t.vat_id) " +
				"LEFT JOIN financetypes as fintype ON (fintype.id = t.financetype_id) " +
				"LEFT JOIN financetypes as captivetype ON (captivetype.id = t.captive_supply_fintype_id) " +
				"LEFT JOIN salesarticles ON (salesarticles.id = t.article_id) " +
				"LEFT JOIN pricelevels ON (pricelevels.id = t.pricelevel_id) " +
				"LEFT JOIN sortorders ON (sortorders.id = t.sortorder_id)");
		// Only the organization and the optional waiter narrow the live rows; there is no date
		// filter here.
		sql.append(" WHERE tableheaders.organization_id = ");	
		sql.append("" + organization_id);
		sql.append(waiter == null ? "" : " and waiter_id= " + waiter.getId());	
		// The subquery reads tabledata and tableheader_id, the live tables used in the FROM
		// above.
		sql.append(" AND t.article_id > 0 AND (t.reference_id IS NULL OR t.reference_id IS NOT null AND " +
				"(CONCAT(t.reference_id,'_',t.tableheader_id) IN (SELECT" +
				" CONCAT(p.id,'_',p.tableheader_id) FROM tabledata as p ");
		sql.append(" WHERE p.tableheader_id = t.tableheader_id AND p.article_id > 0 AND p.reference_id " +
				"IS null) OR t.financetype_id = 10 OR t.financetype_id = 11) )");	
		// The grouping uses the select aliases; there is no business date column here.
		sql.append(" GROUP BY article,finance,vat,captive_supply_fintype_id");
		return sql.toString();
	}
	
	/**
	 * Create a new dataset of an abstract ReportDataSource that holds the system's
	 * 	criteria (date from, date until)
	 * @param datasetName Name of the dataset
	 * @param dateFrom Define a date from
	 * @param dateUntil Define a date until
	 * @param businessDate The current organization's businessdate
	 * @return The new dataset with specified criteria
	 */
	protected Dataset createDatecriteria(String datasetName, Date dateFrom, Date dateUntil, Date businessDate)
	{
		// Only dateFrom decides which branch runs: a null dateUntil copies dateFrom, giving a
		// single day, and a null dateFrom takes the business date for both bounds, whatever
		// dateUntil holds.
		Dataset dataset = factory.createDatasetWithType(datasetName);
		if(dateFrom != null)
		{
			dataset.setDateFrom(sdf.format(dateFrom));
			if(dateUntil != null)
				dataset.setDateUntil(sdf.format(dateUntil));
			else dataset.setDateUntil(sdf.format(dateFrom));
		}
		else
		{
			// With no dateFrom, businessDate has to be non-null here, or sdf.format throws.
			dataset.setDateFrom(sdf.format(businessDate));
			dataset.setDateUntil(sdf.format(businessDate));
		}
		return dataset;
	}
	
	/**
	 * Create a waiter-node (as dataset) and add it to the specified list of datasets where the 
	 *  waiter informations will be read from
	 * @param datasets The list of available datasets
	 * @param datasetName The name of the dataset in which the waiter criterias will be written
	 * @param appctx The application context
	 * @param waiter The waiter which the criteria will be created for
	 * @return The new waiter dataset; null if no waiter has been specified
	 */
	protected Dataset addWaiterCriteria(List<Dataset> datasets, String datasetName, ApplicationContext appctx,
			Waiter waiter)
	{
		if(waiter != null)
		{
			// The dataset is added to datasets only when a waiter is given; with no waiter the
			// list stays as it was.
			Dataset dataset = factory.createDatasetWithType(datasetName);
			dataset.setWaiterNumber(waiter.getNumber());
			dataset.setWaiterName(waiter.getName());
			
			// getPerson's result is used without a null check, so a waiter without a person fails
			// here.
			NaturalPerson person = waiter.getPerson(appctx);
			dataset.setWaiterPersonNumber(person.getNumber());
			dataset.setWaiterPersonFirstname(person.getFirstName());
			dataset.setWaiterPersonMiddlename(person.getMiddleName());
			dataset.setWaiterPersonLastname(person.getLastName());
			datasets.add(dataset);
			return dataset;
		}
		return null;
	}
}
