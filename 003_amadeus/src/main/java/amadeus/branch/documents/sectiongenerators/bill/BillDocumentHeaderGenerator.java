/*
 * Builds the bill's document-header section as XML and stores the default formats that lay it out.
 * reset deletes the formats already stored for the section and saves seven new ones, each selected
 * by an equality criterion on a data set's type field (header.organization, header.bill,
 * header.copy, header.interim, header.document, header.waiter, header.table). getData reads the
 * section's formats, clears every data set's format number, then walks the formats and emits each
 * data set whose type matches one, wrapped in a section element. getDataWithOutFormats wraps all
 * data sets without any matching.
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
 * Holds no instance state; the single instance is created when the class loads and is reached
 * through getInstance, since the constructor is private.
 */
public class BillDocumentHeaderGenerator implements SectionGenerator, BillSourceGenerator {

	private static SectionGenerator instance = new BillDocumentHeaderGenerator();
	
	private BillDocumentHeaderGenerator() { }
	
	public static SectionGenerator getInstance () {
		return instance;
	}
	
	/**
	 * Returns null, like the three methods that follow; the section's content comes from getData
	 * and getDataWithOutFormats instead.
	 */
	public Map<GestureType, String> getDefaultActions () {
		return null;
	}
	public Map<String, String> getDefaultFormat () {
		return null;
	}
	public String getSampleData () {
		return null;
						}
	public String getSectionData (ApplicationContext appctx, Document document, DocumentSection docsec, Map <String, Object> params, boolean applyFormats) {
		return null;
	}
	public void reset (ApplicationContext appctx, Document document, DocumentSection docsec) {
		/*
		 * Alle verwendeten Formate rauschmeissen
		 */
		Format[] formats = FormatManagerImpl.getInstance().getFormats (appctx, document, docsec);
		// Deleting first means the seven formats saved below replace, rather than add to, whatever
		// an earlier reset stored for this section.
		for (Format format : formats) {
			FormatDao.getInstance().delete (appctx, format);
		}	
		
		/*
		 * Format für den Restaurantheader definieren (Name, Strasse, Postleitzahl)
		 */
		FormatImpl f = new FormatImpl ();
		f.setOrganizationId (appctx.getOrganizationId());
		f.setDocsec (docsec);
		// The criteria XML must keep exactly this eqCriteria, field and value text, because
		// applyFormats finds the type key by searching for this literal prefix and the closing
		// value tag; any other spelling or added whitespace makes the format match nothing.
		f.setCriteriaXml ("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.organization</value></eqCriteria>");		
		f.setFormats ("field,organization.name,left,center,,n,*,y,n,n,n,0\r\nnl\r\nfield,organization.street1,left,center,,n,*,n,n,n,n,0\r\nnl\r\nfield,organization.street2,left,center,,n,*,n,n,n,n,0\r\nnl\r\nfield,organization.country,left,right,,n,*,n,n,n,n,0\r\ntext,,left,left,,1,y,n,n,n,0\r\nfield,organization.zip,left,center,,n,5,n,n,n,n,0\r\ntext,,left,left,,1,y,n,n,n,0\r\nfield,organization.town,left,left,,n,*,n,n,n,n,0\r\nnl\r\ntext,Tel.: +49 123 456789,left,center,,*,n,n,n,n,0\r\nnl\r\nnl\r\n");
		f.setFontSize(1);
		// Order numbers run from 0 to 6 over the seven formats saved here, in the order they are
		// created in this method.
		f.setOrderNumber (0);
		FormatDao.getInstance().save (appctx, f);		
		
		/*
		 * Formate definieren, die die Rechungsart angeben
		 */
		f = new FormatImpl ();
		f.setOrganizationId (appctx.getOrganizationId());
		f.setDocsec (docsec);
		f.setCriteriaXml ("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.bill</value></eqCriteria>");		
		// The bill, copy and interim formats share one layout and differ only in the title text;
		// which one is used depends on whether a data set carries type header.bill, header.copy or
		// header.interim.
		f.setFormats ("text,**** RECHNUNG ****,left,center,,*,y,n,n,y,0\r\nnl\r\n");
		f.setFontSize(1);
		f.setOrderNumber (1);
		FormatDao.getInstance().save (appctx, f);		
		f = new FormatImpl ();
		f.setOrganizationId (appctx.getOrganizationId());
		f.setDocsec (docsec);
		f.setCriteriaXml ("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.copy</value></eqCriteria>");		
		f.setFormats ("text,**** RECHNUNGSKOPIE ****,left,center,,*,y,n,n,y,0\r\nnl\r\n");
		f.setFontSize(1);
		f.setOrderNumber (2);
		FormatDao.getInstance().save (appctx, f);		
		f = new FormatImpl ();
		f.setOrganizationId (appctx.getOrganizationId());
		f.setDocsec (docsec);
		f.setCriteriaXml ("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.interim</value></eqCriteria>");		
		f.setFormats ("text,**** ZWISCHENRECHNUNG ****,left,center,,*,y,n,n,y,0\r\nnl\r\n");
		f.setFontSize(1);
		f.setOrderNumber (3);
		FormatDao.getInstance().save (appctx, f);		
		
		/*
		 * Format definieren, das Datum, Uhrzeit und Rechnungsnummer ausgeben
		 */
		f = new FormatImpl ();
		f.setOrganizationId (appctx.getOrganizationId());
		f.setDocsec (docsec);
		f.setCriteriaXml ("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.document</value></eqCriteria>");		
		f.setFormats ("nl\r\ntext,Rechnungsnummer:,left,left,,17,n,n,n,n,0\r\nfield,bill.number,left,left,,n,*,n,n,n,n,0\r\nnl\r\ntext,Rechnungsdatum:,left,left,,16,n,n,n,n,0\r\nfield,bill.date,left,left,,n,10,n,n,n,n,0\r\ntext,,left,left,,1,y,n,n,n,0\r\nfield,bill.time,left,left,,n,*,n,n,n,n,0\r\nnl\r\ntext,gedruckt:,left,left,,10,n,n,n,n,0\r\nfield,document.date,left,left,,n,10,n,n,n,n,0\r\ntext,,left,left,,1,y,n,n,n,0\r\nfield,document.time,left,left,,n,*,n,n,n,n,0\r\nnl\r\nnl\r\n");
		f.setFontSize(1);
		f.setOrderNumber (4);
		FormatDao.getInstance().save (appctx, f);		
		
		/*
		 * Format definieren, das die Bedienung ausgibt
		 */
		f = new FormatImpl ();
		f.setOrganizationId (appctx.getOrganizationId());
		f.setDocsec (docsec);
		f.setCriteriaXml ("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.waiter</value></eqCriteria>");		
		f.setFormats ("text,Bedienung:,left,left,,11,n,n,n,n,0\r\nfield,waiter.name,left,left,,n,*,n,n,n,n,0\r\ntext,#,left,left,,2,n,n,n,n,0\r\nfield,waiter.number,right,left,,y,3,n,n,n,n,0\r\nnl\r\nnl\r\n");
		f.setFontSize(1);
		f.setOrderNumber (5);
		FormatDao.getInstance().save (appctx, f);		
		
		/*
		 * Format definieren, das den Tisch ausgibt
		 */
		f = new FormatImpl ();
		f.setOrganizationId (appctx.getOrganizationId());
		f.setDocsec (docsec);
		f.setCriteriaXml ("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.table</value></eqCriteria>");		
		f.setFormats ("text,Tisch:,left,left,,7,n,n,n,n,0\r\nfield,table.number,left,left,,n,*,n,n,n,n,0\r\nnl\r\nnl\r\ntext,----------------------------------------------,left,left,,*,y,n,n,n,0\r\nnl\r\n");
		f.setFontSize(1);
		f.setOrderNumber (6);
		FormatDao.getInstance().save (appctx, f);						
		
	}
		
