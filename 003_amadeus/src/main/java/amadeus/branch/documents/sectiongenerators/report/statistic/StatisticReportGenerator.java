/*
 * Builds the statistic report section from table-transfer bookings. getSectionData resolves the
 * date range. getReportData emits a date-criteria dataset and an optional waiter-criteria dataset,
 * then, when TimeSpanTool yields no date clause, queries transfer pairs in both directions. Each
 * transfer query returns ten columns per booking: createTableStatisticRow turns them into row and
 * total datasets, and createFinanceGive or getFinanceTake reuse them to query and sum the finance
 * lines booked on the same table before the transfer. applyFormats then tags each dataset with the
 * first format whose criteria type matches and reorders the list by format order.
 */
package amadeus.branch.documents.sectiongenerators.report.statistic;

import amadeus.branch.Waiter;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.sectiongenerators.bill.Pair;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.reporting.tools.AbstractReportDataSource;
import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.common.ApplicationContext;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.crm.profile.NaturalPerson;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Statistic report data source 
 */
public class StatisticReportGenerator  extends AbstractReportDataSource {
	/**
	 * Eagerly created singleton; with the private constructor, getInstance is the only way to
	 * obtain the generator, so the tf and factory fields are shared by every caller.
	 */
	private static final StatisticReportGenerator INSTANCE = new StatisticReportGenerator();
	/**
	 * Formats the booking timestamp of each transfer row as hours, minutes and seconds for
	 * setStatisticBookingdate.
	 */
	private final SimpleDateFormat tf=new SimpleDateFormat("HH:mm:ss");
	/**
	 * Compared with financetypes.number; each transfer query requires one of the two paired
	 * tabledata rows to carry this number and the other to carry TABLETAKENUMBER.
	 */
	private final static int TABLEGETNUMBER=22;
	/**
	 * Counterpart of TABLEGETNUMBER; swapping which alias gets which number selects the opposite
	 * transfer direction.
	 */
	private final static int TABLETAKENUMBER=23;

	private StatisticReportGenerator() {
	}

	public static StatisticReportGenerator getInstance() {
		return INSTANCE;
	}
	/**
	 * Creates every Section and Dataset this generator returns.
	 */
	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

	public Section getSectionData(final ApplicationContext appctx, final Document document, final DocumentSection docsec, final Map<String,Object> params, final boolean applyFormats)  {
		Date dateFrom;
		Date dateUntil;

		// A named timespan takes priority; any exception while reading or resolving it, including
		// a ClassCastException for a wrong parameter type, falls back to the explicit datefrom and
		// dateuntil parameters, which may both be null.
		try {
			final NamedTimeSpan span = (NamedTimeSpan)params.get("timespan");      
			dateFrom = TimeSpanTool.getInstance().getDateFrom(appctx, span);
			dateUntil = TimeSpanTool.getInstance().getDateUntil(appctx, span);
		} catch(final Exception exc) {
			dateFrom = (Date)params.get("datefrom");
			dateUntil = (Date)params.get("dateuntil");
		}

		final Format formats[] = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		// Without a waiter parameter a null waiter is passed, so no waiter filter and no
		// waiter-criteria dataset are produced.
		final List<Dataset> datasets = this.getReportData(appctx, dateFrom, dateUntil, (Waiter)params.get("waiter"), null,document.getCriteria());



		// applyFormats builds a new list, so datasets whose type matches no format can be left out
		// here.
		final List<Dataset> datasetsWithFormat = this.applyFormats(datasets, formats);

		if(datasetsWithFormat!=null){
			// All formatted datasets go into a single section named report.statistic.
			final Section reportStatistic =   factory.createSection("report.statistic");
			reportStatistic.getDataset().addAll(datasetsWithFormat);
			return reportStatistic;
		}

		return null;
	}

