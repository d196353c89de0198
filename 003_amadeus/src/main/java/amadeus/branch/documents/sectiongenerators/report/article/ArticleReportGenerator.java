/*
 * Builds the "report.article" section of a document. It resolves the reporting period, loads
 * article datasets for the document's criteria, and tags each dataset with the number of the first
 * section format whose type criterion fits it. It then reorders the datasets by format position.
 * reset restores three default formats, writing the same eqCriteria type pattern that applyFormats
 * reads back.
 */
package amadeus.branch.documents.sectiongenerators.report.article;

import amadeus.branch.Waiter;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.branch.reporting.tools.article.ArticleReportDataSource;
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

public final class ArticleReportGenerator {

    /**
     * Created eagerly at class load, and the private constructor prevents other instances. Each
     * call works only on locals, so the single instance is shared by all callers.
     */
    private static final ArticleReportGenerator INSTANCE = new ArticleReportGenerator();
    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

    private ArticleReportGenerator() {
    }

    public static ArticleReportGenerator getInstance() {
        return INSTANCE;
    }
    
    /**
     * Reads the timespan, datefrom, dateuntil and waiter entries from params, and wraps the result
     * of applyFormats in a section named report.article.
     */
    public Section getSectionData(ApplicationContext appctx, 
                                  Document document,
                                  DocumentSection docsec,
                                  Map<String,Object> params,
                                  boolean applyFormats) {
        Date dateFrom, dateUntil;
        // If reading the timespan or computing either date throws, both bounds come from the
        // explicit datefrom and dateuntil entries, which are null when absent.
        try {
            NamedTimeSpan span = (NamedTimeSpan) params.get("timespan");
            dateFrom = TimeSpanTool.getInstance().getDateFrom(appctx, span);
            dateUntil = TimeSpanTool.getInstance().getDateUntil(appctx, span);
        } catch (Exception exc) {
            dateFrom = (Date) params.get("datefrom");
            dateUntil = (Date) params.get("dateuntil");
        }
        // The position of each format in this array, not its number, decides the group order in
        // applyFormats.
        Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
        List<Dataset> datasets = ArticleReportDataSource.getInstance().getReportData(appctx, dateFrom,
                dateUntil, (Waiter) params.get("waiter"), null,  document.getCriteria());
        List<Dataset> datasetsWithFormat = applyFormats(datasets, formats);
        if (datasetsWithFormat!=null) {
            Section reportArticle = factory.createSection("report.article");
            reportArticle.getDataset().addAll(datasetsWithFormat);
            return reportArticle;
        }
        return null;
    }
    
