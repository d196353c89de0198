package amadeus.biz.session;
import amadeus.authentication.GlobalAcf;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.FinanceType;
import amadeus.branch.Terminal;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.DocumentTemplate;
import amadeus.branch.documents.criteria.Criteria;
import amadeus.branch.documents.impl.DocumentSection;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	@Override
	public int isDocumentNumberAvailable(int nbr) {
		if (!isLoggedIn())
			return 0;

		int proposedNumber = nbr;

		ApplicationContext appctx = getApplicationContext();

		Document vdoc = (Document) (((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr));
		if (vdoc != null || nbr == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).getNextAvailableNumber(appctx);
		}

		this.closeApplicationContext(appctx);

		return proposedNumber;
	}

	@Override
	public boolean isDocumentNameAvailable(String name, int nbr) {
		if (!isLoggedIn())
			return false;

		ApplicationContext appctx = getApplicationContext();

		new ArrayList<Document>();

		Document vdoc = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByName(appctx, name);

		this.closeApplicationContext(appctx);

		return (vdoc == null || vdoc.getNumber() == nbr);
	}

	@Override
	public Map<String, Object> makeNewDocument() {
		Map<String, Object> response = new HashMap<String, Object>();

		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isDocumentNumberAvailable(0)));
		response.put("active", "true");

		return response;
	}

	@Override
	public Map<String, Object> saveDocument(Map<String, Object> vdoc) {
		Map<String, Object> response = null;
		int nbr;
		int oldnbr = (vdoc.get("oldnbr") != null ? Integer.valueOf((String) vdoc.get("oldnbr")) : -1);
		ApplicationContext appctx = getApplicationContext();

		Document obj;
		if (oldnbr == -1)
			obj = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).newInstance(appctx);
		else
			obj = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, oldnbr);

		if (obj != null) {
			try {
				nbr = Integer.valueOf((String) vdoc.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String) vdoc.get("name"));
			obj.setDescription((String) vdoc.get("description"));

			if (vdoc.get("image") != null) {
				if ("-1".equals(vdoc.get("image")))
					obj.setImage(null);
				else
					obj.setImage((String) vdoc.get("image"));
			}
			obj.setActive("true".equals(vdoc.get("active")));
			obj.setNewBonBySortorder("true".equals(vdoc.get("newbonforsort")));
			obj.setMonitoringPrint("true".equals(vdoc.get("printbutmonitoring")));
			obj.setDifTenderAdd("true".equals(vdoc.get("diftenderadd")));
			obj.setcumTenderInBill("true".equals(vdoc.get("cumTenderInBill")));
			obj.set0Price("true".equals(vdoc.get("is0Price")));

			DocumentType type = DocumentType.BILL;
			if (vdoc.get("doctype") != null) {
				type = DocumentType.valueOf((String) vdoc.get("doctype"));
				obj.setDocumentType(type);
			} else
				type = obj.getDocumentType();

			if (type == DocumentType.REPORT) {
				String cats = (String) vdoc.get("OP_ALLOWED_FINCAT");
				if (StringUtils.trimToNull(cats) != null && !cats.contains("*")) {
					String[] ftype = cats.split(",");
					if (ftype != null) {
						java.util.List<Object> t = new java.util.ArrayList<Object>();
						for (String x : ftype) {
							t.add(new Integer(x));
						}

						Criteria c1 = Criteria.in("db.financecategory.number", t);

						System.out.println(Criteria.toXml(c1));
						obj.setCriteria(c1);
						System.out.println(obj.getCriteria());
					}
				} else
					obj.setCriteria(null);
			} else
				obj.setCriteria(null);

			BonType bontype = BonType.NO_BON;
			if (type == DocumentType.BON) {
				try {
					bontype = BonType.valueOf((String) vdoc.get("bontype"));
				} catch (Exception exc) {
					// missing or unknown value keeps the default
				}
			}
			obj.setBonType(bontype);

			BillType billtype = BillType.NO_BILL;
			if (type == DocumentType.BILL) {
				try {
					billtype = BillType.valueOf((String) vdoc.get("billtype"));
				} catch (Exception exc) {
					// missing or unknown value keeps the default
				}
			}
			obj.setBillType(billtype);

			ReportType reporttype = ReportType.NO_REPORT;
			if (type == DocumentType.REPORT) {
				try {
					reporttype = ReportType.valueOf((String) vdoc.get("reporttype"));
				} catch (Exception exc) {
					// missing or unknown value keeps the default
				}
			}
			obj.setReportType(reporttype);

			PrinterDevice prt = null;
			if (type == DocumentType.REPORT) {
				try {
					PrinterType prttype = PrinterTypeManagerImpl.getInstance().readByNumber(appctx, Integer.valueOf((String) vdoc.get("printertype")));
					obj.setPrinterType(prttype);
					obj.setPrinter(null);
				} catch (Exception exc) {
					return response;
				}
			} else {
				try {
					prt = (PrinterDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("printer")));
					obj.setPrinter(prt);
					obj.setPrinterType(null);
				} catch (Exception exc) {
					return response;
				}
			}

			Document copy1 = null;
			try {
				copy1 = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("copy1")));
				if (copy1 != null && copy1.getId() != 0)
					obj.setCopy1Document(copy1);
				else
					obj.setCopy1Document(null);
			} catch (Exception exc) {
				obj.setCopy1Document(null);
			}

			Document copy2 = null;
			try {
				copy2 = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("copy2")));
				if (copy2 != null && copy2.getId() != 0)
					obj.setCopy2Document(copy2);
				else
					obj.setCopy2Document(null);
			} catch (Exception exc) {
				obj.setCopy2Document(null);
			}

			Document copy3 = null;
			try {
				copy3 = (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("copy3")));
				if (copy3 != null && copy3.getId() != 0)
					obj.setCopy3Document(copy3);
				else
					obj.setCopy3Document(null);
			} catch (Exception exc) {
				obj.setCopy3Document(null);
			}

			FinanceType fintype = null;
			try {
				fintype = (FinanceType) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "FinanceTypeDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("financetype")));
				if (fintype != null && fintype.getId() != 0)
					obj.setFinanceType(fintype);
				else
					obj.setFinanceType(null);
			} catch (Exception exc) {
				obj.setFinanceType(null);
			}

			Terminal monitor = null;
			try {
				monitor = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("slavemonitor")));
				if (monitor != null && monitor.getId() != 0)
					obj.setSlaveMonitor(monitor);
				else
					obj.setSlaveMonitor(null);
			} catch (Exception exc) {
				obj.setSlaveMonitor(null);
			}

			monitor = null;
			try {
				monitor = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("mastermonitor")));
				if (monitor != null && monitor.getId() != 0)
					obj.setMasterMonitor(monitor);
				else
					obj.setMasterMonitor(null);
			} catch (Exception exc) {
				obj.setMasterMonitor(null);
			}

			DocumentTemplate template = null;
			try {
				template = (DocumentTemplate) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentTemplateDao")).readByNumber(appctx, Integer.valueOf((String) vdoc.get("template")));
				if (template != null && template.getId() != 0)
					obj.setTemplate(template);
				else
					obj.setTemplate(null);
			} catch (Exception exc) {
				obj.setTemplate(null);
			}

			int drawer;
			try {
				drawer = Integer.valueOf((String) vdoc.get("drawer"));
			} catch (NumberFormatException exc) {
				drawer = -1;
			}
			obj.setDrawerNumber(drawer);

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).save(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
			appctx.getPersistencySession().flush();
			appctx.getPersistencySession().refresh(obj);

			String design = (String) vdoc.get("design");
			if (oldnbr == -1) {
				this.defaultDocumentDesign(appctx, obj);
			} else {
				this.parseDocumentDesign(appctx, obj, design);
			}

			// Push new format to printers:
			if (obj.getDocumentType() != DocumentType.REPORT) {
				if (obj.getPrinter() != null && obj.getPrinter().getAcf() != null && obj.getPrinter().getAcf().getGlobalAcf() != null && obj.getPrinter().getAcf().getGlobalAcf().isOnline()) {
					Map<String, Object> params = new HashMap<String, Object>();
					StringBuffer fs = new StringBuffer();

					List<DocumentSection> docsecs = obj.getSections();

					for (DocumentSection ds : docsecs) {
						amadeus.branch.documents.Format[] formats = amadeus.branch.documents.impl.FormatManagerImpl.getInstance().getFormats(appctx, obj, ds);
						for (amadeus.branch.documents.Format fo : formats) {
							System.out.println("Sending Format " + fo.getId());
							fs.append("format," + fo.getNumber() + "," + fo.getName() + "," + fo.getFontSize() + "," + (fo.isIgnoreFormat() ? "Y" : "N") + "\r\n");
							fs.append(fo.getFormats());
						}
					}

					params.put("text", fs.toString());

					appctx.getPersistencySession().beginTransaction();
					PushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.ACCEPT, Subjects.FORMAT, String.valueOf(obj.getId()), params, obj.getPrinter().getAcf().getGlobalAcf(), 0);
					PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
					appctx.getPersistencySession().commitTransaction();
				}
			} else {
				List<PrinterDevice> printers = appctx.getPersistencySession().createQuery("FROM PrinterDevice WHERE organization_id = :orgId AND printertype_id = :type").setParameter("orgId", appctx.getOrganizationId()).setParameter("type", obj.getPrinterType().getId()).list();
				List<GlobalAcf> acfs = new ArrayList<GlobalAcf>();
				for (PrinterDevice printer : printers) {
					if (!acfs.contains(printer.getAcf().getGlobalAcf()) && printer.getAcf().getGlobalAcf().isOnline())
						acfs.add(printer.getAcf().getGlobalAcf());
				}

				for (GlobalAcf acf : acfs) {
					Map<String, Object> params = new HashMap<String, Object>();
					StringBuffer fs = new StringBuffer();

					List<DocumentSection> docsecs = obj.getSections();

					for (DocumentSection ds : docsecs) {
						amadeus.branch.documents.Format[] formats = amadeus.branch.documents.impl.FormatManagerImpl.getInstance().getFormats(appctx, obj, ds);
						for (amadeus.branch.documents.Format fo : formats) {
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
			response = mapDocument(obj);
		}
		this.closeApplicationContext(appctx);
		return response;
	}

	@Override
	public List<Map<String, Object>> getDocuments(DocumentType type, String q) {
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT virtualdocuments.id FROM Documents virtualdocuments WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query))" + " AND virtualdocuments.organization_id=:orgId AND virtualdocuments.type = :type").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).setParameter("type", type).list();
		Document[] vdocs = (Document[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);

		for (Document vdoc : vdocs)
			if (matches.contains(vdoc.getId()))
				list.add(mapDocument(vdoc));

		this.closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}

}