	/**
	 * Returns null for null sections; otherwise it serializes every data set in metadata order
	 * without matching, so each keeps whatever format number it already holds, and it uses the
	 * given section's name as the name attribute.
	 */
	public String getDataWithOutFormats (ApplicationContext appctx, BillGenerateSections sections, Section sec) {
		if (sections == null) return null;
		DataSet[] rawData = sections.getMetaData();	
		List <String> dsXml = new ArrayList<String>();
		
		for (DataSet ds : rawData) {
			dsXml.add (ds.toXml ());
		}
		
		/*
		 * Formataufbereitung XML
		 */
		StringBuilder ret = new StringBuilder ();
		ret.append ("<section name=\"");
		ret.append (sec.getName());
		ret.append ("\">");
		for (String xmlString : dsXml) {
			ret.append (xmlString);
		}
		ret.append ("</section>");
		return ret.toString();
	}
	
	public String getData (ApplicationContext appctx, BillGenerateSections sections, DocumentSection docsec, Document document) {
		if (sections == null) return null;
		// Formats are loaded on every call, so formats replaced by reset take effect on the next
		// getData.
		Format[] formats = FormatManagerImpl.getInstance().getFormats (appctx, document, docsec);
		DataSet[] rawdata = sections.getMetaData();		
		for (DataSet ds : rawdata) {
			if (ds != null) {
				// Resetting to -1 first ensures no data set keeps a format number from an earlier
				// call; a data set that no format matches keeps -1 and is left out of the output.
				ds.setFormat (-1);
			}
		}
		// Only data sets matched by some format appear in the result, ordered first by the formats
		// array and then by data set, and a data set matched by two formats appears twice.
		List <String> dsXml = applyFormats (rawdata, formats);		

		/*
		 * Formataufbereitung XML
		 */
		StringBuilder ret = new StringBuilder ();
		ret.append ("<section name=\"");
		ret.append (docsec.getSection().getName());
		ret.append ("\">");
		for (String xmlString : dsXml) {
			ret.append (xmlString);
		}
		ret.append ("</section>");
		return ret.toString();
	}
	