	/**
	 * Turns rows of a transfer query into one dataset per row plus an optional total. Columns are
	 * read by position: 0 balance, 1 and 2 waiter name and number, 3 booking timestamp, 4 and 5
	 * name and number of the waiter on the paired row, 6 paired finance type number, 7 finance
	 * type name, 8 table number, 9 table header id. Each used header id is appended to inList, so
	 * callers test its length to learn whether any row was used.
	 */
	private List<Dataset> createTableStatisticRow(final ApplicationContext appctx, final List<List<Object>> result, final String what, final StringBuilder inList){
		final List<Dataset> datasets = new ArrayList<Dataset>();
		long totalSum=0L;
		// "take" selects the tablegive dataset types; any other value, such as "give", selects the
		// tabletake types.
		final int w="take".equals(what)?1:2;

		// Rows with a null balance are skipped entirely: they add no dataset, no header id and
		// nothing to the total.
		for(final List<Object> line:result){

			// get total
			if(line.get(0)==null) {
				continue;
			}
			Dataset dataset=null;
			if(w==1){
				dataset = factory.createDatasetWithType("report.statistic.tablegive");
			}else{
				dataset = factory.createDatasetWithType("report.statistic.tabletake");
			}
			// The balance column must arrive as a Long, or the cast fails.
			final long b=(Long)line.get(0);
			dataset.setStatisticBalance(b);
			dataset.setWaiterName((String)line.get(1)); // Waiter
			// parseInt over String.valueOf accepts any numeric type whose text is a plain integer;
			// a null number becomes the text null and throws NumberFormatException.
			dataset.setWaiterNumber(Integer.parseInt(String.valueOf(line.get(2)))); // Waiter number
			final Timestamp sqlDate=(Timestamp)line.get(3);
			// Only the time of day is kept; the date part of the booking is dropped.
			dataset.setStatisticBookingdate(tf.format(new Date(sqlDate.getTime())));
			dataset.setWaitertransferName((String)line.get(4)); // Waiter transfer
			dataset.setWaitertransferNumber(Integer.parseInt(String.valueOf(line.get(5)))); // Waiter transfer number

			dataset.setStatisticNumber(Integer.parseInt(String.valueOf(line.get(6)))); // Number

			dataset.setStatisticName((String)line.get(7));
			dataset.setTableNumber((String)line.get(8));
			// For header ids 17 and 18, inList ends as 17,18, with a trailing comma.
			inList.append("" + line.get(9)+",");
			totalSum = totalSum + b;
			datasets.add(dataset);
		}


		Dataset rowtotal=null;
		// The total row is added only when the balances do not cancel out: rows of 500 and -500
		// sum to 0 and give no total, while 500 and 250 add a total of 750.
		if(totalSum!=0) {	// table transfers
			if(w==1){
				rowtotal = factory.createDatasetWithType("report.statistic.tablegivetotal");
			}else{
				rowtotal = factory.createDatasetWithType("report.statistic.tabletaketotal");
			}
			rowtotal.setStatisticBalance(totalSum);
			datasets.add(rowtotal);
		}
		return datasets;
	}

