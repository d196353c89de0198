/*
 * Builds the XML header section of a printed bon from a parameter map: numbers, finance data,
 * guest counts, waiter, terminal, table, pager and per-printer and per-document print counts. Each
 * piece goes into a typed DataSet, and only DataSets that match one of the section's stored
 * Formats are written into the section. reset replaces those stored Formats with five default
 * ones. getDefaultFormat and getSampleData give an editor fallback CSV layouts and fixed preview
 * XML. The single shared instance keeps no state between calls, so calls need no particular order.
 */
package amadeus.branch.documents.sectiongenerators.bon;

import amadeus.branch.AmadeusSession;
import amadeus.branch.Site;
import amadeus.branch.Waiter;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.documents.sectiongenerators.bill.Pair;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.SectionGenerator;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * printheader executor - implemented singleton pattern
 */
public class BonHeaderGenerator implements SectionGenerator
{
	/**
	 * Created eagerly when the class loads; the private constructor keeps getInstance as the only
	 * way to reach a generator.
	 */
	private static SectionGenerator instance = new BonHeaderGenerator();
	private BonHeaderGenerator() { }
	public static SectionGenerator getInstance()
	{
		return instance;
	}
	
	/*
	 * (non-Javadoc)
	 * @see amadeus.branch.documents.SectionGenerator#getSectionData(amadeus.common.ApplicationContext, amadeus.branch.documents.Document, amadeus.branch.documents.impl.DocumentSection, java.util.Map, boolean)
	 */
	public String getSectionData(ApplicationContext appctx, 
			                     Document document, 
			                     DocumentSection docsec, 
			                     Map<String, Object> params, 
			                     boolean applyFormats)
	{
	    // Delegates with sampleData set to false.
	    return getSectionData(appctx, document, docsec, params, applyFormats, false);
	}
	
	/**
	 * Takes the waiter from the first TableData row and returns null for a null or empty list. The
	 * caller lets a "waiter" parameter override this value.
	 */
	private Waiter getWaiter(ArrayList<TableData> data )
	{
	    if (data == null || data.size() == 0)
	    {
	        return null;
	    }
	    return data.get(0).getWaiter();
	}
	
