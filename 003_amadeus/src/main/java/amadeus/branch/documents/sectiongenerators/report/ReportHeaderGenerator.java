/*
 * Builds the XML for a report header section. From the AmadeusSession and other parameters it
 * gathers organization, general, document, waiter, team and terminal data sets, plus one holding
 * the document name. Each stored format of the section then selects the data sets whose type value
 * equals the type in its criteria, and only those selected sets are written inside a section
 * element. reset replaces the section's stored formats with three built-in ones from
 * getAllUsedFormats, for types report.header, header.document and header.waiter, and
 * getDefaultFormat reports those as CSV. getInstance returns the one instance created when the
 * class loads.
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ReportHeaderGenerator implements SectionGenerator {
  
  /** Class instance for singleton */
  private static SectionGenerator instance = new ReportHeaderGenerator();

  /**
   * Constructor private because of SingletonPattern
   */
  private ReportHeaderGenerator() {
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

    String headertext = document.getName();
    DataSet dsheader = new DataSetImpl("report.header");
    // The document name is stored under key "report.header", the field that the built-in
    // report.header format prints. It is added last to headerSet.
    dsheader.put("report.header", headertext);

    AmadeusSession session = (AmadeusSession) params.get("AmadeusSession");
    if (session == null) {
      // The general, waiter, team and terminal data sets below read from the session, so a missing
      // session stops the build here.
      throw new AmadeusConfigurationException("No Amadeus Session received for Reports");
    }

    // The -1 and 0 values are defaults for absent parameters. Values are parsed from their string
    // form, so Integer 3 and "3" both give 3. One shared try block means a bad Systemnumber such
    // as "x" also skips parsing of Documentnumber and AdditionalPrintTime, which keep their
    // defaults.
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
    // The "printer" parameter is consulted only when the document has no printer of its own, and
    // it may also be null.
    if (printer == null) {
      printer = (PrinterDevice) params.get("printer");
    }

    List<DataSet> headerSet = new ArrayList<DataSet>();
    DataSet organization = GenericElements.getInstance().generateDSOrganisation(appctx);
    DataSet generalset = new DataSetImpl("header.general");
    GenericElements.getInstance().generateGeneralDataSet(appctx, session, sysnumber, docnumber, document.getDocumentType().toString(), addprinttime,
        session.getSite(), null, session.getWaiter(), generalset, document, printer, null, null);

    Date dateFrom;
    Date dateUntil;

    // A ClassCastException from a wrongly typed "timespan", or any failure inside TimeSpanTool,
    // leads to the "datefrom" and "dateuntil" parameters. These may be absent and so null.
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
    // Blank results such as "" or "   " are dropped by trimToNull. A non-blank value goes to both
    // the organization and the general set under the same key.
    if (StringUtils.trimToNull(zcounts) != null) {
      organization.put("organization.zcount", zcounts);
      generalset.put("organization.zcount", zcounts);
    }

    // Insertion order here decides the output order among data sets selected by one format. Null
    // entries are tolerated, because the loop below skips them.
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
      // The key is cut out of the serialized criteria text. A format whose criteria are not an
      // equality on "type" in exactly this form gives null and selects nothing.
      String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");          
      if (key != null) {
        for (DataSet ds : headerSet) {
          if (ds != null) {
            if (ds.containsKey("type")) {
              String type = ds.get("type");
              if (type == null || type.length() == 0) continue;
              // Matching trims and ignores case, so a key of "REPORT.HEADER " selects a data set
              // typed "report.header". Empty or null types were skipped just above.
              if (type.trim().equalsIgnoreCase(key.trim())) {
                // The number is assigned right before serialization, so a data set selected by two
                // formats is written twice, each copy with its own format number. Unselected data
                // sets never reach the output.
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
    // The section element takes the section definition's name. The gathered fragments follow in
    // format order, then headerSet order.
    ret.append(docsec.getSection().getName());
    ret.append("\">");

    for (String xmlString : dsXml) {
      ret.append(xmlString);
    }
    // The default actions map is always empty here, so no action elements are written. Each entry
    // would add an action element keyed by its lower-cased gesture name.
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

  @Override
  public Map<GestureType, String> getDefaultActions() {

    return new HashMap<GestureType, String>();
  }

  @Override
  public String getSampleData() {
    
    // Unlike the other sample sets, the header text set is built here with a fixed value, so the
    // preview shows the "report.header" field that the built-in format prints.
    DataSet dsheader = new DataSetImpl("report.header");
    dsheader.put("report.header", "BERICHTSKOPF");    

    // These are written unformatted, in this order, under the section name "TestSection".
    DataSet[] listDataSet = { 
        GenericElements.getInstance().getSampleDataDocument(), 
        GenericElements.getInstance().getSampleDataOrganization(), 
        GenericElements.getInstance().getSampleDataTerminal(), 
        GenericElements.getInstance().getSampleDataWaiter(),
        GenericElements.getInstance().getSampleDataTeam(),
        dsheader};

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

  private Map<String, Format> getAllUsedFormats() {
    
    Map<String, Format> formatList = new HashMap<String, Format>();
    FormatImpl newFormat;
    
    /* Format for Report Header */ 
    newFormat = new FormatImpl();
    newFormat.setName("Report.header");
    newFormat.setFontSize(1);
    newFormat.setDescription("Format for Report Header");
    // Selects data sets whose type value is "report.header" and prints their "report.header"
    // field, the key set from the document name in getSectionData.
    newFormat.setCriteria(Criteria.eq("type", "report.header"));
    newFormat.addFormatItem(new Format.NewLine());
    newFormat.addFormatItem(new Format.FieldFormat("report.header", "left", "center", "", false, "20"  , false, false, false, false));
    formatList.put("report.header", newFormat); 
    
    /* Format for Header Document */
    FormatImpl newFormatDoc = new FormatImpl();
    newFormatDoc.setName("header.document");
    newFormatDoc.setFontSize(1);
    newFormatDoc.setDescription("Format for header.document");
    // Selects data sets typed "header.document": a line break, then the document.date and document
    // fields.
    newFormatDoc.setCriteria(Criteria.eq("type", "header.document"));
    newFormatDoc.addFormatItem(new Format.NewLine());
    newFormatDoc.addFormatItem(new Format.FieldFormat("document.date", "left", "left", "", false, "15"  , false, false, false, false));
    newFormatDoc.addFormatItem(new Format.FieldFormat("document", "left", "left", "", false, "15"  , false, false, false, false));
    formatList.put("header.document", newFormatDoc);  
    
    /* Format for Header Waiter */
    FormatImpl newFormatWaiter = new FormatImpl();
    newFormatWaiter.setName("header.waiter");
    newFormatWaiter.setFontSize(1);
    newFormatWaiter.setDescription("Format for header.waiter");
    // Selects data sets typed "header.waiter": the waiter.name field, then a line break and a
    // fixed row of dashes.
    newFormatWaiter.setCriteria(Criteria.eq("type", "header.waiter"));  
    newFormatWaiter.addFormatItem(new Format.NewLine());
    newFormatWaiter.addFormatItem(new Format.FieldFormat("waiter.name", "left", "left", "", false, "*", true, false, false, false));
    newFormatWaiter.addFormatItem(new Format.NewLine());
    newFormatWaiter.addFormatItem(new Format.TextFormat("------------------------------------------", "left", "left", "", "*", false, false, false, false));
    formatList.put("header.waiter", newFormatWaiter);  
    
    // Each key holds its own FormatImpl instance, so reset stores three separate formats.
    return formatList;
  }

  @Override
  public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) {

    // Every stored format of the section is deleted first, so after reset only copies of the three
    // built-in formats remain and earlier edits are lost.
    Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
    
    for (Format form : formats) {
      FormatDao.getInstance().delete(appctx, form);
    }
    
    Map<String, Format> creatForms = getAllUsedFormats();

    // Each map entry becomes a new stored format. HashMap iteration leaves the save order
    // unspecified.
    for (String key : creatForms.keySet()) {
      Format form = creatForms.get(key);

        // The new format is created through the manager for this document and section. It takes
        // the template's name, font size, description and criteria, and its items are saved as CSV
        // text.
        FormatImpl newFormat = (FormatImpl) FormatManagerImpl.getInstance().newFormat(appctx, document, docsec);
        newFormat.setName(form.getName());
        newFormat.setFontSize(form.getFontSize());
        newFormat.setDescription(form.getDescription());
        newFormat.setCriteria(form.getCriteria());
        String csv = form.getFormatItems().toCsv();
        newFormat.setFormats(csv);
        FormatDao.getInstance().save(appctx, newFormat);
    }
  }

  @Override
  public Map<String, String> getDefaultFormat() {

    Map<String, String> retMap = new HashMap<String, String>();

    Map<String, Format> creatForms = getAllUsedFormats();
    // This returns key-to-CSV pairs for the same three built-in formats that reset stores, so
    // callers can compare them with the stored formats.
    for (String key : creatForms.keySet()) {
      Format form = creatForms.get(key);
      retMap.put(key, form.getFormatItems().toCsv());
    }
    return retMap;
  }

}
