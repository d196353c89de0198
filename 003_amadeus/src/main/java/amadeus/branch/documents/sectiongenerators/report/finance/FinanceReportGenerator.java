/*
 * Builds the finance report section: a date range is resolved, finance datasets are loaded for it,
 * each dataset is tagged with the number of the first stored format whose criteria type equals its
 * type, and the datasets are regrouped by format position into a section named report.finance. The
 * formats are read through FormatManagerImpl for the document section. reset replaces them with
 * seventeen defaults: a heading, then category and type formats for sales, cash, noncash, payment,
 * captive supply and statistics, plus further formats for net, gross and vat sales. Matching is on
 * the whole type string, ignoring case and surrounding spaces.
 */
package amadeus.branch.documents.sectiongenerators.report.finance;

import amadeus.branch.Waiter;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.branch.reporting.tools.finance.FinanceReportDataSource;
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
 * Creating finance report section
 *
 */
public final class FinanceReportGenerator {

	/**
	 * single tone
	 */
	private static final FinanceReportGenerator INSTANCE = new FinanceReportGenerator();
	
	/**
	 * private constructor
	 */
	private FinanceReportGenerator() {
		// void
	}
	
	/**
	 * @return Instance of FinanceReportGenerator (single tone)
	 */
	public static FinanceReportGenerator getInstance() {
		return INSTANCE;
	}
	
	/**
	 * object factory for crating objects for jaxb xml
	 */
	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
	
	/**
	 * @param appctx
	 * @param document
	 * @param docsec
	 * @param params
	 * @param applyFormats
	 * @return section jaxb object
	 */
	public Section getSectionData(final ApplicationContext appctx, final Document document, final DocumentSection docsec, final Map<String, Object> params, final boolean applyFormats) {
		StringBuilder sb = new StringBuilder();
		sb.append("<section name=\"report.finance\">");
		// Both dates start null; the span or the explicit parameters below fill them.
		Date dateFrom = null;
		Date dateUntil = null;
		// Any exception thrown while reading or resolving the timespan parameter, a
		// ClassCastException included, sends control to the catch block.
		try {
			final NamedTimeSpan span = (NamedTimeSpan) params.get("timespan");
			dateFrom = TimeSpanTool.getInstance().getDateFrom(appctx, span);
			dateUntil = TimeSpanTool.getInstance().getDateUntil(appctx, span);
		}
		catch (Exception exc) {
			// The caller supplies plain dates under datefrom and dateuntil when no usable timespan
			// is given; a missing entry leaves that date null.
			dateFrom = (Date) params.get("datefrom");
			dateUntil = (Date) params.get("dateuntil");
		}
		
		// Stored formats of this document section; their array positions, not their numbers,
		// decide precedence and group order in applyFormats.
		final Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		// The waiter parameter and the document's criteria are handed to the data source; a null
		// result is treated by applyFormats as no data.
		final List<Dataset> datasets = FinanceReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, (Waiter) params.get("waiter"), null, document.getCriteria());
		
