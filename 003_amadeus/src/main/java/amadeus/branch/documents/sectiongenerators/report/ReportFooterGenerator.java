/*
 * Builds the XML for a report footer section. From the AmadeusSession and other parameters it
 * gathers organization, general, document, waiter, team and terminal data sets, plus one holding
 * the document name. Each stored format of the section then picks out the data sets whose type
 * value equals the type named in its criteria, and only those picked sets are written inside a
 * section element. reset replaces the section's stored formats with the single built-in format
 * from getAllUsedFormats, and getDefaultFormat reports that format as CSV. getInstance returns the
 * one instance created when the class loads; it holds no instance fields.
 */
package amadeus.branch.documents.sectiongenerators.report;

import amadeus.branch.AmadeusSession;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DataSetImpl;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.documents.sectiongenerators.common.GenericElements;
import amadeus.branch.documents.types.GestureType;
import amadeus.branch.reporting.tools.NamedTimeSpan;
import amadeus.branch.reporting.tools.TimeSpanTool;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ReportFooterGenerator implements SectionGenerator {
  
  /** Class instance for singleton */
  private static SectionGenerator instance = new ReportFooterGenerator();

  /**
   * Constructor private because of SingletonPattern
   */
  private ReportFooterGenerator() {
    super();
  }

  /**
   * Returns instance of SectionGenerator
   * 
   * @return instance of SectionGenerator
   */
  public static SectionGenerator getInstance() {
    return instance;
  }
  
  @Override
  public String getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec, Map<String, Object> params, boolean applyFormats) {

    // The document name becomes a data set of its own. It is added last to headerSet, so a stored
    // format whose criteria type matches this set's type value can print it.
    String headertext = document.getName();
    DataSet dsheader = new DataSetImpl("report.header");
    dsheader.put("report.header", headertext);

    AmadeusSession session = (AmadeusSession) params.get("AmadeusSession");
    if (session == null) {
      // The general, waiter, team and terminal data sets below all read from the session, so
      // nothing is built without it.
      throw new AmadeusConfigurationException("No Amadeus Session received for Reports");
    }

    // The -1 and 0 values are defaults, kept when a parameter is absent. Each value is parsed from
    // its string form, so an Integer 7 and a String "7" both give 7. All three parses share one
    // try block: if Systemnumber is "abc", the exception skips the rest, and docnumber and
    // addprinttime keep -1 and 0 even when their own values are valid.
    int sysnumber = - 1;
    int docnumber = - 1;
    int addprinttime = 0;
    try {
      // SystemNumber
      if (params.get("Systemnumber") != null) {
        sysnumber = new Integer("" + params.get("Systemnumber"));
      }

      // DocumentNumber
      if (params.get("Documentnumber") != null) {
        docnumber = new Integer("" + params.get("Documentnumber"));
      }

      // Additional print time
      if (params.get("AdditionalPrintTime") != null) {
        addprinttime = new Integer("" + params.get("AdditionalPrintTime"));
      }
    }
    catch (NumberFormatException e) {
      // Invalid number: ignoring.
    }

    // Check for Printer
    PrinterDevice printer = document.getPrinter();
    // The document's own printer takes precedence. The "printer" parameter is read only when the
    // document has none, and it may itself be absent, leaving null.
    if (printer == null) {
      printer = (PrinterDevice) params.get("printer");
    }

    List<DataSet> headerSet = new ArrayList<DataSet>();
    DataSet organization = GenericElements.getInstance().generateDSOrganisation(appctx);
    DataSet generalset = new DataSetImpl("footer.general");
    GenericElements.getInstance().generateGeneralDataSet(appctx, session, sysnumber, docnumber, document.getDocumentType().toString(), addprinttime,
        session.getSite(), null, session.getWaiter(), generalset, document, printer, null, null);

    Date dateFrom;
    Date dateUntil;

    // Any exception while casting or resolving "timespan" switches to the explicit dates. This
    // includes a ClassCastException from a value of another type. Either explicit parameter may be
    // missing, which gives a null date.
    try {
      NamedTimeSpan span = (NamedTimeSpan) params.get("timespan");
      dateFrom = TimeSpanTool.getInstance().getDateFrom(appctx, span);
      dateUntil = TimeSpanTool.getInstance().getDateUntil(appctx, span);
    }
    catch (Exception exc) {
      // Fall back to explicit dates if the timespan cannot be resolved
      dateFrom = (Date) params.get("datefrom");
      dateUntil = (Date) params.get("dateuntil");
    }

    String zcounts = TimeSpanTool.getInstance().getAllZCounts(appctx, dateFrom, dateUntil);
    // trimToNull turns null, empty and whitespace-only results into null, so for example "  " adds
    // nothing. A non-blank value is written under the same key to both the organization and the
    // general data set.
    if (StringUtils.trimToNull(zcounts) != null) {
      organization.put("organization.zcount", zcounts);
      generalset.put("organization.zcount", zcounts);
    }

    // The order of headerSet sets the output order among data sets matched by the same format. Any
    // null entry is skipped in the loop below.
    headerSet.add(organization);
    headerSet.add(generalset);
    headerSet.add(GenericElements.getInstance().generateDSDocument(appctx, sysnumber, docnumber, document.getDocumentType().toString(), addprinttime, document, printer, null,
        null));
    headerSet.add(GenericElements.getInstance().generateDSWaiter(appctx, session.getWaiter()));
    headerSet.add(GenericElements.getInstance().generateDSTeam(appctx, session.getWaiter()));
    headerSet.add(GenericElements.getInstance().generateDSTerminal(appctx, session.getTerminal(), session.getSite(), null));
    headerSet.add(dsheader);

    List<String> dsXml = new ArrayList<String>();

    Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
    
    for (Format f : formats) {
      String criteriaXml = f.getCriteriaXml();
      // The type is read from the format's serialized criteria by plain text search. Only an
      // equality criterion on field "type", serialized in exactly this form, yields a key; any
      // other format is ignored here.
      String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");          
      if (key != null) {
        for (DataSet ds : headerSet) {
          if (ds != null) {
            if (ds.containsKey("type")) {
              String type = ds.get("type");
              // A data set with a null or empty type can never match, so it is skipped for this
              // format.
              if (type == null || type.length() == 0) continue;
              // Both sides are trimmed and compared ignoring case, so key " Header.Document"
              // matches type "header.document".
              if (type.trim().equalsIgnoreCase(key.trim())) {
                // The format number is set just before toXml, so each written copy carries the
                // number of the format that selected it. A data set matched by two formats appears
                // twice. A data set matched by none is left out.
                ds.setFormat(f.getNumber());
                dsXml.add(ds.toXml());
              }
            }
          }
        }
      }
    }

    StringBuilder ret = new StringBuilder();
    ret.append("<section name=\"");
    // The section name comes from the section definition, not from the document.
    ret.append(docsec.getSection().getName());
    ret.append("\">");

    for (String xmlString : dsXml) {
      ret.append(xmlString);
    }
    // getDefaultActions returns an empty map, so this loop writes no action elements. Any entry
    // would become an action element keyed by the lower-cased gesture name.
    if (getDefaultActions() != null) {
      for (Map.Entry<GestureType, String> action : getDefaultActions().entrySet()) {
        ret.append("<action key=\"");
        ret.append(action.getKey().name().toLowerCase());
        ret.append("\">");
        ret.append(action.getValue());
        ret.append("</action>");
      }
    }

    ret.append("</section>");

    return ret.toString();
  }

  /**
   * Each data set gets the number of every format whose criteria match it, in array order, so when
   * several match the last one wins. A null array does nothing, and formats without criteria never
   * apply.
   */
  private void applyFormats(DataSet[] rawData, Format[] formats) {
    if (rawData != null) {
      for (DataSet ds : rawData) {
        for (Format f : formats) {
          if (f.getCriteria() != null && f.getCriteria().matches(ds)) {
            ds.setFormat(f.getNumber());
          }
        }
      }
    }
  }

  @Override
  public Map<GestureType, String> getDefaultActions() {

    // A new empty map is built on each call, so changes a caller makes to it do not carry over to
    // later calls.
    return new HashMap<GestureType, String>();
  }

  @Override
  public String getSampleData() {

    // This is fixed preview data. There is no session, no format matching and no document-name
    // data set. All five sample sets are written under the section name "TestSection".
    DataSet[] listDataSet = { 
        GenericElements.getInstance().getSampleDataDocument(), 
        GenericElements.getInstance().getSampleDataOrganization(), 
        GenericElements.getInstance().getSampleDataTerminal(), 
        GenericElements.getInstance().getSampleDataWaiter(),
        GenericElements.getInstance().getSampleDataTeam() };

    StringBuilder ret = new StringBuilder();

    ret.append("<section name=\"");
    ret.append("TestSection");
    ret.append("\">");

    for (DataSet ds : listDataSet) {
      ret.append(ds.toXml());
    }
    ret.append("</section>");

    return ret.toString();
  }

  @Override
  public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) {

    // All stored formats of this section are deleted first, so after reset the section holds only
    // copies of the built-in formats and none of the earlier edits.
    Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
    
    for (Format form : formats) {
      FormatDao.getInstance().delete(appctx, form);
    }
    
    Map<String, Format> creatForms = getAllUsedFormats();
    Map<Format, Boolean> savedForms = new IdentityHashMap<Format, Boolean>();

    for (String key : creatForms.keySet()) {
      Format form = creatForms.get(key);
      // put returns the previous value, so a non-null result means this same object was already
      // handled under an earlier key. The identity map compares references, so separate but equal
      // Format objects would each still be saved.
      if (savedForms.put(form, Boolean.TRUE) != null) {
        continue;
      }

        // The new format comes from the manager for this document and section. It copies the
        // template's name, font size, description and criteria, and its items are stored as CSV
        // text.
        FormatImpl newFormat = (FormatImpl) FormatManagerImpl.getInstance().newFormat(appctx, document, docsec);
        newFormat.setName(form.getName());
        newFormat.setFontSize(form.getFontSize());
        newFormat.setDescription(form.getDescription());
        newFormat.setCriteria(form.getCriteria());
        newFormat.setFormats(form.getFormatItems().toCsv());
        FormatDao.getInstance().save(appctx, newFormat);
      
    }

  }

  @Override
  public Map<String, String> getDefaultFormat() {

    Map<String, String> retMap = new HashMap<String, String>();

    Map<String, Format> creatForms = getAllUsedFormats();
    // Each key maps to the CSV of its format's items. Both keys share one instance, so they give
    // identical CSV. HashMap iteration leaves the key order unspecified.
    for (String key : creatForms.keySet()) {
      Format form = creatForms.get(key);
      retMap.put(key, form.getFormatItems().toCsv());
    }
    return retMap;
  }

  /**
   * Both keys map to the same FormatImpl instance, so reset saves that format only once.
   */
  private Map<String, Format> getAllUsedFormats() {
    
    Map<String, Format> formatList = new HashMap<String, Format>();
    
    /* Format for Report Footer */
    FormatImpl newFormatDoc = new FormatImpl();
    newFormatDoc.setName("header.document");
    newFormatDoc.setFontSize(1);
    newFormatDoc.setDescription("Format for header.document");
    // The criteria select data sets whose type value is "header.document". Once reset stores this
    // format, it is the only one the footer's matching loop can use.
    newFormatDoc.setCriteria(Criteria.eq("type", "header.document"));
    newFormatDoc.addFormatItem(new Format.NewLine());
    newFormatDoc.addFormatItem(new Format.FieldFormat("document.date", "left", "left", "", false, "15"  , false, false, false, false));
    newFormatDoc.addFormatItem(new Format.FieldFormat("document", "left", "left", "", false, "15"  , false, false, false, false));
    formatList.put("header.document", newFormatDoc);  
    
    // This puts the same object under a second key, with no copy made.
    formatList.put("report.footer", newFormatDoc); 
    
    return formatList;
  }

}
