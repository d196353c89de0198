package amadeus.biz.session;
import amadeus.biz.session.comparator.CourseCompilationComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.CourseManager;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.impl.CourseManagerImpl;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Field;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.FormatManager;
import amadeus.branch.documents.SectionManager;
import amadeus.branch.documents.criteria.InCriteria;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.types.DocumentType;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.MasterDataManager;
import amadeus.jaxb.model.Section;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {
    /**
     * Creates or updates a payment terminal from string-valued form data and returns it as a map,
     * or null if the terminal to update was not found.
     */
    @Override
    public Map<String, Object> saveElectronicPaymentTerminal(Map<String, Object> map) {

        Map<String, Object> response = null;
        // An absent "oldnbr" is taken as -1, meaning a new terminal is created. A present but
        // non-numeric value throws, because this parse is not caught.
        int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String) map.get("oldnbr")) : -1;

        // stores the appctx.
        ApplicationContext appctx = getApplicationContext();
        PeripheralEquipmentDevice obj;

        // create or loads?
        if (oldnbr == -1) {
            obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).newInstance(appctx);
        } else {
            obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, oldnbr);
        }
        // When the terminal to update does not exist, nothing is written and null is returned.
        if (obj != null) {

            // maps data to the object.
            int nbr;
            // Integer.valueOf throws NumberFormatException on both null and non-numeric text, so a
            // missing or bad "number" is stored as 0.
            try {
                nbr = Integer.valueOf((String) map.get("number"));
            }
            catch (NumberFormatException exc) {
                // ignore.
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String) map.get("name"));
            obj.setDescription((String) map.get("description"));
            // A missing "image" leaves the stored image unchanged, and "-1" clears it.
            if (map.get("image") != null) {
                if ("-1".equals(map.get("image"))) {
                    obj.setImage(null); // reset.
                } else {
                    obj.setImage((String) map.get("image"));
                }
            }
            // Any value other than exactly "true", including a missing one, deactivates the
            // terminal.
            obj.setActive("true".equals(map.get("active")));

            // puts the object to the database.
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).save(appctx, obj);
            // The response is mapped from the saved object inside the transaction, before the
            // commit.
            response = mapElectronicPaymentTerminal(obj);

            // commits the transaction.
            appctx.getPersistencySession().commitTransaction();
        }
        closeApplicationContext(appctx);
        return response;
    }

    /**
     * Deletes a payment terminal by number. Returns true when it is deleted or already absent, and
     * false only when references block the delete.
     */
    @Override
    public boolean deleteElectronicPaymentTerminal(int nbr) {

        // stores the appctx.
        ApplicationContext appctx = getApplicationContext();
        try {

            PeripheralEquipmentDevice obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
            // A terminal that is already missing counts as successfully deleted.
            if (obj == null) {
                return true;
            }

            List<Integer> matches = new ArrayList<Integer>();
            if (!matches.isEmpty()) {
                return false;
            }

            // removes the object from the database.
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).delete(appctx, obj);

            // commits the transaction.
            appctx.getPersistencySession().commitTransaction();

        }
        finally {
            // closes the appctx.
            closeApplicationContext(appctx);
        }
        return true;
    }

    /**
     * Flattens a document into string-valued keys for the web client. A null document yields an
     * empty map.
     */
    private Map<String, Object> mapDocument(Document document) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (document != null) {
            map.put("number", String.valueOf(document.getNumber()));
            map.put("name", document.getName());
            map.put("active", document.isActive() ? "true" : "false");
            map.put("description", document.getDescription());
            if (document.getImage() != null) {
                map.put("image", document.getImage());
            }
            map.put("type", document.getDocumentType().name());
            map.put("bon.type", document.getBonType().name());
            map.put("bill.type", document.getBillType().name());

            map.put("report.type", document.getReportType().name());

            map.put("newbonforsort", document.isNewBonBySortorder() ? "true" : "false");
            map.put("printbutmonitoring", document.getMonitoringPrint() ? "true" : "false");
            map.put("diftenderadd", document.isDifTenderAdd() ? "true" : "false");
            map.put("cumTenderInBill", document.iscumTenderInBill() ? "true" : "false");
            map.put("is0Price", document.is0Price() ? "true" : "false");

            String configData = null;
            if (document.getPrinter() != null) {
                // maps printer element.
                map.put("printer.number", String.valueOf(document.getPrinter().getNumber()));
                map.put("printer.name", document.getPrinter().getName());

                // maps printer type element.
                map.put("printertype.number", String.valueOf(document.getPrinter().getPrinterType().getNumber()));
                map.put("printertype.name", document.getPrinter().getPrinterType().getName());

                configData = document.getPrinter().getPrinterType().getConfigData();
            }
            // This runs after the printer block, so a printer type set on the document itself
            // overrides the printer's type number, name and config data.
            if (document.getPrinterType() != null) {
                map.put("printertype.number", String.valueOf(document.getPrinterType().getNumber()));
                map.put("printertype.name", document.getPrinterType().getName());

                configData = document.getPrinterType().getConfigData();
            }

            if (configData != null) {
                // Printer config data may hold the escape sequence backslash-r-backslash-n as
                // literal text, so it is turned into a real CRLF before splitting into lines.
                // "a=1\\r\\nb=2" and "a=1\r\nb=2" both give two lines.
                String[] lines = configData.replace("\\r\\n", "\r\n").split("\r\n");

                // enumerate lines.
                for (String line : lines) {
                    // apply fontsize?
                    if (line.startsWith("fontsize")) {
                        // Lines are matched by prefix and the value is whatever follows "key=".
                        // "fontsize=12" yields "12"; a line without the equals sign would lose its
                        // first character.
                        map.put("fontsize", line.substring("fontsize=".length()));
                    }
                    else if (line.startsWith("linelength")){
                        map.put("linelength",line.substring("linelength=".length()));
                    }
                    else if (line.startsWith("styles")) {
                        map.put("styles", line.substring("styles=".length()));
                    }
                }
            }

            // copy documents.
            if (document.getCopy1Document() != null) {
                map.put("copy1.number", String.valueOf(document.getCopy1Document().getNumber()));
                map.put("copy1.name", document.getCopy1Document().getName());
            }
            if (document.getCopy2Document() != null) {
                map.put("copy2.number", String.valueOf(document.getCopy2Document().getNumber()));
                map.put("copy2.name", document.getCopy2Document().getName());
            }
            if (document.getCopy3Document() != null) {
                map.put("copy3.number", String.valueOf(document.getCopy3Document().getNumber()));
                map.put("copy3.name", document.getCopy3Document().getName());
            }

            // financetype
            if (document.getFinanceType() != null) {
                map.put("financetype.number", String.valueOf(document.getFinanceType().getNumber()));
                map.put("financetype.name", document.getFinanceType().getName());
            }

            // slave monitor
            if (document.getSlaveMonitor() != null) {
                map.put("slavemonitor.number", String.valueOf(document.getSlaveMonitor().getNumber()));
                map.put("slavemonitor.name", document.getSlaveMonitor().getName());
            }

            // master monitor
            if (document.getMasterMonitor() != null) {
                map.put("mastermonitor.number", String.valueOf(document.getMasterMonitor().getNumber()));
                map.put("mastermonitor.name", document.getMasterMonitor().getName());
            }

            // template
            if (document.getTemplate() != null) {
                map.put("template.number", String.valueOf(document.getTemplate().getNumber()));
                map.put("template.name", document.getTemplate().getName());
            }

            map.put("drawer", String.valueOf(document.getDrawerNumber()));

            // mapping for formats, following fields have to fill for one section:
            // docsecs
            // sections
            // formats
            ApplicationContext appctx = getApplicationContext();
            FormatManager fm = (FormatManager) ApplicationController.getInstance().getBusinessService(appctx, "FormatManager");
            Map<String, Object> formatMap = new HashMap<String, Object>();
            StringBuffer test = new StringBuffer();
            StringBuffer docsecList = new StringBuffer();
            int sectionIdx = 0;

            // adds the section.
            for (DocumentSection docsec : document.getSections()) {
                docsecList.append("," + docsec.getId());
                amadeus.branch.documents.Section section = docsec.getSection();
                test.append("," + section.getNumber());
                Format[] formats = fm.getFormats(appctx, document, docsec);
                List<Map<String, Object>> flist = new ArrayList<Map<String, Object>>();

                for (Format format : Arrays.asList(formats)) {
                    Map<String, Object> f = new HashMap<String, Object>();
                    // Criteria XML is flattened to a single line for the same reason.
                    f.put("criteria", format.getCriteriaXml().replace("\r\n", "").replace("\n", ""));
                    if (format.getFormats() != null) {
                        // Line breaks and quotes are escaped so the styles can sit inside a quoted
                        // script string on the client side.
                        f.put("styles", format.getFormats().replace("\r\n", "\\n").replace("\"", "\\\"").replace("'", "\\'"));
                    }
                    f.put("fontsize", String.valueOf(format.getFontSize()));
                    f.put("ignore", format.isIgnoreFormat() ? "y" : "n");
                    f.put("number", String.valueOf(format.getNumber()));
                    f.put("name", format.getName());
                    flist.add(f);
                }
                // Format lists are keyed by section position "0", "1" and so on, matching the
                // order of the ids in "docsecs" and "sections".
                formatMap.put(String.valueOf(sectionIdx++), flist);
            }
            // Both lists are built with a leading comma that substring(1) drops, so ",4,9" becomes
            // "4,9". All three keys are left out when the document has no sections.
            if (!test.toString().isEmpty()) {
                map.put("docsecs", docsecList.toString().substring(1));
                map.put("sections", test.toString().substring(1));
                map.put("formats", formatMap);
            }

            // Only report documents carry "OP_ALLOWED_FINCAT". With no criteria at all, every
            // finance category is allowed.
            if (document.getDocumentType() == DocumentType.REPORT) {
                // allowed finance categories, taken from the document criteria if present.
                if (document.getCriteria() == null) {
                    map.put("OP_ALLOWED_FINCAT", "*");
                }
                else {
                    // A non-InCriteria criteria makes the cast throw, and the catch then allows
                    // all categories with "*".
                    try {
                        InCriteria ine = (InCriteria) document.getCriteria();
                        // When the criteria is on a different field, "OP_ALLOWED_FINCAT" stays
                        // unset. A matching set gives a trailing comma, for example "3,5,".
                        if ("db.financecategory.number".equals(ine.getField())) {
                            List<Object> fts = ine.getSet();
                            StringBuilder allowedfincat = new StringBuilder();
                            for (Object w : fts) {
                                allowedfincat.append(w + ",");
                            }
                            map.put("OP_ALLOWED_FINCAT", allowedfincat.toString());
                        }
                    }
                    catch (Exception e) {
                        map.put("OP_ALLOWED_FINCAT", "*");
                    }
                }
            }

            // closes the appcontext.
            closeApplicationContext(appctx);
        }
        return map;
    }

    /**
     * Maps a section with its fields grouped by dataset type, plus the generator's sample data. A
     * null section yields an empty map.
     */
    private Map<String, Object> mapSection(amadeus.branch.documents.Section section) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (section != null) {
            map.put("number", String.valueOf(section.getNumber()));
            map.put("name", section.getName());
            map.put("description", section.getDescription());
            map.put("active", section.isActive() ? "true" : "false");
            if (section.getImage() != null) {
                map.put("image", section.getImage());
            }
            map.put("type", section.getDocumentType().name());

            // maps fields.
            Map<String, List<Map<String, Object>>> datasets = new HashMap<String, List<Map<String, Object>>>();
            for (Field field : section.getFields()) {
                // Each dataset type gets its list on first use. Fields keep their order within a
                // type.
                if (!datasets.containsKey(field.getDataSetType())) {
                    datasets.put(field.getDataSetType(), new ArrayList<Map<String, Object>>());
                }
                Map<String, Object> f = new HashMap<String, Object>();
                f.put("name", field.getName());
                f.put("type", field.getType());
                datasets.get(field.getDataSetType()).add(f);
            }
            map.put("datasets", datasets);

            map.put("sampledata", section.getSectionGenerator().getSampleData());

        }

        return map;
    }

    @Override
    public List<Map<String, Object>> getSections(DocumentType docType) {
        List<Map<String, Object>> sections = new ArrayList<Map<String, Object>>();

        ApplicationContext appctx = getApplicationContext();
        for (amadeus.branch.documents.Section section : ((SectionManager) ApplicationController.getInstance().getBusinessService(appctx, "SectionManager")).getAvailableSections(appctx, docType)) {
            sections.add(mapSection(section));
        }
        closeApplicationContext(appctx);

        return sections;
    }

    @Override
    public List<Map<String, Object>> getCourseCompilations(int nbr) {
        List<Map<String, Object>> compilation = new ArrayList<Map<String, Object>>();

        ApplicationContext appctx = getApplicationContext();
        SalesArticle article = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, nbr);
        for (CourseDefinition coursedef : ((CourseManager) ApplicationController.getInstance().getBusinessService(appctx, "CourseManager")).getCourseDefinitions(appctx, article)) {
            if (coursedef.isActive()) {
                compilation.add(mapCourseDefinition(appctx, coursedef));
            }
        }
        closeApplicationContext(appctx);
        // Sorting works on the mapped maps only, so it can happen after the context is closed.
        Collections.sort(compilation, new CourseCompilationComparator());

        return compilation;
    }

    /**
     * Maps a course definition with its active entries. The decimal places setting is read once
     * here and passed to every entry.
     */
    private Map<String, Object> mapCourseDefinition(ApplicationContext appctx, CourseDefinition coursedef) {
        Map<String, Object> map = new HashMap<String, Object>();
        String format = ((MasterDataManager) ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");
        map.put("number", String.valueOf(coursedef.getCourseNumber()));
        map.put("name", coursedef.getCourseName());
        map.put("sortnumber", String.valueOf(coursedef.getSortNumber()));
        map.put("included", String.valueOf(coursedef.getIncluded()));
        map.put("maxcount", String.valueOf(coursedef.getMaxCount()));
        map.put("mincount", String.valueOf(coursedef.getMinCount()));

        // gets all definition entries.
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        CourseDefinitionEntry[] entryList = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, coursedef);
        // A null entry array is treated like an empty one, so "entries" is always present.
        if (entryList != null) {
            // iterates all active entries and maps them.
            for (CourseDefinitionEntry entry : entryList) {
                if (entry.isActive()) {
                    entries.add(mapCourseDefinitionEntry(appctx, entry, format));
                }
            }
        }
        map.put("entries", entries);
        return map;
    }

    /**
     * Maps one course entry. The long-valued prices are converted with the given decimal places
     * setting before formatting.
     */
    private Map<String, Object> mapCourseDefinitionEntry(ApplicationContext appctx, CourseDefinitionEntry entry, String format) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("default_count", String.valueOf(entry.getDefaultCount()));
        map.put("addonprice", formatDouble(MathImpl.getInstance().convert(Long.valueOf(entry.getAddOnPrice()), format)));
        map.put("vatcalcprice", formatDouble(MathImpl.getInstance().convert(Long.valueOf(entry.getVatCalcPrice()), format)));

        // sets type depending article information.
        switch (entry.getType()) {
        case ARTICLE:
            map.put("article.number", String.valueOf(entry.getArticleOption().getNumber()));
            map.put("article.name", entry.getArticleOption().getName());
            break;
        case MECCODE:
            map.put("article.number", String.valueOf(entry.getMecCodeOption().getNumber()));
            map.put("article.name", entry.getMecCodeOption().getName());
            break;
        case MECCODEGROUP:
            map.put("article.number", String.valueOf(entry.getMecCodeGroupOption().getNumber()));
            map.put("article.name", entry.getMecCodeGroupOption().getName());
            break;
        // Other entry types get no "article.number" or "article.name" keys.
        default:
            break;
        }
        map.put("is_fix", entry.isFix() ? "true" : "false");
        map.put("type", entry.getType().toString());
        map.put("isacquire", entry.isAcquire() ? "true" : "false");

        // returns the map.
        return map;
    }
}
