/*
 * Builds the "report.quantitycontrol" section: it loads quantity datasets for the document's
 * criteria with no period bounds and tags each dataset with the first section format whose type
 * criterion fits. It then regroups the datasets by format array position, as
 * ArticleReportGenerator does for articles. Tender datasets use the report.quantitycontrol.article
 * format only when no report.quantitycontrol.tender format exists.
 */
package amadeus.branch.documents.sectiongenerators.report.article;

import amadeus.branch.Waiter;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.reporting.tools.article.ArticleReportDataSource;
import amadeus.common.ApplicationContext;
import amadeus.jaxb.ConvenienceObjectFactory;
import amadeus.jaxb.model.Dataset;
import amadeus.jaxb.model.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class QuantityControlReportGenerator {
    
    /**
     * Single eager instance; calls keep their state in locals.
     */
    private static final QuantityControlReportGenerator INSTANCE = new QuantityControlReportGenerator();
    private final ConvenienceObjectFactory factory = ConvenienceObjectFactory.INSTANCE;

    private QuantityControlReportGenerator() {}

    public static QuantityControlReportGenerator getInstance()
    {
        return INSTANCE;
    }    
    
    /**
     * Of params only the waiter entry is read, and the datasets pass through applyFormats before
     * being wrapped in a report.quantitycontrol section.
     */
    public Section getSectionData(ApplicationContext appctx, 
                                  Document document,
                                  DocumentSection docsec,
                                  Map<String,Object> params,
                                  boolean applyFormats) {
      
        Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
        // Both period bounds are passed as null, so no period is taken from params.
        List<Dataset> datasets = ArticleReportDataSource.getInstance().getReportDataQuantity(appctx, null, null, (Waiter) params.get("waiter"), null, document.getCriteria());
        List<Dataset> datasetsWithFormat = applyFormats(datasets, formats);
        if (datasetsWithFormat!=null) {
            Section reportQuantitycontrol = factory.createSection("report.quantitycontrol");
            reportQuantitycontrol.getDataset().addAll(datasetsWithFormat);
            return reportQuantitycontrol;
        }
        return null;
    }
    
    // Assigns each dataset the first matching format and orders the datasets grouped by format order.
    private List<Dataset>  applyFormats(List<Dataset> rawData, Format[] formats) {
        List<Dataset> datasets = new ArrayList<Dataset>();
        // Each key is a format's position in formats, and each value is the comma-joined raw
        // indices that format claimed first.
        Map<Integer,String> mapformatdataset = new HashMap<Integer, String>();
        int numberds =0;
        int numberf=0;
        // Set when a format names report.quantitycontrol.tender, which disables the
        // tender-to-article fallback.
        boolean hasTenderFormat = false;
        for (Format format : formats) {   
            if ("report.quantitycontrol.tender".equals(StringUtils.substringBetween(format.getCriteriaXml(), "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>"))){
                hasTenderFormat = true;
            }
        }
        // A null rawData leaves the map empty, so an empty list comes back.
        if(rawData != null){
       for(Dataset dataset:rawData) {
          String type = dataset.getType();
          numberf = 0;
          for(Format f : formats){ 
              String criteriaXml = f.getCriteriaXml();
              String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
              String formatType = StringUtils.substringBetween(f.getCriteriaXml(), "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
              // without a tender format, tender datasets fall back to the article format
              if(((null != criteriaXml) && (null != key) && (null != type) && (type.trim().equalsIgnoreCase(key.trim()))) || (("report.quantitycontrol.tender".equals(type)) &&  (!hasTenderFormat) && "report.quantitycontrol.article".equals(formatType))){
                  // The null-or-minus-one check lets only the first fitting format claim a
                  // dataset. Unclaimed datasets never enter the map and are dropped from the
                  // output.
                  if((null == dataset.getDatasetFormat()) || (dataset.getDatasetFormat().intValue() == -1)){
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
       Set<Integer> keysorg = mapformatdataset.keySet();
       Integer[] keys = keysorg.toArray( new Integer[keysorg.size()] ); 
       Arrays.sort( keys );
       List<Integer> usedds = new ArrayList<Integer>();
       // Keys run in ascending format position. A dataset taken earlier by a span is skipped here
       // through usedds.
       for (int key : keys) {
           String value = mapformatdataset.get(key);
           if(value.contains(",")){
               String[] ids = StringUtils.split(value,",");
               int first = new Integer(ids[0].trim());
               int last = new Integer(ids[ids.length-1].trim());
               if(!usedds.contains(first)){
                    datasets.add(rawData.get(first));
                    usedds.add(first);
                }
               List<String> dstypes = new ArrayList<String>();
               // Emits every unused index between first and last, even those claimed by other
               // formats. For raw types [article, tender, article] under formats [article,
               // tender], key 0 ("0,2") emits 0, 1 and 2.
               for(int j = first;j<=last;j++){
                   if(!usedds.contains(j)){
                       Dataset d = rawData.get(j); 
                        dstypes.add(d.getType());
                        datasets.add(d);
                       usedds.add(j);
                   }
               }
                 // Continues past last while each unused dataset's type already appeared in the
                 // span, and stops at the first new type.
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
}
