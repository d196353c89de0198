/*
 * Builds the XML text for one document section from a parameter map. getSectionData reads the
 * numbers, finance values, table header and table data rows from the map, then fills a list of
 * DataSets: print time, finance, persons, organisation, master waiter, document, waiter, team,
 * terminal, table and general. It then writes out only the sets whose "type" matches the equality
 * criterion of one of the section's stored formats. reset replaces those stored formats with a
 * single default, getSampleData builds a fixed preview, and getDefaultFormat exports an in-memory
 * format as CSV.
 */
package amadeus.branch.documents.sectiongenerators.bon;

import amadeus.branch.AmadeusSession;
import amadeus.branch.Site;
import amadeus.branch.Waiter;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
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
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.MasterDataManagerImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

/**
 * Has no per-call state, so the one shared instance can serve every request; all working data
 * lives in local variables of getSectionData.
 */
public class BonFooterGenerator implements SectionGenerator
{

	/**
	 * Created eagerly, and the private constructor below stops any other instance from being made.
	 */
	private static SectionGenerator	instance	= new BonFooterGenerator();

	private BonFooterGenerator()
	{
	}

	public static SectionGenerator getInstance()
	{
		return instance;
	}

	/**
	 * Takes the waiter from the first data row only, and gives null for a null or empty list;
	 * getSectionData then lets a "waiter" parameter override it.
	 */
	private Waiter getWaiter(ArrayList<TableData> data)
	{
		if (data == null || data.size() == 0)
			return null;
		return data.get(0).getWaiter();
	}

	/**
	 * Same rule as getWaiter, but for the master waiter, which a "masterwaiter" parameter can
	 * override.
	 */
	private Waiter getMasterWaiter(ArrayList<TableData> data)
	{
		if (data == null || data.size() == 0)
			return null;
		return data.get(0).getMasterWaiter();
	}

