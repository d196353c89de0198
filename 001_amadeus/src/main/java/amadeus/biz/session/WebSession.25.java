package amadeus.biz.session;
import amadeus.authentication.GlobalAcf;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.FinanceType;
import amadeus.branch.Terminal;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.DocumentTemplate;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.FormatManager;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.FormatManagerImpl;
import amadeus.branch.documents.types.BillType;
import amadeus.branch.documents.types.BonType;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.documents.types.ReportType;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.types.printer.PrinterType;
import amadeus.types.printer.impl.PrinterTypeManagerImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote
    {

    @Override
    public Map<String, Object> saveDocument(Map<String, Object> vdoc)
        {
        Map<String, Object> response = null;
        // A missing "oldnbr" means a new document is created, and -1 is the marker for that. A
        // value that is present but not numeric throws, because nothing catches it here.
        int oldnbr = vdoc.get("oldnbr") != null ? Integer.valueOf((String)vdoc.get("oldnbr")) : -1;
        ApplicationContext appctx = getApplicationContext();
        Document obj = null;
        if (oldnbr == -1)
            {
            obj = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).newInstance(appctx);
            }
        else
            {
            obj = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, oldnbr);
            }

        if (obj != null)
            {
            int nbr = 0;
            try
                {
                // A missing or non-numeric "number" is stored as 0. Integer.valueOf(null) also
                // throws NumberFormatException, so both cases land in the catch.
                nbr = Integer.valueOf((String)vdoc.get("number"));
                }
            catch (NumberFormatException exc)
                {
                nbr = 0;
                }

            obj.setNumber(nbr);
            obj.setName((String)vdoc.get("name"));
            obj.setDescription((String)vdoc.get("description"));
            // When "image" is absent, the stored image is left as it was. The value "-1" clears
            // it, and any other value replaces it.
            if (vdoc.get("image") != null)
                if ("-1".equals(vdoc.get("image")))
                    obj.setImage(null);
                else
                    obj.setImage((String)vdoc.get("image"));
            // Each flag is true only for the exact string "true". An absent key or any other text
            // turns the flag off.
            obj.setActive("true".equals(vdoc.get("active")));
            obj.setNewBonBySortorder("true".equals(vdoc.get("newbonforsort")));
            obj.setMonitoringPrint("true".equals(vdoc.get("printbutmonitoring")));
            obj.setDifTenderAdd("true".equals(vdoc.get("diftenderadd")));
            obj.setcumTenderInBill("true".equals(vdoc.get("cumTenderInBill")));
            obj.set0Price("true".equals(vdoc.get("is0Price")));
            DocumentType type = DocumentType.BILL;
            // Without "doctype", the stored type is kept and still drives the branches below. An
            // unknown type name throws IllegalArgumentException, and nothing catches it here.
            if (vdoc.get("doctype") != null)
                {
                type = DocumentType.valueOf((String)vdoc.get("doctype"));
                obj.setDocumentType(type);
                }
            else
                {
                type = obj.getDocumentType();
                }
            if (type == DocumentType.REPORT)
                {
                String cats = (String)vdoc.get("OP_ALLOWED_FINCAT");
                // A blank list or one containing "*" means no restriction, so the criteria is
                // cleared. For example, "3,7" becomes an IN criteria over the finance category
                // numbers [3, 7]. An entry with spaces or letters makes new Integer throw, and
                // nothing catches it here.
                if (StringUtils.trimToNull(cats) != null && ! cats.contains("*"))
                    {
                    String[] ftype = cats.split(",");
                    // String.split never returns null, so this branch is always taken.
                    if (ftype != null)
                        {
                        List<Object> t = new ArrayList<Object>();
                        for (String x : ftype)
                            t.add(new Integer(x));
                        Criteria c1 = Criteria.in("db.financecategory.number", t);
                        System.out.println(Criteria.toXml(c1));
                        obj.setCriteria(c1);
                        System.out.println(obj.getCriteria());
                        }
                    }
                else
                    {
                    obj.setCriteria(null);
                    }
                }
            else
                {
                obj.setCriteria(null);
                }
            // Each subtype is reset to its NO_ value unless the document has the matching type. A
            // missing or unknown name silently falls back to that NO_ value.
            BonType bontype = BonType.NO_BON;
            if (type == DocumentType.BON)
                {
                try
                    {
                    bontype = BonType.valueOf((String)vdoc.get("bontype"));
                    }
                catch (Exception exc)
                    {
                    }
                }
            obj.setBonType(bontype);
            BillType billtype = BillType.NO_BILL;
            if (type == DocumentType.BILL)
                {
                try
                    {
                    billtype = BillType.valueOf((String)vdoc.get("billtype"));
                    }
                catch (Exception exc)
                    {
                    }
                }
            obj.setBillType(billtype);
            ReportType reporttype = ReportType.NO_REPORT;
            if (type == DocumentType.REPORT)
                {
                try
                    {
                    reporttype = ReportType.valueOf((String)vdoc.get("reporttype"));
                    }
                catch (Exception exc)
                    {
                    }
                }
            obj.setReportType(reporttype);
            PrinterDevice prt = null;
            if (type == DocumentType.REPORT)
                {
                try
                    {
                    // Reports are bound to a printer type, not a single printer. The printer is
                    // cleared so that only one of the two is ever set.
                    PrinterType prttype = PrinterTypeManagerImpl.getInstance().readByNumber(appctx, Integer.valueOf((String)vdoc.get("printertype")));
                    obj.setPrinterType(prttype);
                    obj.setPrinter(null);
                    }
                catch (Exception exc)
                    {
                    // If the printer type cannot be resolved, the method returns null before
                    // anything is saved.
                    return response;
                    }
                }
            else
                {
                try
                    {
                    // Other document types are bound to one printer device, and the printer type
                    // is cleared. If the printer cannot be resolved, the method also returns null
                    // without saving.
                    prt = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx,
                                    Integer.valueOf((String)vdoc.get("printer")));
                    obj.setPrinter(prt);
                    obj.setPrinterType(null);
                    }
                catch (Exception exc)
                    {
                    return response;
                    }
                }
            // For each linked record below, a missing or non-numeric number, a lookup that finds
            // nothing, or an id of 0 clears the link instead of failing the save.
            Document copy1 = null;
            try
                {
                copy1 = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx,
                                Integer.valueOf((String)vdoc.get("copy1")));
                if (copy1 != null && copy1.getId() != 0)
                    obj.setCopy1Document(copy1);
                else
                    obj.setCopy1Document(null);
                }
            catch (Exception exc)
                {
                obj.setCopy1Document(null);
                }
            Document copy2 = null;
            try
                {
                copy2 = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx,
                                Integer.valueOf((String)vdoc.get("copy2")));
                if (copy2 != null && copy2.getId() != 0)
                    obj.setCopy2Document(copy2);
                else
                    obj.setCopy2Document(null);
                }
            catch (Exception exc)
                {
                obj.setCopy2Document(null);
                }
            Document copy3 = null;
            try
                {
                copy3 = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx,
                                Integer.valueOf((String)vdoc.get("copy3")));
                if (copy3 != null && copy3.getId() != 0)
                    obj.setCopy3Document(copy3);
                else
                    obj.setCopy3Document(null);
                }
            catch (Exception exc)
                {
                obj.setCopy3Document(null);
                }
            FinanceType fintype = null;
            try
                {
                fintype = (FinanceType)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx,
                                Integer.valueOf((String)vdoc.get("financetype")));
                if (fintype != null && fintype.getId() != 0)
                    obj.setFinanceType(fintype);
                else
                    obj.setFinanceType(null);
                }
            catch (Exception exc)
                {
                obj.setFinanceType(null);
                }
            Terminal monitor = null;
            try
                {
                monitor = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx,
                                Integer.valueOf((String)vdoc.get("slavemonitor")));
                if (monitor != null && monitor.getId() != 0)
                    obj.setSlaveMonitor(monitor);
                else
                    obj.setSlaveMonitor(null);
                }
            catch (Exception exc)
                {
                obj.setSlaveMonitor(null);
                }
            monitor = null;
            try
                {
                monitor = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx,
                                Integer.valueOf((String)vdoc.get("mastermonitor")));
                if (monitor != null && monitor.getId() != 0)
                    obj.setMasterMonitor(monitor);
                else
                    obj.setMasterMonitor(null);
                }
            catch (Exception exc)
                {
                obj.setMasterMonitor(null);
                }
            DocumentTemplate template = null;
            try
                {
                template = (DocumentTemplate)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao"))
                                .readByNumber(appctx, Integer.valueOf((String)vdoc.get("template")));
                if (template != null && template.getId() != 0)
                    obj.setTemplate(template);
                else
                    obj.setTemplate(null);
                }
            catch (Exception exc)
                {
                obj.setTemplate(null);
                }
            int drawer = 0;
            try
                {
                drawer = Integer.valueOf((String)vdoc.get("drawer"));
                }
            catch (NumberFormatException exc)
                {
                // A missing or non-numeric drawer is stored as -1, never as the initial 0.
                drawer = -1;
                }
            obj.setDrawerNumber(drawer);

            // The document is committed and refreshed before its design is processed. This lets
            // sections and formats refer to a persisted document with its id set.
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).save(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().refresh(obj);

            String design = (String)vdoc.get("design");
            // A new document gets the default design, and any "design" text sent with it is
            // ignored. Only existing documents have their design parsed.
            if (oldnbr == -1)
                {
                defaultDocumentDesign(appctx, obj);
                }
            else
                {
                parseDocumentDesign(appctx, obj, design);
                }

            // Formats are pushed to the printer's device only when the printer has a global ACF
            // that is online. If not, the save still succeeds and nothing is sent.
            if (obj.getDocumentType() != DocumentType.REPORT)
                {
                if (obj.getPrinter() != null && obj.getPrinter().getAcf() != null && obj.getPrinter().getAcf().getGlobalAcf() != null
                                && obj.getPrinter().getAcf().getGlobalAcf().isOnline())
                    {
                    Map<String, Object> params = new HashMap<String, Object>();
                    StringBuffer fs = new StringBuffer();
                    List<DocumentSection> docsecs = obj.getSections();
                    for (DocumentSection ds : docsecs)
                        {
                        Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, obj, ds);
                        for (Format fo : formats)
                            {
                            System.out.println("Sending Format " + fo.getId());
                            // Each format is sent as a header line
                            // "format,number,name,fontsize,Y|N" followed by its style lines.
                            fs.append("format," + fo.getNumber() + "," + fo.getName() + "," + fo.getFontSize() + "," + (fo.isIgnoreFormat() ? "Y" : "N") + "\r\n");
                            fs.append(fo.getFormats());
                            }
                        }
                    params.put("text", fs.toString());

                    appctx.getPersistencySession().beginTransaction();
                    // The document id is the message key, and the formats travel in the "text"
                    // parameter.
                    PushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.ACCEPT, Subjects.FORMAT, String.valueOf(obj.getId()), params,
                                    obj.getPrinter().getAcf().getGlobalAcf(), 0);
                    PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
                    appctx.getPersistencySession().commitTransaction();
                    }
                }
            else
                {
                // Report forms have to be sent to each printer of the type
                List<PrinterDevice> printers = appctx.getPersistencySession()
                                .createQuery("FROM PrinterDevice WHERE organization_id = :orgId AND printertype_id = :type")
                                .setParameter("orgId", appctx.getOrganizationId()).setParameter("type", obj.getPrinterType().getId()).list();
                // Several printers can share one ACF, so the list is de-duplicated. That way each
                // online ACF receives the formats once.
                List<GlobalAcf> acfs = new ArrayList<GlobalAcf>();
                for (PrinterDevice printer : printers)
                    if (! acfs.contains(printer.getAcf().getGlobalAcf()) && printer.getAcf().getGlobalAcf().isOnline())
                        acfs.add(printer.getAcf().getGlobalAcf());
                for (GlobalAcf acf : acfs)
                    {
                    Map<String, Object> params = new HashMap<String, Object>();
                    StringBuffer fs = new StringBuffer();
                    List<DocumentSection> docsecs = obj.getSections();
                    for (DocumentSection ds : docsecs)
                        {
                        Format[] formats = FormatManagerImpl.getInstance().getFormats(appctx, obj, ds);
                        for (Format fo : formats)
                            {
                            fs.append("format," + fo.getNumber() + "," + fo.getName() + "," + fo.getFontSize() + "," + (fo.isIgnoreFormat() ? "Y" : "N") + "\r\n");
                            fs.append(fo.getFormats());
                            }
                        }
                    params.put("text", fs.toString());

                    appctx.getPersistencySession().beginTransaction();
                    PushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.ACCEPT, Subjects.FORMAT, String.valueOf(obj.getId()), params, acf, 0);
                    PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
                    appctx.getPersistencySession().commitTransaction();
                    }
                }

            // The response stays null when the document to update was not found.
            response = mapDocument(obj);
            }

        closeApplicationContext(appctx);
        return response;
        }

    /**
     * The design text is a list of lines. "docsec,sectionNumber,sortOrder,id" starts a section,
     * and "format,id,fontsize" starts a format in it. "criteria,value" sets that format's
     * criteria, and any other line is a style line of the current format. An id of -1 means create
     * a new section or format.
     */
    private void parseDocumentDesign(ApplicationContext appctx, Document doc, String designText)
        {
        // The client sends line breaks as the literal characters backslash-r backslash-n. They are
        // turned into real CRLF here before the text is split.
        String design = designText.replace("\\r\\n", "\r\n");

        DocumentSection docsec = null;
        Format format = null;
        int formatOrderNumber = 0;
        String styles = "";
        List<Integer> processedFormats = new ArrayList<Integer>();
        // Sections that the design does not mention again are deleted at the end
        List<Integer> docSecsToDel = new ArrayList<Integer>();

        // Every existing section starts out marked for deletion. A section is kept only if a
        // docsec line refers to its id.
        for (DocumentSection ds : doc.getSections())
            docSecsToDel.add(ds.getId());
        for (String line : design.split("\r\n"))
            {
            String[] values = line.split(",");
            if ("docsec".equals(values[0]))
                {
                // A new section closes the previous one. The pending format is saved first, then
                // every format of that section not named in the design is deleted. This cleanup
                // runs only if the section ended with a format.
                if ((format != null))
                    {
                    if (StringUtils.trimToNull(styles) != null)
                        {
                        ((FormatImpl)format).setFormats(styles);
                        styles = "";
                        }
                    appctx.getPersistencySession().beginTransaction();
                    ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).save(appctx, format);
                    appctx.getPersistencySession().commitTransaction();
                    appctx.getPersistencySession().flush();
                    processedFormats.add(format.getId());
                    format = null;
                    // Format order numbers restart at 0 for each section.
                    formatOrderNumber = 0;
                    Format[] formats = ((FormatManager)ApplicationController.getInstance().getBusinessService(appctx, "FormatManager")).getFormats(appctx, doc, docsec);
                    for (Format f: formats)
                        if (! processedFormats.contains(f.getId()))
                            {
                            appctx.getPersistencySession().beginTransaction();
                            ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).delete(appctx, f);
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                            }
                    }
                docsec = null;
                // The section number, sort order and id must be integers, otherwise the parse
                // throws.
                int sectionNumber = Integer.valueOf(values[1]);
                int sortOrder = Integer.valueOf(values[2]);
                int docsecId = Integer.valueOf(values[3]);

                if (docsecId != -1)
                    {
                    for (DocumentSection ds : doc.getSections())
                        if (ds.getId() == docsecId)
                            {
                            appctx.getPersistencySession().beginTransaction();
                            ds.setSectionSortNumber(sortOrder);
                            // The in-memory section and the database row are both updated, so the
                            // sort order matches whether or not the entity is flushed.
                            appctx.getPersistencySession().createNativeQuery("UPDATE DocumentSection SET sectionsortnumber = :sort WHERE organization_id = :orgId AND id = :id")
                                            .setParameter("sort", sortOrder).setParameter("orgId", appctx.getOrganizationId()).setParameter("id", docsecId).executeUpdate();
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                            docsec = ds;
                            // Integer.valueOf makes this remove the id by value, not by list
                            // index.
                            docSecsToDel.remove(Integer.valueOf(ds.getId()));
                            break;
                            }
                    }
                else
                    {
                    amadeus.branch.documents.Section section = (amadeus.branch.documents.Section)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SectionDao")).readByNumber(appctx, sectionNumber);
                    // An unknown section number leaves docsec null, and formats that follow are
                    // then created with no section.
                    if (section != null)
                        {
                        appctx.getPersistencySession().beginTransaction();
                        docsec = doc.addSection(section);
                        docsec.setSectionSortNumber(sortOrder);
                        appctx.getPersistencySession().save(docsec);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().flush();
                        appctx.getPersistencySession().refresh(doc);
                        }
                    }
                }
            else if ("format".equals(values[0]))
                {
                // Starting a new format saves the previous one with the style lines gathered so
                // far.
                if ((format != null))
                    {
                    if (StringUtils.trimToNull(styles) != null)
                        {
                        ((FormatImpl)format).setFormats(styles);
                        styles = "";
                        }
                    appctx.getPersistencySession().beginTransaction();
                    ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).save(appctx, format);
                    appctx.getPersistencySession().commitTransaction();
                    appctx.getPersistencySession().flush();
                    processedFormats.add(format.getId());
                    format = null;
                    }
                int id = Integer.valueOf(values[1]);
                if (id == -1)
                    {
                    format = ((FormatManager)ApplicationController.getInstance().getBusinessService(appctx, "FormatManager")).newFormat(appctx, doc, docsec);
                    }
                else
                    {
                    format = ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).readByNumber(appctx, id);
                    }
                if (format != null)
                    {
                    System.out.println("Storing Format " + format.getId());
                    // The order follows the format lines in the text. For example, the third
                    // format in a section gets order number 2.
                    format.setOrderNumber(formatOrderNumber++);
                    int fontsize = Integer.valueOf(values[2]);
                    format.setFontSize(fontsize);
                    boolean ignore = "y".equalsIgnoreCase(values[2]);
                    format.setIgnoreFormat(ignore);
                    }
                else
                    {
                    // Lines after an unresolved format still collect as styles, but they are not
                    // attached to any format.
                    System.out.println("Storing Format Format is null");
                    }
                }
            else if ("criteria".equals(values[0]))
                {
                if ((format != null))
                    {
                    try
                    {
                    ((FormatImpl)format).setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">" + StringEscapeUtils.escapeXml(values[1]) + "</value></eqCriteria>");
                    }
                    catch (Exception exc)
                    {
                    System.out.println(line);
                    }
                    }
                }
            else
                {
                // Blank lines are appended too. Styles are applied only when they contain
                // something besides whitespace, so a format without style lines keeps its old
                // ones.
                styles = styles + line + "\r\n";
                }
            }

        // The last format and the section it belongs to are closed here, since no following docsec
        // line does it.
        if ((format != null))
            {
            if (StringUtils.trimToNull(styles) != null)
                {
                ((FormatImpl)format).setFormats(styles);
                styles = "";
                }
            appctx.getPersistencySession().beginTransaction();
            ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).save(appctx, format);
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            processedFormats.add(format.getId());
            format = null;
            Format[] formats = ((FormatManager)ApplicationController.getInstance().getBusinessService(appctx, "FormatManager")).getFormats(appctx, doc, docsec);
            for (Format f: formats)
                if (! processedFormats.contains(f.getId()))
                    {
                    appctx.getPersistencySession().beginTransaction();
                    ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).delete(appctx, f);
                    appctx.getPersistencySession().commitTransaction();
                    appctx.getPersistencySession().flush();
                    }
            }

        // Sections the design no longer lists are deleted with a native query limited to the
        // current organization.
        for (Integer dsId : docSecsToDel)
            {
            appctx.getPersistencySession().beginTransaction();
            appctx.getPersistencySession().createNativeQuery("DELETE FROM DocumentSection WHERE id = :id AND organization_id = :orgId")
                            .setParameter("id", dsId).setParameter("orgId", appctx.getOrganizationId()).executeUpdate();
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            }
        // The refresh brings the in-memory document back in line with the deleted and added
        // sections.
        appctx.getPersistencySession().refresh(doc);
        }

    }
