/*
 * Builds the summary block of a bill, the line with the bill total, as XML. The datasets come from
 * the sum block of BillGenerateSections. getData writes only those whose type equals the type in a
 * stored format's criterion, each tagged with that format's number, inside a section element named
 * after the document section. getDataWithOutFormats writes all of them untagged. reset deletes the
 * section's formats and stores one default for type bill.summary. A single instance is created
 * when the class loads and is shared through getInstance.
 */
package amadeus.branch.documents.sectiongenerators.bill;

import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.Section;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Section-Generator für die Zusammenfassung von Rechnungen
 */
public final class BillSumBlockGenerator implements SectionGenerator, BillSourceGenerator {

  /**
   * Built once at class load; the private constructor prevents further instances.
   */
  private static SectionGenerator instance = new BillSumBlockGenerator();

  private BillSumBlockGenerator() {
    super();
  }

  public static SectionGenerator getInstance() {
    return (BillSumBlockGenerator.instance);
  }

  /**
   * Gibt die Default Aktionen für die Section Belegsumme zurück [zur zeit keine
   * Actions]
   *
   * @see SectionGenerator#getDefaultActions
   */
  public Map<GestureType, String> getDefaultActions() {
    // A new empty map on each call, so callers may change it without affecting later calls.
    return new HashMap<GestureType, String>();
  }

  /**
   * Gibt die Default Formate für die Section Belegsumme zurück [zur zeit keine
   * Formate]
   *
   * @see SectionGenerator#getDefaultFormat
   */
  public Map<String, String> getDefaultFormat() {
    // Null here, while getDefaultActions returns an empty map.
    return null;
  }

  /**
   * Gibt einen Beispieldatensatz für die Section Belegsumme zurück [zur zeit kein
   * Datensatz]
   *
   * @see SectionGenerator#getSampleData
   */
  public String getSampleData() {
    return null;
  }

  public String getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec, Map<String, Object> params, boolean applyFormats) {
    // Always null for this generator.
    return null;
  }

  /**
   * setzt die Daten auf Standard zurück und löscht die relevanten Formatfelder
   */
  public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) {
    // Removes every format of this section so the default below is the only one left.
    Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
    for (Format format : formats) {
      FormatDao.getInstance().delete(appctx, format);
    }

    FormatImpl f = new FormatImpl();

    f.setOrganizationId(appctx.getOrganizationId());
    f.setDocsec(docsec);
    // reset and applyFormats depend on this exact prefix; a criterion written differently would
    // never match a dataset.
    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">bill.summary</value></eqCriteria>");
    // Separated by CRLF; each entry begins with text, field or nl and lists further
    // comma-separated settings, kept as one stored string.
    f.setFormats("text,------------------------------------------,left,left,,*,y,n,n,n,0\r\nnl\r\ntext,Rechnungsbetrag,left,left,,*,y,n,n,n,0\r\nfield,currency,right,right,,n,8,n,n,n,n,0\r\ntext,,right,right,,1,n,n,n,n,0\r\nfield,article.balance.sum,right,right,,y,*,y,n,n,n,0\r\nnl\r\n");
    f.setFontSize(1);
    // Order number 0 because this is the section's only format.
    f.setOrderNumber(0);

    FormatDao.getInstance().save(appctx, f);
  }

  /**
   * Gibt die Datensätze in XML-formatierter Form zurük. (ohne Formatfelder)
   */
  public String getDataWithOutFormats(ApplicationContext appctx, BillGenerateSections sections, Section sec) {
    // Returns null for null sections; the section name is taken from sec.
    if (sections == null) return null;
    DataSet[] rawData = sections.getSumBlock();
    List<String> dsXml = new ArrayList<String>();
    for (DataSet ds : rawData) {
      dsXml.add(ds.toXml());
    }
    StringBuilder ret = new StringBuilder();
    ret.append("<section name=\"");
    ret.append(sec.getName());
    ret.append("\">");
    for (DataSet ds : rawData) {
      ret.append(ds.toXml());
    }
    ret.append("</section>");
    return ret.toString();
  }

  /**
   * Null sections give null. Datasets that match no format are left out, so an empty formats array
   * yields an empty section element.
   */
  public String getData(ApplicationContext appctx, BillGenerateSections sections, DocumentSection docsec, Document document) {
    if (sections == null) return null;
    Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
    DataSet[] rawdata = sections.getSumBlock();
    // Clears format numbers left from an earlier call; only datasets matched below get a number
    // again.
    for (DataSet ds : rawdata) {
      if (ds != null) ds.setFormat(-1);
    }

    // rawdata Sets mit Formaten versehen und dann zurückgeben/anfügen
    List<String> dsxml = applyFormats(rawdata, formats);

    StringBuilder ret = new StringBuilder();
    ret.append("<section name=\"");
    ret.append(docsec.getSection().getName());
    ret.append("\">");
    for (String ds : dsxml) {
      ret.append(ds);
    }
    ret.append("</section>");
    return ret.toString();
  }

  /**
   * Loops over formats on the outside, so datasets appear grouped by format in the order of the
   * formats array. Example: formats [bill.summary] and datasets of types bill.summary and
   * bill.other give one XML entry, for the first dataset only.
   */
  private List<String> applyFormats(DataSet[] rawData, Format[] formats) {
    List<String> dsXml = new ArrayList<String>();
    if (rawData != null) {
      for (Format f1 : formats) {
        String criteriaXml = f1.getCriteriaXml();
        // StringUtils.substringBetween gives null when the criterion is null or the prefix or
        // </value> is missing; such formats are skipped.
        String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
        if (key != null) {
          for (DataSet ds : rawData) {
            if (ds != null && ds.containsKey("type")) {
              String type = ds.get("type");
              // Empty types never match; comparison trims both sides and ignores case.
              if (type != null && type.length() != 0 && type.trim().equalsIgnoreCase(key.trim())) {
                // Sets the number before toXml so the XML carries the chosen format.
                ds.setFormat(f1.getNumber());
                dsXml.add(ds.toXml());
              }
            }
          }
        }
      }
    }
    return dsXml;
  }
}
