/*
 * Produces the bill's metadata section as XML from the section's data sets, using type-keyed
 * format matching. getData loads the section's formats, clears each data set's format number to
 * -1, and emits the data sets whose type equals a format's eqCriteria key, wrapped in a
 * billmetadata element. getDataWithOutFormats emits all data sets in a section element. reset only
 * deletes the section's stored formats and saves none, so after it getData returns an empty
 * billmetadata element until formats exist for the section again.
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

public class BillMetaDatenGenerator implements SectionGenerator, BillSourceGenerator {

	/**
	 * Created once when the class loads; the private constructor leaves getInstance as the only
	 * way to reach a generator.
	 */
	private static SectionGenerator instance = new BillMetaDatenGenerator();
	
	private BillMetaDatenGenerator () { }
	
	public static SectionGenerator getInstance () {
		return instance;
	}	
	
	public String getDataWithOutFormats (ApplicationContext appctx, BillGenerateSections sections, Section sec) {
		// A null sections argument yields null; otherwise every data set is serialized in metadata
		// order, keeping whatever format number it already holds.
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
					ds.setFormat (-1);
				}
			}
			List <String> dsXml = applyFormats (rawdata, formats);		
	
			/*
			 * Formataufbereitung XML
			 */
			StringBuilder ret = new StringBuilder ();
			// Unlike getDataWithOutFormats, which writes a section element, this output uses
			// billmetadata as its element name, with the section's name as its attribute.
			ret.append ("<billmetadata name=\"");
			ret.append (docsec.getSection().getName());
			ret.append ("\">");
			for (String xmlString : dsXml) {
				ret.append (xmlString);
			}
			ret.append ("</billmetadata>");
			return ret.toString();
		}
		
		private List <String> applyFormats (DataSet[] rawData, Format [] formats) {
			
			List <String> dsXml = new ArrayList<String>();
	
			for (Format f1 : formats) {
				String criteriaXml = f1.getCriteriaXml();
				// A null key, which comes from a missing criteria or one without the exact
				// eqCriteria type prefix, skips the format; matching trims and ignores case, so
				// type "HEADER.X " matches the key header.x.
				String key = StringUtils.substringBetween (criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
				if (key != null) {
					for (DataSet ds : rawData) {
						if (ds.containsKey ("type")) {
							String type = ds.get ("type");
							if (type != null && type.length() != 0) {
								if (type.trim().equalsIgnoreCase (key.trim())) {
									ds.setFormat (f1.getNumber());
									// Each match appends its own XML, so a data set matched by
									// several formats is emitted once per format, each time with
									// that format's number.
									dsXml.add (ds.toXml ());
								}
							}
						}			
				}
			}
			}
			
			
			return dsXml;
		}



		public String getSectionData (ApplicationContext appctx, Document document, DocumentSection docsec, Map <String, Object> params, boolean applyFormats) {
			return null;
		}
		public Map<GestureType, String> getDefaultActions () {
			return null;
		}
		public String getSampleData () {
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
		public Map<String, String> getDefaultFormat () {
			return null;
		}
}