	/**
	 * For each transfer row in qu, sums the finance lines of that row's table header booked
	 * strictly before the transfer time, then totals them per receiving waiter (column 5 of the
	 * transfer row) and finance type number across all rows. Each transfer row costs two queries:
	 * one joined over financetype_id and one over captive_supply_fintype_id limited to
	 * CAPTIVE_SUPPLY categories. Results become tabletakefinance datasets.
	 */
	private List<Dataset> createFinanceGive(final ApplicationContext appctx, final List<List<Object>> qu, final Integer fintypeNumber){
		final StringBuilder query = new StringBuilder();
		// Maps receiving waiter number to finance type number to a Pair whose left side is the
		// summed count and whose right side is the summed balance.
		final Map<Integer,Map<Integer,Pair<Integer,Long>>> waiterfintype=new HashMap<Integer,Map<Integer,Pair<Integer,Long>>>();
		// Maps finance type number to the first name seen for it.
		final Map<Integer,String> mapfinnamenr=new HashMap<Integer,String>();
		final Map<Integer,String> waitername=new HashMap<Integer,String>();

		final List<Dataset> datasets = new ArrayList<Dataset>();


		// Shared prefix; the WHERE part differs per transfer row and is appended inside the loop.
		query.append( "SELECT financecategories.number, waiters.number, waiters.name,financetypes.name, financetypes.number AS fintypenr, SUM(tabledata.balance) AS total, SUM(tabledata.count)");
		query.append( " FROM((financetypes financetypes");
		query.append( " INNER JOIN financecategories financecategories ON  (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id))");
		query.append( " INNER JOIN tabledata tabledata ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id))");
		query.append( " INNER JOIN waiters waiters ON (tabledata.waiter_id = waiters.id) AND (tabledata.organization_id = waiters.organization_id)");

		for(final List<Object> line : qu){
			if(line.get(0)==null)
			{continue;}

			final StringBuilder queryDetail = new StringBuilder();

			final Timestamp sqlDate=(Timestamp)line.get(3);

			// Column 9 is the table header id and must be a Long; columns 4 and 5 identify the
			// waiter on the paired row, who becomes the grouping key.
			final Long tableheaderId=(Long)line.get(9);
			final String waitertransfername=(String) line.get(4);
			final int waitertranfernumber=(Integer)line.get(5);
			waitername.put(waitertranfernumber, waitertransfername);
			queryDetail.append(" WHERE (tabledata.tableheader_id = "+tableheaderId); // header transfer
			// Without a finance type number, lines of categories numbered 1 and 99 are left out; a
			// non-zero number adds no filter here.
			if(fintypeNumber==null || fintypeNumber==0) {
				queryDetail.append(" AND (financecategories.number <> 1 AND financecategories.number <> 99)");
			}
			// Timestamp.toString yields yyyy-mm-dd hh:mm:ss.fffffffff, compared as a literal, so
			// only lines booked before the transfer moment count; the closing parenthesis ends the
			// group opened by the header condition.
			queryDetail.append(" AND tabledata.bookdatetime < '"+sqlDate.toString()+"')");
			final String groupBy=" GROUP BY waiters.number, financetypes.number";
			final List<List<Object>> result= appctx.getPersistencySession().executeJdbcQueryArray(query.toString()+queryDetail.toString()+groupBy);
			// Captive-supply lines are joined through captive_supply_fintype_id instead of
			// financetype_id; the balance and count sums sit at positions 5 and 6 as in the first
			// query, so both result sets are read the same way.
			final String capitivesql="SELECT financecategories.number, waiters.number, waiters.name, financetypes.name, financetypes.number AS fintypenr, SUM(tabledata.balance), SUM(tabledata.count) AS total, SUM(tabledata.count) FROM ((TableData tabledata  INNER JOIN waiters Waiters ON (tabledata.waiter_id = waiters.id) AND (tabledata.organization_id = waiters.organization_id)) INNER JOIN FinanceTypes financetypes ON  (tabledata.organization_id = financetypes.organization_id) AND (tabledata.captive_supply_fintype_id = financetypes.id)) INNER JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id) ";
			final List<List<Object>> result1= appctx.getPersistencySession().executeJdbcQueryArray(capitivesql+queryDetail.toString()+" AND financecategories.cattype = 'CAPTIVE_SUPPLY'"+groupBy);
			if(result1!=null) {
				// Merging into result lets one loop accumulate both kinds of lines.
				result.addAll(result1);
			}
			if(result!=null){
				for(final List<Object> l:result){
					// Sums arrive as BigDecimal; the count is truncated to int, and lines whose
					// balance truncates to 0 are ignored even if their count is non-zero.
					final BigDecimal b=(BigDecimal)l.get(5);
					final BigDecimal counta=(BigDecimal)l.get(6);
					final int count=(int)counta.longValue();
					if(b.longValue()==0) {
						continue;
					}
					Map<Integer,Pair<Integer,Long>> mapfintotal;
					// The finance type number comes from the result line, but the waiter key is
					// the receiving waiter of the transfer row, not the waiters.number of the
					// line.
					final int fintypnr= (Integer)l.get(4);
					if(!waiterfintype.containsKey(waitertranfernumber)){
						mapfintotal=new HashMap<Integer,Pair<Integer,Long>>();
					}else{
						mapfintotal=waiterfintype.get(waitertranfernumber);
					}

					if(!mapfinnamenr.containsKey(fintypnr)){
						final String fname=(String)l.get(3);
						mapfinnamenr.put(fintypnr, fname);
					}

					Pair<Integer,Long> value;

					// Repeated waiter and type pairs across transfer rows are summed: counts 2 and
					// 1 with balances 200 and 300 give a Pair of 3 and 500.
					if(mapfintotal.containsKey(fintypnr)){
						value=mapfintotal.get(fintypnr);
						value.setL(value.getL() + count);
						value.setR(value.getR() + b.longValue());
					}else{
						value=new Pair<Integer,Long>(count,b.longValue());
					}
					mapfintotal.put(fintypnr, value);
					// Putting the inner map back is needed the first time a waiter appears, since
					// a freshly created map is only stored here.
					waiterfintype.put(waitertranfernumber, mapfintotal);
				}
			}

		}

		// Emits one dataset per waiter and finance type in HashMap iteration order; applyFormats
		// later decides placement.
		for(final int waitern:waiterfintype.keySet()){
			final Map<Integer,Pair<Integer,Long>> mapfintotal=waiterfintype.get(waitern);
			for(final int finnr:mapfintotal.keySet()){
				final Dataset dataset = factory.createDatasetWithType("report.statistic.tabletakefinance");

				final Pair<Integer,Long> balanceCount=mapfintotal.get(finnr);
				// The summed balance is passed through MathImpl convert, turned into a Double and
				// truncated to a long; getFinanceTake stores the raw sum instead.
				dataset.setStatisticBalance(Double.valueOf(MathImpl.getInstance().convert(appctx, balanceCount.getR())).longValue());
				dataset.setStatisticCount(balanceCount.getL());
				dataset.setWaitertransferNumber(waitern);
				dataset.setWaitertransferName(waitername.get(waitern));
				dataset.setFinancetypesName(mapfinnamenr.get(finnr));
				dataset.setFinancetypesNumber(finnr);
				datasets.add(dataset);

			}
		}
		return datasets;
	}


