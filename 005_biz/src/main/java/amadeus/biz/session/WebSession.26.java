package amadeus.biz.session;
import amadeus.biz.interpreter.serverdevice.GastroBook;
import amadeus.biz.interpreter.serverdevice.ServerProviderResult;
import amadeus.biz.replication.impl.DocumentManagerImpl;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.FormatManager;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.documents.impl.DocumentSection;
import amadeus.branch.documents.impl.FormatImpl;
import amadeus.branch.documents.impl.SectionManagerImpl;
import amadeus.branch.documents.sectiongenerators.bill.BillDetailBlockGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillDocumentFooterGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillDocumentHeaderGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillPaymentSectionGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillSumBlockGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillVatBlockGenerator;
import amadeus.branch.documents.sectiongenerators.bon.BonDetailGenerator;
import amadeus.branch.documents.sectiongenerators.bon.BonFooterGenerator;
import amadeus.branch.documents.sectiongenerators.bon.BonHeaderGenerator;
import amadeus.branch.documents.sectiongenerators.report.article.ArticleReportGenerator;
import amadeus.branch.documents.sectiongenerators.report.category.CategoryReportGenerator;
import amadeus.branch.documents.sectiongenerators.report.finance.FinanceReportGenerator;
import amadeus.branch.documents.sectiongenerators.report.opentable.OpenTableReportGenerator;
import amadeus.branch.documents.sectiongenerators.report.site.SiteReportGenerator;
import amadeus.branch.documents.sectiongenerators.report.waiter.WaiterReportGenerator;
import amadeus.branch.documents.types.DocumentType;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.jaxb.model.Section;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote
{

    private void parseDocumentDesign(final ApplicationContext appctx, Document doc, String designText)
    {
        // Design zeilenweise lesen: docsec-, format- und criteria-Zeilen, alle anderen Zeilen sind Styles des aktuellen Formats

        String design = designText.replace("\\r\\n", "\r\n");

        DocumentSection docsec = null;
        Format format = null;
        int formatOrderNumber = 0;

        String styles = "";
        // This holds the ids of formats saved during this import. The cleanup steps delete every
        // format of the section that is not in this list.
        List<Integer> processedFormats = new ArrayList<Integer>();
        // The list starts with every section now on the document. Each docsec line that names an
        // existing id removes that id. Whatever is left at the end is deleted, so a section
        // missing from the design is dropped from the document.
        List<Integer> docSecsToDel = new ArrayList<Integer>();

        // The ids are taken before any line is read. Sections added during the import are never in
        // this list and are never deleted by it.
        for (DocumentSection ds : doc.getSections())
        {
            docSecsToDel.add(ds.getId());
        }

        // Lines are split on CRLF only. A line ending in a bare LF stays joined to the next one
        // and is treated as one style line.
        final String[] lines = design.split("\r\n");
        for (String line : lines)
        {
            // The first comma-separated field picks the line kind. A docsec line is
            // docsec,sectionNumber,sortOrder,docsecId. A format line is format,id,fontSize. A
            // criteria line is criteria,typeValue. Any other line, including an empty one, is
            // added to the current style text.
            final String values[] = line.split(",");

            if ("docsec".equals(values[0]))
            {
                // A new docsec line ends the previous section. Its pending format must be stored,
                // and its stale formats removed, before docsec is pointed at the next section.
                if (format != null)
                {
                    // Collected style lines are only written when they hold more than whitespace.
                    // Otherwise the format keeps the styles it already had.
                    if (StringUtils.trimToNull(styles) != null)
                    {
                        ((FormatImpl) format).setFormats(styles);
                        styles = "";
                    }
                    appctx.getPersistencySession().beginTransaction();
                    DataAccessObject<Format> formatdao = (FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao");
                    formatdao.save(appctx, format);
                    appctx.getPersistencySession().commitTransaction();
                    appctx.getPersistencySession().flush();

                    // The id is read after save, so a format created with id -1 is recorded under
                    // the id it was given when stored.
                    processedFormats.add(format.getId());
                    format = null;
                    // Format order numbers restart at 0 for each section, so the formats of every
                    // section are numbered 0, 1, 2 and so on.
                    formatOrderNumber = 0;

                    // cleanup !!!
                    final Format[] formats = ((FormatManager) ApplicationController.getInstance().getBusinessService(appctx, "FormatManager")).getFormats(appctx, doc, docsec);
                    for (Format f : formats)
                    {
                        if (!processedFormats.contains(f.getId()))
                        {
                            appctx.getPersistencySession().beginTransaction();
                            formatdao = (FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao");
                            formatdao.delete(appctx, f);
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                        }
                    }
                }
                // The docsec is cleared before the new line is parsed. If the id below does not
                // match any section of the document, or the section number is unknown, the next
                // format lines are created with a null section.
                docsec = null;

                // These fields must be integers. A malformed docsec line throws
                // NumberFormatException and stops the import partway through. Everything committed
                // up to that point stays committed.
                int sectionNumber = Integer.valueOf(values[1]);
                int sortOrder = Integer.valueOf(values[2]);
                int docsecId = Integer.valueOf(values[3]);

                // A docsecId of -1 marks a section that is not yet on the document. Any other
                // value must be the id of a section already on it, or the line is ignored.
                if (docsecId != -1)
                {
                    // section schon da ?
                    for (DocumentSection ds : doc.getSections())
                    {
                        if (ds.getId() == docsecId)
                        {
                            appctx.getPersistencySession().beginTransaction();
                            // The entity and the row are both updated. The native UPDATE writes
                            // the sort number at once, and the setter keeps the loaded object in
                            // step with the row.
                            ds.setSectionSortNumber(sortOrder);
                            // The organization id in the WHERE clause limits the update to rows of
                            // the current organization.
                            appctx.getPersistencySession().createNativeQuery("UPDATE DocumentSection SET sectionsortnumber = :sort " +
                            		"WHERE organization_id = :orgId AND id = :id")
                            		.setParameter("sort", sortOrder)
                            		.setParameter("orgId", appctx.getOrganizationId())
                            		.setParameter("id", docsecId)
                            		.executeUpdate();
                                    
                            appctx.getPersistencySession().commitTransaction();
                            appctx.getPersistencySession().flush();
                            docsec = ds;
                            // Integer.valueOf is needed here. remove(int) would remove by
                            // position, not by value.
                            docSecsToDel.remove(Integer.valueOf(ds.getId()));
                            break;
                        }
                    }
                } else
                {
                    // aha section noch nicht in doc
                    final DataAccessObject<amadeus.branch.documents.Section> sectiondao = (DataAccessObject<amadeus.branch.documents.Section>) ApplicationController.getInstance().getBusinessService(appctx, "SectionDao");
                    // The section is looked up by its number, not its id. If the number is
                    // unknown, docsec stays null and nothing is added.
                    final amadeus.branch.documents.Section section = sectiondao.readByNumber(appctx, sectionNumber);
                    if (section != null)
                    {
                        appctx.getPersistencySession().beginTransaction();
                        docsec = doc.addSection(section);
                        docsec.setSectionSortNumber(sortOrder);
                        appctx.getPersistencySession().save(docsec);
                        appctx.getPersistencySession().commitTransaction();
                        appctx.getPersistencySession().flush();
                        // The document is refreshed so that getSections reflects the newly saved
                        // section for the docsec lines that follow.
                        appctx.getPersistencySession().refresh(doc);
                    }
                }
            } else if ("format".equals(values[0]))
            {
                // A format line closes the previous format of the same section. It is saved, but
                // no cleanup runs here. Cleanup waits until the whole section has been read.
                if (format != null)
                {
                    if (StringUtils.trimToNull(styles) != null)
                    {
                        ((FormatImpl) format).setFormats(styles);
                        styles = "";
                    }
                    appctx.getPersistencySession().beginTransaction();
                    DataAccessObject<Format> formatdao = (FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao");
                    formatdao.save(appctx, format);
                    appctx.getPersistencySession().commitTransaction();
                    appctx.getPersistencySession().flush();

                    processedFormats.add(format.getId());

                    format = null;
                }

                int id = Integer.valueOf(values[1]);

                // A format id of -1 creates a new format under the current docsec. Any other value
                // is looked up by number. If nothing matches, format becomes null, and the
                // criteria and style lines that follow are not stored until the next format line.
                if (id == -1)
                {
                    format = ((FormatManager) ApplicationController.getInstance().getBusinessService(appctx, "FormatManager")).newFormat(appctx, doc, docsec);
                } else
                {
                    final DataAccessObject<Format> formatdao = (FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao");
                    format = formatdao.readByNumber(appctx, id);
                }

                if (format != null)
                {
                    System.out.println("Storing Format " + format.getId());
                    // The order number follows the order of the format lines in the design. The
                    // first format line of a section gets 0.
                    format.setOrderNumber(formatOrderNumber++);

                    int fontsize = Integer.valueOf(values[2]);
                    format.setFontSize(fontsize);
                    boolean ignore = "y".equalsIgnoreCase(values[2]);
                    format.setIgnoreFormat(ignore);
                } else
                {
                    System.out.println("Storing Format Format is null");
                }
            } else if ("criteria".equals(values[0]))
            {
                // A criteria line only takes effect after a format line. The value is XML-escaped
                // before it is placed into a fixed eqCriteria element on the field type. For
                // example, the value a&b is stored as a&amp;b.
                if (format != null)
                {
                    try
                    {
                        ((FormatImpl) format).setCriteriaXml("<eqCriteria><field>type</field><value class=\"java.lang.String\">" + StringEscapeUtils.escapeXml(values[1]) + "</value></eqCriteria>");
                    } catch (Exception exc)
                    {
                        // Any failure while setting the criteria is caught here, and the line is
                        // printed. The rest of the import goes on.
                        System.out.println(line);
                    }
                }
            } else
            {
                // Each style line is kept with a CRLF ending. The block is set on the format when
                // the next format or docsec line closes it, or when the input ends.
                styles += line + "\r\n";
            }
        }

        // damns letzte .....
        if (format != null)
        {
            if (StringUtils.trimToNull(styles) != null)
            {
                ((FormatImpl) format).setFormats(styles);
                styles = "";
            }

            appctx.getPersistencySession().beginTransaction();
            DataAccessObject<Format> formatdao = (FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao");
            formatdao.save(appctx, format);
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();
            processedFormats.add(format.getId());
            format = null;

            // cleanup !!!
            final Format[] formats = ((FormatManager) ApplicationController.getInstance().getBusinessService(appctx, "FormatManager")).getFormats(appctx, doc, docsec);
            for (Format f : formats)
            {
                if (!processedFormats.contains(f.getId()))
                {
                    appctx.getPersistencySession().beginTransaction();
                    formatdao = (FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao");
                    formatdao.delete(appctx, f);
                    appctx.getPersistencySession().commitTransaction();
                    appctx.getPersistencySession().flush();
                }
            }
        }

        // This removes the sections that no docsec line named. Each delete is limited to the
        // current organization, and each runs in its own transaction.
        for(Integer dsId : docSecsToDel)
        {
            appctx.getPersistencySession().beginTransaction();
            appctx.getPersistencySession().createNativeQuery("DELETE FROM DocumentSection WHERE id = :id AND organization_id = :orgId")
        	.setParameter("id", dsId)
        	.setParameter("orgId", appctx.getOrganizationId()).executeUpdate();
            appctx.getPersistencySession().commitTransaction();
            appctx.getPersistencySession().flush();        	
        }
        
        // A final refresh reloads the sections and formats after the native deletes, so the
        // in-memory document matches the database.
        appctx.getPersistencySession().refresh(doc);

    }

    /**
     * Attaches the default sections for the document type, then lets each section generator reset
     * its own content. Types other than BON, BILL and REPORT get no sections.
     */
    private void defaultDocumentDesign(ApplicationContext appctx, Document obj)
    {
        // All default inserts share one transaction, which is committed after the switch.
        appctx.getPersistencySession().beginTransaction();
        DocumentType type = obj.getDocumentType();
        switch (type)
        {
            case BON:
            {
                // Sections are found by the name of their generator class. A generator with no
                // registered section is skipped, and the sort numbers of the others keep their
                // gaps.
                amadeus.branch.documents.Section bonhead = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BonHeaderGenerator.class.getName());
                if (bonhead != null)
                    appctx.getPersistencySession()
                    		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                    				" VALUES(:orgId, :docId, :secId, :sort)")
                                    		.setParameter("orgId", appctx.getOrganizationId())
                                    		.setParameter("docId", obj.getId())
                                    		.setParameter("secId", bonhead.getId())
                                    		.setParameter("sort", 1)
                                    		.executeUpdate();

                amadeus.branch.documents.Section bondetails = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BonDetailGenerator.class.getName());
                if (bondetails != null)
                	appctx.getPersistencySession()
                			.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                					" VALUES(:orgId, :docId, :secId, :sort)")
                					.setParameter("orgId", appctx.getOrganizationId())
                                    .setParameter("docId", obj.getId())
                                    .setParameter("secId", bondetails.getId())
                                    .setParameter("sort", 2)
                                    .executeUpdate();

                amadeus.branch.documents.Section bonfooter = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BonFooterGenerator.class.getName());
                if (bonfooter != null)
                	appctx.getPersistencySession()
                			.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                					" VALUES(:orgId, :docId, :secId, :sort)")
                					.setParameter("orgId", appctx.getOrganizationId())
                                    .setParameter("docId", obj.getId())
                                    .setParameter("secId", bonfooter.getId())
                                    .setParameter("sort", 3)
                                    .executeUpdate();


                break;
            }
            case BILL:
            {
                amadeus.branch.documents.Section billhead = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDocumentHeaderGenerator.class.getName());
                if (billhead != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", billhead.getId())
                				.setParameter("sort", 1)
                				.executeUpdate();

                amadeus.branch.documents.Section billarticle = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDetailBlockGenerator.class.getName());
                if (billarticle != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", billarticle.getId())
                				.setParameter("sort", 2)
                				.executeUpdate();

                amadeus.branch.documents.Section summary = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillSumBlockGenerator.class.getName());
                if (summary != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", summary.getId())
                				.setParameter("sort", 3)
                				.executeUpdate();

                amadeus.branch.documents.Section payment = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillPaymentSectionGenerator.class.getName());
                if (payment != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", payment.getId())
                				.setParameter("sort", 4)
                				.executeUpdate();

                amadeus.branch.documents.Section vatblock = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillVatBlockGenerator.class.getName());
                if (vatblock != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", vatblock.getId())
                				.setParameter("sort", 5)
                				.executeUpdate();


                amadeus.branch.documents.Section docfooter = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDocumentFooterGenerator.class.getName());
                if (docfooter != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", docfooter.getId())
                				.setParameter("sort", 6)
                				.executeUpdate();

                break;
            }
            case REPORT:
            {
                // Report sections are numbered starting at 0, in the order listed here, while BON
                // and BILL sections start at 1. A skipped report section does not use up a number.
                // For example, if the open table section is missing, the waiter section gets 1.
                int i = 0;
                amadeus.branch.documents.Section r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, FinanceReportGenerator.class.getName());
                if (r != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", r.getId())
                				.setParameter("sort", i++)
                				.executeUpdate();

                r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, OpenTableReportGenerator.class.getName());
                if (r != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", r.getId())
                				.setParameter("sort", i++)
                				.executeUpdate();

                r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, WaiterReportGenerator.class.getName());
                if (r != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", r.getId())
                				.setParameter("sort", i++)
                				.executeUpdate();

                r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, CategoryReportGenerator.class.getName());
                if (r != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", r.getId())
                				.setParameter("sort", i++)
                				.executeUpdate();

                r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, SiteReportGenerator.class.getName());
                if (r != null)
                	appctx.getPersistencySession()
                	.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                			" VALUES(:orgId, :docId, :secId, :sort)")
                			.setParameter("orgId", appctx.getOrganizationId())
                			.setParameter("docId", obj.getId())
                			.setParameter("secId", r.getId())
                			.setParameter("sort", i++)
                			.executeUpdate();

                r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, ArticleReportGenerator.class.getName());
                if (r != null)
                	appctx.getPersistencySession()
                		.createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber)" +
                				" VALUES(:orgId, :docId, :secId, :sort)")
                				.setParameter("orgId", appctx.getOrganizationId())
                				.setParameter("docId", obj.getId())
                				.setParameter("secId", r.getId())
                				.setParameter("sort", i++)
                				.executeUpdate();



                break;
            }
            default:
                break;
        }
        appctx.getPersistencySession().commitTransaction();

        // This relies on getSections already including the rows from the native inserts. Each
        // reset runs in its own transaction after a flush.
        List<DocumentSection> sections = obj.getSections();
        for (DocumentSection section : sections)
        {
            appctx.getPersistencySession().flush();
            appctx.getPersistencySession().beginTransaction();
            section.getSection().getSectionGenerator().reset(appctx, obj, section);
            appctx.getPersistencySession().commitTransaction();
        }

    }

    @Override
    public byte[] getDocumentDesign(int nbr)
    {
        final ApplicationContext appctx = this.getApplicationContext();
        final DataAccessObject<Document> dao = (DataAccessObject<Document>) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao");
        final Document document = dao.readByNumber(appctx, nbr);
        if (document == null)
            return null;


        final byte[] data = DocumentManagerImpl.getInstance().exportDocument(appctx, document);

        this.closeApplicationContext(appctx);

        try
        {
            String string = new String(data, "UTF-8");
            // The encoded carriage return entity is removed so the exported design has plain line
            // breaks.
            string = string.replace("&#xD;", "");
            // getBytes uses the platform default charset, so the result is re-encoded and not kept
            // as UTF-8.
            return string.getBytes();
        } catch (UnsupportedEncodingException exc)
        {

        }

        return null;

    }

    @Override
    public boolean setDocumentDesign(int nbr, byte[] design)
    {
        final ApplicationContext appctx = this.getApplicationContext();
        final DataAccessObject<Document> dao = (DataAccessObject<Document>) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao");
        final Document document = dao.readByNumber(appctx, nbr);
        if (document == null)
            return false;

        boolean success = false;
        appctx.getPersistencySession().beginTransaction();
        try
        {
            try
            {
                // Any exception from the import is treated as a failure, so the transaction is
                // rolled back and nothing is applied.
                success = DocumentManagerImpl.getInstance().importDocument(appctx,
                        document, design);
            } catch (Exception e)
            {
                e.printStackTrace();
                success = false;
            }
            if (success)
            {
                appctx.getPersistencySession().commitTransaction();
            } else
            {
                appctx.getPersistencySession().rollbackTransaction();
            }
        } finally
        {
            // The context is closed in every path once the transaction has begun.
            this.closeApplicationContext(appctx);
        }
        return success;
    }

    @Override
    public String checkGastrobook(String nr, String url, String laden)
    {
        final ApplicationContext appctx = this.getApplicationContext();
        try
        {
            int number;
            try
            {
                // A null nr throws NullPointerException here, which this catch does not handle.
                number = new Integer(nr.trim());
            } catch (NumberFormatException e)
            {
                return "Nummer falsch";
            }
            final PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, number);
            if (dev == null)
            {
                return "Schnittstelle nicht gefunden ( Nummer falsch ? )";
            }

            // Only devices whose software interface type is BOOK can be tested.
            if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BOOK)
                return "Type muss GastroBook sein !";

            // Both the URL and the shop number must be non-blank. They are passed on untrimmed.
            if (StringUtils.trimToNull(url) == null || StringUtils.trimToNull(laden) == null)
            {
                return "Book-Url und Ladennummer muss gesetzt sein!";
            }

            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("laden", laden);
            params.put("bookurl", url);

            ServerProviderResult ret = GastroBook.getInstance().testConnection(appctx, dev, params);

            return ret.getMessage();
        } finally
        {
            this.closeApplicationContext(appctx);
        }
    }
}