    // Assigns each dataset the first matching format and orders the datasets grouped by format order.
    private List<Dataset>  applyFormats(List<Dataset> rawData, Format[] formats) {
        List<Dataset> datasets = new ArrayList<Dataset>();
        // Maps a format's array position to the comma-joined indices of the datasets it claimed,
        // such as {0:"0", 1:"1,3", 2:"2"}.
        Map<Integer,String> mapformatdataset = new HashMap<Integer, String>();
        int numberds =0;
        int numberf=0;
        // True when any format's type criterion is report.article.tender. It switches off the
        // article fallback in the match test below.
        boolean hasTenderFormat = false;
        for (Format format : formats) {   
            if ("report.article.tender".equals(StringUtils.substringBetween(format.getCriteriaXml(), "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>"))){
                hasTenderFormat = true;
            }
        }
        // With rawData null nothing is recorded, the map stays empty, and an empty list is
        // returned.
        if(rawData != null){
       for(Dataset dataset:rawData) {
          String type = dataset.getType();
          numberf = 0;
          for(Format f : formats){ 
              String criteriaXml = f.getCriteriaXml();
              String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
              String formatType = StringUtils.substringBetween(f.getCriteriaXml(), "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
              // without a tender format, tender datasets fall back to the article format
              if(((null != criteriaXml) && (null != key) && (null != type) && (type.trim().equalsIgnoreCase(key.trim()))) || (("report.article.tender".equals(type)) &&  (!hasTenderFormat) && "report.article.article".equals(formatType))){
                  // A dataset is claimed only while its format is null or -1, so the first
                  // matching format wins. A dataset that matches nothing, or already carries
                  // another format, is never recorded and is left out of the result.
                  if((null == dataset.getDatasetFormat()) || (dataset.getDatasetFormat().intValue() == -1)){
                      // The dataset stores the format's own number, while the map keys on its
                      // array position numberf.
                      dataset.setDatasetFormat(f.getNumber());
                      if(mapformatdataset.containsKey(numberf)){
                          String value = mapformatdataset.get(numberf);
                          mapformatdataset.put(numberf, "" + value +","+ numberds);
                          
                      }
                      else{
                          mapformatdataset.put(numberf, "" +numberds);
                      }
                  }
              }
              numberf++;
               }
          numberds++;
       }
        }
       // Sorting the array positions makes the output follow format order. usedds keeps each
       // dataset from being emitted twice.
       Set<Integer> keysorg = mapformatdataset.keySet();
       Integer[] keys = keysorg.toArray( new Integer[keysorg.size()] ); 
       Arrays.sort( keys );
       List<Integer> usedds = new ArrayList<Integer>();
       for (int key : keys) {
           String value = mapformatdataset.get(key);
           // When one format claimed several datasets, the whole raw span from first to last is
           // emitted in raw order. Datasets in between that belong to other formats are carried
           // along with it.
           if(value.contains(",")){
               String[] ids = StringUtils.split(value,",");
               int first = new Integer(ids[0].trim());
               int last = new Integer(ids[ids.length-1].trim());
               if(!usedds.contains(first)){
                    datasets.add(rawData.get(first));
                    usedds.add(first);
                }
               List<String> dstypes = new ArrayList<String>();
               // For example, with formats [datecriteria, article, tender] and raw types
               // [datecriteria, article, tender, article], the map is {0:"0",1:"1,3",2:"2"}. Key 0
               // emits 0, key 1 emits 1, 2 and 3, and key 2 finds 2 already used.
               for(int j = first;j<=last;j++){
                   if(!usedds.contains(j)){
                       Dataset d = rawData.get(j); 
                        dstypes.add(d.getType());
                        datasets.add(d);
                       usedds.add(j);
                   }
               }
                 // Past the span, unused datasets are appended while their type was already seen
                 // in the span. The first unused one with a new type stops the scan.
                 for(int j = last+1;j<rawData.size();j++){
                   if(!usedds.contains(j)){
                        Dataset d = rawData.get(j);
                        if(!dstypes.contains(d.getType())) break;
                        dstypes.add(d.getType());
                        datasets.add(d);
                        usedds.add(j);
                   }
               }
           }
           else{
               int i = new Integer(value.trim());
               if(!usedds.contains(i)){
                   Dataset d = rawData.get(i);
                    datasets.add(d);
                   usedds.add(i);
               }
               
           }
         } 
       
        return datasets;
    }

    /**
     * Deletes every format of the section, then saves the datecriteria, article and tender
     * defaults with order numbers 0, 1 and 2.
     */
    public void reset(ApplicationContext appctx, 
                          Document document,
                          DocumentSection docsec) {
        Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
        for (Format format : formats) {
            FormatDao.getInstance().delete(appctx, format);
        }
        FormatImpl f = new FormatImpl();
        f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.article.datecriteria</value></eqCriteria>");
        f.setFormats("nl\r\ntext,Artikel,left,left,,*,y,n,y,n,0\r\nnl\r\n");
        f.setFontSize(3);
        f.setOrderNumber(0);
        FormatDao.getInstance().save(appctx, f);

        f = new FormatImpl();
        f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.article.article</value></eqCriteria>");
        f.setFormats("field,article.name,left,left,,n,*,n,n,n,n,0\r\nfield,article.count,right,right,,y,6,n,n,n,n,0\r\nfield,article.balance,right,right,,y,12,n,n,n,n,0\r\nnl\r\n");
        f.setFontSize(1);
        f.setOrderNumber(1);
        FormatDao.getInstance().save(appctx, f);
        
        f = new FormatImpl();
        f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">report.article.tender</value></eqCriteria>");
        f.setFormats("text,  ,left,left,,2,y,n,n,n,0\r\nfield,article.name,left,left,,n,*,n,n,n,n,0\r\nfield,article.count,right,right,,y,6,n,n,n,n,0\r\nfield,article.balance,right,right,,y,12,n,n,n,n,0\r\nnl\r\n");
        f.setFontSize(1);
        f.setOrderNumber(2);
        FormatDao.getInstance().save(appctx, f);
    }
}