	/**
	 * Same accumulation as createFinanceGive, with two differences: a non-zero fintypeNumber
	 * restricts the lines to that finance type number, and the results become tablegivefinance
	 * datasets holding the balance sum as queried.
	 */
	private List<Dataset> getFinanceTake(final ApplicationContext appctx, final List<List<Object>> qu, final Integer fintypeNumber){
		final StringBuilder query = new StringBuilder();

		final Map<Integer,Map<Integer,Pair<Integer,Long>>> waiterfintype=new HashMap<Integer,Map<Integer,Pair<Integer,Long>>>();
		final Map<Integer,String> mapfinnamenr=new HashMap<Integer,String>();
		final Map<Integer,String> waitername=new HashMap<Integer,String>();

		query.append( "SELECT financecategories.number, waiters.number, waiters.name,financetypes.name, financetypes.number AS fintypenr, SUM(tabledata.balance) AS total, SUM(tabledata.count)");
		query.append( " FROM((financetypes financetypes");
		query.append( " INNER JOIN financecategories financecategories ON  (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id))");
		query.append( " INNER JOIN tabledata tabledata ON (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id))");
		query.append( " INNER JOIN waiters waiters ON (tabledata.waiter_id = waiters.id) AND (tabledata.organization_id = waiters.organization_id)");

		for(final List<Object> line : qu){
			if(line.get(0)==null) {
				continue;
			}

			final StringBuilder queryDetail = new StringBuilder();

			final Timestamp sqlDate=(Timestamp)line.get(3);

			final Long tableheaderId=(Long)line.get(9);
			final String waitertransfername=(String) line.get(4);
			final int waitertranfernumber=(Integer)line.get(5);
			waitername.put(waitertranfernumber, waitertransfername);
			queryDetail.append(" WHERE (tabledata.tableheader_id = "+tableheaderId);
			// Here the parenthesis opened by the header condition closes after the finance filter,
			// and the time condition follows outside it.
			if(fintypeNumber!=null && fintypeNumber!=0) {
				queryDetail.append(" AND (financetypes.number = "+fintypeNumber.intValue()+"))");
			} else {
				queryDetail.append(" AND (financecategories.number <> 1 AND financecategories.number <> 99))");
			}
			queryDetail.append(" AND tabledata.bookdatetime < '"+sqlDate.toString()+"'");
			final String groupBy=" GROUP BY waiters.number, financetypes.number";
			final List<List<Object>> result= appctx.getPersistencySession().executeJdbcQueryArray(query.toString()+queryDetail.toString()+groupBy);
			final String capitivesql="SELECT financecategories.number, waiters.number, waiters.name, financetypes.name, financetypes.number AS fintypenr, SUM(tabledata.balance) AS total, SUM(tabledata.count) FROM ((TableData tabledata  INNER JOIN waiters Waiters ON (tabledata.waiter_id = waiters.id) AND (tabledata.organization_id = waiters.organization_id)) INNER JOIN FinanceTypes financetypes ON  (tabledata.organization_id = financetypes.organization_id) AND (tabledata.captive_supply_fintype_id = financetypes.id)) INNER JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id) ";

			// This query joins through captive_supply_fintype_id and keeps the balance and count
			// sums at positions 5 and 6, matching the first query.
			final List<List<Object>> result1= appctx.getPersistencySession().executeJdbcQueryArray("SELECT financecategories.number, waiters.number, waiters.name, financetypes.name, financetypes.number AS fintypenr, SUM(tabledata.balance) AS total, SUM(tabledata.count) FROM ((TableData tabledata  INNER JOIN waiters Waiters ON (tabledata.waiter_id = waiters.id) AND (tabledata.organization_id = waiters.organization_id)) INNER JOIN FinanceTypes financetypes ON  (tabledata.organization_id = financetypes.organization_id) AND (tabledata.captive_supply_fintype_id = financetypes.id)) INNER JOIN FinanceCategories financecategories ON (financetypes.category_id = financecategories.id) AND (financetypes.organization_id = financecategories.organization_id) " +queryDetail.toString()+" AND financecategories.cattype = 'CAPTIVE_SUPPLY'"+groupBy);
			if(result1!=null) {
				result.addAll(result1);
			}
			if(result!=null){
				for(final List<Object> l:result){
					final BigDecimal b=(BigDecimal)l.get(5);
					final BigDecimal counta=(BigDecimal)l.get(6);
					final int count=(int)counta.longValue();

					// Lines whose balance truncates to 0 add neither count nor name.
					if(b.longValue()==0) {
						continue;
					}
					Map<Integer,Pair<Integer,Long>> mapfintotal;
					final int fintypnr= (Integer)l.get(4);
					if(!waiterfintype.containsKey(waitertranfernumber)){
						mapfintotal=new HashMap<Integer,Pair<Integer,Long>>();
					}else{
						mapfintotal=waiterfintype.get(waitertranfernumber);
					}

					if(!mapfinnamenr.containsKey(fintypnr)){
						final String fname=(String)l.get(3);
						mapfinnamenr.put(fintypnr, fname);
					}

					Pair<Integer,Long> value;

					// Counts and balances for the same waiter and finance type add up across
					// transfer rows.
					if(mapfintotal.containsKey(fintypnr)){
						value=mapfintotal.get(fintypnr);
						value.setL(value.getL() + count);
						value.setR(value.getR() + b.longValue());
					}else{
						value=new Pair<Integer,Long>(count,b.longValue());
					}
					mapfintotal.put(fintypnr, value);
					waiterfintype.put(waitertranfernumber, mapfintotal);
				}
			}

		}
		final List<Dataset> datasets = new ArrayList<Dataset>();
		for(final int waitern:waiterfintype.keySet()){
			final Map<Integer,Pair<Integer,Long>> mapfintotal=waiterfintype.get(waitern);
			for(final int finnr:mapfintotal.keySet()){
				final Dataset dataset = factory.createDatasetWithType("report.statistic.tablegivefinance");
				final Pair<Integer,Long> countbalance=mapfintotal.get(finnr);
				// The Pair's right side is the balance and its left side the count.
				dataset.setStatisticBalance(countbalance.getR());
				dataset.setStatisticCount(countbalance.getL());
				dataset.setWaitertransferNumber(waitern);
				dataset.setWaitertransferName(waitername.get(waitern));
				dataset.setFinancetypesName(mapfinnamenr.get(finnr));
				dataset.setFinancetypesNumber(finnr);
				datasets.add(dataset);
			}
		}
		return datasets;
	}