	/**
	 * Same rule as getWaiter, but reads the master waiter of the first row. A "masterwaiter"
	 * parameter can override it.
	 */
	private Waiter getMasterWaiter(ArrayList<TableData> data )
	{
	    if (data == null || data.size() == 0)
	    {
	        return null;
	    }
	    return data.get(0).getMasterWaiter();
	}
	
	
	private String getSectionData(ApplicationContext appctx, 
            Document document, 
            DocumentSection docsec, 
            Map<String, Object> params, 
            boolean applyFormats, boolean sampleData)
    {
	    // These defaults stand in for any parameter that is absent. A value of -1 marks an unknown
	    // system or document number, and 0 means no additional print time.
	    int sysnumber = -1;
	    int docnumber = -1;
	    int addprinttime = 0;
	    boolean iscopy = false;
	    // The values are parsed in order, so one bad number stops the rest. For example, if
	    // Documentnumber is "x", sysnumber keeps its parsed value while docnumber stays -1,
	    // addprinttime stays 0 and iscopy stays false. Boolean parsing never throws, so "boncopy"
	    // only yields true for the text "true" in any case.
	    try
	    {
	        if (params.get("Systemnumber") != null)
	        {
	            sysnumber = new Integer(params.get("Systemnumber") + "");
	        }
	        if (params.get("Documentnumber") != null)
	        {
	            docnumber = new Integer(params.get("Documentnumber") + "");
	        }
	        if ( params.get("AdditionalPrintTime") != null )
	        {
	            addprinttime = new Integer (params.get("AdditionalPrintTime") + "");
	        }
	        if ( params.get("boncopy") != null )
	        {
	            iscopy = new Boolean (params.get("boncopy") + "");
	        }
	    }
	    catch (NumberFormatException nfe)
	    {
	        //skip error, the remaining values keep their defaults.
	    }
	    // All four finance keys must be present, even with null values; otherwise the else branch
	    // at the end throws.
	    if (params.containsKey("financetypenumber") && 
	        params.containsKey("financetypename") &&
	        params.containsKey("financecatnumber") &&
	        params.containsKey("financecatname") )
	    {
	    
    	    // The "table" and "data" keys must exist, but a null table value is allowed and is
    	    // filled in from the data rows below.
    	    if (!params.containsKey("table"))
            {
                throw new AmadeusConfigurationException("TableHeader Information is missing!");
            }
	    	TableHeader tableheader = (TableHeader)params.get("table");
	    	if (!params.containsKey("data"))
            {
                throw new AmadeusConfigurationException("TableData Information is missing!");
            }
	    	ArrayList<TableData> data = (ArrayList<TableData>)params.get("data");
	    	if (tableheader == null)
	    	{
	    	    // Falls back to the header of the first data row, so a null "table" entry also
	    	    // needs a non-empty "data" list.
	    	    tableheader = data.get(0).getTableHeader();
	    	}
	    	// The document's own printer wins, and the "printer" parameter is used only when the
	    	// document has none.
	    	PrinterDevice printer = document.getPrinter();
	    	if (printer == null) {
	    	    printer = (PrinterDevice)params.get("printer");
	    	}
	    	
	    	List<DataSet> headerSet = new ArrayList<DataSet>();

	    	// A print-time DataSet is emitted only for a non-zero value, so the default 0 adds
	    	// nothing.
	    	if ( addprinttime != 0 )
	    	{
	    	    DataSet printDs = new DataSetImpl("header.print");
	    	    printDs.put("print.addtime", addprinttime + "");
	    	    headerSet.add(printDs);
	    	}
	    	
	    	// Finance type 1 suppresses the finance DataSet. For example, financetypenumber "11"
	    	// adds header.financeset with all four finance values, while "1" leaves it out.
	    	int fintypenr = new Integer(params.get("financetypenumber") + "");
	    	if (fintypenr != 1)
	    	{
	    	    DataSet financeSet = new DataSetImpl("header.financeset");
		    	financeSet.put("financetype.number", params.get("financetypenumber") + "");
		    	financeSet.put("financetype.name", params.get("financetypename")  + "");
		    	financeSet.put("financecat.number", params.get("financecatnumber")  + "");
		    	financeSet.put("financecat.name", params.get("financecatname")  + "");
		    	headerSet.add(financeSet);
	    	}
	    	
	    	// The persons DataSet appears only if at least one of adults, kids or infants is
	    	// non-zero. When it appears, it carries all three counts, zeros included.
	    	if (tableheader.getNumberOfAdults() != 0 || 
	    	    tableheader.getNumberOfKids() != 0 ||
	    	    tableheader.getNumberOfInfants() != 0)
	    	{
	    	    DataSet nbrpersons = new DataSetImpl("header.persons");
		    	nbrpersons.put("person.adults", tableheader.getNumberOfAdults() + "");
		    	nbrpersons.put("person.kids", tableheader.getNumberOfKids() + "");
		    	nbrpersons.put("person.infants", tableheader.getNumberOfInfants() + "");
		    	headerSet.add(nbrpersons);
	    	}
	    	
	    	
	        // BEGIN general, terminal, waiter, team
	    	AmadeusSession session = (AmadeusSession)params.get("AmadeusSession");
	    	// A session is required because it supplies the terminal and, when there are no data
	    	// rows, the site.
	    	if (session == null )
	    	{
	    		throw new AmadeusConfigurationException("No Amadeus Session received for Printing Bons");
	    	}

	    	headerSet.add(GenericElements.getInstance().generateDSOrganisation(appctx));
	    	// dsdocu is appended to headerSet only later, after the booking date, booking time and
	    	// event fields have been put into it.
	    	DataSet dsdocu = GenericElements.getInstance().generateDSDocument(appctx, 
	    	                                               sysnumber, 
	    	                                               docnumber,
	    	                                               document.getDocumentType().toString(), 
	    	                                               addprinttime, 
	    	                                               document,
	    	                                               printer,
	    	                                               tableheader.getPagerNumber(),
	    	                                               tableheader.getId());
	    	
	    	
	    	// The date and time patterns come from master data for this context, so the booking
	    	// stamp follows the configured locale format.
	    	DateFormat dateFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
	    	DateFormat timeFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
	    	
	    	DataSet dstableH = new DataSetImpl("header.table");
	    	if(tableheader != null){
	    		dsdocu.put("book.date", dateFormat.format(tableheader.getBookDate()));
	    		dsdocu.put("book.time", timeFormat.format(tableheader.getBookDate()));
		    	dstableH.put("table.number", tableheader.getTableNumber());
		    	if(tableheader.getDescription() != null){
		    		dstableH.put("table.description", tableheader.getDescription());
		    	}
	    	}

	    	// Event fields and the pager DataSet need at least one data row. Without one, the
	    	// document DataSet has no event entries.
	    	if (data != null && data.size() > 0 ) {
	    	    
	    	    int evnr = data.get(0).getEventNumber();
	    	    
	    	    dsdocu.put("event.number", evnr +"");
	    	    // The event id joins the first row's table-header id and its event number. For
	    	    // example, header id 42 with event 3 gives "42.3".
	    	    dsdocu.put("event.id", data.get(0).getTableHeader().getId()+"." + evnr);

	    	    // The pager DataSet is added only when the table header has a pager number.
	    	    if (tableheader.getPagerNumber() != null)
	            {
	                DataSet pagerds = new DataSetImpl("header.pager");
	                pagerds.put("pager.number", tableheader.getPagerNumber().intValue() +"");
	                headerSet.add(pagerds);;
	            }
	    	}
	    	Waiter waiter = getWaiter(data);
	    	Waiter masterwaiter = getMasterWaiter( data );
	    	if ( params.get("waiter") != null)
	    	{
	    	    waiter = (Waiter)params.get("waiter");
	    	}
	    	if ( params.get("masterwaiter") != null)
	    	{
	    	    masterwaiter = (Waiter)params.get("masterwaiter");
	    	}
	    	headerSet.add( dsdocu );
	    	// The waiter DataSet is always added, even for a null waiter. The team DataSet is
	    	// added only when generateDSTeam returns non-null.
	    	headerSet.add(GenericElements.getInstance().generateDSWaiter(appctx, waiter));
	    	DataSet team = GenericElements.getInstance().generateDSTeam(appctx, waiter);
	    	if (team != null){
	    		headerSet.add(team);
	    	}
	    	Site site = null;
	    	Site situation = null;
	    	// A situation is used only when the first row has one with a non-zero id; otherwise
	    	// null is passed on.
	    	if (data != null &&
	    	    data.size() != 0 && 
	    	    data.get(0).getSituation() != null && 
	    	    data.get(0).getSituation().getId() != 0)
	    	{
	    	    situation = data.get(0).getSituation();
	    	}
	    	// The site comes from the first data row when rows exist and from the session
	    	// otherwise.
	    	if ( data != null && data.size() != 0 )
	    	{
	    	    site = data.get(0).getSite();
	    	}
	    	else
	    	{
	    	    site = session.getSite();
	    	}
	    	headerSet.add(GenericElements.getInstance().generateDSTerminal(appctx, 
	    	                                                  session.getTerminal(), 
	    	                                                  site, 
	    	                                                  situation));
	    	headerSet.add(dstableH);
	    	
	    	// generateGeneralDataSet fills the passed generalset in place, and that set is added
	    	// to the list afterwards.
	    	DataSet generalset = new DataSetImpl("header.general");
	    	
	    	GenericElements.getInstance().generateGeneralDataSet(appctx, session, 
	    	                                                          sysnumber, 
	    	                                                          docnumber, 
	    	                                                          document.getDocumentType().toString(), 
	    	                                                          addprinttime, 
	    	                                                          site,
	    	                                                          situation,
	    	                                                          waiter, 
	    	                                                          generalset, document, printer,
	    	                                                          tableheader.getPagerNumber(),
	    	                                                          tableheader.getId());
	    	headerSet.add(GenericElements.getInstance().generateDSMasterWaiter(appctx, masterwaiter));
    		headerSet.add(generalset);

    		//add stuff, if its a copy
    		if ( iscopy )
    		{
    		    // The copy marker is an empty DataSet, so only its type matters for format
    		    // matching.
    		    DataSet dsboncopy = new DataSetImpl("header.boncopy");
    		    headerSet.add(dsboncopy);
    		}
    		// Optional list of every document printed for the event. When it is absent, no printer
    		// or document count DataSets are produced.
    		@SuppressWarnings("unchecked")
            List<Document> docs4event = (List<Document>)params.get("AllDoc4Event");
    		Map<Integer, Pair<Integer, PrinterDevice>> prNrCount = new HashMap<Integer, Pair<Integer,PrinterDevice>>();
    		Map<Integer, Pair<Integer, Document>> dcNrCount = new HashMap<Integer, Pair<Integer,Document>>();

    		// The first entry equal to the current document is skipped once, so a repeated
    		// occurrence is still counted. For example, with [A on printer 3, B on printer 3, A on
    		// printer 5] and current A, printer 3 and printer 5 each count 1, and documents B and
    		// A each count 1.
    		boolean isone = true;
    		if ( docs4event != null )
    		{
    		    for (Document d : docs4event)
        		{
    		        if ( d.equals( document ) && isone )
    		        {
    		            isone = false;
    		            continue;
    		        }
        		    // Pair.L holds the running count and Pair.R holds the first printer seen for
        		    // that printer number. Grouping is by number, not by object.
        		    if ( prNrCount.containsKey( d.getPrinter().getNumber() ) )
        		    {
        		        Pair<Integer, PrinterDevice> prpair = prNrCount.get( d.getPrinter().getNumber() );
        		        prpair.setL(prpair.getL() + 1);
        		    }
        		    else
        		    {
        		        Pair<Integer, PrinterDevice> prpair = new Pair<Integer, PrinterDevice>(1, d.getPrinter());
        		        prNrCount.put(d.getPrinter().getNumber(), prpair);
        		    }
        		    // Counts the documents the same way, keyed by document number, with R keeping
        		    // the first document seen under that number.
        		    if ( dcNrCount.containsKey( d.getNumber() ) )
                    {
                        Pair<Integer, Document> prpair = dcNrCount.get( d.getNumber() );
                        prpair.setL(prpair.getL() + 1);
                    }
                    else
                    {
                        Pair<Integer, Document> prpair = new Pair<Integer, Document>(1, d);
                        dcNrCount.put(d.getNumber(), prpair);
                    }
        		}
    		    // Each printer and each document number becomes its own DataSet. The order follows
    		    // HashMap iteration, not the list order.
    		    for (Integer pnr : prNrCount.keySet()) {
    		        DataSetImpl s = new DataSetImpl("header.printers");
    		        Pair<Integer, PrinterDevice> value = prNrCount.get(pnr);
    		        s.put("printers.number", pnr + "");
    		        s.put("printers.name", value.getR().getName());
    		        s.put("printers.printcount", value.getL() + "");
    		        headerSet.add( s );
    		    }
                for (Integer pnr : dcNrCount.keySet()) {
                    DataSetImpl s = new DataSetImpl("header.documents");
                    Pair<Integer, Document> value = dcNrCount.get(pnr);
                    s.put("docs.number", pnr + "");
                    s.put("docs.name", value.getR().getName());
                    s.put("docs.printcount", value.getL() + "");
                    headerSet.add( s );
                }
    		}
	    	
	    	List<String> dsXml = new ArrayList<String>();
	    	
	    	// Only formats saved for this document and section are considered. An empty result
	    	// yields a section with no DataSets.
	    	Format[] formats = FormatManagerImpl.getInstance().getFormats(
	                appctx, document, docsec);
	    	//Now check which formats could be applied to which dataset
	    	//Items (criteriaXml) which "exactly" has a <type>xxx</type> will be used
	    	String key;
	    	for (Format f : formats)
	    	{
	    	    String criteriaXml = f.getCriteriaXml();
	    	    // The type key is the text between the exact eqCriteria prefix and the next
	    	    // closing value tag. A criteria string in any other shape gives null, and that
	    	    // format is skipped.
	    	    key = StringUtils.substringBetween(criteriaXml, 
	    	                              "<eqCriteria><field>type</field><value class=\"java.lang.String\">", 
	    	                              "</value>");

	    	    if ( key != null )
	    	    {
	    	        // Datasets that have no type or an empty one are skipped. Matching ignores
	    	        // case and surrounding spaces.
	    	        for (DataSet ds : headerSet )
	    	        {
	    	            if ( ds != null )
	    	            {
	    	                if ( ds.containsKey("type")) {
	    	                    String type = ds.get("type");
	    	                    if ( type == null || type.length() == 0 )
	    	                    {
	    	                        continue;
	    	                    }
	    	                    if ( type.trim().equalsIgnoreCase(key.trim()))
	    	                    {
	    	                        // Setting the format number just before toXml ties each XML
	    	                        // copy to the format that matched. A DataSet matched by two
	    	                        // formats is written twice, and one that matches none is left
	    	                        // out. The output order follows the format order first, then
	    	                        // the headerSet order.
	    	                        ds.setFormat(f.getNumber());
	    	                        dsXml.add(ds.toXml());
	    	                    }
	    	                }
	                    }
	    	        }
	            }
	    	}
	    	
	    	// END

	    	// START xml generation
	    	StringBuilder ret = new StringBuilder();

	    	ret.append("<section name=\"");
	    	ret.append(docsec.getSection().getName());
	    	ret.append("\">");   	
	    	
	    	for (String xmlString : dsXml)
	    	{
	    		ret.append(xmlString);
	    	}    	
	    	// getDefaultActions returns a new empty map here, so this loop currently adds no
	    	// action elements. Any action that is added becomes an element keyed by the lowercased
	    	// gesture name.
	    	if (getDefaultActions() != null)
    		{
    			for (Map.Entry<GestureType, String> action : getDefaultActions().entrySet())
    			{
    				ret.append("<action key=\"");
    				ret.append(action.getKey().name().toLowerCase());
    				ret.append("\">");
    				ret.append(action.getValue());
    				ret.append("</action>");
    			}
    		}
	    	
	    	ret.append("</section>");
	    	
	    	// END xml generation
	
	    	return ret.toString();
	    }
	    else
	    {
	        // Raised when any of the four finance keys is missing, before any other checks run.
	        throw new AmadeusConfigurationException("one of the Finance Params are missing !");
	    }
    }
	
