/*
 * Builds the open-table report section. getSectionData resolves a date range from the params,
 * fetches open-table datasets for that range, waiter and document criteria, and lets applyFormats
 * keep and order the datasets whose type matches a section format, stamping each with that
 * format's number. reset replaces the section's formats with three defaults keyed on the types for
 * the date criteria, tables and day summaries. The class is a stateless singleton, and matching
 * relies on reset writing criteria XML in exactly the form applyFormats parses.
 */
package amadeus.branch.documents.sectiongenerators.report.opentable;

import amadeus.branch.Waiter;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.branch.reporting.tools.opentable.OpenTableReportDataSource;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class OpenTableReportGenerator {
	
	private static final OpenTableReportGenerator INSTANCE = new OpenTableReportGenerator();
	private OpenTableReportGenerator()  { }
	public static OpenTableReportGenerator getInstance() {
		return INSTANCE;
	}

	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
	

	/**
	 * Fill the given section.
	 * @return The open table report section.
	 */
	public Section getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec, Map<String,Object> params, boolean applyFormats) {
		
		//get parameter
		Date dateFrom;
		Date dateUntil;
		// The "timespan" entry is tried first; if casting or resolving it throws, the explicit
		// "datefrom" and "dateuntil" params are used.
		try {
			NamedTimeSpan span = (NamedTimeSpan) params.get("timespan");
			dateFrom = TimeSpanTool.getInstance().getDateFrom(appctx, span);
			dateUntil = TimeSpanTool.getInstance().getDateUntil(appctx, span);
		} catch (Exception exc) {
			dateFrom = (Date) params.get("datefrom");
			dateUntil = (Date) params.get("dateuntil");
		}
		Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		
		//gether data
		List<Dataset> datasets = OpenTableReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, (Waiter) params.get("waiter"), null, document.getCriteria());
		
		//apply formats
		List<Dataset> datasetsWithFormat = applyFormats(datasets,formats);
		//append xml
		if(datasetsWithFormat!=null){
			Section reportOpentable = factory.createSection("report.opentable");
			reportOpentable.getDataset().addAll(datasetsWithFormat);
			
			return reportOpentable;
		}
		return null;
	}
	
	/**
	 * Groups datasets by the position of the format they match and emits those groups in format
	 * order. For example, with types datecriteria, table, table, day and formats in that order,
	 * the map becomes 0→"0", 1→"1,2", 2→"3". Key 0 adds dataset 0. Key 1 adds 1, then 2, and its
	 * scan stops at 3 because the day type is not among the added types. Key 2 adds 3. Unmatched
	 * datasets between a format's first and last match are included too; all other unmatched
	 * datasets are dropped.
	 */
	private List<Dataset> applyFormats(List<Dataset> rawData, Format[] formats) {
		List<Dataset> datasets = new ArrayList<Dataset>();
		//maps format index to the comma separated indices of the matching datasets
		java.util.Map<Integer,String> testSabine = new HashMap<Integer, String>();
		int numberds = 0;
		int numberf = 0;
		if(rawData!= null) {
			//iterate over all datasets
			for(Dataset ds : rawData) {
				//format search
				String type = ds.getType();
				numberf=0;
				for(Format f : formats) {
					String criteriaXml = f.getCriteriaXml();
					// A null key, from missing or differently shaped criteria XML, keeps the
					// format from matching.
					String key = org.apache.commons.lang.StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");	
					
					// A dataset counts as unformatted when its format is null or -1; once stamped,
					// later formats skip it, so the earliest matching format in the array wins and
					// each index lands under at most one key.
					if(criteriaXml != null && key != null && null != type && 
							type.trim().equalsIgnoreCase(key.trim())  && (null == ds.getDatasetFormat() || (ds.getDatasetFormat()).intValue() == -1)) {
						//storeinformation about the format
						
						ds.setDatasetFormat(f.getNumber());
						
						// Matching indices are appended in ascending order, so the first and last
						// entries of the list are the lowest and highest matches.
						if(testSabine.containsKey(numberf)) {
							String value = testSabine.get(numberf);
							testSabine.put(numberf, ""+value+","+numberds);
						}else {
							testSabine.put(numberf, ""+numberds);
						}
					}
					numberf++;
				}
				numberds ++;
			
			}
		}
		//test if double datasets needs to be added
		
		
		Set<Integer> keysorg = testSabine.keySet();
		// Sorted keys give format array order instead of hash order.
		java.lang.Integer[] keys = keysorg.toArray(new Integer[keysorg.size()]);
		java.util.Arrays.sort(keys);
		// Tracks emitted indices so that overlapping ranges never add a dataset twice.
		List<Integer> usedds = new ArrayList<Integer>();
		for(int key : keys) {
			String value = testSabine.get(key);
			if(value.contains(",")) {
				String[] ids = StringUtils.split(value, ",");
				int first = new Integer(ids[0].trim());
				int last = new Integer(ids[ids.length-1].trim());
				
				//add all ids from first to last in datasets
				if(!usedds.contains(first)) {
					Dataset d = rawData.get(first);
					datasets.add(d);
					usedds.add(first);
				}
				// Holds the types of datasets added within first..last, excluding first; the scan
				// after last only continues while types repeat.
				List<String> dstypes = new java.util.ArrayList<String>();
				for(int j=first; j <= last;j++) {
					if(!usedds.contains(j)) {
						Dataset d = rawData.get(j);
						dstypes.add(d.getType());
						datasets.add(d);
						usedds.add(j);
					}
				}
				//testen ob datasets nach last den gleichen typ haben
				for(int j=last+1; j < rawData.size();j++) {
					if(!usedds.contains(j)) {
						Dataset d = rawData.get(j);
						if(dstypes.contains(d.getType())) {
							dstypes.add(d.getType());
							datasets.add(d);
							usedds.add(j);
						} else {
							break;
						}
					}
				}
				
			} else {
				// A format with a single match contributes just that dataset, unless it was
				// already emitted.
				int i = new Integer(value.trim());
				if(!usedds.contains(i)) {
					Dataset d = rawData.get(i);
					datasets.add(d);
					usedds.add(i);
				}
			}
		}
		return datasets;
	}
	
	/**
	 * Create default (pre-defined) formats for the given section.
	 */
	public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) {
		//delete old formats, if you have
		Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		// All current formats of the section are deleted, so the three defaults replace them
		// instead of adding to them.
		for (Format format : formats) { 
			FormatDao.getInstance().delete(appctx, format); 
		}
		
		//define the date criteria segment
		FormatImpl f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		// The value between the value tags becomes the matching key in applyFormats.
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.opentable.datecriteria</value></eqCriteria>");
		f.setFormats(
			"nl\r\n"+
			"text,Offene Tische,left,left,,*,y,n,y,n,0\r\n"+
			"nl\r\n"
		);
		f.setFontSize(3);
		f.setOrderNumber(0);
		FormatDao.getInstance().save(appctx, f);
		
		//tables
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		// Matches datasets of type "report.opentable.table".
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.opentable.table</value></eqCriteria>");
		f.setFormats(
			"text,T ,left,left,,2,y,n,n,n,0\r\n"+
			"field,table.number,left,left,,n,*,n,n,n,n,0\r\n"+
			"field,table.balance,right,right,,y,12,n,n,n,n,0\r\n"+
			"nl\r\n"
		);
		f.setFontSize(1);
		f.setOrderNumber(1);
		FormatDao.getInstance().save(appctx, f);
	
		//day summary
		f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		// Matches datasets of type "report.opentable.day".
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.opentable.day</value></eqCriteria>");
		f.setFormats(
			"field,day.date,left,left,,n,*,n,n,n,n,0\r\n"+
			"field,day.balance,right,right,,y,12,n,n,n,n,0\r\n"+
			"nl\r\n"
		);
		f.setFontSize(1);
		f.setOrderNumber(2);
		FormatDao.getInstance().save(appctx, f);
	}
}