	/**
	 * Lists transfers in which tabledata carries TABLETAKENUMBER and the line booked at the same
	 * moment on the same header carries TABLEGETNUMBER. They become tabletake row datasets with a
	 * total, followed by the finance sums from createFinanceGive using fincat as the finance type
	 * number.
	 */
	public List<Dataset> getReportDataTableGive(final ApplicationContext appctx, final Date dateFrom, final Date dateUntil, final Waiter waiter, final int fincat){
		final List<Dataset> datasets = new ArrayList<Dataset>();
		// The date range filters on the table header's book date.
		final String dateClause=TimeSpanTool.getInstance().getDateClause(appctx, "tableheaders.bookdate",  dateFrom,  dateUntil);

		String waiterClause=null;
		if(waiter!=null) {
			// With a date clause the waiter filter targets the header's waiter; otherwise it
			// targets the waiter on the transfer line.
			waiterClause=dateClause!=null?"(tableheaders.waiter_id = "+waiter.getId()+")":"(tabledata.waiter_id = "+waiter.getId()+")";
		}

		final StringBuilder q=new StringBuilder();

		q.append("SELECT  tabledata.balance, waiters.name, waiters.number, tabledata.bookdatetime,  waiters_1.name, waiters_1.number,  financetypes_1.number, financetypes.name, tableheaders.table_number, tableheaders.id ");
		q.append(" FROM (((( ( tabledata tabledata_1 INNER JOIN waiters waiters_1  ON  (tabledata_1.waiter_id = waiters_1.id) AND (tabledata_1.organization_id =  waiters_1.organization_id)) ");
		// Self-join: tabledata_1 is another line of the same table header with the identical
		// bookdatetime, which pairs the two sides of one transfer.
		q.append(" INNER JOIN tabledata tabledata ON  (tabledata.tableheader_id = tabledata_1.tableheader_id) AND (tabledata.bookdatetime =  tabledata_1.bookdatetime) AND (tabledata.organization_id = tabledata_1.organization_id))");
		q.append(" INNER JOIN waiters waiters ON (tabledata.waiter_id = waiters.id) AND (tabledata.organization_id =  waiters.organization_id))");
		q.append(" INNER JOIN financetypes financetypes ON  (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id))");
		q.append(" INNER JOIN tableheaders tableheaders ON   (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id))");
		q.append(" INNER JOIN financetypes financetypes_1 ON  (tabledata_1.financetype_id = financetypes_1.id) AND (tabledata_1.organization_id = financetypes_1.organization_id)");
		q.append(" WHERE (financetypes.number = "+TABLETAKENUMBER +")");
		q.append(" AND (financetypes_1.number = "+TABLEGETNUMBER+")");
		q.append(dateClause!=null?" AND "+dateClause+" ":"");

		q.append(waiterClause!=null?" AND "+waiterClause+" ":"");
		// result.size is called without a null check, so the query must return a list.
		final List<List<Object>> result= appctx.getPersistencySession().executeJdbcQueryArray(q.toString());
		final StringBuilder inList=new StringBuilder();
		datasets.addAll(createTableStatisticRow(appctx, result, "give", inList));


		if(result.size()>0){
			// Rows existed but all had a null balance, so there is nothing to look up.
			if(inList.length()<=0) {
				return datasets;
			}

			// fincat is boxed; 0 means no finance type filter.
			final List<Dataset> tfg=createFinanceGive(appctx,result,fincat);
			if(tfg!=null) {
				datasets.addAll(tfg);
			}
		}

		return datasets;
	}


