/*
 * Builds the site report section of a document. getSectionData works out the reporting period,
 * loads raw datasets from SiteReportDataSource, and passes them with the section's formats to
 * applyFormats. applyFormats tags each dataset with the number of the first format whose type
 * criterion matches, then reorders the list into groups by format position. The result is wrapped
 * in a Section named report.site. reset replaces the section's formats with six defaults, one per
 * site report dataset type, whose criteria XML uses the same eqCriteria type pattern that
 * applyFormats parses.
 */
package amadeus.branch.documents.sectiongenerators.report.site;

import amadeus.branch.Waiter;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.branch.reporting.tools.site.SiteReportDataSource;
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
 * Singleton reached through getInstance; its only other field is the shared object factory.
 */
public final class SiteReportGenerator {
   private static final SiteReportGenerator INSTANCE = new SiteReportGenerator();
    private SiteReportGenerator() { }
    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

    public static SiteReportGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the keys timespan, datefrom, dateuntil and waiter from params, and filters the data by
     * the document's criteria.
     */
    public Section getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec, Map<String, Object> params, boolean applyFormats) {

        Date dateFrom, dateUntil;

        try {
            // Any exception in these three lines sends control to the explicit dates below,
            // including a ClassCastException or a failure to resolve the span.
            NamedTimeSpan span = (NamedTimeSpan)params.get("timespan");
            dateFrom = TimeSpanTool.getInstance().getDateFrom(appctx, span);
            dateUntil = TimeSpanTool.getInstance().getDateUntil(appctx, span);
        } catch (Exception exc) {
            // Fallback: the caller's explicit dates are used; if these keys are absent, null dates
            // are passed on to the data source.
            dateFrom = (Date)params.get("datefrom");
            dateUntil = (Date)params.get("dateuntil");
        }

        Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);

        // Datasets come back in source order; applyFormats records and reorders them by their
        // positions in this list.
        List<Dataset> datasets = SiteReportDataSource.getInstance().getReportData(appctx, dateFrom, dateUntil, (Waiter)params.get("waiter"), null, document.getCriteria());
        List<Dataset> datasetsWithFormat = applyFormats(datasets, formats);

        if (datasetsWithFormat != null) {
            // The section name matches the report.site prefix of the dataset types that the
            // default formats in reset target.
            Section reportOpentable = factory.createSection("report.site");
            reportOpentable.getDataset().addAll(datasetsWithFormat);
            return reportOpentable;
        }

        return null;
    }

    /**
     * Sets a format number on each matching dataset in place, then returns the datasets grouped by
     * format. For example, with types [A,C,A,C,D] and one format for A, the map becomes {0:"0,2"}.
     * The span adds indices 0, 1 and 2, and the extension adds 3 (type C) and stops at 4 (type D),
     * giving indices 0,1,2,3.
     */
    private List<Dataset> applyFormats(List<Dataset> rawData, Format[] formats) {
        List<Dataset> datasets = new ArrayList<Dataset>();

        // Maps a format's position in the formats array, not its number, to the comma-separated
        // indices of the datasets it claimed, in ascending order, e.g. {0:"0,2"}.
        Map<Integer, String> testSabine = new HashMap<Integer, String>();
        int numberds=0;
        int numberf=0;
        if (rawData != null) {
            numberds = 0;
            for (Dataset dataset : rawData) {
                String type = dataset.getType();
                numberf = 0;
                for (Format f : formats) {
                    String criteriaXml = f.getCriteriaXml();
                    // Pulls the type key out of criteria XML shaped like the strings in reset;
                    // null or differently shaped XML yields null, and that format then matches
                    // nothing.
                    String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
                    // Because of the format check, the first matching format wins. Once a number
                    // is set, later formats skip the dataset, so each index lands under at most
                    // one key. A dataset arriving with a format other than null or -1 is never
                    // recorded.
                    if ((null != criteriaXml) && (null != type) && (null != key) && (type.trim().equalsIgnoreCase(key.trim())) && ((null == dataset.getDatasetFormat()) || (dataset.getDatasetFormat() == -1))) {
                        dataset.setDatasetFormat(f.getNumber());

                        if ( testSabine.containsKey(numberf) ) {
                           String value = testSabine.get(numberf);
                           testSabine.put(numberf, value+","+numberds);
                        }else{
                           testSabine.put(numberf, ""+numberds);
                        }
                    }
                  numberf++;
                }
                numberds++;
   
            }
        }

            // Sorting orders the output by format position, so groups follow the formats array
            // rather than the raw data order.
            Set<Integer> keysorg = testSabine.keySet();
            Integer[] keys = keysorg.toArray(new Integer[keysorg.size()]);
            Arrays.sort(keys);
            // Indices already emitted; these stop a dataset being added twice when the spans of
            // different formats overlap.
            List<Integer> usedds = new ArrayList<Integer>();
  
           for(int key : keys){  
                 String value = testSabine.get(key);
                // Several datasets were claimed by this format, so the whole raw span from the
                // first to the last recorded index is emitted.
                if(value.contains(",")){
                   String[] ids = StringUtils.split(value, ",");
                   int first = new Integer(ids[0].trim());
                   int last = new Integer(ids[ids.length-1].trim());
                   
                   if(usedds.contains(first)){}else{
   		             Dataset d = rawData.get(first);
		             datasets.add(d);
		             usedds.add(first);
                   }
                  
                  // Holds the types added from the span; the first dataset is excluded because it
                  // is already in usedds. These types decide how far the trailing extension
                  // reaches.
                  List<String> dstypes = new ArrayList<String>();
                  // Datasets between first and last are taken even if no format claimed them,
                  // which keeps the raw block contiguous.
                  for(int j =first; j<=last; j++){ 
                     if(usedds.contains(j)){}else{
   		                Dataset d = rawData.get(j);
                        dstypes.add(d.getType());
		                datasets.add(d);
		                usedds.add(j);
                     }
                  }
                  
                  // Keeps taking following datasets while their type was seen in the span. Used
                  // indices are skipped, and the first unused dataset of an unseen type ends the
                  // loop.
                  for(int j =last+1; j < rawData.size(); j++){ 
                     if(usedds.contains(j)){}else{
   		                Dataset d = rawData.get(j);
                        if(dstypes.contains(d.getType()) ){
                           dstypes.add(d.getType());
		                   datasets.add(d);
		                   usedds.add(j);
                        }else{
                          break;
                        }
                     }
                  }
                  
                } else {
                  // A single claimed dataset is emitted alone, with no span or extension, so its
                  // unclaimed neighbours are not pulled in.
                  int i = new Integer(value.trim());
                  if(usedds.contains(i)){}else{
   		             Dataset d = rawData.get(i);
		             datasets.add(d);
		             usedds.add(i);
                  }
                }
           }
        // Datasets that no format claimed and that lie neither inside nor just after a span are
        // left out; with null rawData the list is empty.
        return datasets;
    }

    public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) {
        /**
         * Deletes the existing formats of the section and saves the default ones.
         */

        Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);

        // Every format returned for the section is deleted first, so the defaults are not stored
        // alongside the old ones.
        for (Format format : formats) {
            FormatDao.getInstance().delete(appctx, format);
        }

        FormatImpl f;

                    // Each default pairs one report.site dataset type with a layout. The type in
                    // the criteria must equal dataset.getType() ignoring case and surrounding
                    // spaces for applyFormats to use it. orderNumber runs from 0 to 5 in the order
                    // saved.
                    f = new FormatImpl();
                    f.setOrganizationId(appctx.getOrganizationId());
                    f.setDocsec(docsec);
                    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.site.datecriteria</value></eqCriteria>");
                   f.setFormats("nl\r\n" +
                            "text,Verkaufsstellen,left,left,,*,y,n,n,n,0\r\n" +
                            "nl\r\n");
                    f.setFontSize(3);
                    f.setOrderNumber(0);
                    FormatDao.getInstance().save(appctx, f);

                    // A fresh FormatImpl is built for each default, so every save stores a
                    // separate format rather than changing the previous one.
                    f = new FormatImpl();
                    f.setOrganizationId(appctx.getOrganizationId());
                    f.setDocsec(docsec);
                    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.site.site</value></eqCriteria>");
                    f.setFormats("field,site.name,left,left,,n,*,n,n,n,n,0\r\n" +
                            "field,site.balance,right,right,,y,12,n,n,n,n,0\r\n" +
                            "nl\r\n");
                    f.setFontSize(1);
                    f.setOrderNumber(1);
                    FormatDao.getInstance().save(appctx, f);

                    // Header and detail types for counts come next, each with its own format.
                    f = new FormatImpl();
                    f.setOrganizationId(appctx.getOrganizationId());
                    f.setDocsec(docsec);
                    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.site.seller.count.header</value></eqCriteria>");
                    f.setFormats("text,  Renner St\u00fcckzahl,left,left,,*,y,n,n,n,0\r\n" +
                            "field,total.count,right,right,,y,12,n,n,n,n,0\r\n" +
                            "nl\r\n");
                    f.setFontSize(1);
                    f.setOrderNumber(2);
                    FormatDao.getInstance().save(appctx, f);

                    f = new FormatImpl();
                    f.setOrganizationId(appctx.getOrganizationId());
                    f.setDocsec(docsec);
                    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.site.seller.count</value></eqCriteria>");
                    f.setFormats("text,    ,left,left,,4,y,n,n,n,0\r\n" +
                            "field,article.name,left,left,,n,*,n,n,n,n,0\r\n" +
                            "field,article.count,right,right,,y,12,n,n,n,n,0\r\n" +
                            "nl\r\n");
                    f.setFontSize(1);
                    f.setOrderNumber(3);
                    FormatDao.getInstance().save(appctx, f);

                    // The same header and detail pair follows for balances, ending with order
                    // number 5.
                    f = new FormatImpl();
                    f.setOrganizationId(appctx.getOrganizationId());
                    f.setDocsec(docsec);
                    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.site.seller.balance.header</value></eqCriteria>");
                    f.setFormats("text,  Renner Umsatz,left,left,,*,y,n,n,n,0\r\n" +
                            "field,total.balance,right,right,,y,12,n,n,n,n,0\r\n" +
                            "nl\r\n");
                    f.setFontSize(1);
                    f.setOrderNumber(4);
                    FormatDao.getInstance().save(appctx, f);

                    f = new FormatImpl();
                    f.setOrganizationId(appctx.getOrganizationId());
                    f.setDocsec(docsec);
                    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.site.seller.balance</value></eqCriteria>");
                    f.setFormats("text,    ,left,left,,4,y,n,n,n,0\r\n" +
                            "field,article.name,left,left,,n,*,n,n,n,n,0\r\n" +
                            "field,article.balance,right,right,,y,12,n,n,n,n,0\r\n" +
                            "nl\r\n");
                    f.setFontSize(1);
                    f.setOrderNumber(5);
                    FormatDao.getInstance().save(appctx, f);

                    return;
                } 

 }
