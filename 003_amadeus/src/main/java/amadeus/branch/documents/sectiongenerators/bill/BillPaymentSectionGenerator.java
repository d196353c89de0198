/*
 * Builds the payment block of a bill as XML. getData takes the payment datasets from
 * BillGenerateSections, tags each one with the number of the stored format whose type criterion
 * matches it, and wraps the matched ones in a section element. getDataWithOutFormats wraps every
 * dataset without formats. reset replaces the section's stored formats with a single default for
 * type bill.sum.payment. One shared instance is created when the class loads.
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Section-Generators für Zahlungen bei Rechnungen
 *
 */
public class BillPaymentSectionGenerator implements SectionGenerator, BillSourceGenerator {

  /**
   * Created eagerly when the class loads; the private constructor keeps this the only instance.
   */
  private static SectionGenerator instance = new BillPaymentSectionGenerator();

  private BillPaymentSectionGenerator() {
    super();
  }

  public static SectionGenerator getInstance() {
    return (BillPaymentSectionGenerator.instance);
  }

  /**
   * Returns null, not an empty map, so callers get no default actions from this generator.
   */
  public Map<GestureType, String> getDefaultActions() {
    return null;
  }

  public Map<String, String> getDefaultFormat() {
    return null;
  }

  public String getSampleData() {
    return null;
  }

  /**
   * Always returns null for this generator, whatever the arguments.
   */
  public String getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec, Map<String, Object> params, boolean applyFormats) {
    return null;
  }

  /**
   * setzt die Daten auf Standard zurück und löscht die relevanten Formatfelder
   */
  public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) {
    // Every format stored for this section is deleted first, so after reset only the default saved
    // below remains.
    Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
    for (Format format : formats) {
      FormatDao.getInstance().delete(appctx, format);
    }

    FormatImpl f = new FormatImpl();

    f.setOrganizationId(appctx.getOrganizationId());
    f.setDocsec(docsec);
    // The value bill.sum.payment is what applyFormats cuts out of this criterion and compares with
    // each dataset's type field.
    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">bill.sum.payment</value></eqCriteria>");
    // Entries separated by CRLF, each a comma list whose first token is field or nl; they are
    // stored as text and not parsed here.
    f.setFormats("field,payment.name,left,left,,n,*,n,n,n,n,0\r\nfield,payment.balance,right,right,,y,*,n,n,n,n,0\r\nnl\r\n");
    f.setFontSize(1);
    f.setOrderNumber(0);

    FormatDao.getInstance().save(appctx, f);
  }

  /**
   * Null sections give null. Otherwise every payment dataset is written, whatever its type, and
   * the section name comes from sec rather than from a DocumentSection.
   */
  public String getDataWithOutFormats(ApplicationContext appctx, BillGenerateSections sections, Section sec) {
    if (sections == null) return null;
    DataSet[] rawData = sections.getPaymentsBlock();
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
   * Null sections give null. Otherwise the output holds only datasets matched by some format,
   * ordered first by the formats array and then by dataset order.
   */
  public String getData(ApplicationContext appctx, BillGenerateSections sections, DocumentSection docsec, Document document) {
    if (sections == null) return null;
    Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
    DataSet[] rawdata = sections.getPaymentsBlock();
    // Clears any format number left on these datasets before matching; null entries are skipped.
    for (DataSet ds : rawdata) {
      if (ds != null) ds.setFormat(-1);
    }
    List<String> dsXml = applyFormats(rawdata, formats);
    StringBuilder ret = new StringBuilder();
    ret.append("<section name=\"");
    ret.append(docsec.getSection().getName());
    ret.append("\">");
    for (String ds : dsXml) {
      ret.append(ds);
    }
    ret.append("</section>");
    return ret.toString();
  }

  /**
   * Takes the type value between the fixed criteria prefix and </value>; a format whose criterion
   * lacks that exact prefix yields null and is skipped. Example: a criterion holding
   * bill.sum.payment matches a dataset whose type is " Bill.Sum.Payment ", because both sides are
   * trimmed and compared ignoring case.
   */
  private List<String> applyFormats(DataSet[] rawData, Format[] formats) {
    List<String> dsXml = new ArrayList<String>();
    // Null data yields an empty list.
    if (rawData != null) {
      for (Format f1 : formats) {
        String criteriaXml = f1.getCriteriaXml();
        String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
        if (key != null) {
          for (DataSet ds : rawData) {
            if (ds != null && ds.containsKey("type")) {
              String type = ds.get("type");
              if (type != null && type.length() != 0 && type.trim().equalsIgnoreCase(key.trim())) {
                // A dataset matched by two formats is emitted twice and keeps the last format's
                // number.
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