	/**
	 * Builds the transfer query for the direction opposite to getReportDataTableGive: tabledata
	 * must carry TABLEGETNUMBER and its same-moment partner TABLETAKENUMBER, with the same date
	 * and waiter filters.
	 */
	public List<Dataset> getReportDataTableTake(final ApplicationContext appctx, final Date dateFrom, final Date dateUntil, final Waiter waiter, final int fincat){
		final String dateClause=TimeSpanTool.getInstance().getDateClause(appctx, "tableheaders.bookdate",  dateFrom,  dateUntil);
		String waiterClause=null;
		if(waiter!=null) {

			waiterClause=dateClause!=null?"(tableheaders.waiter_id = "+waiter.getId()+")":"(tabledata.waiter_id = "+waiter.getId()+")";
		}

		final StringBuilder q=new StringBuilder();
		q.append("SELECT  tabledata.balance, waiters.name, waiters.number, tabledata.bookdatetime,  waiters_1.name, waiters_1.number,  financetypes_1.number, financetypes.name, tableheaders.table_number, tableheaders.id ");
		q.append(" FROM (((( ( tabledata tabledata_1 INNER JOIN waiters waiters_1  ON  (tabledata_1.waiter_id = waiters_1.id) AND (tabledata_1.organization_id =  waiters_1.organization_id)) ");
		q.append(" INNER JOIN tabledata tabledata ON  (tabledata.tableheader_id = tabledata_1.tableheader_id) AND (tabledata.bookdatetime =  tabledata_1.bookdatetime) AND (tabledata.organization_id = tabledata_1.organization_id))");
		q.append(" INNER JOIN waiters waiters ON (tabledata.waiter_id = waiters.id) AND (tabledata.organization_id =  waiters.organization_id))");
		q.append(" INNER JOIN financetypes financetypes ON  (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id))");
		q.append(" INNER JOIN tableheaders tableheaders ON   (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id))");
		q.append(" INNER JOIN financetypes financetypes_1 ON  (tabledata_1.financetype_id = financetypes_1.id) AND (tabledata_1.organization_id = financetypes_1.organization_id)");
		q.append(" WHERE (financetypes.number = "+TABLEGETNUMBER+")");
		q.append(" AND (financetypes_1.number = "+TABLETAKENUMBER+")");
		q.append(dateClause!=null?" AND "+dateClause+" ":"");
		q.append(waiterClause!=null?" AND "+waiterClause+" ":"");

		// Each row has the same ten columns as in getReportDataTableGive.
		final List<List<Object>> result= appctx.getPersistencySession().executeJdbcQueryArray(q.toString());
		final List<Dataset> datasets = new ArrayList<Dataset>();
		final StringBuilder inList=new StringBuilder();

		if(result.size()>0){
			if(inList.length()<=0) {
				return datasets;
			}
			final List<Dataset> ft=getFinanceTake(appctx,result, fincat);
			datasets.addAll(ft);
		}

		return datasets;
	}






	/**
	 * Returns a datecriteria dataset, then a waitercriteria dataset when a waiter is given, then
	 * the transfer datasets. Transfers are queried only when TimeSpanTool returns no date clause,
	 * so with a clause the list holds just the criteria datasets.
	 */
	@Override
	public List<Dataset> getReportData(final ApplicationContext appctx, final Date dateFrom, final Date dateUntil, final Waiter waiter, final Map<String,String> queryParams, final Criteria documentcriteria) {
		final List<Dataset> datasets = new ArrayList<Dataset>();
		// Date criteria are printed in the master data date format.
		final SimpleDateFormat sdf = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat());

		// parameter criteria
		final String dateClause=TimeSpanTool.getInstance().getDateClause(appctx, "tableheaders.bookdate",  dateFrom,  dateUntil);

		String waiterClauseTake=null;
		if(waiter!=null) {
			// Chosen as in getReportDataTableGive; since the transfer queries below run only when
			// dateClause is null, only the tabledata variant applies there.
			waiterClauseTake=dateClause!=null?"(tableheaders.waiter_id = "+waiter.getId()+")":"(tabledata.waiter_id = "+waiter.getId()+")";
		}
		Dataset dataset = factory.createDatasetWithType("report.statistic.datecriteria");
		// A missing end date repeats the start date; a missing start date shows the organization's
		// business date for both ends, whatever dateUntil holds.
		if(dateFrom!=null) {
			dataset.setDateFrom(sdf.format(dateFrom));
			if(dateUntil != null) {
				dataset.setDateUntil(sdf.format(dateUntil));
			}
			else {
				dataset.setDateUntil(sdf.format(dateFrom));
			}
		}else{
			dataset.setDateFrom(sdf.format(appctx.getOrganization().getBusinessDate()));
			dataset.setDateUntil(sdf.format(appctx.getOrganization().getBusinessDate()));
		}
		datasets.add(dataset);