		// Datasets come back tagged with format numbers and reordered into format groups.
		final List<Dataset> datasetsWithFormat = applyFormats(datasets, formats);
		if (datasetsWithFormat != null) {
			final Section report = this.factory.createSection("report.finance");
			report.getDataset().addAll(datasetsWithFormat);
			
			return report;
		} 
		else {
			return null;
		}
	}
	
	/**
	 * Tags each dataset with its first matching format's number, then builds the output group by
	 * group in ascending format position. Example with a category format at position 0 and a type
	 * format at position 1, rows C,T,C,T,T,X: the map is 0 -> "0,2" and 1 -> "1,3,4". Group 0
	 * emits 0, then 1 and 2 from the range, then children 3 and 4, and stops at X. Group 1 finds
	 * everything used, giving C,T,C,T,T.
	 */
	private List<Dataset> applyFormats(final List<Dataset> rawData, final Format[] formats) {
		final List<Dataset> datasets = new ArrayList<Dataset>();

		// Format array position to a comma-joined, ascending list of the dataset indices that
		// format claimed.
		final Map<Integer, String> formatnumbers = new HashMap<>();
		int numberds = 0;
		int numberf = 0;
		if (rawData != null) {
			numberds = 0;
			for (Dataset ds : rawData) {
				final String type = ds.getType();

				numberf = 0;
				for (Format f : formats) {
					final String criteriaXml = f.getCriteriaXml();

					// Substitute Criteria to be comparable with type
					final String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");

					// Types equal the extracted key only as whole strings, so
					// report.finance.financecategory.sales does not match a dataset typed
					// report.finance.financecategory.sales.net.
					if (criteriaXml != null && key != null && null != type && type.trim().equalsIgnoreCase(key.trim())) {
						// A dataset keeps the first format that matches it; one that already holds
						// a format other than -1 is left out of the map.
						if (null == ds.getDatasetFormat() || ds.getDatasetFormat().intValue() == -1) {
							ds.setDatasetFormat(f.getNumber());
							// Appending keeps indices in increasing order because the outer loop
							// walks the datasets from index 0 upward.
							if (formatnumbers.containsKey(numberf)) {
								final String value = formatnumbers.get(numberf);
								formatnumbers.put(numberf, "" + value + "," + numberds);
							}
							else {
								formatnumbers.put(numberf, "" + numberds);
							}
						}
					}
					// Advanced for every format so the map key stays the array position.
					numberf++;
				}
				numberds++;
			}
		}
		final Set<Integer> keysorg = formatnumbers.keySet();
		final Integer[] keys = keysorg.toArray(new Integer[keysorg.size()]);
		// Sorted ascending so groups follow format-array order; the HashMap key set has no defined
		// order.
		Arrays.sort(keys);
		// Every add below checks this list, so no dataset index is emitted twice across groups.
		final List<Integer> usedds = new ArrayList<Integer>();

		for (int key : keys) {
			String value = formatnumbers.get(key);
			if (value.contains(",")) { // if more than 1 dataset belonging to format
				String[] ids = StringUtils.split(value, ",");

				// Since indices were appended in rising order, first and last bound all datasets
				// of this format.
				int first = new Integer(ids[0].trim());
				int last = new Integer(ids[ids.length - 1].trim());
				Dataset d = null;
				// The first dataset is emitted before the range loop, which then skips it, so its
				// type is not among dstypes.
				if (!usedds.contains(first)) {
					d = rawData.get(first);
					datasets.add(d);
					usedds.add(first);
				}
				List<String> dstypes = new ArrayList<>();
				// All unemitted datasets between first and last are taken in raw order, whatever
				// their type and even when no format matched them, and their types are collected.
				for (int j = first; j <= last; j++) {
					if (!usedds.contains(j)) {
						Dataset nextds = rawData.get(j);
						dstypes.add(nextds.getType());
						datasets.add(nextds);
						usedds.add(j);
					}
				}
				// Datasets after the range are appended while their type appeared in the range;
				// emitted ones are skipped and do not end the scan.
				for (int j = last + 1; j < rawData.size(); j++) { // for children datasets
					if (!usedds.contains(j)) {
						Dataset nextds = rawData.get(j);
						if (dstypes.contains(nextds.getType())) {
							dstypes.add(nextds.getType());
							datasets.add(nextds);
							usedds.add(j);
						}
						else { // if it is next parent again
							break;
						}
					}
				}

			}
			else { // only 1 dataset for format
				// Example: with a category format at position 0 and a type format at position 1,
				// rows typed type then category give 0 -> "1" and 1 -> "0", so the category row is
				// emitted first and the raw order is reversed.
				int i = new Integer(value.trim());
				if (!usedds.contains(i)) {
					Dataset d = rawData.get(i);
					datasets.add(d);
					usedds.add(i);
				}
			}
		}

		// Datasets that no group reached are omitted; with null rawData the map stays empty and an
		// empty list is returned.
		return datasets;
	}
	
	/**
	 * method which creates new formats for the documentsection
	 * 
	 * @param appctx
	 * @param document
	 * @param docsec
	 */
	public void reset(final ApplicationContext appctx, final Document document, final DocumentSection docsec) {
		// delete old formats
		final Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		
		// All formats stored for this section are deleted first, so repeated resets leave only the
		// defaults below.
		for (Format format : formats) {
			FormatDao.getInstance().delete(appctx, format);
		}
		
		// Heading format; each default sets organization, document section, criteria, layout
		// lines, font size and order number, then is saved.
		FormatImpl f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		
		//type
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.datecriteria</value></eqCriteria>");
		// CRLF-separated layout lines; the heading is a literal text line framed by two nl lines.
		f.setFormats("" + 
						"nl\r\n" + // 
						"text,Finanzen,left,left,,*,y,n,n,n,0\r\n" + // 
						"nl\r\n");
		// Font size 3 for the heading, 1 for every format after it.
		f.setFontSize(3);
		// Order numbers run 0 to 16 in the order the formats are saved.
		f.setOrderNumber(0);
		FormatDao.getInstance().save(appctx, f);

		// financecategory 
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		// The criteria value must equal the dataset type, apart from case and outer spaces, for
		// applyFormats to assign this format.
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.sales</value></eqCriteria>");
		// Category formats have two field lines, name and balance, and no leading text line.
		f.setFormats("" + 
						"field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + // 
						"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(1);
		FormatDao.getInstance().save(appctx, f);
		
		// financetype
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.sales</value></eqCriteria>");
		// Type formats start with a text line of spaces before their name and balance fields.
		f.setFormats("" + 
						"text,  ,left,left,,2,y,n,n,n,0\r\n" + // 
						"field,financetype.name,left,left,,n,*,n,n,n,n,0\r\n" + // 
						"field,financetype.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(2);
		FormatDao.getInstance().save(appctx, f);
		
		// financecategory net
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		// Net sales category; its type is a distinct string, not matched through the plain sales
		// type.
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.sales.net</value></eqCriteria>");
		f.setFormats("" + 
						"field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + // 
						"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(3);
		FormatDao.getInstance().save(appctx, f);
		
		// financetype gross
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.sales.gross</value></eqCriteria>");
		// The gross, net and vat formats print entry fields rather than financetype fields.
		f.setFormats("" + 
						"text,  ,left,left,,2,y,n,n,n,0\r\n" + // 
						"field,entry.name,left,left,,n,*,n,n,n,n,0\r\n" + // 
						"field,entry.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(4);
		FormatDao.getInstance().save(appctx, f);
		
		// financetype net
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.sales.net</value></eqCriteria>");
		f.setFormats("" + 
						"text,  ,left,left,,2,y,n,n,n,0\r\n" + // 
						"field,entry.name,left,left,,n,*,n,n,n,n,0\r\n" + // 
						"field,entry.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(5);
		FormatDao.getInstance().save(appctx, f);
		
		// financetype vat
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.sales.vat</value></eqCriteria>");
		f.setFormats("" + 
						"text,  ,left,left,,2,y,n,n,n,0\r\n" + // 
						"field,entry.name,left,left,,n,*,n,n,n,n,0\r\n" + // 
						"field,entry.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(6);
		FormatDao.getInstance().save(appctx, f);
		
		// financecategory cash
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		// Cash, noncash, payment, captive supply and statistics each get a category format
		// followed by a type format, with consecutive order numbers.
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.cash</value></eqCriteria>");
		f.setFormats("" + 
						"field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + // 
						"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(7);
		FormatDao.getInstance().save(appctx, f);
		
		// financetype cash
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.cash</value></eqCriteria>");
		f.setFormats("" + 
						"text,  ,left,left,,2,y,n,n,n,0\r\n" + // 
						"field,financetype.name,left,left,,n,*,n,n,n,n,0\r\n" + // 
						"field,financetype.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(8);
		FormatDao.getInstance().save(appctx, f);
		
		// financecategory noncash
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.noncash</value></eqCriteria>");
		f.setFormats("" + 
						"field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + // 
						"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(9);
		FormatDao.getInstance().save(appctx, f);
		
		// financetype noncash
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.noncash</value></eqCriteria>");
		f.setFormats("" + 
						"text,  ,left,left,,2,y,n,n,n,0\r\n" + // 
						"field,financetype.name,left,left,,n,*,n,n,n,n,0\r\n" + // 
						"field,financetype.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(10);
		FormatDao.getInstance().save(appctx, f);
		
		// financecategory payment
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.payment</value></eqCriteria>");
		f.setFormats("" + 
						"field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + // 
						"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(11);
		FormatDao.getInstance().save(appctx, f);
		
		// financetype payment
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.payment</value></eqCriteria>");
		f.setFormats("" + 
						"text,  ,left,left,,2,y,n,n,n,0\r\n" + // 
						"field,financetype.name,left,left,,n,*,n,n,n,n,0\r\n" + // 
						"field,financetype.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(12);
		FormatDao.getInstance().save(appctx, f);
		
		// financecategory supply
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.captive_supply</value></eqCriteria>");
		f.setFormats("" + 
						"field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + // 
						"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(13);
		FormatDao.getInstance().save(appctx, f);
		
		// financetype supply
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.captive_supply</value></eqCriteria>");
		// The supply and statistics type formats use a text line with one space where the others
		// use two.
		f.setFormats("" + 
						"text, ,left,left,,2,y,n,n,n,0\r\n" + // 
						"field,financetype.name,left,left,,n,*,n,n,n,n,0\r\n" + // 
						"field,financetype.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(14);
		FormatDao.getInstance().save(appctx, f);
		
		// financecategory statistics
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financecategory.statistics</value></eqCriteria>");
		f.setFormats("" + 
						"field,financecategory.name,left,left,,n,*,y,n,n,n,0\r\n" + // 
						"field,financecategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(15);
		FormatDao.getInstance().save(appctx, f);
		
		// financetype statistics
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.finance.financetype.statistics</value></eqCriteria>");
		f.setFormats("" + 
						"text, ,left,left,,2,y,n,n,n,0\r\n" + // 
						"field,financetype.name,left,left,,n,*,n,n,n,n,0\r\n" + // 
						"field,financetype.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(16);
		// The last save; reset writes seventeen formats in all.
		FormatDao.getInstance().save(appctx, f);
	}
	
}
