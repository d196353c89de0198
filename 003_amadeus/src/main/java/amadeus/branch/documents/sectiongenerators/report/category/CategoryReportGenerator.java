/*
 * Builds the category report section: it resolves a date range, loads category datasets for it,
 * tags each dataset with the number of the first stored format whose criteria type equals the
 * dataset's type, and regroups the datasets by format before wrapping them in a section. The
 * formats are read through FormatManagerImpl for the document section. reset replaces them with
 * three defaults whose criteria XML carries exactly the type prefix that applyFormats cuts out.
 * getSectionData only yields datasets reached by whatever formats are stored at the time it runs.
 */
package amadeus.branch.documents.sectiongenerators.report.category;

import amadeus.branch.Waiter;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.branch.reporting.tools.category.CategoryReportDataSource;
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
 * Creating category report section
 *
 */
public final class CategoryReportGenerator {

	/**
	 * single tone
	 */
	private static final CategoryReportGenerator INSTANCE = new CategoryReportGenerator();
	
	/**
	 * private constructor
	 */
	private CategoryReportGenerator() {
		// void
	}
	
	/**
	 * @return Instance of CategoryReportGenerator (single tone)
	 */
	public static CategoryReportGenerator getInstance() {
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
		// Both dates stay null until one of the two sources below sets them.
		Date dateFrom = null;
		Date dateUntil = null;
		try {
			// Any exception in this block, including a failed cast of the timespan parameter,
			// switches to the explicit date parameters below.
			final NamedTimeSpan span = (NamedTimeSpan) params.get("timespan");
			dateFrom = TimeSpanTool.getInstance().getDateFrom(appctx, span);
			dateUntil = TimeSpanTool.getInstance().getDateUntil(appctx, span);
		}
		catch (Exception exc) {
			// Fallback: the caller puts Date objects under these keys, and a missing key leaves
			// the date null.
			dateFrom = (Date) params.get("datefrom");
			dateUntil = (Date) params.get("dateuntil");
		}
		
		// The array order decides which format wins a dataset when several match, and the order of
		// the groups in the result.
		final Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		final List<Dataset> datasets = CategoryReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, (Waiter) params.get("waiter"), null, document.getCriteria());	
		// Tags the datasets in place with format numbers and returns them regrouped by format.
		final List<Dataset> datasetsWithFormat = applyFormats(datasets, formats);
		if (datasetsWithFormat != null) {
			// The section name is the same prefix the default format types in reset start with.
			final Section report = this.factory.createSection("report.category");
			report.getDataset().addAll(datasetsWithFormat);
			
			return report;
		} 
		else {
			return null;
		}
	}
	
	/**
	 * Assigns each dataset the number of its first matching format and returns the datasets
	 * grouped by format position, in ascending position order, each dataset at most once. Example
	 * with types A,B,B,A,B,C and formats for A then B: the map becomes 0 -> "0,3" and 1 ->
	 * "1,2,4". Format 0 emits indices 0 to 3, then child 4 (type B was seen in the range), and
	 * stops at C. Format 1 adds nothing new, giving A,B,B,A,B with C dropped.
	 */
	private List<Dataset> applyFormats(final List<Dataset> rawData, final Format[] formats) {
		final List<Dataset> datasets = new ArrayList<Dataset>();
		
		// Maps a format's array position to the comma-separated indices of the datasets it
		// claimed, in increasing index order.
		final Map<Integer, String> testSabine = new HashMap<Integer, String>();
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

					// Matching ignores case and surrounding spaces; a criteria XML without the
					// exact eqCriteria prefix gives a null key and never matches.
					if (criteriaXml != null && key != null && null != type && type.trim().equalsIgnoreCase(key.trim())) {
						// Once a dataset has a format number it is not recorded again, so only the
						// first matching format by array position claims it; a dataset arriving
						// with a format already set is never recorded.
						if (null == ds.getDatasetFormat() || ds.getDatasetFormat() == -1) {
							ds.setDatasetFormat(f.getNumber());
							if (testSabine.containsKey(numberf)) {
								final String value = testSabine.get(numberf);
								testSabine.put(numberf, "" + value + "," + numberds);
							}
							else {
								testSabine.put(numberf, "" + numberds);
							}
						}
					}
					// Counted for every format, matched or not, so the map key equals the format's
					// array position.
					numberf++;

				}
				numberds++;
			}
		}
		final Set<Integer> keysorg = testSabine.keySet();
		final Integer[] keys = keysorg.toArray(new Integer[keysorg.size()]);
		// Sorting the positions makes groups come out in format-array order instead of hash order.
		Arrays.sort(keys);
		// Indices already emitted; checked before every add so no dataset appears twice.
		final List<Integer> usedds = new ArrayList<Integer>();

		for (int key : keys) {
			String value = testSabine.get(key);
			if (value.contains(",")) { // if more than 1 dataset belonging to format
				String[] ids = StringUtils.split(value, ",");

				// Indices were appended in increasing order, so the first entry is the smallest
				// and the last the largest.
				int first = new Integer(ids[0].trim());
				int last = new Integer(ids[ids.length - 1].trim());
				Dataset d = null;
				// The first index is emitted here, so the range loop skips it and its type is not
				// put into dstypes.
				if (!usedds.contains(first)) {
					d = rawData.get(first);
					datasets.add(d);
					usedds.add(first);
				}
				List<String> dstypes = new ArrayList<>();
				// Every not yet emitted dataset from first to last is taken in raw order,
				// including ones of other types or with no matching format.
				for (int j = first; j <= last; j++) {
					if (!usedds.contains(j)) {
						Dataset nextds = rawData.get(j);
						dstypes.add(nextds.getType());
						datasets.add(nextds);
						usedds.add(j);
					}
				}
				// After the range, following datasets are taken while their type occurred inside
				// the range; already emitted ones are passed over without stopping, and the first
				// unemitted one with another type ends the scan.
				for (int j = last + 1; j < rawData.size(); j++) { // for children datasets
					if (!usedds.contains(j)) {
						Dataset nextds = rawData.get(j);
						if (dstypes.contains(nextds.getType())) {
							dstypes.add(nextds.getType());
							datasets.add(nextds);
							usedds.add(j);
						}
						else {
							break;
						}
					}
				}

			}
			else {
				// Single claimed dataset: emitted only if an earlier group has not already taken
				// it.
				int i = new Integer(value.trim());
				if (!usedds.contains(i)) {
					Dataset d = rawData.get(i);
					datasets.add(d);
					usedds.add(i);
				}
			}
		}

		// Datasets outside every group are left out; a null rawData gives an empty list.
		return datasets;
	}
	
	/**
	 * method which created for documentsection new formats
	 * 
	 * @param appctx
	 * @param document
	 * @param docsec
	 */
	public void reset(final ApplicationContext appctx, final Document document, final DocumentSection docsec) {
		// delete old formats
		final Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		
		// Removes every format currently stored for this document section before the defaults are
		// written.
		for (Format format : formats) {
			FormatDao.getInstance().delete(appctx, format);
		}
		
		FormatImpl f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		
		//type
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.category.datecriteria</value></eqCriteria>");
		// Layout lines separated by CRLF, each starting with nl, text or field; this one puts a
		// literal heading text between two nl lines.
		f.setFormats("" + 
						"nl\r\n" + // 
						"text,Sparten,left,left,,*,y,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(3);
		// Order numbers 0, 1 and 2 go to the three defaults in the order they are saved.
		f.setOrderNumber(0);
		FormatDao.getInstance().save(appctx, f);
		
		//type
		f = new FormatImpl();
		// Each default gets its own FormatImpl and its own save call.
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		// The value inside each criteria XML is what applyFormats extracts and compares with a
		// dataset type, so prefix and suffix must stay exactly as written.
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.category.grosscategory</value></eqCriteria>");
		f.setFormats("" + 
						"field,grosscategory.name,left,left,,n,*,n,n,n,n,0\r\n" + // 
						"field,grosscategory.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(1);
		FormatDao.getInstance().save(appctx, f);
		
		//type
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.category.category</value></eqCriteria>");
		// Unlike the gross category format, this one starts with a text line of spaces before the
		// name and balance fields.
		f.setFormats("" + 
						"text,  ,left,left,,2,y,n,n,n,0\r\n" + // 
						"field,category.name,left,left,,n,*,n,n,n,n,0\r\n" + // 
						"field,category.balance,right,right,,y,12,n,n,n,n,0\r\n" + // 
						"nl\r\n");
		f.setFontSize(1);
		f.setOrderNumber(2);
		// Last of the three saves; after reset the section holds exactly these formats.
		FormatDao.getInstance().save(appctx, f);
	}
	
}