	/**
	 * Throws AmadeusConfigurationException when the session, any finance key, "table" or "data" is
	 * missing, so callers must supply all of these.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec, Map<String, Object> params, boolean applyFormats)
	{
		// The -1, -1 and 0 defaults stay in place when a key is absent.
		int sysnumber = -1;
		int docnumber = -1;
		int addprinttime = 0;
		// One try covers all three parses. If Systemnumber is "7" and Documentnumber is "abc",
		// sysnumber becomes 7, docnumber stays -1, and AdditionalPrintTime is never read, so it
		// stays 0.
		try
		{
			if (params.get("Systemnumber") != null)
				sysnumber = new Integer("" + params.get("Systemnumber"));
			if (params.get("Documentnumber") != null)
				docnumber = new Integer("" + params.get("Documentnumber"));
			if (params.get("AdditionalPrintTime") != null)
				addprinttime = new Integer("" + params.get("AdditionalPrintTime"));
		}
		catch (NumberFormatException nfe)
		{}

		// The document's own printer comes first, and the "printer" parameter is used only as a
		// fallback; printer can still be null.
		PrinterDevice printer = document.getPrinter();
		if (printer == null)
			printer = (PrinterDevice) params.get("printer");

		AmadeusSession session = (AmadeusSession) params.get("AmadeusSession");
		if (session == null)
			throw new AmadeusConfigurationException("No Amadeus Session received for Printing Bons");

		// Only key presence is checked, so a key mapped to null passes here and prints as "null"
		// later.
		if (!(params.containsKey("financetypenumber") && params.containsKey("financetypename") && params.containsKey("financecatnumber") && params.containsKey("financecatname")))
			throw new AmadeusConfigurationException("one of the Finance Params are missing !");

		if (!params.containsKey("table"))
			throw new AmadeusConfigurationException("TableHeader Information is missing!");
		TableHeader tableheader = (TableHeader) params.get("table");

		if (!params.containsKey("data"))
			throw new AmadeusConfigurationException("TableData Information is missing!");
		ArrayList<TableData> data = (ArrayList<TableData>) params.get("data");
		// When "table" maps to null, the header comes from the first data row, which needs a
		// non-empty data list.
		if (tableheader == null)
			tableheader = data.get(0).getTableHeader();

		Waiter waiter = getWaiter(data);
		Waiter masterwaiter = getMasterWaiter(data);

		if (params.get("waiter") != null)
			waiter = (Waiter) params.get("waiter");
		if (params.get("masterwaiter") != null)
			masterwaiter = (Waiter) params.get("masterwaiter");

		List<DataSet> headerSet = new ArrayList<DataSet>();

		// Example: AdditionalPrintTime "5" adds a header.print set with print.addtime "5"; a value
		// of 0 adds no set.
		if (addprinttime != 0)
		{
			DataSet printDs = new DataSetImpl("header.print");
			printDs.put("print.addtime", "" + addprinttime);
			headerSet.add(printDs);
		}
		
		// This parse is outside the try above, so a non-numeric finance type number throws
		// NumberFormatException; type 1 leaves out the finance set.
		int fintypenr = new Integer("" + params.get("financetypenumber"));
		if (fintypenr != 1)
		{
			DataSet financeSet = new DataSetImpl("header.financeset");
			financeSet.put("financetype.number", "" + params.get("financetypenumber"));
			financeSet.put("financetype.name", "" + params.get("financetypename"));
			financeSet.put("financecat.number", "" + params.get("financecatnumber"));
			financeSet.put("financecat.name", "" + params.get("financecatname"));
			headerSet.add(financeSet);
		}

		// Person counts are written only when at least one of adults, kids or infants is non-zero.
		if ((tableheader.getNumberOfAdults() != 0) || (tableheader.getNumberOfKids() != 0) || (tableheader.getNumberOfInfants() != 0))
		{
			DataSet nbrpersons = new DataSetImpl("header.persons");
			nbrpersons.put("person.adults", "" + tableheader.getNumberOfAdults());
			nbrpersons.put("person.kids", "" + tableheader.getNumberOfKids());
			nbrpersons.put("person.infants", "" + tableheader.getNumberOfInfants());
			headerSet.add(nbrpersons);
		}

		headerSet.add(GenericElements.getInstance().generateDSOrganisation(appctx));
		// dsdocu is held back and added to headerSet only after the booking time, article count
		// and event fields below have been put into it.
		DataSet dsdocu = GenericElements.getInstance().generateDSDocument(appctx, sysnumber, docnumber, document.getDocumentType().toString(), addprinttime, document, printer, tableheader.getPagerNumber(), tableheader.getId());
		headerSet.add(GenericElements.getInstance().generateDSMasterWaiter(appctx, masterwaiter));

		// Date and time patterns come from master data for this context.
		DateFormat dateFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
		DateFormat timeFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));

		DataSet dstableH = new DataSetImpl("header.table");

		if (tableheader != null)
		{
			dsdocu.put("book.date", dateFormat.format(tableheader.getBookDate()));
			dsdocu.put("book.time", timeFormat.format(tableheader.getBookDate()));
			dstableH.put("table.number", tableheader.getTableNumber());
			if (tableheader.getDescription() != null)
				dstableH.put("table.description", tableheader.getDescription());
			//////////////////////////////////////////////////////////////////////
			// Special Case if Cancelation Bill then no Count of articles
			//////////////////////////////////////////////////////////////////////

			ArrayList<TableData> td = (java.util.ArrayList<TableData>) params.get("data");
			// i totals the counts of rows that are not yet printed, are not on hold and hold a
			// MAIN article, and only when the finance type name is "Boniert". Example: unprinted
			// MAIN counts 2 and 3 plus a printed MAIN count 4 give 5.
			long i = 0;
			long j = 0;
			if (params.get("financetypename").equals("Boniert"))
			{
				Iterator<TableData> it = td.iterator();
				while (it.hasNext())
				{
					TableData tableData = it.next();
					if (tableData.isPrinted())
						continue;
					j = tableData.getCount();
					SalesArticle sa = tableData.getArticle();
					if (sa.getType().toString().equals("MAIN") && tableData.isPrintOnHold() == false)
						i += j;
				}
			}
			// A total of zero writes no count.mainarticle field.
			if (i != 0)
				dsdocu.put("count.mainarticle", "" + i);
			//////////////////////////////////////////////////////////////////////
			// Event number and id
			//////////////////////////////////////////////////////////////////////

			if (data != null && data.size() > 0)
			{
				// Event fields come from the first row. Header id 42 with event 3 gives event.id
				// "42.3".
				int evnr = data.get(0).getEventNumber();
				dsdocu.put("event.number", "" + evnr);
				dsdocu.put("event.id", data.get(0).getTableHeader().getId() + "." + evnr);

				// The pager set is added only inside this non-empty-data branch, while dsdocu gets
				// the pager number from the header either way.
				if (tableheader.getPagerNumber() != null)
				{
					DataSet pagerds = new DataSetImpl("header.pager");
					pagerds.put("pager.number", "" + tableheader.getPagerNumber().intValue());
					headerSet.add(pagerds);
				}
			}
		}

		headerSet.add(dsdocu);
		headerSet.add(GenericElements.getInstance().generateDSWaiter(appctx, waiter));

		// A null team is skipped here; other generated sets go in unchecked, and the output loop
		// ignores null entries.
		DataSet team = GenericElements.getInstance().generateDSTeam(appctx, waiter);
		if (team != null)
		{
			headerSet.add(team);
		}
		Site site = null;
		Site situation = null;

		//get situation from document if available
		if (data != null && data.size() != 0 && data.get(0).getSituation() != null)
			if (data.get(0).getSituation().getId() != 0)
				situation = data.get(0).getSituation();

		//get context site if available
		if (data == null || data.size() == 0)
		{
			site = session.getSite();
		}
		else
			site = data.get(0).getSite();
		headerSet.add(GenericElements.getInstance().generateDSTerminal(appctx, session.getTerminal(), site, situation));

		headerSet.add(dstableH);
		DataSet generalset = new DataSetImpl("footer.general");

		GenericElements.getInstance().generateGeneralDataSet(appctx, session, sysnumber, docnumber, document.getDocumentType().toString(), addprinttime, site, situation, waiter, generalset, document, printer, tableheader.getPagerNumber(), tableheader.getId());

		headerSet.add(generalset);

		List<String> dsXml = new ArrayList<String>();
		// Output order follows the order of the formats, then the order of headerSet. The criteria
		// text is searched as a plain substring for the type equality pattern, so a format without
		// that exact pattern gives a null key and writes nothing.
		Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
		for (Format f1 : formats)
		{
			String criteriaXml = f1.getCriteriaXml();
			// ToDo Parse Criterias Xml
			String key = StringUtils.substringBetween(criteriaXml, "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
			if (key != null)
			{
				for (DataSet ds : headerSet)
				{
					if (ds != null && ds.containsKey("type"))
					{
						String type = ds.get("type");
						if (type != null && type.length() != 0)
						{
							// Matching trims both sides and ignores case. When two formats match
							// the same set, that set is written twice, and each copy carries the
							// format number that was set just before its toXml call.
							if (type.trim().equalsIgnoreCase(key.trim()))
							{
								ds.setFormat(f1.getNumber());
								dsXml.add(ds.toXml());
							}
						}
					}
				}
			}
		}

		StringBuilder ret = new StringBuilder();
		ret.append("<section name=\"" + docsec.getSection().getName() + "\">");
		for (String xmlString : dsXml)
		{
			ret.append(xmlString);
		}

		// In this class getDefaultActions returns null, so no action elements are written.
		if (this.getDefaultActions() != null)
		{
			for (Entry<GestureType, String> action : this.getDefaultActions().entrySet())
			{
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
	public Map<GestureType, String> getDefaultActions()
	{
		return null;
	}

	/**
	 * Deletes every stored format of the section and saves one new format: a separator text line,
	 * a newline, then document.date and document.time. Its criteria text is the exact pattern that
	 * getSectionData searches for.
	 */
	@Override
	public void reset(ApplicationContext appctx, Document document, DocumentSection docsec)
	{
		Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);

