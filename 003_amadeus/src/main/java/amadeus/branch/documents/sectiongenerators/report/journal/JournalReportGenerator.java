/*
 * Builds the journal report section. getSectionData resolves a date range from the params, fetches
 * journal datasets for that range, waiter and document criteria, and passes them to applyFormats,
 * which keeps and orders the datasets whose type matches a section format and stamps each with
 * that format's number. reset replaces the section's stored formats with one default keyed on the
 * type "journal.data". The class is a stateless singleton, and reset and applyFormats must agree
 * on the shape of the criteria XML.
 */
package amadeus.branch.documents.sectiongenerators.report.journal;

import amadeus.branch.Waiter;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.branch.reporting.tools.journal.JournalReportDataSource;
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

public final class JournalReportGenerator {
	
	private static final JournalReportGenerator INSTANCE = new JournalReportGenerator();
	private JournalReportGenerator()  { }
	public static JournalReportGenerator getInstance() {
		return INSTANCE;
	}

	private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;
	

	/**
	 * Fill the given section.
	 * @return The journal report section.
	 */
	public Section getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec, Map<String,Object> params, boolean applyFormats) {
		StringBuilder sb = new StringBuilder();
		sb.append("<section name=\"report.opentable\">");
		
		//get parameter
		Date dateFrom;
		Date dateUntil;
		// A named time span under "timespan" takes precedence; if casting or resolving it throws,
		// the explicit "datefrom" and "dateuntil" values are used instead.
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
		List<Dataset> datasets = JournalReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, (Waiter) params.get("waiter"), null, document.getCriteria());
		
		//apply formats
		List<Dataset> datasetsWithFormat = applyFormats(datasets,formats);
		//append xml
		if(datasetsWithFormat!=null){
			Section reportJournal = factory.createSection("report.journal");
			reportJournal.getDataset().addAll(datasetsWithFormat);
			
			return reportJournal;
		}
		return null;
	}
	
	/**
	 * Output follows format order: a format with several matches contributes everything from its
	 * first to its last matching index, plus any directly following datasets whose types already
	 * occurred in that range. For example, types A,B,A,C,C with formats for A then C give the map
	 * 0→"0,2", 1→"3,4". Key 0 yields datasets 0,1,2 (B rides along), and its scan stops at 3
	 * because C is new. Key 1 then adds 3 and 4. Datasets that match nothing and lie outside every
	 * range are dropped.
	 */
	private List<Dataset> applyFormats(List<Dataset> rawData, Format[] formats) {
		List<Dataset> datasets = new ArrayList<Dataset>();
		//maps format index to the comma separated indices of the matching datasets
		java.util.Map<Integer,String> testSabine = new HashMap<Integer, String>();
		int numberds = 0;
		int numberf = 0;
		if(rawData!= null) {
			//iterate over all datasets
			for(Dataset dataset : rawData) {
				//format search
				String type = dataset.getType();
				numberf=0;
				for(Format f : formats) {
					String criteriaXml = f.getCriteriaXml();
					// substringBetween yields null when the criteria XML lacks this exact prefix
					// or closing tag, so such a format matches no dataset.
					String key = org.apache.commons.lang.StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");	
					
					// Only datasets still marked -1 are claimed, so the first matching format in
					// array order wins and each dataset index is recorded under at most one
					// format; the caller's dataset is modified.
					if(criteriaXml != null && key != null && null != type && 
							type.trim().equalsIgnoreCase(key.trim())  && (dataset.getDatasetFormat()).intValue() == -1) {
						//storeinformation about the format
						
						dataset.setDatasetFormat(f.getNumber());
						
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
		// Sorting the keys makes the output follow format array order rather than HashMap order.
		java.lang.Integer[] keys = keysorg.toArray(new Integer[keysorg.size()]);
		java.util.Arrays.sort(keys);
		// Prevents a dataset from being added twice when ranges of different formats overlap.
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
				// Collects the types added inside the range, excluding the first dataset; these
				// types decide how far the scan past last continues.
				List<String> dstypes = new java.util.ArrayList<String>();
				for(int j=first; j <= last;j++) {
					if(!usedds.contains(j)) {
						Dataset d = rawData.get(j);
						dstypes.add(d.getType());
						datasets.add(d);
						usedds.add(j);
					}
				}
				//testen ob datasets nach last den gleichen typ haben und dann davon x hinzufügen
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
		// Existing formats of the section are deleted first, so the default replaces them rather
		// than adding to them.
		for (Format format : formats) { 
			FormatDao.getInstance().delete(appctx, format); 
		}
		
		//define the journal data segment
		FormatImpl f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		// Has exactly the prefix that applyFormats strips, giving the key "journal.data".
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">journal.data</value></eqCriteria>");
		f.setFormats(
			"field,book.time,left,left,,n,9,n,n,n,n,0\r\n"+
			"field,count,left,right,,y,2,n,n,n,n,0\r\n"+
			"text, ,left,left,,1,y,n,n,n,0\r\n"+
			"field,article.name,left,left,,n,*,n,n,n,n,0\r\n"+
			"text,K,left,left,,1,y,n,n,n,0\r\n"+
			"field,waiter.number,left,right,,y,2,n,n,n,n,0\r\n"+
			"text, T,left,left,,2,y,n,n,n,0\r\n"+
			"field,table.number,left,right,,n,2,n,n,n,n,0\r\n"+
			"nl\r\n"
		);
		f.setFontSize(1);
		f.setOrderNumber(0);
		FormatDao.getInstance().save(appctx, f);
	}
}
