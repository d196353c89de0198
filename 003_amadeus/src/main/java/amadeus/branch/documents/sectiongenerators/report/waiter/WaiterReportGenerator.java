/*
 * Builds the "report.waiter" section of a document. It resolves a date range, fetches the waiter
 * report datasets for that range, and tags each dataset with the number of the first format whose
 * criteria names its type. It then reorders the datasets by the position of those formats.
 * getSectionData drives this and passes the data source's output through applyFormats. reset
 * replaces the section's formats with a fixed default set whose criteria XML has exactly the shape
 * applyFormats parses. The single eagerly built instance keeps no per-call state, and if the
 * format manager returns an empty array, no dataset matches and the section comes back empty.
 */
package amadeus.branch.documents.sectiongenerators.report.waiter;

import amadeus.branch.Waiter;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.branch.reporting.tools.waiter.WaiterReportDataSource;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * WaiterReportGenerator is responsible for generating
 * the Waiter Report.
 *
 */
public final class WaiterReportGenerator {
	
	/** Singleton instance of the class */
    private static final WaiterReportGenerator INSTANCE = new WaiterReportGenerator ();
    
	/**
	 * Private constructor
	 */
	private WaiterReportGenerator () {
	}

	/**
	 * Gets instance of the singleton object.
	 * 
	 * @return Singleton instane of the object
	 */
	public static WaiterReportGenerator getInstance () {
		return INSTANCE;
	}
	
	/**
	 * The convenience object factory creating objects conforming
	 * to the jaxb schema
	 */
	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
    
