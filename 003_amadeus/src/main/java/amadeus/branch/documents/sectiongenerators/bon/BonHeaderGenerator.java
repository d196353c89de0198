/*
 * Builds the XML header section of a bon (table order slip) for printing, and supplies sample
 * data, default stored formats and default CSV layouts for that section. getSectionData reads
 * numbers, flags, the table header, the table data rows, the session and other documents from the
 * params map and turns them into a list of typed data sets. It then pairs each data set with every
 * stored format of the section whose criteria names the same type, and writes the matches in
 * format order inside one section element. reset replaces the stored formats with five defaults,
 * and getDefaultFormat produces the CSV layouts built in getAllUsedFormats.
 */
package amadeus.branch.documents.sectiongenerators.bon;

import amadeus.branch.AmadeusSession;
import amadeus.branch.Site;
import amadeus.branch.Waiter;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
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
 * Generates the header section data of BON documents.
 */

public class BonHeaderGenerator implements SectionGenerator {

    /**
     * Eagerly created single instance; the private constructor leaves getInstance as the only way
     * to obtain the generator.
     */
    private static SectionGenerator instance = new BonHeaderGenerator();

    private BonHeaderGenerator() {
        //do nothing
    }

    public static SectionGenerator getInstance() {
        return BonHeaderGenerator.instance;
    }

