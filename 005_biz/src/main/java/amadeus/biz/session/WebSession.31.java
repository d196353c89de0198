package amadeus.biz.session;

import amadeus.biz.session.comparator.CourseCompilationComparator;
import amadeus.biz.session.comparator.NameComparator;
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
import amadeus.branch.teams.WaiterTeamRole;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.MasterDataManager;
import amadeus.jaxb.model.Section;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeCategory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	/**
	 * Erzeugt eine Map mit Informationen zur übergebenen Bedienerinnen-Teamrolle.
	 * 
	 * @param obj Die Bedienerinnen-Teamrolle
	 * 
	 * @return Eine Map, in der die Informationen der Bedienerinnen-Teamrolle abgelegt sind
	 */
	private Map<String, Object> mapWaiterTeamRole(WaiterTeamRole obj) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");

			if (obj.getImage() != null)
				map.put("image", obj.getImage());
		}

		return map;
	}

	/**
	 * Leert die Felder für eine neue Bedienerinnen-Teamrolle.
	 * 
	 * @return Map mit bereinigten Werten
	 */
	@Override
	public Map<String, Object> makeNewWaiterTeamRole() {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isWaiterTeamRoleNumberAvailable(0)));
		map.put("active", "true");

		return map;
	}

	/**
	 * Speichert die Daten für eine Bedienerinnen-Teamrolle.
	 * 
	 * @param map Eine Map, in der die Informationen der Bedienerinnen-Teamrolle abgelegt sind
	 * 
	 * @return Eine Map, in der die aktuellen Informationen der Bedienerinnen-Teamrolle abgelegt sind
	 */
	@Override
	public Map<String, Object> saveWaiterTeamRole(Map<String, Object> map) {
		Map<String, Object> response = null;

		int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;

		ApplicationContext appctx = getApplicationContext();
		WaiterTeamRole obj;

		if (oldnbr == -1)
			obj = ((DataAccessObject<WaiterTeamRole>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).newInstance(appctx);
		else
			obj = ((DataAccessObject<WaiterTeamRole>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByNumber(appctx, oldnbr);

		if (obj != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)map.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)map.get("name"));
			obj.setDescription((String)map.get("description"));
			if (map.get("image") != null) {
				if ("-1".equals(map.get("image")))
					obj.setImage(null);
				else
					obj.setImage((String)map.get("image"));
			}
			obj.setActive("true".equals(map.get("active")));

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject<WaiterTeamRole>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).save(appctx, obj);
			response = mapWaiterTeamRole(obj);
			appctx.getPersistencySession().commitTransaction();
		}

		closeApplicationContext(appctx);

		return response;
	}

	/**
	 * Löscht die Daten für eine Bedienerinnen-Teamrolle.
	 * 
	 * @param nbr Die Bedienerinnen-Teamrollennummer
	 * 
	 * @return TRUE, wenn das Löschen erfolgreich war, sonst FALSE
	 */
	@Override
	public boolean deleteWaiterTeamRole(int nbr) {
		ApplicationContext appctx = getApplicationContext();

		WaiterTeamRole obj = ((DataAccessObject<WaiterTeamRole>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).readByNumber(appctx, nbr);

		try {
			if (obj == null)
				return true;
	
			List<Integer> matches = new ArrayList<Integer>();
	
			if (!matches.isEmpty())
				return false;
	
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject<WaiterTeamRole>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterTeamRoleDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}

		return true;
	}

	/**
	 * Erzeugt eine Map mit Informationen zum übergebenen EC-Terminal
	 * 
	 * @param nbr EC-Terminalnummer
	 * 
	 * @return Eine Map, in der die Informationen der EC-Terminalnummer abgelegt sind
	 */
	@Override
	public Map<String, Object> getElectronicPaymentTerminal(int nbr) {
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();

		PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapElectronicPaymentTerminal(obj);

		closeApplicationContext(appctx);

		return map;
	}

	/**
	 * Erzeugt eine Liste mit allen EC-Terminals.
	 * 
	 * @return Eine Liste, in der die Informationen aller EC-Terminals abgelegt sind
	 */
	@Override
	public List<Map<String, Object>> getElectronicPaymentTerminals() {
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		PeripheralEquipmentDevice[] objs = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
		for (PeripheralEquipmentDevice obj : objs)
			if (obj.getPeripheralEquipmentType().getCategory() == PeripheralEquipmentTypeCategory.ELECTRONIC_PAYMENT_TERMINAL)
				list.add(mapElectronicPaymentTerminal(obj));

		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}

	/**
	 * Erzeugt eine Liste der EC-Terminals, deren ID in der Trefferliste enthalten ist.
	 * Die Trefferliste wird derzeit nicht befüllt.
	 * 
	 * @param q Suchmuster (wird derzeit nicht ausgewertet)
	 * 
	 * @return Eine Liste, in der die Informationen der gefundenen EC-Terminals abgelegt sind
	 */
	@Override
	public List<Map<String, Object>> getElectronicPaymentTerminals(String q) {
		if (!isLoggedIn())
			return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Integer> matches = new ArrayList<Integer>();

		PeripheralEquipmentDevice[] objs = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
		for (PeripheralEquipmentDevice obj : objs)
			if (matches.contains(obj.getId()) && obj.getPeripheralEquipmentType().getCategory() == PeripheralEquipmentTypeCategory.ELECTRONIC_PAYMENT_TERMINAL)
				list.add(mapElectronicPaymentTerminal(obj));

		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}

	/**
	 * Prüft, ob die EC-Terminalnummer verfügbar ist.
	 * 
	 * @param number EC-Terminalnummer
	 * 
	 * @return Die übergebene Nummer, wenn sie frei ist, sonst die nächste freie EC-Terminalnummer; 0, wenn nicht angemeldet
	 */
	@Override
	public int isElectronicPaymentTerminalNumberAvailable(int number) {
		if (!isLoggedIn())
			return 0;

		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();

		PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, number);

		if (obj != null || number == 0)
			proposedNumber = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).getNextAvailableNumber(appctx);

		closeApplicationContext(appctx);

		return proposedNumber;
	}

	/**
	 * Prüft ob der EC-Terminalname in der Datenbank vorhanden ist.
	 * 
	 * @param name EC-Terminalname
	 * @param nbr EC-Terminalnummer
	 * 
	 * @return TRUE, wenn der EC-Terminalname frei ist oder zum EC-Terminal mit dieser Nummer gehört, sonst FALSE
	 */
	@Override
	public boolean isElectronicPaymentTerminalNameAvailable(String name, int nbr) {
		if (!isLoggedIn())
			return false;

		ApplicationContext appctx = getApplicationContext();

		PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByName(appctx, name);

		closeApplicationContext(appctx);

		return obj == null || obj.getNumber() == nbr;
	}

	/**
	 * Erzeugt eine Map mit Informationen zum übergebenen EC-Terminal
	 * 
	 * @param obj EC-Terminal
	 * 
	 * @return Eine Map, in der die Informationen des EC-Terminals abgelegt sind
	 */
	private Map<String, Object> mapElectronicPaymentTerminal(PeripheralEquipmentDevice obj) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");

			if (obj.getImage() != null)
				map.put("image", obj.getImage());
		}

		return map;
	}

	/**
	 * Leert die Felder für einen neuen EC-Terminal.
	 * 
	 * @return Map mit bereinigten Werten
	 */
	@Override
	public Map<String, Object> makeNewElectronicPaymentTerminal() {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("number", String.valueOf(-1));
		map.put("proposedNumber", String.valueOf(isElectronicPaymentTerminalNumberAvailable(0)));
		map.put("active", "true");

		return map;
	}

	/**
	 * Speichert die Daten für einen EC-Terminal.
	 * 
	 * @param map Eine Map, in der die Informationen des EC-Terminals abgelegt sind
	 * 
	 * @return Eine Map, in der die aktuellen Informationen des EC-Terminals abgelegt sind
	 */
	@Override
	public Map<String, Object> saveElectronicPaymentTerminal(Map<String, Object> map) {
		Map<String, Object> response = null;

		int oldnbr = map.get("oldnbr") != null ? Integer.valueOf((String)map.get("oldnbr")) : -1;

		ApplicationContext appctx = getApplicationContext();
		PeripheralEquipmentDevice obj;

		if (oldnbr == -1)
			obj = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).newInstance(appctx);
		else
			obj = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, oldnbr);

		if (obj != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)map.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)map.get("name"));
			obj.setDescription((String)map.get("description"));
			if (map.get("image") != null) {
				if ("-1".equals(map.get("image")))
					obj.setImage(null);
				else
					obj.setImage((String)map.get("image"));
			}
			obj.setActive("true".equals(map.get("active")));

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).save(appctx, obj);
			response = mapElectronicPaymentTerminal(obj);
			appctx.getPersistencySession().commitTransaction();
		}

		closeApplicationContext(appctx);

		return response;
	}

	/**
	 * Löscht die Daten für einen EC-Terminal.
	 * 
	 * @param nbr EC-Terminalnummer
	 * 
	 * @return TRUE wenn das Löschen erfolgreich war sonst FALSE
	 */
	@Override
	public boolean deleteElectronicPaymentTerminal(int nbr) {
		ApplicationContext appctx = getApplicationContext();

		try {
			PeripheralEquipmentDevice obj = ((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
			if (obj == null)
				return true;
	
			List<Integer> matches = new ArrayList<Integer>();
	
			if (!matches.isEmpty())
				return false;
	
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject<PeripheralEquipmentDevice>)ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}

		return true;
	}

	private Map<String, Object> mapDocument(Document document) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (document != null) {
			map.put("number", String.valueOf(document.getNumber()));
			map.put("name", document.getName());
			map.put("active", document.isActive() ? "true" : "false");
			map.put("description", document.getDescription());

			if (document.getImage() != null)
				map.put("image", document.getImage());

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
				map.put("printer.number", String.valueOf(document.getPrinter().getNumber()));
				map.put("printer.name", document.getPrinter().getName());
				map.put("printertype.number", String.valueOf(document.getPrinter().getPrinterType().getNumber()));
				map.put("printertype.name", document.getPrinter().getPrinterType().getName());
				configData = document.getPrinter().getPrinterType().getConfigData();
			}

			if (document.getPrinterType() != null) {
				map.put("printertype.number", String.valueOf(document.getPrinterType().getNumber()));
				map.put("printertype.name", document.getPrinterType().getName());
				configData = document.getPrinterType().getConfigData();
			}

			if (configData != null) {
				String[] lines = configData.replace("\\r\\n", "\r\n").split("\r\n");

				for (String line : lines) {
					if (line.startsWith("fontsize"))
						map.put("fontsize", line.substring("fontsize=".length()));
					else if (line.startsWith("linelength"))
						map.put("linelength", line.substring("linelength=".length()));
					else if (line.startsWith("styles"))
						map.put("styles", line.substring("styles=".length()));
				}
			}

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

			if (document.getFinanceType() != null) {
				map.put("financetype.number", String.valueOf(document.getFinanceType().getNumber()));
				map.put("financetype.name", document.getFinanceType().getName());
			}

			if (document.getSlaveMonitor() != null) {
				map.put("slavemonitor.number", String.valueOf(document.getSlaveMonitor().getNumber()));
				map.put("slavemonitor.name", document.getSlaveMonitor().getName());
			}

			if (document.getMasterMonitor() != null) {
				map.put("mastermonitor.number", String.valueOf(document.getMasterMonitor().getNumber()));
				map.put("mastermonitor.name", document.getMasterMonitor().getName());
			}

			if (document.getTemplate() != null) {
				map.put("template.number", String.valueOf(document.getTemplate().getNumber()));
				map.put("template.name", document.getTemplate().getName());
			}

			map.put("drawer", String.valueOf(document.getDrawerNumber()));

			ApplicationContext appctx = getApplicationContext();

			FormatManager fm = (FormatManager)ApplicationController.getInstance().getBusinessService(appctx, "FormatManager");

			Map<String, Object> formatMap = new HashMap<String, Object>();
			StringBuffer sectionList = new StringBuffer();
			StringBuffer docsecList = new StringBuffer();
			int sectionIdx = 0;

			for (DocumentSection docsec : document.getSections()) {
				docsecList.append("," + docsec.getId());
				amadeus.branch.documents.Section section = ((DocumentSection)docsec).getSection();

				sectionList.append("," + section.getNumber());

				Format[] formats = fm.getFormats(appctx, document, (DocumentSection)docsec);

				List<Map<String, Object>> flist = new ArrayList<Map<String, Object>>();
				for (amadeus.branch.documents.Format format : Arrays.asList(formats)) {
					Map<String, Object> f = new HashMap<String, Object>();
					f.put("criteria", format.getCriteriaXml().replace("\r\n", "").replace("\n", ""));
					if (format.getFormats() != null)
						f.put("styles", format.getFormats().replace("\r\n", "\\n").replace("\"", "\\\"").replace("'", "\\'"));
					f.put("fontsize", String.valueOf(format.getFontSize()));
					f.put("ignore", format.isIgnoreFormat() ? "y" : "n");
					f.put("number", String.valueOf(format.getNumber()));
					f.put("name", format.getName());

					flist.add(f);
				}

				formatMap.put(String.valueOf(sectionIdx++), flist);
			}

			if (!sectionList.toString().isEmpty()) {
				map.put("docsecs", docsecList.toString().substring(1));
				map.put("sections", sectionList.toString().substring(1));
				map.put("formats", formatMap);
			}

			//Spezialbehandlung für REPORT
			if (document.getDocumentType() == DocumentType.REPORT) {
				if (document.getCriteria() == null) {
					map.put("OP_ALLOWED_FINCAT", "*");
				} else {
					try {
						InCriteria ine = (InCriteria)(Object)document.getCriteria();
						if ("db.financecategory.number".equals(ine.getField())) {
							@SuppressWarnings("unchecked")
							List<Object> fts = ine.getSet();
							StringBuilder allowedfincat = new StringBuilder();
							for (Object w : fts)
								allowedfincat.append(w + ",");
							map.put("OP_ALLOWED_FINCAT", allowedfincat.toString());
						}
					} catch (Exception e) {
						//Kriterium nicht auswertbar, dann sind alle Finanzkategorien erlaubt.
						map.put("OP_ALLOWED_FINCAT", "*");
					}
				}
			}

			closeApplicationContext(appctx);
		}

		return map;
	}

	private Map<String, Object> mapSection(amadeus.branch.documents.Section section) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (section != null) {
			map.put("number", String.valueOf(section.getNumber()));
			map.put("name", section.getName());
			map.put("description", section.getDescription());
			map.put("active", section.isActive() ? "true" : "false");

			if (section.getImage() != null)
				map.put("image", section.getImage());

			map.put("type", section.getDocumentType().name());

			Map<String, List<Map<String, Object>>> datasets = new HashMap<String, List<Map<String, Object>>>();

			for (Field field : section.getFields()) {
				if (!datasets.containsKey(field.getDataSetType()))
					datasets.put(field.getDataSetType(), new ArrayList<Map<String, Object>>());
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

	/**
	 * Erzeugt eine Liste aller Sektionen welche zum Dokumenttyp passen.
	 * 
	 * @param docType Dokumenttyp
	 * 
	 * @return Eine Liste, in der die Informationen aller Sektionen abgelegt sind
	 */
	@Override
	public List<Map<String, Object>> getSections(DocumentType docType) {
		List<Map<String, Object>> sections = new ArrayList<Map<String, Object>>();

		ApplicationContext appctx = getApplicationContext();

		for (amadeus.branch.documents.Section section : ((SectionManager)ApplicationController.getInstance().getBusinessService(appctx, "SectionManager")).getAvailableSections(appctx, docType)) {
			sections.add(mapSection(section));
		}

		closeApplicationContext(appctx);

		return sections;
	}

	/**
	 * Erzeugt eine Liste aller aktiven Kurszusammensetzungen
	 * 
	 * @param nbr SalesArticleNumber
	 * 
	 * @return Liste aller aktiven Kurszusammensetzungen
	 */
	@Override
	public List<Map<String,Object>> getCourseCompilations(int nbr){
		List<Map<String,Object>> compilation = new ArrayList<>();
		
		ApplicationContext appctx = getApplicationContext();
		SalesArticle article = ((DataAccessObject<SalesArticle>)ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, nbr);
		for (CourseDefinition coursedef : ((CourseManager)ApplicationController.getInstance().getBusinessService(appctx, "CourseManager")).getCourseDefinitions(appctx, article))
			if ( coursedef.isActive() )
				compilation.add(mapCourseDefinition(appctx, coursedef));
		
		closeApplicationContext( appctx );

		Collections.sort(compilation, new CourseCompilationComparator());
		
		return compilation;
	}

	private Map<String, Object> mapCourseDefinition(ApplicationContext appctx, CourseDefinition coursedef) {
		Map<String, Object> map = new HashMap<String, Object>();
		String format = ((MasterDataManager)ApplicationController.getInstance().getBusinessService(appctx, "MasterDataManager")).getMasterDataValue(appctx, "Decimal Places");

		map.put("number",String.valueOf(coursedef.getCourseNumber()));
		map.put("name", coursedef.getCourseName());
		map.put("sortnumber", String.valueOf(coursedef.getSortNumber()));
		map.put("included", String.valueOf(coursedef.getIncluded()));
		map.put("maxcount", String.valueOf(coursedef.getMaxCount()));
		map.put("mincount", String.valueOf(coursedef.getMinCount()));

		List<Map<String,Object>> entries = new ArrayList<>();

		CourseDefinitionEntry[] entryList = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, coursedef );
		if (entryList != null)
			for ( CourseDefinitionEntry entry : entryList)
				if (entry.isActive()) entries.add(mapCourseDefinitionEntry(appctx, entry, format));

		map.put("entries", entries);

		return map;
	}

}
