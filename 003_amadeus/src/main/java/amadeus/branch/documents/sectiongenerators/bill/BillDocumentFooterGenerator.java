/*
 * Produces the closing part of a bill from the metadata datasets of a BillGenerateSections. reset
 * stores one default format for the section, keyed by the header.document type. getData emits only
 * those datasets whose type matches a stored format's key, each tagged with that format's number.
 * getDataWithOutFormats emits every metadata dataset untouched. The SectionGenerator methods
 * without bill sections return null.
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

public class BillDocumentFooterGenerator implements SectionGenerator, BillSourceGenerator
{
  private static SectionGenerator instance = new BillDocumentFooterGenerator();

  private BillDocumentFooterGenerator()
  {
  }

  public static SectionGenerator getInstance()
  {
    return instance;
  }

  public Map<GestureType, String> getDefaultActions()
  {
    return null;
  }

  public Map<String, String> getDefaultFormat()
  {
    return null;
  }

  public String getSampleData()
  {
    return null;
  }

  public String getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec, Map<String, Object> params, boolean applyFormats)
  {
    return null;
  }

  /**
   * Replaces all stored formats of this section with a single one. Its criteria prefix must match
   * the one applyFormats parses, or no dataset will be selected.
   */
  public void reset(ApplicationContext appctx, Document document, DocumentSection docsec)
  {
    Format formats[] = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);

    // Alte Format-Definitionen löschen
    for (Format format : formats)
    {
      FormatDao.getInstance().delete(appctx, format);
    }

    FormatImpl f;

    f = new FormatImpl();
    f.setOrganizationId(appctx.getOrganizationId());
    f.setDocsec(docsec);
    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.document</value></eqCriteria>");
    f.setFormats("nl" + "\r\n" + 
              "text,Wir danken für Ihren Besuch!,left,center,,*,y,n,n,n,0" + "\r\n" + 
              "nl" + "\r\n" + 
              "nl" + "\r\n" + 
              "text,ATU: 123456789,left,right,,*,n,n,n,n,0" + "\r\n" + 
              "nl" + "\r\n");
    f.setFontSize(1);
    f.setOrderNumber(0);
    FormatDao.getInstance().save(appctx, f);
  }

  /**
   * Includes every metadata dataset in array order, whatever its type, and sets no format.
   * getData, by contrast, drops unmatched datasets.
   */
  public String getDataWithOutFormats(ApplicationContext appctx, BillGenerateSections sections, Section sec)
  {
    if (sections == null)
    {
      return null;
    }
    DataSet rawData[] = sections.getMetaData();
    List<String> dsXml = new ArrayList<String>();
    for (DataSet ds : rawData)
    {
      dsXml.add(ds.toXml());
    }
    StringBuilder ret = new StringBuilder();
    ret.append("<section name=\"");
    ret.append(sec.getName());
    ret.append("\">");
    for (String xmlString : dsXml)
    {
      ret.append(xmlString);
    }
    ret.append("</section>");
    return ret.toString();

  }

  /**
   * Returns null without sections. Otherwise it resets each dataset's format to -1 and keeps only
   * the XML that applyFormats returns, so the result can be an empty section element.
   */
  public String getData(ApplicationContext appctx, BillGenerateSections sections, DocumentSection docsec, Document document)
  {

    if (sections == null)
    {
      return null;
    }
    Format formats[] = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
    DataSet rawdata[] = sections.getMetaData();
    for (DataSet ds : rawdata)
    {
      if (ds != null)
      {
        ds.setFormat(-1);
      }
    }
    List<String> dsXml = applyFormats(rawdata, formats);
    StringBuilder ret = new StringBuilder();
    ret.append("<section name=\"");
    ret.append(docsec.getSection().getName());
    ret.append("\">");
    for (String xmlString : dsXml)
    {
      ret.append(xmlString);
    }
    ret.append("</section>");
    return ret.toString();
  }

  /**
   * Formats form the outer loop and datasets the inner one, so output follows format order first
   * and array order second. A dataset is written once for each format whose key equals its type.
   * Example: with the single format from reset, metadata typed header.document and bill.total
   * yields only the header.document dataset.
   */
  private List<String> applyFormats(DataSet rawData[], Format[] formats)
  {
    List<String> dsXml = new ArrayList<String>();
    for (Format f : formats)
    {
      String criteriaXml = f.getCriteriaXml();
      String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
      // Formats whose criteria lack the type prefix are skipped entirely.
      if (key != null)
      {

        for (DataSet ds : rawData)
        {
          if (ds.containsKey("type"))
          {
            String type = ds.get("type");
            // Datasets with a null or empty type are never selected, and the comparison ignores
            // case and surrounding spaces.
            if (type != null && type.length() != 0 && type.trim().equalsIgnoreCase(key.trim()))
            {
              ds.setFormat(f.getNumber());
              dsXml.add(ds.toXml());
            }
          }
        }
      }
    }
    return dsXml;
  }

  private void applyFormats_old(DataSet rawData[], Format[] formats)
  {
    if (rawData != null)
    {
      for (DataSet ds : rawData)
      {
        for (Format f : formats)
        {
          if (f.getCriteria() != null && f.getCriteria().matches(ds))
          {
            ds.setFormat(f.getNumber());
          }
        }
      }
    }
  }

}
