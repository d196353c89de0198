/*
 * Builds the VAT block of a bill as XML, with a header row and one row per tax rate. getData reads
 * the VAT datasets from BillGenerateSections, tags each with the number of the stored format whose
 * type criterion matches, and wraps the matches in a section element. getDataWithOutFormats writes
 * all datasets without formats. reset stores two default formats, a header for type
 * bill.sum.vatheader and a data row for bill.sum.vat. getSampleData returns two fixed sample rows
 * in the same XML shape. One instance is shared through getInstance.
 */
package amadeus.branch.documents.sectiongenerators.bill;

import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.Section;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DataSetImpl;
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
 * Section-Generators für generierung des Beleg-MwSt-Blocks für Rechnungen
 * 
 */
public class BillVatBlockGenerator implements SectionGenerator, BillSourceGenerator {

  /**
   * Eagerly created singleton; the private constructor blocks other instances.
   */
  private static SectionGenerator instance = new BillVatBlockGenerator();

  private BillVatBlockGenerator() {
    super();
  }

  public static SectionGenerator getInstance() {
	  return (BillVatBlockGenerator.instance);
	}
  
    public Map<GestureType, String> getDefaultActions() {
		// A fresh empty map on each call, so no default actions are defined.
		return new HashMap<GestureType, String>();
	  }

	  public Map<String, String> getDefaultFormat() {
		    // Returns null; no default format map is offered here.
		    return null;
		  }
	  
	  public String getSampleData() {
		    // Two sample datasets are built with the same type string that the data-row format
		    // saved by reset uses as its criterion.
		    ArrayList<DataSet> result = new ArrayList<DataSet>();
		    DataSet dsVats = new DataSetImpl("bill.sum.vat");
		    dsVats.put("vat.name", "Steuer 20%");
		    dsVats.put("vat.label", "A");
		    // In each sample netto plus balance gives brutto: 6.67 + 1.33 = 8.00, and in the
		    // second 14.55 + 1.45 = 16.00.
		    dsVats.put("vat.balance", "1.33");
		    dsVats.put("vat.netto", "6.67");
		    dsVats.put("vat.brutto", "8.00");
		    result.add(dsVats);
		    dsVats = new DataSetImpl("bill.sum.vat");
		    dsVats.put("vat.name", "Steuer 10%");
		    dsVats.put("vat.label", "B");
		    dsVats.put("vat.balance", "1.45");
		    dsVats.put("vat.netto", "14.55");
		    dsVats.put("vat.brutto", "16.00");
		    result.add(dsVats);

		    StringBuilder ret = new StringBuilder();

		    ret.append("<section name=\"");
		    // The sample section carries a fixed name instead of a real document section's name.
		    ret.append("TestSection");
		    ret.append("\">");
		    for (DataSet ds : result) {
		      ret.append(ds.toXml());
		    }
		    ret.append("</section>");

		    return ret.toString();
		  }

		  /**
		   * Null sections give null; every VAT dataset is written without a format, under the name
		   * of sec.
		   */
		  public String getDataWithOutFormats(ApplicationContext appctx, BillGenerateSections sections, Section sec) {
			    if (sections == null) return null;
			    DataSet[] rawData = sections.getVatBlock();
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


			  public String getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec, Map<String, Object> params, boolean applyFormats) {
			    // Always null for this generator.
			    return null;
			  }

			  /**
			   * setzt die Daten auf Standard zurück und löscht die relevanten Formatfelder
			   */
			  public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) {
			    // Deletes all formats of this section first, so reset leaves exactly the two
			    // formats saved below.
			    Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
			    for (Format format : formats) {
			      FormatDao.getInstance().delete(appctx, format);
			    }

			    FormatImpl f = new FormatImpl();

			    // Kopfzeilendefinitionen
			    f.setOrganizationId(appctx.getOrganizationId());
			    f.setDocsec(docsec);
			    // Header format; its criterion value must equal the type of the header dataset for
			    // applyFormats to select it.
			    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">bill.sum.vatheader</value></eqCriteria>");
			    f.setFormats("text,==========================================,left,left,,*,n,n,n,n,0\r\nnl\r\ntext,Steuersatz,left,left,,16,n,n,n,n,0\r\ntext,Netto,left,left,,10,n,n,n,n,0\r\ntext,MwSt,left,left,,7,n,n,n,n,0\r\ntext,Brutto,right,right,,*,n,n,n,n,0\r\nnl\r\n");
			    f.setFontSize(1);
			    // Order number 0 puts the header before the data rows, which get 1.
			    f.setOrderNumber(0);

			    FormatDao.getInstance().save(appctx, f);

			    // Datenzeilendefinitionen
			    f = new FormatImpl();

			    // A new FormatImpl is used for the second format so the object already saved above
			    // is not changed afterwards.
			    f.setOrganizationId(appctx.getOrganizationId());
			    f.setDocsec(docsec);
			    f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">bill.sum.vat</value></eqCriteria>");
			    // Entries separated by CRLF for one data row: the label, a text entry, name,
			    // netto, balance and brutto fields, then nl.
			    f.setFormats("field,vat.label,left,left,,n,1,n,n,n,n,0\r\ntext,,left,left,,1,y,n,n,n,0\r\nfield,vat.name,left,left,,n,13,n,n,n,n,0\r\nfield,vat.netto,left,right,,y,6,n,n,n,n,0\r\nfield,vat.balance,left,right,,y,9,n,n,n,n,0\r\nfield,vat.brutto,right,right,,y,*,n,n,n,n,0\r\nnl\r\n");
			    f.setFontSize(1);
			    f.setOrderNumber(1);

			    FormatDao.getInstance().save(appctx, f);
			  }

			  /**
			   * Null sections give null. Output holds only datasets whose type matches a format,
			   * ordered by the formats array and then by dataset order.
			   */
			  public String getData(ApplicationContext appctx, BillGenerateSections sections, DocumentSection docsec, Document document) {
			    if (sections == null) return null;
			    Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
			    DataSet[] rawdata = sections.getVatBlock();
			    for (DataSet ds : rawdata) {
			      // Clears format numbers left from an earlier call; null entries are skipped here
			      // and in applyFormats.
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
			   * For each format, takes the type value from its criterion and tags every dataset of
			   * that type. Example: with header and data-row formats, one vatheader dataset and
			   * two vat datasets give three XML entries. A dataset matching two formats appears
			   * twice with the last number.
			   */
			  private List<String> applyFormats(DataSet[] rawData, Format[] formats) {
			    List<String> dsXml = new ArrayList<String>();
			    if (rawData != null) {
			      for (Format f1 : formats) {
			        String criteriaXml = f1.getCriteriaXml();
			        // Null when the criterion is null or lacks the fixed prefix or </value>; such
			        // formats select nothing.
			        String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
			        if (key != null) {
			          for (DataSet ds : rawData) {
			            if (ds != null && ds.containsKey("type")) {
			              String type = ds.get("type");
			              // Trimmed, case-insensitive comparison; datasets with an empty type are
			              // never selected.
			              if (type != null && type.length() != 0 && type.trim().equalsIgnoreCase(key.trim())) {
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