	/*
	 * (non-Javadoc)
	 * @see amadeus.branch.documents.SectionGenerator#getDefaultActions()
	 */
	public Map<GestureType, String> getDefaultActions()
	{
		return new HashMap<GestureType, String>();
	}

	/*
	 * (non-Javadoc)
	 * @see amadeus.branch.documents.SectionGenerator#getSampleData()
	 */
	public String getSampleData()
	{
		// The sample builds seven fixed DataSets in a set order and writes all of them without
		// format matching. The section name is fixed rather than taken from a document section.
		DataSet[] listDataSet = new DataSet[7];
		DataSet dsheader = GenericElements.getInstance().getSampleDataDocument(); 
		
		// A null context is passed to the master data lookups, and the booking stamp uses the
		// current time.
		DateFormat dateFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(null));
    	DateFormat timeFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(null));
    	dsheader.put("book.date", dateFormat.format(new Date()));
		dsheader.put("book.time", timeFormat.format(new Date()));
		
		listDataSet[0] = dsheader;
		listDataSet[1] = GenericElements.getInstance().getSampleDataOrganization();
		listDataSet[2] = GenericElements.getInstance().getSampleDataTerminal();
		listDataSet[3] = GenericElements.getInstance().getSampleDataWaiter();
		listDataSet[4] = GenericElements.getInstance().getSampleDataTeam();
		DataSet dstableH = new DataSetImpl("header.table");
    	dstableH.put("table.number", "T133");
    	dstableH.put("table.description", "Tisch Description");
		listDataSet[5] = dstableH;
		DataSet dsfinancetype = new DataSetImpl("header.financeset");
		dsfinancetype.put("financetype.number", "11");
		dsfinancetype.put("financetype.name", "Sofortstorno");
		dsfinancetype.put("financecat.number", "1");
		dsfinancetype.put("financecat.name", "Umsatz");
		listDataSet[6] = dsfinancetype;
		
		StringBuilder ret = new StringBuilder();
		ret.append("<section name=\"");
		ret.append("TestSection");
		ret.append("\">");   	
		for (DataSet ds : listDataSet)
		{
			// Every slot of the array is filled above, so no null entries reach toXml.
			ret.append(ds.toXml());
		}    	
		ret.append("</section>");
		return ret.toString();
	}
	
	/*
	 * (non-Javadoc)
	 * @see amadeus.branch.documents.SectionGenerator#reset(amadeus.common.ApplicationContext, amadeus.branch.documents.Document, amadeus.branch.documents.impl.DocumentSection)
	 */
	public void reset(ApplicationContext appctx, Document document, DocumentSection docsec)
	{
	    // Every format saved for this document section is deleted first. This keeps the defaults
	    // below from stacking on top of older entries.
	    Format[] formats = FormatManagerImpl.getInstance().getFormats(
                appctx, document, docsec);
	    for (Format format : formats)
        {
            FormatDao.getInstance().delete(appctx, format);
        }
		// Five default formats follow, one each for organization, document, financeset, waiter and
		// table. Each has order number 0 to 4, font size 1 and an exact type criterion, so
		// getSectionData matches it. The format rows are CRLF-separated CSV lines.
		FormatImpl f = new FormatImpl();
        //Organisation
		f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.organization</value></eqCriteria>");
        f.setFormats(  "field,organization.name,left,center,,n,,n,n,n,n,0\r\n" +
        		"nl\r\n" +
        		"nl\r\n");
        f.setFontSize(1);
        f.setOrderNumber(0);
        FormatDao.getInstance().save(appctx, f);

        // A fresh FormatImpl is created before each save, so every saved record is a separate
        // object.
        f = new FormatImpl();
        f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.document</value></eqCriteria>");
        f.setFormats(  "text,BON:,left,left,,5,n,n,n,n,0\r\n" +
        		"field,document.docnumber,left,left,,n,,n,n,n,n,0\r\n"+
        		"nl\r\n"+
        		"nl\r\n");
        f.setFontSize(1);
        f.setOrderNumber(1);
        FormatDao.getInstance().save(appctx, f);

        f = new FormatImpl();
        f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.financeset</value></eqCriteria>");
        f.setFormats(  "field,financetype.name,left,center,,n,*,n,n,n,y,2\r\n" +
        		"nl\r\n" +
        		"nl\r\n");
        f.setFontSize(1);
        f.setOrderNumber(2);
        FormatDao.getInstance().save(appctx, f);

        f = new FormatImpl();
        f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.waiter</value></eqCriteria>");
        f.setFormats(  "text,Bedienung:,left,left,,11,n,n,n,n,0\r\n" +
        		"field,waiter.name,left,left,,n,*,n,n,n,n,0\r\n"+
        		"text,#,left,left,,2,y,n,n,n,0\r\n"+
        		"field,waiter.number,left,left,,n,4,n,n,n,n,0\r\n"+
        		"nl\r\n"+
        		"nl\r\n");
        f.setFontSize(1);
        f.setOrderNumber(3);
        FormatDao.getInstance().save(appctx, f);

        f = new FormatImpl();
        f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">header.table</value></eqCriteria>");
        f.setFormats(  "text,Tisch:,left,left,,7,n,n,n,n,0\r\n" +
        		"field,table.number,left,left,,n,*,y,n,n,n,2\r\n" +
        		"nl\r\n" +
        		"text,------------------------------------------,left,left,,*,n,n,n,n,0\r\n" +
        		"nl\r\n");
        f.setFontSize(1);
        f.setOrderNumber(4);
        FormatDao.getInstance().save(appctx, f);
	}

	/**
	 * Builds the fallback layouts keyed by DataSet type. Only four types are covered here:
	 * organization, terminal, waiter and document.
	 */
	private Map<String, Format> getAllUsedFormats() {
		Map<String, Format> formatList = new HashMap<String, Format>();
		
		formatList.put("header.organization", GenericElements.getInstance().addOrganisationItems());

		formatList.put("header.terminal", GenericElements.getInstance().addTerminalItems());
		formatList.put("header.waiter", GenericElements.getInstance().addWaiterItems());
		Format newFormat;
		// The document layout from GenericElements is extended with a line break, the booking date
		// and time fields and a final line break. This matches the book.date and book.time entries
		// that getSectionData adds.
		newFormat = GenericElements.getInstance().addDocumentItems();
		formatList.put("header.document", newFormat);
		newFormat.addFormatItem(new Format.NewLine());
		newFormat.addFormatItem(new Format.FieldFormat("book.date", "left", "left", "", false, "15", false, false, false, false));
		newFormat.addFormatItem(new Format.FieldFormat("book.time", "left", "left", "", false, "15", false, false,false, false));
		newFormat.addFormatItem(new Format.NewLine());
		
		return formatList;
	}
	/*
	 * (non-Javadoc)
	 * @see amadeus.branch.documents.SectionGenerator#getDefaultFormat()
	 */
	public Map<String,String> getDefaultFormat()
	{
	    // Converts each fallback layout to CSV text under the same type key. A caller therefore
	    // gets one string per covered DataSet type.
	    Map<String,String> retMap = new HashMap<String, String>();
		Map<String, Format> creatForms = getAllUsedFormats();
		for (String key : creatForms.keySet())
		{
			Format form = creatForms.get(key);
			retMap.put(key, form.getFormatItems().toCsv());
		}
		return retMap;
	}
}