		if(waiter != null) {
			dataset = factory.createDatasetWithType("report.statistic.waitercriteria");    	
			dataset.setWaiterNumber(waiter.getNumber());      	
			dataset.setWaiterName(waiter.getName());        
			// The person details come from the waiter's linked NaturalPerson, read through appctx.
			final NaturalPerson p = waiter.getPerson(appctx);
			dataset.setWaiterPersonNumber(p.getNumber());
			dataset.setWaiterPersonFirstname(p.getFirstName());
			dataset.setWaiterPersonMiddlename(p.getMiddleName());
			dataset.setWaiterPersonLastname(p.getLastName());
			datasets.add(dataset);        
		}        

		// table transfers
		StringBuilder q=new StringBuilder();
		// Both transfer directions are listed only when there is no date clause.
		if(dateClause==null){

			q.append("SELECT  tabledata.balance, waiters.name, waiters.number, tabledata.bookdatetime,  waiters_1.name, waiters_1.number,  financetypes_1.number, financetypes.name, tableheaders.table_number, tableheaders.id ");
			q.append(" FROM (((( ( tabledata tabledata_1 INNER JOIN waiters waiters_1  ON  (tabledata_1.waiter_id = waiters_1.id) AND (tabledata_1.organization_id =  waiters_1.organization_id)) ");
			q.append(" INNER JOIN tabledata tabledata ON  (tabledata.tableheader_id = tabledata_1.tableheader_id) AND (tabledata.bookdatetime =  tabledata_1.bookdatetime) AND (tabledata.organization_id = tabledata_1.organization_id))");
			q.append(" INNER JOIN waiters waiters ON (tabledata.waiter_id = waiters.id) AND (tabledata.organization_id =  waiters.organization_id))");
			q.append(" INNER JOIN financetypes financetypes ON  (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id))");
			q.append(" INNER JOIN tableheaders tableheaders ON   (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id))");
			q.append(" INNER JOIN financetypes financetypes_1 ON  (tabledata_1.financetype_id = financetypes_1.id) AND (tabledata_1.organization_id = financetypes_1.organization_id)");
			// First direction: tabledata carries TABLEGETNUMBER and its partner TABLETAKENUMBER;
			// the rows become tablegive datasets through the take argument and feed getFinanceTake
			// without a finance type filter.
			q.append(" WHERE (financetypes.number = "+TABLEGETNUMBER +")");
			q.append(" AND (financetypes_1.number = "+TABLETAKENUMBER+")");
			q.append(waiterClauseTake!=null?" AND "+waiterClauseTake+" ":"");
			List<List<Object>> result= appctx.getPersistencySession().executeJdbcQueryArray(q.toString());
			StringBuilder inList=new StringBuilder();
			datasets.addAll(createTableStatisticRow(appctx, result, "take", inList));

			// An empty inList means every row had a null balance, so the finance lookup is
			// skipped.
			if(result.size()>0 && inList.length()>0){
				final List<Dataset> ft=getFinanceTake(appctx,result,null);
				datasets.addAll(ft);

			}


			// A fresh builder and a fresh inList keep the second query and its header list apart
			// from the first.
			q=new StringBuilder();

			q.append("SELECT  tabledata.balance, waiters.name, waiters.number, tabledata.bookdatetime,  waiters_1.name, waiters_1.number,  financetypes_1.number, financetypes.name, tableheaders.table_number, tableheaders.id ");
			q.append(" FROM (((( ( tabledata tabledata_1 INNER JOIN waiters waiters_1  ON  (tabledata_1.waiter_id = waiters_1.id) AND (tabledata_1.organization_id =  waiters_1.organization_id)) ");
			q.append(" INNER JOIN tabledata tabledata ON  (tabledata.tableheader_id = tabledata_1.tableheader_id) AND (tabledata.bookdatetime =  tabledata_1.bookdatetime) AND (tabledata.organization_id = tabledata_1.organization_id))");
			q.append(" INNER JOIN waiters waiters ON (tabledata.waiter_id = waiters.id) AND (tabledata.organization_id =  waiters.organization_id))");
			q.append(" INNER JOIN financetypes financetypes ON  (tabledata.financetype_id = financetypes.id) AND (tabledata.organization_id = financetypes.organization_id))");
			q.append(" INNER JOIN tableheaders tableheaders ON   (tabledata.tableheader_id = tableheaders.id) AND (tabledata.organization_id = tableheaders.organization_id))");
			q.append(" INNER JOIN financetypes financetypes_1 ON  (tabledata_1.financetype_id = financetypes_1.id) AND (tabledata_1.organization_id = financetypes_1.organization_id)");
			// Second direction with the numbers swapped; the rows become tabletake datasets and
			// feed createFinanceGive, which with null leaves out finance categories 1 and 99.
			q.append(" WHERE (financetypes.number = "+TABLETAKENUMBER+")");
			q.append(" AND (financetypes_1.number = "+TABLEGETNUMBER+")");
			q.append(waiterClauseTake!=null?" AND "+waiterClauseTake+" ":"");
			result= appctx.getPersistencySession().executeJdbcQueryArray(q.toString());
			inList=new StringBuilder();
			datasets.addAll(createTableStatisticRow(appctx, result, "give", inList));

			if(result.size()>0 && inList.length()>0){
				final List<Dataset> tfg=createFinanceGive(appctx,result,null);
				if(tfg!=null) {
					datasets.addAll(tfg);
				}
			}
		}
		return datasets;
	}

	/**
	 * Assigns the matching format to each data set and orders the data sets by format.
	 * @param rawData data sets to format
	 * @param formats available formats
	 * @return the formatted data sets in format order
	 */
	private List<Dataset> applyFormats(final List<Dataset> rawData, final Format formats[]) {

		final List<Dataset> datasets = new ArrayList<Dataset>();
		// Maps a format's position in the formats array to the comma-separated positions of the
		// datasets that took that format, for example 1 to 1,3.
		final Map<Integer, String> testSabine= new HashMap<Integer, String>();
		// numberds is the dataset's position in rawData and numberf the format's position in
		// formats; the map stores these positions, not format numbers.
		int numberds=0;
		int numberf=0;

		// create new list
		if(rawData!=null){
			numberds=0;

			for(final Dataset dataset: rawData) {
				final String type = dataset.getType();

				numberf=0;

				for(final Format f:formats){
					final String criteriaXml = f.getCriteriaXml();

					// The type a format applies to is the text between the type eqCriteria prefix
					// and the next closing value tag; formats without that pattern give null and
					// never match.
					final String key = StringUtils.substringBetween(criteriaXml,"<eqCriteria><field>type</field><value class=\"java.lang.String\">","</value>");

					// check depending on criteria
					if(criteriaXml != null && key != null && (null != type && type.trim().equalsIgnoreCase(key.trim())) && (null == dataset.getDatasetFormat() || -1 == dataset.getDatasetFormat())){
						// A dataset keeps its first matching format: once its format is neither
						// null nor -1, later matches are ignored.
						dataset.setDatasetFormat(f.getNumber());
						// more than one dataset for a form
						if(testSabine.containsKey(numberf)){
							// Positions are appended in rising order because datasets are visited
							// in list order.
							final String value=testSabine.get(numberf);
							testSabine.put(numberf, ""+value+","+numberds);
						}else{
							testSabine.put(numberf, ""+numberds);
						}
					}
					numberf++;
				}
				numberds++;
			}
		}

		Integer[] keys;
		final Set<Integer> keysorg =testSabine.keySet();
		keys= keysorg.toArray(new Integer[keysorg.size()]);
		// Sorting the format positions ascending makes the output follow the order of the formats
		// array; datasets that match no format are not in the map and appear only when swept in
		// below.
		Arrays.sort(keys);

		//fill in the right sequence
		final List<Integer> usedds=new ArrayList<Integer>();

		for(final Integer key:keys) {
			final String value=testSabine.get(key);
			int first;
			int last;
			// When several datasets share this format, all unused datasets from the first to the
			// last listed position are emitted in place, even ones of other types. Example: types
			// A,B,C,B with formats for A, B and C give the map 0 to 0, 1 to 1,3 and 2 to 2; key 1
			// emits 1, 2 and 3, so key 2 finds 2 used and the output stays 0,1,2,3.
			if(value.contains(",")){
				final String ids[] = StringUtils.split(value,",");
				first =new Integer(ids[0].trim());
				last=new Integer(ids[ids.length-1].trim());
				// usedds keeps any dataset from being emitted twice across keys.
				if(!usedds.contains(first)) {
					datasets.add(rawData.get(first));
					usedds.add(first);
				}

				Dataset d;
				final List<String> dstypes=new ArrayList<String>();

				for(int j=first; j<=last; j++){
					if(!usedds.contains(j)){
						d=rawData.get(j);
						dstypes.add(d.getType());
						datasets.add(d);
						usedds.add(j);
					}
				}
				// The sweep after the span adds following unused datasets while their type already
				// occurred in the span, and stops at the first unused dataset of a new type, which
				// waits for its own key.
				for(int j=last+1; j<rawData.size(); j++){
					if(!usedds.contains(j)){
						d=rawData.get(j);
						if(!dstypes.contains(d.getType())){
							break;
						}else{
							dstypes.add(d.getType());
							datasets.add(d);
							usedds.add(j);
						}
					}
				}

			}else{
				// A single position is emitted unless an earlier span already took it.
				final int i = new Integer(value.trim());
				if(!usedds.contains(i)){
					final Dataset d = rawData.get(i);
					datasets.add(d);
					usedds.add(i);
				}
			}
		}

		// For null rawData the map stays empty and an empty list is returned.
		return datasets;
	}




}
