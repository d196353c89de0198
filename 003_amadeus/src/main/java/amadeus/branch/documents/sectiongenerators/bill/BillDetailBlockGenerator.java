/*
 * Lays out the article block of a bill. reset replaces the section's stored formats with four
 * defaults keyed by dataset type. getData takes the article datasets from a BillGenerateSections,
 * tags each with the number of the format whose criteria type equals its own, and wraps their XML
 * in a section element. getDataWithOutFormats builds the same wrapper without tagging. The
 * SectionGenerator methods that take no bill sections return null.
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

public class BillDetailBlockGenerator implements SectionGenerator, BillSourceGenerator
{
  /**
   * One shared instance is created at class load, and the private constructor stops others from
   * being made.
   */
  private static SectionGenerator instance = new BillDetailBlockGenerator();

  private BillDetailBlockGenerator()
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
   * Deletes every format now stored for this section and saves four new ones. Each carries a type
   * criterion that applyFormats later reads back, so the criteria prefix written here must stay
   * identical to the one searched there.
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

    // pageheader
    f = new FormatImpl();
    f.setOrganizationId(appctx.getOrganizationId());
    f.setDocsec(docsec);
    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">bill.detail.pageheader</value></eqCriteria>");
    f.setFormats("text,Übertrag,left,left,,*,y,n,n,n,0" + "\r\n" + 
                 "field,article.balance,right,right,,y,*,n,n,n,n,0" + "\r\n" + 
                 "nl" + "\r\n");
    f.setFontSize(1);
    // Order numbers 0 to 3 put the page header, detail, tender and page footer formats in a fixed
    // sequence.
    f.setOrderNumber(0);
    FormatDao.getInstance().save(appctx, f);

    // detail
    f = new FormatImpl();
    f.setOrganizationId(appctx.getOrganizationId());
    f.setDocsec(docsec);
    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">bill.detail.detail</value></eqCriteria>");
    // Entries are comma-separated lines joined by CRLF, the same layout the other three formats
    // use.
    f.setFormats("field,article.count,left,right,,y,3,n,n,n,n,0" + "\r\n" + 
      "text," + " x," + "left,left,,3,y,n,n,n,0" + "\r\n" + 
      "field,article.name,left,left,,n,*,n,n,n,n,0" + "\r\n" + 
      "text,,left,left,,1,y,n,n,n,0" + "\r\n" + 
      "field,vat.label,left,left,,n,1,n,n,n,n,0" + "\r\n" + 
      "text,,left,left,,1,y,n,n,n,0" + "\r\n" + 
      "field,article.balanceUnit,right,right,,y,6,n,n,n,n,0" + "\r\n" + 
      "field,article.balance,right,right,,y,8,n,n,n,n,0" + "\r\n" + 
      "nl" + 
      "\r\n");
    f.setFontSize(1);
    f.setOrderNumber(1);
    FormatDao.getInstance().save(appctx, f);

    // tender
    f = new FormatImpl();
    f.setOrganizationId(appctx.getOrganizationId());
    f.setDocsec(docsec);
    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">bill.detail.tender</value></eqCriteria>");
    f.setFormats("text,,left,left,,2,y,n,n,n,0" + "\r\n" + 
     "field,article.count,left,right,,y,3,n,n,n,n,0" + "\r\n" + 
     "text," + " x," + 
     "left," + "left,,3,y,n,n,n,0" + "\r\n" + 
     "field,article.name,left,left,,n,*,n,n,n,n,0" + "\r\n" + 
     "field,article.balanceUnit,right,right,,y,6,n,n,n,n,0" + "\r\n" + 
     "field,article.balance,right,right,,y,8,n,n,n,n,0" + "\r\n" + 
     "nl" + "\r\n");
    f.setFontSize(1);
    f.setOrderNumber(2);
    FormatDao.getInstance().save(appctx, f);

    // pagefooter
    f = new FormatImpl();
    f.setOrganizationId(appctx.getOrganizationId());
    f.setDocsec(docsec);
    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">bill.detail.pagefooter</value></eqCriteria>");
    f.setFormats("text,Zwischensumme,left,left,,*,y,n,n,n,0" + "\r\n" + 
     "field,article.balance,left,right,,y,*,n,n,n,n,0" + "\r\n" + 
     "nl" + "\r\n");
    f.setFontSize(1);
    f.setOrderNumber(3);
    FormatDao.getInstance().save(appctx, f);
  }

  /**
   * Unlike getData, this reads the name from the given Section, adds no pagebreakallowed attribute
   * and leaves each dataset's format untouched. An empty article block yields just the opening and
   * closing section tags.
   */
  public String getDataWithOutFormats(ApplicationContext appctx, BillGenerateSections sections, Section sec)
  {
   if (sections == null)
    {
     return null;
    }
    DataSet rawData[] = sections.getArticleBlock();
    List<String> dsXml = new ArrayList<String>();
    for (DataSet ds : rawData)
    {
      dsXml.add(ds.toXml());
    }
    StringBuilder ret = new StringBuilder();
    ret.append("<section name=\"");
    ret.append(sec.getName());
    ret.append("\"");
    ret.append(">");
    for (DataSet ds : rawData)
    {
      ret.append(ds.toXml());
    }
    ret.append("</section>");
    return ret.toString();
  }

  /**
   * Returns null when no sections are given. Otherwise it clears every dataset's format to -1
   * before matching, so a dataset with no matching format ends at -1 rather than keeping a number
   * from an earlier call.
   */
  public String getData(ApplicationContext appctx, BillGenerateSections sections, DocumentSection docsec, Document document)
  {
    if (sections == null)
    {
      return null;
    }
    Format formats[] = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
    DataSet rawdata[] = sections.getArticleBlock();
    for (DataSet ds : rawdata)
    {
      if (ds != null)
      {
        ds.setFormat(-1);
      }
    }
    applyFormats(rawdata, formats);
    StringBuilder ret = new StringBuilder();
    ret.append("<section name=\"");
    ret.append(docsec.getSection().getName());
    ret.append("\"");
    // The section gets pagebreakallowed="Y" only when its Section allows a page break; otherwise
    // the attribute is omitted.
    if (docsec.getSection().isPageBreakAllwoed())
    {
      ret.append(" pagebreakallowed=");
      ret.append("\"Y\"");
    }
    ret.append(">");
    for (DataSet ds : rawdata)
    {
      ret.append(ds.toXml());
    }
    ret.append("</section>");
    return ret.toString();
  }
  
  /**
   * Compares each dataset's type with the key taken from every format's criteria XML, ignoring
   * case and outer spaces. When several formats match, the last one in the array wins, since each
   * match overwrites the one before. Example: a dataset typed " Bill.Detail.Tender " gets the
   * number of the format saved with the bill.detail.tender criterion.
   */
  private void applyFormats(DataSet rawData[], Format[] formats)
  {
   if (rawData != null)
    {
      for (DataSet ds : rawData)
      {
        String type = null;
        if (ds.containsKey("type"))
        {
          type = ds.get("type");
        }
        for (Format f : formats)
        {
          String criteriaXml = f.getCriteriaXml();
          // substringBetween gives null when the criteria is null or lacks this exact prefix, so
          // such formats never match.
          String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");

          if (criteriaXml != null && type != null && key != null && type.trim().equalsIgnoreCase(key.trim()) )
          {
            ds.setFormat(f.getNumber());
          }

        }
      }
    }
  }
}
