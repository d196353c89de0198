/*
 * Produces the bill's page-header section as XML, using type-keyed format matching. getData loads
 * the formats stored for the document section and sets each data set's format number to -1. Then,
 * for every format whose criteria carries an eqCriteria type key, it appends the matching data
 * sets inside a pageheader element. getDataWithOutFormats wraps all data sets, unmatched, in a
 * section element, and reset only deletes the section's stored formats.
 */
package amadeus.branch.documents.sectiongenerators.bill;

import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.Section;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BillPageHeaderGenerator implements SectionGenerator, BillSourceGenerator {

	/**
	 * Built once at class load; with the constructor private, getInstance is the only access
	 * point.
	 */
	private static SectionGenerator instance = new BillPageHeaderGenerator();
	
	private BillPageHeaderGenerator() { }
	
	public static SectionGenerator getInstance () {
		return instance;
	}
	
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
		for (Format format : formats) {
			FormatDao.getInstance().delete (appctx, format);
		}

	}
		
	public String getDataWithOutFormats (ApplicationContext appctx, BillGenerateSections sections, Section sec) {
		// A null sections argument gives null; every data set is otherwise serialized as it
		// stands, in metadata order, with no format lookup.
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
		Format[] formats = FormatManagerImpl.getInstance().getFormats (appctx, document, docsec);
		DataSet[] rawdata = sections.getMetaData();		
		for (DataSet ds : rawdata) {
			if (ds != null) {
				// Setting -1 first means any data set not matched below carries no format number
				// left over from an earlier call.
				ds.setFormat (-1);
			}
		}
		// Output order follows the formats array, and a data set matching several formats appears
		// once per matching format.
		List <String> dsXml = applyFormats (rawdata, formats);		

		/*
		 * Formataufbereitung XML
		 */
		StringBuilder ret = new StringBuilder ();
		// The header is wrapped in a pageheader element named after the document section's
		// section, not in the section element used by getDataWithOutFormats.
		ret.append ("<pageheader name=\"");
		ret.append (docsec.getSection().getName());
		ret.append ("\">");
		for (String xmlString : dsXml) {
			ret.append (xmlString);
		}
		ret.append ("</pageheader>");
		return ret.toString();
	}
	
	private List <String> applyFormats (DataSet[] rawData, Format [] formats) {
		
		List <String> dsXml = new ArrayList<String>();

		for (Format f1 : formats) {
			String criteriaXml = f1.getCriteriaXml();
			// Criteria XML that is null or lacks the exact eqCriteria type prefix or closing value
			// tag gives a null key, so that format contributes nothing.
			String key = StringUtils.substringBetween (criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
			if (key != null) {
				for (DataSet ds : rawData) {
					if (ds.containsKey ("type")) {
						String type = ds.get ("type");
						if (type != null && type.length() != 0) {
							// Both values are trimmed and compared ignoring case; for example, the
							// type "PAGE.HEAD" matches the key " page.head ".
							if (type.trim().equalsIgnoreCase (key.trim())) {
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