    /**
     * @see amadeus.branch.documents.SectionGenerator#getSectionData(amadeus.common.ApplicationContext, amadeus.branch.documents.Document, amadeus.branch.documents.impl.DocumentSection, java.util.Map, boolean)
     */
    @Override
    public String getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec,
            Map<String, Object> params, boolean applyFormats) {
        // Delegates with sampleData set to false; the private overload takes that flag but does
        // not read it.
        return getSectionData(appctx, document, docsec, params, applyFormats, false);
    }

    /**
     * Returns the waiter of the first table data row, or null when the list is null or empty;
     * getSectionData lets a "waiter" param override it.
     */
    private Waiter getWaiter(ArrayList<TableData> data) {
        Waiter ret = null;
        if ((data != null) && (data.size() != 0)) {
            ret = data.get(0).getWaiter();
        }
        return ret;
    }

    /**
     * Same as getWaiter but for the master waiter, overridden by a "masterwaiter" param.
     */
    private Waiter getMasterWaiter(ArrayList<TableData> data) {
        Waiter ret = null;
        if ((data != null) && (data.size() != 0)) {
            ret = data.get(0).getMasterWaiter();
        }
        return ret;
    }

    /**
     * Collects every header data set, filters and orders them by the section's stored formats, and
     * returns the section XML. Required params: the four finance keys, "table", "data" and a
     * non-null "AmadeusSession"; a missing one raises AmadeusConfigurationException.
     */
    @SuppressWarnings("unchecked")
    private String getSectionData(ApplicationContext appctx, Document document, DocumentSection docsec,
        Map<String, Object> params, boolean applyFormats, boolean sampleData) {
        // Defaults used when a param is absent or not parseable: -1 for system and document
        // number, 0 for extra print time and false for the copy flag.
        int sysnumber = -1;
        int docnumber = -1;
        int addprinttime = 0;
        boolean iscopy = false;

        // All four values share one try block, so the first invalid number ends parsing: with
        // Systemnumber "x" and Documentnumber "7", docnumber still stays -1.
        try {
            if (params.get("Systemnumber") != null) {
                sysnumber = new Integer("" + params.get("Systemnumber"));
            }

            if (params.get("Documentnumber") != null) {
                docnumber = new Integer("" + params.get("Documentnumber"));
            }

            if (params.get("AdditionalPrintTime") != null) {
                addprinttime = new Integer("" + params.get("AdditionalPrintTime"));
            }
            if (params.get("boncopy") != null) {
                // Boolean parsing never throws; only a value whose text is "true" in any letter
                // case gives true, anything else gives false.
                iscopy = new Boolean("" + params.get("boncopy"));
            }
        }
        catch (java.lang.NumberFormatException e) {
            // keep the defaults if a value is not a valid number
        }
        if (!params.containsKey("financetypenumber") || !params.containsKey("financetypename")
                || !params.containsKey("financecatnumber") || !params.containsKey("financecatname")) {
            throw new AmadeusConfigurationException("one of the Finance Params are missing !");
        }
        if (!params.containsKey("table")) {
            throw new AmadeusConfigurationException("TableHeader Information is missing!");
        }
        // A null "table" value is allowed; the header of the first data row is then used instead.
        TableHeader tableheader = (TableHeader) params.get("table");

        if (!params.containsKey("data")) {
            throw new AmadeusConfigurationException("TableData Information is missing!");
        }
        ArrayList<TableData> data = (ArrayList<TableData>) params.get("data");
        if (tableheader == null) {
            tableheader = data.get(0).getTableHeader();
        }

        PrinterDevice printer = document.getPrinter();
        if (printer == null) {
            printer = (PrinterDevice) params.get("printer");
        }


        List<DataSet> headerSet = new ArrayList<DataSet>();
        // The print data set appears only for a non-zero extra print time, e.g. 5 gives
        // print.addtime "5".
        if (addprinttime != 0) {
            DataSet printDs = new DataSetImpl("header.print");
            printDs.put("print.addtime", "" + addprinttime);
            headerSet.add(printDs);
        }
        
        // Parsed outside the try block, so a non-numeric finance type number propagates as
        // NumberFormatException. Type 1 adds no finance data set; any other number, e.g. 11, adds
        // all four finance values.
        int fintypenr = new Integer("" + params.get("financetypenumber"));
        if (fintypenr != 1) {
            DataSet financeSet = new DataSetImpl("header.financeset");
            financeSet.put("financetype.number", "" + params.get("financetypenumber"));
            financeSet.put("financetype.name", "" + params.get("financetypename"));
            financeSet.put("financecat.number", "" + params.get("financecatnumber"));
            financeSet.put("financecat.name", "" + params.get("financecatname"));
            headerSet.add(financeSet);
        }
        // The persons data set is added only if at least one of adults, kids or infants is
        // non-zero; all three counts are then written.
        if (tableheader.getNumberOfAdults() != 0 || tableheader.getNumberOfKids() != 0
                || tableheader.getNumberOfInfants() != 0) {
            DataSet nbrpersons = new DataSetImpl("header.persons");
            nbrpersons.put("person.adults", "" + tableheader.getNumberOfAdults());
            nbrpersons.put("person.kids", "" + tableheader.getNumberOfKids());
            nbrpersons.put("person.infants", "" + tableheader.getNumberOfInfants());
            headerSet.add(nbrpersons);
        }
        // The session is checked only here, after the optional sets above have been built; it
        // later supplies the terminal and, without data rows, the site.
        AmadeusSession session = (AmadeusSession) params.get("AmadeusSession");
        if (session == null) {
            throw new AmadeusConfigurationException("No Amadeus Session received for Printing Bons");
        }

        headerSet.add(GenericElements.getInstance().generateDSOrganisation(appctx));
        // The document data set receives the book date and time and the event values below before
        // it is added to the list.
        DataSet dsdocu = GenericElements.getInstance().generateDSDocument(appctx, sysnumber, docnumber,
            document.getDocumentType().toString(), addprinttime, document, printer, tableheader.getPagerNumber(),
            Long.valueOf(tableheader.getId()));
        // Date and time patterns come from the organisation's master data, and both format the
        // same book date.
        DateFormat dateFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getDateFormat(appctx));
        DateFormat timeFormat = new SimpleDateFormat(MasterDataManagerImpl.getInstance().getTimeFormat(appctx));
        
        DataSet dstableH = new DataSetImpl("header.table");
        if (tableheader != null) {
            dsdocu.put("book.date", dateFormat.format(tableheader.getBookDate()));
            dsdocu.put("book.time", timeFormat.format(tableheader.getBookDate()));            
            dstableH.put("table.number", tableheader.getTableNumber());
            if (tableheader.getDescription() != null) {
                dstableH.put("table.description", tableheader.getDescription());
            }
        }        
        // Event values come from the first data row. The event id joins the table header id and
        // event number with a dot, e.g. header 42 and event 3 give "42.3". The pager set is added
        // only when there are data rows and the header has a pager number.
        if (data != null && data.size() > 0) {
            int evnr = data.get(0).getEventNumber();
            dsdocu.put("event.number", "" + evnr);
            dsdocu.put("event.id", "" + data.get(0).getTableHeader().getId() + "." + evnr);            
            if (tableheader.getPagerNumber() != null) {
                DataSet pagerds = new DataSetImpl("header.pager");
                pagerds.put("pager.number", "" + tableheader.getPagerNumber().intValue());
                headerSet.add(pagerds);
            }
        }        
        Waiter waiter = getWaiter(data);
        Waiter masterwaiter = getMasterWaiter(data);
        
        // Explicit params take precedence over the waiters taken from the first data row.
        if (params.get("waiter") != null) {
            waiter = (Waiter) params.get("waiter");
        }        
        if (params.get("masterwaiter") != null) {
            masterwaiter = (Waiter) params.get("masterwaiter");
        }
        
        headerSet.add(dsdocu);
        headerSet.add(GenericElements.getInstance().generateDSWaiter(appctx, waiter));
        // The team data set is optional and is left out when null.
        DataSet team = GenericElements.getInstance().generateDSTeam(appctx, waiter);
        if (team != null) {
            headerSet.add(team);
        }
        Site site = null;
        Site situation = null;      
        // A situation is used only if the first row has one with a non-zero id; otherwise null is
        // passed on.
        if ((data != null) && (data.size() != 0)) {
            if ((data.get(0).getSituation() != null) && (data.get(0).getSituation().getId() != 0)) {
                situation = data.get(0).getSituation();
            }
        }
        // The site comes from the first data row when rows exist, otherwise from the session.
        if ((data != null) && (data.size() != 0)) {                       
            site = data.get(0).getSite();            
        }
        else {                       
            site = session.getSite();
        }      
        headerSet.add(GenericElements.getInstance().generateDSTerminal(appctx, session.getTerminal(), site, situation));
  
        headerSet.add(dstableH);
        DataSet generalset = new DataSetImpl("header.general");
        // The general data set object is handed to generateGeneralDataSet with the session,
        // numbers, site, situation, waiter, printer and pager, and is then added after the master
        // waiter set.
        GenericElements.getInstance().generateGeneralDataSet(appctx, session, sysnumber, docnumber,
            document.getDocumentType().toString(), addprinttime, site, situation, waiter, generalset, document,
            printer, tableheader.getPagerNumber(), tableheader.getId());      
        headerSet.add(GenericElements.getInstance().generateDSMasterWaiter(appctx, masterwaiter));
        headerSet.add(generalset);
        // The copy data set carries no extra entries; it is added only for bon copies.
        if (iscopy) {
            DataSet dsboncopy = new DataSetImpl("header.boncopy");
            headerSet.add(dsboncopy);            
        }
        // Counts how often the other documents of the same event are printed, per printer number
        // and per document number; each Pair holds the count on the left and the printer or
        // document on the right.
        List<Document> docs4event = (List<Document>) params.get("AllDoc4Event");
        Map<Integer, Pair<Integer, PrinterDevice>> prNrCount = new HashMap<Integer, Pair<Integer, PrinterDevice>>();
        Map<Integer, Pair<Integer, Document>> dcNrCount = new HashMap<Integer, Pair<Integer, Document>>();
        boolean isone = true;
        if (docs4event != null) {
            for (Document d : docs4event) {
                // Only the first entry equal to the current document is skipped. For [A(current,
                // printer 2), B(printer 2), A(printer 2)] the first A is skipped, printer 2 gets
                // count 2, and B and A each get document count 1.
                if (!d.equals(document) || !isone) {
                    if (prNrCount.containsKey(d.getPrinter().getNumber())) {
                        Pair<Integer, PrinterDevice> prpair = prNrCount.get(d.getPrinter().getNumber());
                        prpair.setL(prpair.getL() + 1);
                    }
                    else {
                        Pair<Integer, PrinterDevice> prpair = new Pair<Integer, PrinterDevice>(1, d.getPrinter());
                        prNrCount.put(d.getPrinter().getNumber(), prpair);
                    }
                    if (dcNrCount.containsKey(d.getNumber())) {
                        Pair<Integer, Document> prpair = dcNrCount.get(d.getNumber());
                        prpair.setL(prpair.getL() + 1);
                    }
                    else {
                        Pair<Integer, Document> prpair = new Pair<Integer, Document>(1, d);
                        dcNrCount.put(d.getNumber(), prpair);
                    }
                }
                else {
                    isone = false; // skip the first occurrence of the current document
                }
            }
            
            // One "header.printers" data set per printer number; HashMap iteration gives no fixed
            // order among them.
            for (Integer pnr : prNrCount.keySet()) {
                DataSetImpl s = new DataSetImpl("header.printers");
                Pair<Integer, PrinterDevice> value = prNrCount.get(pnr);
                
                s.put("printers.number", "" + pnr);
                s.put("printers.name", value.getR().getName());
                s.put("printers.printcount", "" + value.getL());
                headerSet.add(s);
            }
            
            // One "header.documents" data set per document number, named after the first document
            // seen with that number.
            for (Integer pnr : dcNrCount.keySet()) {
                DataSetImpl s = new DataSetImpl("header.documents");

                Pair<Integer, Document> value = dcNrCount.get(pnr);
                s.put("docs.number", "" + pnr);
                s.put("docs.name", value.getR().getName());
                s.put("docs.printcount", "" + value.getL());
                headerSet.add(s);
            }
        }
        
        List<String> dsXml = new ArrayList<String>();
        // Output order follows the format array: each format collects every data set of its type.
        // A data set that matches several formats is written once per match, and one that matches
        // none is left out.
        Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);

        for (Format f : formats) {
            String criteriaXml = f.getCriteriaXml();
            // The type key is the text between this exact criteria prefix and the next closing
            // value tag; criteria in any other shape give null, and that format is skipped.
            String key = StringUtils.substringBetween(criteriaXml,
                "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
            if (key != null) {
                for (DataSet ds : headerSet) {
                    if (ds != null && ds.containsKey("type")) {
                        String type = ds.get("type");
                        if ((type != null) && (type.length() != 0)) {
                            // Types are compared trimmed and case-insensitively. setFormat runs
                            // just before toXml, so each written copy carries the number of the
                            // format that matched it.
                            if (type.trim().equalsIgnoreCase(key.trim())) {
                                ds.setFormat(f.getNumber());
                                dsXml.add(ds.toXml());
                            }
                        }
                    }
                }
            }
        }
        
        StringBuilder ret = new StringBuilder();
        ret.append("<section name=\"");
        ret.append(docsec.getSection().getName());
        ret.append("\">");

        for (String xmlString : dsXml) {
            ret.append(xmlString);
        }

        // getDefaultActions builds a new empty map on each call, so this loop currently writes no
        // action elements.
        if (getDefaultActions() != null) {
            for (Map.Entry<GestureType, String> action : getDefaultActions().entrySet()) {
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

    /**
     * @see amadeus.branch.documents.SectionGenerator#getDefaultActions()
     */
    @Override
    public Map<GestureType, String> getDefaultActions() {
        // No default gestures are defined for this section.
        Map<GestureType, String> ret = new HashMap<GestureType, String>();
        return ret;
    }

    /**
     * @see amadeus.branch.documents.SectionGenerator#getSampleData()
     */
    @Override
    public String getSampleData() {
        // Builds a fixed preview of seven data sets: document with the current date and time,
        // organisation, terminal, waiter, team, table and finance. It passes a null context for
        // the date and time patterns and uses a fixed section name.
        DataSet[] listDataSet = new DataSet[7];
        DataSet dsheader = GenericElements.getInstance().getSampleDataDocument();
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
        // Every array slot is filled above, and the order of the data sets in the XML is the array
        // order.
        for (DataSet ds : listDataSet) {
            ret.append(ds.toXml());
        }
        ret.append("</section>");
        return ret.toString();
    }

    /**
     * @see amadeus.branch.documents.SectionGenerator#reset(amadeus.common.ApplicationContext, amadeus.branch.documents.Document, amadeus.branch.documents.impl.DocumentSection)
     */
    @Override
    public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) {
        // Deletes every stored format of this document section before saving five defaults, for
        // organisation, document, finance set, waiter and table, with order numbers 0 to 4.
        Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);

        for (Format f : formats) {
            FormatDao.getInstance().delete(appctx, f);
        }

        // Each default format is a new object with the organisation id, section, a criteria
        // matching one data set type, a CSV layout, font size 1 and an order number.
        FormatImpl f = new FormatImpl();
        f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml(
            "<eqCriteria><field>type</field><value class=\"java.lang.String\">header.organization</value></eqCriteria>");
        f.setFormats("field,organization.name,left,center,,n,,n,n,n,n," + 0
            + "\r\nnl\r\nnl\r\n");
        f.setFontSize(1);
        f.setOrderNumber(0);
        FormatDao.getInstance().save(appctx, f);

        // A new FormatImpl is created for each save, so reassigning f never changes a format
        // already saved.
        f = new FormatImpl();
        f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml(
            "<eqCriteria><field>type</field><value class=\"java.lang.String\">header.document</value></eqCriteria>");
        f.setFormats("text,BON:,left,left,,5,n,n,n,n," + 0 + "\r\nfield,document.docnumber,left,left,,n,,n,n,n,n,"
            + 0 + "\r\nnl\r\nnl\r\n");
        f.setFontSize(1);
        f.setOrderNumber(1);
        FormatDao.getInstance().save(appctx, f);
        
        f = new FormatImpl();
        f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml(
            "<eqCriteria><field>type</field><value class=\"java.lang.String\">header.financeset</value></eqCriteria>");
        // Each layout is a CSV string of format lines separated by CR LF; its values are appended
        // as numbers.
        f.setFormats("field,financetype.name,left,center,,n,*,n,n,n,y," + 2
            + "\r\nnl\r\nnl\r\n");
        f.setFontSize(1);
        f.setOrderNumber(2);
        FormatDao.getInstance().save(appctx, f);

        f = new FormatImpl();
        f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml(
            "<eqCriteria><field>type</field><value class=\"java.lang.String\">header.waiter</value></eqCriteria>");
        f.setFormats(
            "text,Bedienung:,left,left,,11,n,n,n,n," + 0 + "\r\nfield,waiter.name,left,left,,n,*,n,n,n,n," + 0
                + "\r\ntext,#,left,left,,2,y,n,n,n," + 0 + "\r\nfield,waiter.number,left,left,,n,4,n,n,n,n," + 0
                + "\r\nnl\r\nnl\r\n");
        f.setFontSize(1);
        f.setOrderNumber(3);
        FormatDao.getInstance().save(appctx, f);

        f = new FormatImpl();
        f.setOrganizationId(appctx.getOrganizationId());
        f.setDocsec(docsec);
        f.setCriteriaXml(
            "<eqCriteria><field>type</field><value class=\"java.lang.String\">header.table</value></eqCriteria>");
        f.setFormats("text,Tisch:,left,left,,7,n,n,n,n," + 0 + "\r\nfield,table.number,left,left,,n,*,y,n,n,n," + 2
            + "\r\nnl\r\ntext,------------------------------------------,left,left,,*,n,n,n,n,"
            + 0 + "\r\nnl\r\n");
        f.setFontSize(1);
        f.setOrderNumber(4);
        FormatDao.getInstance().save(appctx, f);
    }

    /**
     * Builds the code-defined layouts per data set type for organisation, terminal, waiter and
     * document; getDefaultFormat converts them to CSV.
     */
    private Map<String, Format> getAllUsedFormats() {
    
        Map<String, Format> formatList = new HashMap<>();
        formatList.put("header.organization", GenericElements.getInstance().addOrganisationItems());
        formatList.put("header.terminal", GenericElements.getInstance().addTerminalItems());
        formatList.put("header.waiter", GenericElements.getInstance().addWaiterItems());
    
        Format newFormat = GenericElements.getInstance().addDocumentItems();
    
        formatList.put("header.document", newFormat);
        // The items are appended after the put, but the map holds the same object, so the stored
        // document layout gains the date and time fields.
        newFormat.addFormatItem(new Format.NewLine());
        newFormat.addFormatItem(new Format.FieldFormat("book.date", "left", "left", "", false, "15", false, false, false,
                                                false));
        newFormat.addFormatItem(new Format.FieldFormat("book.time", "left", "left", "", false, "15", false, false, false,
                                                false));
        newFormat.addFormatItem(new Format.NewLine());         
        return formatList;
    }
    
    @Override
    public Map<String, String> getDefaultFormat() {
        // Maps each data set type to the CSV text of its format items, e.g. "header.waiter" to the
        // CSV of the waiter layout.
        final Map<String, String> retMap = new HashMap<>();
        final Map<String, Format> creatForms = getAllUsedFormats();
        for (final String key : creatForms.keySet()) {
            final Format form = creatForms.get(key);
            retMap.put(key, form.getFormatItems().toCsv());
        }
    
        return retMap;
    }
}