	private List <String> applyFormats (DataSet[] rawData, Format [] formats) {
		
		List <String> dsXml = new ArrayList<String>();

		for (Format f1 : formats) {
			String criteriaXml = f1.getCriteriaXml();
			// substringBetween returns null when the criteria XML is null or lacks either
			// delimiter, so formats with any other criteria shape are skipped entirely.
			String key = StringUtils.substringBetween (criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
			if (key != null) {
				for (DataSet ds : rawData) {
					if (ds.containsKey ("type")) {
						String type = ds.get ("type");
						if (type != null && type.length() != 0) {
							// Both sides are trimmed and compared ignoring case, so a data set
							// with type " Header.Bill " matches the key header.bill; a missing or
							// empty type never matches.
							if (type.trim().equalsIgnoreCase (key.trim())) {
								// The format number is set right before serializing, so the data
								// set holds this format's number when its XML is produced.
								ds.setFormat (f1.getNumber());
								dsXml.add (ds.toXml ());
							}
						}
					}			
			}
		}
		}
		
		
		return dsXml;
	}
	
	private void applyFormats_old (DataSet [] rawData, Format [] formats) {
		
		List <String> dsXml = new ArrayList<String>();
		
		for (Format f1 : formats) {
			for (DataSet ds : rawData) {
				if (f1.getCriteria() != null) {
					if (f1.getCriteria().matches (ds)) {
					}
				}
			}
		}
		if (rawData != null) {
			for (DataSet ds : rawData) {
				for (Format f : formats) {
					if (f.getCriteria() != null) {
						if (f.getCriteria().matches (ds)) {
							ds.setFormat (f.getNumber ());
						}
					}
				}			
			}
		}
	}	

}
