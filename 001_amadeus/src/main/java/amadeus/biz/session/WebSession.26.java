package amadeus.biz.session;
import amadeus.biz.interpreter.serverdevice.BankettProfi;
import amadeus.biz.interpreter.serverdevice.GastroBook;
import amadeus.biz.interpreter.serverdevice.ServerProviderResult;
import amadeus.biz.replication.impl.DocumentManagerImpl;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.impl.DocumentSection;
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
import amadeus.types.peripheralequipment.SoftwareInterfaceType;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {



    /**
     * Bestimmte nach Documentenart ein vordefiniertes Layout
     */
    private void defaultDocumentDesign(ApplicationContext appctx, Document obj) {
        // All section inserts for one document run in a single transaction that is committed after
        // the switch.
        appctx.getPersistencySession().beginTransaction();

        DocumentType type = obj.getDocumentType();

        switch (type) {

        // Bon and bill sections use fixed sort numbers starting at 1. A missing section leaves a
        // gap, so a bon without a detail section has sort numbers 1 and 3.
        case BON:
            // Bon Head

            amadeus.branch.documents.Section bonhead = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BonHeaderGenerator.class.getName());
            // A generator without a registered section is skipped silently, so the document simply
            // lacks that block.
            if (bonhead != null) {
                // Rows are written with a native insert carrying the organization id of the
                // current context. This adds rows and does not check whether the section is
                // already linked to the document.
                appctx.getPersistencySession().createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", bonhead.getId()).setParameter("sort", 1)
                        .executeUpdate();
            }

            amadeus.branch.documents.Section bondetails = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BonDetailGenerator.class.getName());
            if (bondetails != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId())
                        .setParameter("secId", bondetails.getId()).setParameter("sort", 2).executeUpdate();
            }

            amadeus.branch.documents.Section bonfooter = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BonFooterGenerator.class.getName());
            if (bonfooter != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", bonfooter.getId()).setParameter("sort", 3)
                        .executeUpdate();
            }
            break;

        // Bill layout order is header, detail block, sum block, payment, VAT block, footer, with
        // sort numbers 1 to 6.
        case BILL:
            amadeus.branch.documents.Section billhead = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDocumentHeaderGenerator.class.getName());
            if (billhead != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", billhead.getId()).setParameter("sort", 1)
                        .executeUpdate();
            }

            amadeus.branch.documents.Section billarticle = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDetailBlockGenerator.class.getName());
            if (billarticle != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", billarticle.getId()).setParameter("sort", 2)
                        .executeUpdate();
            }

            amadeus.branch.documents.Section summary = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillSumBlockGenerator.class.getName());
            if (summary != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", summary.getId()).setParameter("sort", 3)
                        .executeUpdate();
            }

            amadeus.branch.documents.Section payment = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillPaymentSectionGenerator.class.getName());
            if (payment != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", payment.getId()).setParameter("sort", 4)
                        .executeUpdate();
            }

            amadeus.branch.documents.Section vatblock = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillVatBlockGenerator.class.getName());
            if (vatblock != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", vatblock.getId()).setParameter("sort", 5)
                        .executeUpdate();
            }

            amadeus.branch.documents.Section docfooter = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDocumentFooterGenerator.class.getName());
            if (docfooter != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", docfooter.getId()).setParameter("sort", 6)
                        .executeUpdate();
            }
            break;

        // Report layout order is finance, open tables, waiters, categories, sites, articles.
        case REPORT:

            // Report sections are numbered from 0 in the order listed, counting only generators
            // that have a section. If only the finance and waiter sections exist, they get sort
            // numbers 0 and 1.
            int i = 0;
            amadeus.branch.documents.Section r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, FinanceReportGenerator.class.getName());
            if (r != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", r.getId()).setParameter("sort", i++)
                        .executeUpdate();
            }

            r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, OpenTableReportGenerator.class.getName());
            if (r != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", r.getId()).setParameter("sort", i++)
                        .executeUpdate();
            }

            r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, WaiterReportGenerator.class.getName());
            if (r != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", r.getId()).setParameter("sort", i++)
                        .executeUpdate();
            }

            r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, CategoryReportGenerator.class.getName());
            if (r != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", r.getId()).setParameter("sort", i++)
                        .executeUpdate();
            }

            r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, SiteReportGenerator.class.getName());
            if (r != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", r.getId()).setParameter("sort", i++)
                        .executeUpdate();
            }

            r = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, ArticleReportGenerator.class.getName());
            if (r != null) {
                appctx.getPersistencySession()
                        .createNativeQuery("INSERT INTO DocumentSection (organization_id, document_id, section_id, sectionsortnumber) VALUES(:orgId, :docId, :secId, :sort)")
                        .setParameter("orgId", appctx.getOrganizationId()).setParameter("docId", obj.getId()).setParameter("secId", r.getId()).setParameter("sort", i++)
                        .executeUpdate();
            }

            break;

        // Other document types get no default sections, but the transaction is still committed and
        // any existing sections are still reset.
        default:
            break;
        }

        // The section rows are committed before the reset loop so that obj.getSections() and each
        // generator's reset see the inserted DocumentSection rows.
        appctx.getPersistencySession().commitTransaction();

        List<DocumentSection> sections = obj.getSections();

        for (DocumentSection section : sections) {
            // The session is flushed before each reset so that changes pending from the previous
            // iteration are written before the next section's own transaction begins.
            appctx.getPersistencySession().flush();

            // Each section is reset in its own transaction, so a section committed earlier in the
            // loop stays committed even if a later reset throws.
            appctx.getPersistencySession().beginTransaction();
            section.getSection().getSectionGenerator().reset(appctx, obj, section);
            appctx.getPersistencySession().commitTransaction();
        }

    }

    @Override
    public byte[] getDocumentDesign(int nbr) {

        ApplicationContext appctx = getApplicationContext();
        Document document = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
        if (document == null)
            return null;

        // The context is closed only after the export, because exportDocument still reads through
        // it.
        byte[] data = DocumentManagerImpl.getInstance().exportDocument(appctx, document);

        closeApplicationContext(appctx);
        try {
            // The export is decoded as UTF-8 and every encoded carriage-return entity is removed
            // before the text is turned back into bytes.
            return new String(data, "UTF-8").replace("&#xD;", "").getBytes();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public boolean setDocumentDesign(int nbr, byte[] design) {

        ApplicationContext appctx = getApplicationContext();
        Document document = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
        if (document == null)
            return false;

        boolean success = false;
        appctx.getPersistencySession().beginTransaction();
        try {
            // Any exception from the import counts as failure, so the transaction is rolled back
            // instead of left open.
            try {
                success = DocumentManagerImpl.getInstance().importDocument(appctx, document, design);

            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            } 

            // Commit happens only when importDocument reports true. A false result rolls back any
            // partial changes.
            if (success) {
                appctx.getPersistencySession().commitTransaction();
            }
            else
                appctx.getPersistencySession().rollbackTransaction();
        } finally {
           
            // The context is closed on every path after the transaction has been begun, whether
            // the import committed or rolled back.
            closeApplicationContext(appctx);
        }

        return success;

    }

	@Override
	public String checkGastrobook(String nr, String url, String laden) {

		ApplicationContext appctx = getApplicationContext();

		try {

			int number;
			// The number is trimmed first, so " 12 " is accepted. Text that is not a number
			// returns a message, and the finally block still closes the context.
			try {
				number = new Integer(nr.trim());
			} catch (NumberFormatException e) {
				return "Nummer falsch";
			}

			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, number);

			if (dev == null)
				return "Schnittstelle nicht gefunden ( Nummer falsch ? )";

			// Only interfaces whose type has the BOOK software interface are accepted here.
			if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BOOK)
				return "Type muss GastroBook sein !";

			// Both the URL and the shop number must contain more than whitespace.
			if (StringUtils.trimToNull(url) == null || StringUtils.trimToNull(laden) == null)
				return "Book-Url und Ladennummer muss gesetzt sein!";

			// The key names "laden" and "bookurl" are the parameter names read by the GastroBook
			// provider.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("laden", laden);
			params.put("bookurl", url);
			ServerProviderResult ret = GastroBook.getInstance().testConnection(appctx, dev, params);

			// The provider message is returned as-is.
			return ret.getMessage();

		} finally {
			closeApplicationContext(appctx);
		}
	}

	@Override
	public String startbankettmanuell(String nr, String url, String user, String password) {

		ApplicationContext appctx = getApplicationContext();

		try {

			int number;
			try {
				number = new Integer(nr.trim());
			} catch (NumberFormatException e) {
				return "Nummer falsch";
			}

			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, number);

			if (dev == null)
				return "Schnittstelle nicht gefunden ( Nummer falsch ? )";

			// Only interfaces whose type has the BANKETT software interface are accepted.
			if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BANKETT)
				return "Type muss Bankett sein !";

			if (StringUtils.trimToNull(url) == null || StringUtils.trimToNull(url) == null)
				return "Bankett-Url und Url muss gesetzt sein!";

			// User name and password are passed on without checks, so either may be null or empty.
			Map<String, Object> params = new HashMap<>();
			params.put("url", url);
			params.put("username", user);
			params.put("password", password);
			ServerProviderResult ret = BankettProfi.getInstance().testConnection(appctx, dev, params);

			// A successful result is reported as an update message, with the provider message
			// appended when present.
			if ((ret != null) && ret.isSuccess()) {
				return "Update wurde durchgeführt " + (ret.getMessage() != null ? ret.getMessage() : "");
			} else {
				if (ret != null) {
					System.out.println(ret.getMessage());
				}
				// On failure the provider message is returned, or "Fehler" when there is no result
				// or no message.
				return ret != null ? (ret.getMessage() != null ? ret.getMessage() : "Fehler") : "Fehler";
			}
		} finally {
			closeApplicationContext(appctx);
		}
	}

    
    @Override
    public String testBankett(String nr, String url, String user, String password) {

        ApplicationContext appctx = getApplicationContext();

        try {

            int number;
            try {
                number = new Integer(nr.trim());
            } catch (NumberFormatException e) {
                return "Nummer falsch";
            }

            PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, number);

            if (dev == null)
                return "Schnittstelle nicht gefunden ( Nummer falsch ? )";

            if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BANKETT)
                return "Type muss Bankett sein !";

            if (StringUtils.trimToNull(url) == null || StringUtils.trimToNull(url) == null)
                return "Bankett-Url und Url muss gesetzt sein!";

            Map<String, Object> params = new HashMap<>();
            params.put("url", url);
            params.put("username", user);
            params.put("password", password);
            ServerProviderResult ret = BankettProfi.getInstance().testConnection(appctx, dev, params);

            // Success gets the update text plus any provider message.
            if ((ret != null) && ret.isSuccess()) {
                return "Update wurde durchgeführt " + (ret.getMessage() != null ? ret.getMessage() : "");
            } else {
                if (ret != null) {
                    System.out.println(ret.getMessage());
                }
                // On failure the text is the provider message if present, else "Fehler".
                return ret != null ? (ret.getMessage() != null ? ret.getMessage() : "Fehler") : "Fehler";
            }

        } finally {
            closeApplicationContext(appctx);
        }
    }

	@Override
	public String executeManuellGastrobook(String nr, String url, String laden) {

		ApplicationContext appctx = getApplicationContext();

		try {

			int number;
			try {
				number = new Integer(nr.trim());
			} catch (NumberFormatException e) {
				return "Nummer falsch";
			}

			PeripheralEquipmentDevice dev = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, number);

			if (dev == null)
				return "Schnittstelle nicht gefunden ( Nummer falsch ? )";

			// The interface type must be BOOK before the manual run is started.
			if (dev.getPeripheralEquipmentType().getSoftwareInterfaceType() != SoftwareInterfaceType.BOOK)
				return "Type muss GastroBook sein !";

			if (StringUtils.trimToNull(url) == null || StringUtils.trimToNull(laden) == null)
				return "Book-Url und Ladennummer muss gesetzt sein!";

			// The keys match those used by checkGastrobook, so both calls pass the provider the
			// same parameters.
			Map<String, Object> params = new HashMap<>();
			params.put("laden", laden);
			params.put("bookurl", url);
			ServerProviderResult ret = GastroBook.getInstance().executeManuell(appctx, dev, params);

			// A successful run is reported as an update, with the provider message appended when
			// present.
			if ((ret != null) && ret.isSuccess()) {
				return "Update wurde durchgeführt " + (ret.getMessage() != null ? ret.getMessage() : "");
			} else {
				if (ret != null) {
					System.out.println(ret.getMessage());
				}
				// On failure the text is the provider message if present, else "Fehler".
				return ret != null ? (ret.getMessage() != null ? ret.getMessage() : "Fehler") : "Fehler";
			}

		} finally {
			// The context is closed on every return path, including the early validation messages.
			closeApplicationContext(appctx);
		}
	}

}