		for (Format format : formats)
		{
			FormatDao.getInstance().delete(appctx, format);
		}
		FormatImpl f = new FormatImpl();
		f.setOrganizationId(appctx.getOrganizationId());
		f.setDocsec(docsec);
		f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.document</value></eqCriteria>");
		// Content Berechnen
		f.setFormats("text,------------------------------------------,left,left,,*,y,n,n,n,0" + "\r\n" + "nl" + "\r\n" +

		"field,document.date,left,left,,n,*,n,n,n,n,0" + "\r\n" + "field,document.time,left,right,,n,*,n,n,n,n,0" + "\r\n" + "nl" + "\r\n");
		// Order number 0 makes this format the first of the section.
		f.setFontSize(1);
		f.setOrderNumber(0);
		FormatDao.getInstance().save(appctx, f);

	}

	@Override
	public String getSampleData()
	{
		// All seven slots are filled below, and the loop calls toXml on each one, so an empty slot
		// would throw.
		DataSet[] listDataSet = new DataSet[7];

		DataSet dsheader = GenericElements.getInstance().getSampleDataDocument();
		// Passes a null context, because no application context exists when building sample data.
		DateFormat dateFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(null));
		DateFormat timeFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(null));

		dsheader.put("book.date", dateFormat.format(new Date()));
		dsheader.put("book.time", timeFormat.format(new Date()));
		DataSet dstable = new DataSetImpl("header.table");
		dstable.put("table.number", "111");
		dstable.put("table.description", "Tisch Test");
		listDataSet[0] = dsheader;
		listDataSet[1] = GenericElements.getInstance().getSampleDataOrganization();
		listDataSet[2] = GenericElements.getInstance().getSampleDataTerminal();
		listDataSet[3] = GenericElements.getInstance().getSampleDataWaiter();
		listDataSet[4] = GenericElements.getInstance().getSampleDataTeam();
		listDataSet[5] = dstable;

		// Fixed finance values, shown so that previews include a finance block.
		DataSet dsfinancetype = new DataSetImpl("header.financeset");
		dsfinancetype.put("financetype.number", "11");
		dsfinancetype.put("financetype.name", "Sofortstorno");
		dsfinancetype.put("financecat.number", "1");
		dsfinancetype.put("financecat.name", "Umsatz");

		listDataSet[6] = dsfinancetype;

		StringBuilder ret = new StringBuilder();
		ret.append("<section name=\"" + "TestSection" + "\">");

		for (DataSet ds : listDataSet)
		{
			ret.append(ds.toXml());
		}
		ret.append("</section>");
		return ret.toString();
	}

	/**
	 * Builds a format only in memory, never saves it, and is read only by getDefaultFormat.
	 */
	private Map<String, Format> getAllUsedFormats()
	{
		Map<String, Format> formatList = new HashMap<String, Format>();

		FormatImpl newFormat = new FormatImpl();
		newFormat.setName("header.document");
		newFormat.setFontSize(1);
		newFormat.setDescription("header.document");
		newFormat.setCriteria(Criteria.eq("type", "header.document"));
		newFormat.addFormatItem(new Format.NewLine());
		newFormat.addFormatItem(new Format.NewLine());
		newFormat.addFormatItem(new Format.FieldFormat("document.date", "left", "left", "", false, "15", false, false, false, false));
		newFormat.addFormatItem(new Format.FieldFormat("document.time", "left", "left", "", false, "15", false, false, false, false));
		formatList.put("header.document", newFormat);
		return formatList;
	}

	/**
	 * Turns each in-memory format into its items' CSV, keyed by format name; here the map always
	 * has the single key header.document.
	 */
	@Override
	public Map<String, String> getDefaultFormat()
	{
		Map<String, String> retMap = new HashMap<String, String>();
		Map<String, Format> creatForms = getAllUsedFormats();
		for (String key : creatForms.keySet())
		{
			Format form = creatForms.get(key);
			retMap.put(key, form.getFormatItems().toCsv());
		}
		return retMap;
	}

}
