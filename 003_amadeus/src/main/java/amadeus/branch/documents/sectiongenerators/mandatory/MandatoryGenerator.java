/*
 * Builds the mandatory print texts for bills and reports as XML. A report gets a print date line;
 * a bill gets the table signature when the master data value "Signature" is "true"; both can get a
 * licence text looked up by document type and licence status in a properties resource. Each text
 * becomes its own "mandatory" data set, and the sets are wrapped in mandatory elements and joined
 * in that order. Any other document type yields an empty string, and a single shared instance is
 * reached through getInstance.
 */
package amadeus.branch.documents.sectiongenerators.mandatory;

import amadeus.branch.booking.TableHeader;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.impl.DataSetImpl;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.documents.types.GestureType;
import amadeus.branch.impl.LicenceManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.licence.client.LicenceStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Diese Klasse dient zur Generierung von Drucktexten des Beleges, welche nicht in den Daten zu finden sind.
 */
public class MandatoryGenerator implements SectionGenerator 
{
  
    /**
     * Eagerly created shared instance; the private constructor keeps it the only one.
     */
    private static SectionGenerator instance = new MandatoryGenerator();
  
    /**
     * Resource name passed to ApplicationController.getProperties; if that returns null, no
     * licence text is added.
     */
    private static String PROPNAME = "licencerestrictions.properties";
    
    /**
     * Fallback code for a licence text whose code property is missing or blank.
     */
    public static String DEFAULTCODE ="10221010";
  
    private MandatoryGenerator() { }
      
    public static SectionGenerator getInstance() { return instance; }
  
    @Override
    public String getSectionData(final ApplicationContext appctx, final Document document,
                                 final DocumentSection docsec, final Map<String,Object> params, boolean applyFormats) 
    { 
          List<DataSet> mandatoryds = new ArrayList<DataSet> ();
          // Returns before the licence status is queried, so other document types have no side
          // effects here.
          if ( document.getDocumentType() != DocumentType.BILL && document.getDocumentType() != DocumentType.REPORT)
            return "";
          
          // Fetched for every bill and report; its toString becomes part of the licence property
          // key built below.
          LicenceStatus licenceStatus = LicenceManagerImpl.getInstance().getLicenceStatus(appctx);         
          
          if ( document.getDocumentType() == DocumentType.REPORT )
          {
            StringBuilder text = new StringBuilder();
            DataSet reportds = new DataSetImpl("mandatory");
            // A new formatter per call with the default time zone; the current time is rendered as
            // a 19-character timestamp.
            SimpleDateFormat dbformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            text.append("Druckdatum : "+dbformat.format(new Date()));
            String code = "10120000";
            reportds.setMandatory(text.toString(), code);
            mandatoryds.add(reportds);
          }
          
          // trimToNull turns a blank value into null, and only the exact, case-sensitive "true"
          // enables the signature block.
          String signature = StringUtils.trimToNull(MasterDataManagerImpl.getInstance().getMasterDataValue(appctx,"Signature"));
          if (( document.getDocumentType() == DocumentType.BILL ) && "true".equals (signature))
          {
            // For a bill with signatures enabled, the caller is expected to pass the table header
            // under "table".
            TableHeader table = (TableHeader)params.get("table");
            if (StringUtils.trimToNull(table.getSignature()) != null)
            {
              DataSet signatureds = new DataSetImpl("mandatory");
              // The leading CRLF puts the signature on a line of its own below the preceding text.
              String sigtext = "\r\n"+table.getSignature();
              String signatureCode = "40520001";
              signatureds.setMandatory(sigtext, signatureCode);
              mandatoryds.add(signatureds);
            }
          }
          
          Properties lizProp = ApplicationController.getInstance().getProperties(PROPNAME);
          if ( lizProp != null)
          {
            DataSet lizenzds = new DataSetImpl("mandatory");
            StringBuilder key = new StringBuilder();
            String licenceText = null;
            // Key shape: if the type prints as "BILL" and the status as "S", the text is read from
            // "BILL_S_Text_de" and the code from "BILL_S_Code_de".
            key.append (document.getDocumentType().toString());
            key.append ("_");
            key.append (licenceStatus.toString());
            key.append ("_");
            licenceText = lizProp.getProperty(key.toString()+"Text_de");
            String  code=null;
            if (licenceText !=null)
            {
              code = lizProp.getProperty(key.toString()+"Code_de");
              // A missing or whitespace-only code falls back to DEFAULTCODE; a missing text skips
              // the licence block entirely.
              if (StringUtils.trimToNull(code)==null)
                code = DEFAULTCODE;
              lizenzds.setMandatory(licenceText.toString(), code);
              mandatoryds.add(lizenzds);
            }
          }
          
          // Output order is fixed: the report date, then the signature, then the licence text.
          StringBuilder ret = new StringBuilder();
          for(DataSet ds : mandatoryds)
          {
            ret.append("<mandatory name=\"").append("mandatory").append("\">");
            ret.append(ds.toXml());
            ret.append("</mandatory>");
          }
          
          return ret.toString();
    }
  
    @Override
    public Map<GestureType, String> getDefaultActions() {
        // Returns null rather than an empty map, so callers must accept null for actions, formats
        // and sample data.
        return null;
    }
  
    @Override
    public Map<String, String> getDefaultFormat() {
        return null;
    }
    
    @Override
    public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) { }
  
    @Override
    public String getSampleData()
    {
        return null;
    }

}