	/**
	 * Gets the data of a particular section of a report
	 *
	 * @param appctx Application context
	 * @param document Document bean
	 * @param docsec Document section bean
     * @param params Parameters required for generating this report.
     * Currently expected parameters
     * - datefrom: Date (optional if timespan is set)
     * - dateuntil: Date (optional if timespan is set)
     * - waiter: Waiter (optional)
     * - timespan: Timespan bean (optional only if from and until dates are set)
	 * @param applyFormats Not used; formats are always applied
	 * @return Section having dataset wise data
	 *
	 */
    public Section getSectionData(final ApplicationContext appctx, final Document document, final DocumentSection docsec, final Map<String, Object> params, final boolean applyFormats) {
    	// Both dates are assigned in either branch of the try/catch below, so neither needs an
    	// initial value.
    	Date dateFrom;
    	Date dateUntil;
    	// If the cast or either TimeSpanTool call throws, both dates come from the explicit
    	// parameters instead. When the timespan lookup succeeds, datefrom and dateuntil are
    	// ignored.
    	try {
    		final NamedTimeSpan span = (NamedTimeSpan) params.get("timespan");
        	dateFrom = TimeSpanTool.getInstance().getDateFrom(appctx, span);
        	dateUntil = TimeSpanTool.getInstance().getDateUntil(appctx, span);
    	} catch (final Exception exc) {
    		// These may be null when the caller gave no explicit dates; they are passed on to the
    		// data source unchecked.
    		dateFrom = (Date) params.get("datefrom");
    		dateUntil = (Date) params.get("dateuntil");
    	}
    	// The order of this array, not the format numbers, decides the order of datasets produced
    	// by applyFormats.
    	final Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
    	// The waiter parameter is optional, so it may be null here; the fifth argument is always
    	// null from this generator.
    	final List<Dataset> datasets = WaiterReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, (Waiter) params.get("waiter"), null, document.getCriteria());
    	final List<Dataset> datasetsWithFormat = this.applyFormats(datasets, formats);
    	if (datasetsWithFormat != null) {
    		// The matched and reordered datasets become the children of a new section of type
    		// "report.waiter".
    		final Section reportWaiter = this.factory.createSection("report.waiter");
			reportWaiter.getDataset().addAll(datasetsWithFormat);
			return reportWaiter;
    	}
    	return null;
    }
    
	/**
	 * Apply formats.
	 *
	 * @param rawData Data before any formats were applied.
	 * @param formats Formats
	 * @return All data to print.
	 */
    private List<Dataset> applyFormats(final List<Dataset> rawData, final Format[] formats) {
    	final List<Dataset> datasets = new ArrayList<Dataset>();    	
    	
    	 // Maps a format's index in the formats array to the comma-separated indices of the
    	 // datasets it claimed, in rising dataset order. For example, format 0 claiming datasets 0
    	 // and 2 gives 0 -> "0,2".
    	 final Map<Integer,  String> testSabine = new HashMap<Integer, String>();
    	 
    	 // numberds counts every dataset, matched or not, so it always equals the dataset's index
    	 // in rawData. numberf is reset per dataset.
    	 int numberds = 0;
    	 int numberf = 0;
    	 
    	if (rawData != null) {
			for (final Dataset ds : rawData) {
				final String type = ds.getType();
				numberf=0;
				// A null formats array would throw here whenever rawData has entries.
				for (final Format f : formats) {
					final String criteriaXml = f.getCriteriaXml();
					// substringBetween yields null when criteriaXml is null or either marker is
					// absent, so formats whose criteria have any other shape never match.
					final String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
					// The type comparison trims and ignores case. Only datasets whose format is
					// null or -1 can be claimed, so once a format number other than -1 is set,
					// formats later in the array skip that dataset.
					if (criteriaXml != null && key != null && 
							null != type && type.trim().equalsIgnoreCase(key.trim()) && (null == ds.getDatasetFormat() || ds.getDatasetFormat().intValue() == -1)) {
						// This mutates the caller's dataset object in place; the number stored is
						// the format's own number, not its array index.
						ds.setDatasetFormat(f.getNumber());
						// Appending keeps indices in increasing order, for example "0" becomes
						// "0,2".
						if (testSabine.containsKey(numberf)) {
							final String value = testSabine.get(numberf);
							testSabine.put(numberf, ""+value+","+numberds);
						} else {
							testSabine.put(numberf, ""+numberds);
						}
					}
					numberf++;						
				}
				numberds++;
			}
		} 
    	
		final Set<Integer> keysorg =  testSabine.keySet();
		final Integer[] keys = keysorg.toArray(new Integer[keysorg.size()]);
		
		// HashMap keys have no defined order; sort them ascending by format index
		Arrays.sort(keys);
		
		// Records the rawData indices already emitted, so each dataset appears at most once even
		// when several format keys reach it.
		final List<Integer> usedds = new ArrayList<Integer>();
		
		for (final int key : keys) {
			final String value = testSabine.get(key);
			if (value.contains(",")) {
				final String[] ids = StringUtils.split(value, ",");
				// Because indices were appended in rising order, the first and last entries are
				// the smallest and largest index claimed by this format.
				final int first = new Integer(ids[0].trim()).intValue();
				final int last = new Integer(ids[ids.length -1].trim()).intValue();
				// The first dataset is added outside the sweep, so its type is never put into
				// dstypes.
				if (!usedds.contains(first)) {
					final Dataset d = rawData.get(first);
					datasets.add(d);
					usedds.add(first);
				}
				final List<String> dstypes = new ArrayList<String>();
				int j;
				// Every unused dataset between first and last is emitted, including ones matched
				// to another format or to none. For example, with types [W, X, W, Y] and one
				// format for W, this emits indices 0, 1 and 2.
				for (j = first; j <= last; j++) {
					if (!usedds.contains(j)) {
						final Dataset d = rawData.get(j);
						dstypes.add(d.getType());
						datasets.add(d);
						usedds.add(j);
					}
				}
				
				// Continues past last while unused datasets have a type already swept. Used
				// indices are skipped without stopping. In the example, Y at index 3 is not in
				// dstypes [X, W], so it stops and Y is dropped.
				boolean keepgoing = true;
				for (j = last+1; j < rawData.size() && keepgoing; j++) {
					if (!usedds.contains(j)) {
						final Dataset d = rawData.get(j);
						if (dstypes.contains(d.getType())) {
							dstypes.add(d.getType());
							datasets.add(d);
							usedds.add(j);
						} else {
							keepgoing = false;
						}
					}					
				}
			} else {				
				// A single claimed dataset is emitted only if no earlier format key already swept
				// it in.
				final int i = new Integer(value.trim()).intValue();
				
				if (!usedds.contains(i)) {
					final Dataset d = rawData.get(i);
					datasets.add(d);
					usedds.add(i);
				}
			}
		}		
		
		// Datasets that were never claimed and never swept into a range are left out. A null
		// rawData yields an empty list.
		return datasets;
    }
    
    /**
     * Resets the formats for each datasets to the default formats.
     *
     * @param appctx Application context
     * @param document Document bean
     * @param docsec Document section bean
     */
    public void reset(final ApplicationContext appctx, final Document document, final DocumentSection docsec) {
    	//delete existing formats
    	final Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
    	// Every format currently returned for this section is deleted first, so the defaults
    	// replace the existing set rather than add to it.
    	for (final Format format : formats) {
			FormatDao.getInstance().delete(appctx, format);
		}
    	
    	//datecriteria
    	FormatImpl f =  new FormatImpl();
    	f.setOrganizationId(appctx.getOrganizationId());
    	f.setDocsec(docsec);
    	f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.waiter.datecriteria</value></eqCriteria>");    	
		// Format lines are separated by CRLF; each entry here ends with a CRLF, including the
		// final "nl" line.
		f.setFormats("nl\r\n" +
				"text,Kellner,left,left,,*,y,n,y,n,0\r\n" + 
				"nl\r\n");
		// Font size 3 is used only for the date criteria format; all later defaults use 1.
		f.setFontSize(3);
		// Order number 0 places the date criteria format first.
		f.setOrderNumber(0);
		FormatDao.getInstance().save(appctx, f);
		
		//waiter data
    	f = new FormatImpl();
    	f.setOrganizationId(appctx.getOrganizationId());
    	f.setDocsec(docsec);
    	f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.waiter.waiter</value></eqCriteria>");    	
		f.setFormats("field,waiter.name,left,left,,n,*,y,n,n,n,0\r\n" + 
				"field,balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		// The waiter format and the following financecategory.sales format both get order number
		// 1. From there, order numbers rise by one per block up to 14.
		f.setOrderNumber(1);
		FormatDao.getInstance().save(appctx, f);
		
		//financecategory.sales data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		// The category formats print the category name and balance, while the matching type
		// formats that follow add a leading text column.
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.sales</value></eqCriteria>");
		f.setFormats("field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + 
				"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(1);
		FormatDao.getInstance().save(appctx, f);
		
		//financetype.sales data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.sales</value></eqCriteria>");
		f.setFormats("text,  ,left,left,,2,y,n,n,n,0\r\n" + 
				"field,financetype.name,left,left,,n,*,n,n,n,n,0\r\n" + 
				"field,financetype.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(2);
		FormatDao.getInstance().save(appctx, f);
		
		//financecategory.sales.net data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.sales.net</value></eqCriteria>");
		f.setFormats("field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + 
				"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(3);
		FormatDao.getInstance().save(appctx, f);
		
		//financetype.sales.gross data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.sales.gross</value></eqCriteria>");
		// The gross, net and vat type formats read entry.name and entry.balance instead of the
		// financetype fields used by the other type formats.
		f.setFormats("text,  ,left,left,,2,y,n,n,n,0\r\n" + 
				"field,entry.name,left,left,,n,*,n,n,n,n,0\r\n" + 
				"field,entry.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(4);
		FormatDao.getInstance().save(appctx, f);

		//financetype.sales.net data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.sales.net</value></eqCriteria>");
		f.setFormats("text,  ,left,left,,2,y,n,n,n,0\r\n" + 
				"field,entry.name,left,left,,n,*,n,n,n,n,0\r\n" + 
				"field,entry.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(5);
		FormatDao.getInstance().save(appctx, f);

		//financetype.sales.vat data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.sales.vat</value></eqCriteria>");
		f.setFormats("text,  ,left,left,,2,y,n,n,n,0\r\n" + 
				"field,entry.name,left,left,,n,*,n,n,n,n,0\r\n" + 
				"field,entry.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(6);
		FormatDao.getInstance().save(appctx, f);

		//financecategory.cash data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		// The cash, noncash, payment and captive_supply groups repeat the same category-then-type
		// pair pattern as the sales group.
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.cash</value></eqCriteria>");
		f.setFormats("field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + 
				"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(7);
		FormatDao.getInstance().save(appctx, f);
		
		//financetype.cash data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.cash</value></eqCriteria>");
		f.setFormats("text,  ,left,left,,2,y,n,n,n,0\r\n" + 
				"field,financetype.name,left,left,,n,*,n,n,n,n,0\r\n" + 
				"field,financetype.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(8);
		FormatDao.getInstance().save(appctx, f);
		
		//financecategory.noncash data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.noncash</value></eqCriteria>");
		f.setFormats("field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + 
				"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(9);
		FormatDao.getInstance().save(appctx, f);
		
		//financetype.noncash data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.noncash</value></eqCriteria>");
		f.setFormats("text,  ,left,left,,2,y,n,n,n,0\r\n" + 
				"field,financetype.name,left,left,,n,*,n,n,n,n,0\r\n" + 
				"field,financetype.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(10);
		FormatDao.getInstance().save(appctx, f);
		
		//financecategory.payment data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.payment</value></eqCriteria>");
		f.setFormats("field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + 
				"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(11);
		FormatDao.getInstance().save(appctx, f);
		
		//financetype.payment data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.payment</value></eqCriteria>");
		f.setFormats("text,  ,left,left,,2,y,n,n,n,0\r\n" + 
				"field,financetype.name,left,left,,n,*,n,n,n,n,0\r\n" + 
				"field,financetype.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(12);
		FormatDao.getInstance().save(appctx, f);
		
		//financecategory.captive_supply data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.captive_supply</value></eqCriteria>");
		f.setFormats("field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + 
				"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(13);
		FormatDao.getInstance().save(appctx, f);
		
		//financetype.captive_supply data
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.captive_supply</value></eqCriteria>");
		f.setFormats("text, ,left,left,,2,y,n,n,n,0\r\n" + 
				"field,financetype.name,left,left,,n,*,n,n,n,n,0\r\n" + 
				"field,financetype.balance,right,right,,y,12,n,n,n,n,0\r\n" + 
				"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(14);
		// This saves the last of the sixteen defaults; the criteria type strings must stay
		// identical to the dataset types for applyFormats to match them.
		FormatDao.getInstance().save(appctx, f);
	}

}
