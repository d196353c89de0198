/*
 * Builds the XML of a page header section from an organisation data set, a document data set and,
 * when a table is known, a table data set. A data set is written out only when its "type" matches
 * the type value in the eq criteria of a format configured for the section. It is then stamped
 * with that format's number, and output follows format order. Default actions are appended, and
 * everything is wrapped in a section element named after the document section. getDefaultFormat
 * and getSampleData expose the formats and sample sets this generator supplies by default.
 */
package amadeus.branch.documents.sectiongenerators.page;

import amadeus.branch.AmadeusSession;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.documents.impl.DataSetImpl;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.documents.sectiongenerators.common.GenericElements;
import amadeus.branch.documents.types.GestureType;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 *
 * Diese Klasse dient zur Generierung der Kopfdaten eines Beleges
 * <p/>
 *  'Tisch:', 'Tischnummer', 'Organisation' 
 */

public abstract class AbstractPageFooterHeaderGenerator implements SectionGenerator 
{
    private boolean printfirstPageHeader;
  
    /* (non-Javadoc)
     * @see amadeus.branch.documents.SectionGenerator#getDefaultActions()
     */
    @Override
    public Map<GestureType, String> getDefaultActions() {
        // Returns an empty map, so getSectionData appends no action elements unless a subclass
        // overrides this.
        return new HashMap<GestureType, String>();
        // not needed for page generators
    }

    /* (non-Javadoc)
     * @see amadeus.branch.documents.SectionGenerator#getDefaultFormat()
     */
    @Override
    public Map<String, String> getDefaultFormat() {
        // Each format's items are rendered as CSV and keyed by format name.
        Map<String, String> retMap = new HashMap<String, String>();
        Map<String, Format> creatForms = getAllUsedFormats();
        for (String key : creatForms.keySet()) {
            Format form = creatForms.get(key);
            retMap.put(key, form.getFormatItems().toCsv());
        }
        return retMap;
    }

    /**
     * New Format objects on each call: the "page.footer" one is built here with font size 1, and
     * the four header formats come from GenericElements.
     */
    private Map<String, Format> getAllUsedFormats() {
        Map<String, Format> formatList = new HashMap<String, Format>();
        FormatImpl newFormat = new FormatImpl();
        newFormat.setName("page.footer");
        newFormat.setFontSize(1);
        newFormat.setDescription("Format for Page footer");
        newFormat.setCriteria(Criteria.eq("type", "page.footer"));
        formatList.put("page.footer", newFormat);
        formatList.put("header.document",
                GenericElements.getInstance().addDocumentItems());
        formatList.put("header.organization",
                GenericElements.getInstance().addOrganisationItems());
        formatList.put("header.terminal",
                GenericElements.getInstance().addTerminalItems());
        formatList.put("header.waiter",
                GenericElements.getInstance().addWaiterItems());
        return formatList;
    }

    /* (non-Javadoc)
     * @see amadeus.branch.documents.SectionGenerator#getSampleData()
     */
    @Override
    public String getSampleData()
    {
        DataSet [] listDataSet = GenericElements.getInstance().getSampleData();
        StringBuilder ret = new StringBuilder ();
        // Sample output is wrapped in a section with the fixed name "TestSection".
        ret.append("<section name=\"").append("TestSection").append("\">");
        for (DataSet ds:listDataSet)
            ret.append(ds.toXml());
        ret.append("</section>");
        return ret.toString();
    }

    /* (non-Javadoc)
     * @see amadeus.branch.documents.SectionGenerator#getSectionData(amadeus.common.ApplicationContext, amadeus.branch.documents.Document, amadeus.branch.documents.impl.DocumentSection, java.util.Map, boolean)
     */
    @Override
    public String getSectionData(final ApplicationContext appctx,
            final Document document, final DocumentSection docsec, final Map<String, Object> params,boolean applyFormats) {
        // The value -1 marks an absent system or document number, and 0 an absent additional print
        // time.
        int sysnumber = -1;
        int docnumber = -1;
        int addprinttime = 0;
        TableHeader tableheader = null;
        List<DataSet> headerSet = new ArrayList<DataSet>();
        

        try {
            // Each value is parsed from its string form, so both Integer 12 and "12" work. If a
            // value fails to parse, the catch skips the rest of the block, including reading
            // "table", and the table then falls back to the session's.
            if (params.get("Systemnumber") != null)
                sysnumber = new Integer("" + params.get("Systemnumber")).intValue();
            if (params.get("Documentnumber") != null)
                docnumber = new Integer("" + params.get("Documentnumber")).intValue();
            if (params.get("AdditionalPrintTime") != null)
                addprinttime = new Integer("" + params.get("AdditionalPrintTime")).intValue();
            tableheader = (TableHeader) params.get("table");
        } catch (NumberFormatException e) {
        }
        // The session is required; without it an AmadeusConfigurationException is thrown before
        // any output is built.
        AmadeusSession session = (AmadeusSession) params.get("AmadeusSession");
        if (session == null){
            throw new AmadeusConfigurationException("No Amadeus Session received for Printing Bons");            
        }
        // A table passed in params takes precedence over the session's current table.
        if (tableheader == null)
            tableheader = session.getTable();

        // Retrieve the Printer used for printing
        PrinterDevice printer = document.getPrinter();
        // The document's printer is preferred; the "printer" parameter is only a fallback and may
        // also be null.
        if (printer == null)
            printer = (PrinterDevice) params.get("printer");

        // Header Organisation (Virtual)
        headerSet.add(GenericElements.getInstance().generateDSOrganisation(appctx));
        // Header Document Dataset
        
        DataSet dsdocu = GenericElements.getInstance().generateDSDocument(appctx, sysnumber, docnumber, document.getDocumentType().toString(), addprinttime,document,
                       printer,tableheader == null ? null : tableheader.getPagerNumber(),tableheader == null ? null : tableheader.getId());
        // Added even if the generator returns null; the matching loop below skips null entries.
        headerSet.add(dsdocu);
        
        // Header Table Dataset
        if (tableheader != null) {
            DataSet dstableH = new DataSetImpl("table");
            dstableH.put("table.number", tableheader.getTableNumber());
            if (tableheader.getDescription() != null)
                dstableH.put("table.description", tableheader.getDescription());
            headerSet.add(dstableH);
        }

        List<String> dsXml = new ArrayList<String>();
        Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, document, docsec);
        for (Format format : formats) {
            String criteriaXml = format.getCriteriaXml();
            // Extracts the type value from the criteria XML. For example, "...<value
            // class=\"java.lang.String\">header.document</value>" yields "header.document";
            // formats without such a criterion give null and are skipped.
            String key = StringUtils.substringBetween(criteriaXml,
                    "<eqCriteria><field>type</field><value class=\"java.lang.String\">", "</value>");
            if (key != null) {
                for (DataSet ds : headerSet) {
                    if (ds == null || !ds.containsKey("type"))
                        continue;
                    String type = ds.get("type");
                    if (type == null || type.length() == 0)
                        continue;
                    // Matching is trimmed and case-insensitive. A data set matching several
                    // formats is emitted once per format, each time with that format's number,
                    // while data sets matching none are left out.
                    if (type.trim().equalsIgnoreCase(key.trim())) {
                        ds.setFormat(format.getNumber());
                        dsXml.add(ds.toXml());
                    }
                }
            }
        }
        StringBuilder ret = new StringBuilder();
        // The section name comes from the document section, not from this generator.
        ret.append("<section name=\"").append(docsec.getSection().getName()).append("\">");
        for (String xmlString : dsXml)
            ret.append(xmlString);
        // The null check lets a subclass return null; action keys are the lowercase gesture names.
        if (getDefaultActions() != null) {
            for (Map.Entry<GestureType, String> action : getDefaultActions().entrySet()) {
                ret.append("<action key=\"").append(action.getKey().name().toLowerCase()).append("\">");
                ret.append(action.getValue());
                ret.append("</action>");
            }
        }
        ret.append("</section>");

        return ret.toString();
    }

    /**
     * No state is kept between calls, so there is nothing to reset.
     */
    @Override
    public void reset(ApplicationContext appctx, Document document, DocumentSection docsec) { }

}
