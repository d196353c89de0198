package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.CourseDefinition;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.MecCodeGroup;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.dao.MecCodeDao;
import amadeus.branch.article.dao.MecCodeGroupDao;
import amadeus.branch.article.impl.CourseDefinitionEntryImpl;
import amadeus.branch.article.impl.CourseDefinitionImpl;
import amadeus.branch.article.impl.CourseManagerImpl;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.interfaces.accounting.AccountMappingEntry;
import amadeus.branch.devices.interfaces.accounting.impl.AccountingMappingManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.MathImpl;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeCategory;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeConnectionCategory;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	
	//------------------------------------------------------------------------------------------------------------------------------------------------------------
	//-- COURSECOMPILATIONS  ---------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	
	@Override
	public List<Map<String, Object>> saveCourseCompilations(Map<String, Object> map) {
		ApplicationContext appctx = getApplicationContext();
		int artNbr = Integer.valueOf((String) map.get("article"));
		
		SalesArticle a = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, artNbr);
		if (artNbr != 0 && a != null) {
			appctx.getPersistencySession().beginTransaction();
			
			CourseDefinition[] defs = CourseManagerImpl.getInstance().getCourseDefinitions(appctx, a);
			
			Map<CourseDefinition, List<CourseDefinitionEntry>> tosave = new HashMap(); 
			
			String[] lines = ((String) map.get("csv")).split("\r\n");
			List<CourseDefinitionEntry> entries = new ArrayList();
			if (lines != null) {
				CourseDefinition def = null;
				for (String line : lines) {
					String[] values = line.split(",");
					if ("def".equals(values[0])) {
						def = new CourseDefinitionImpl();
						def.setCourseNumber(Integer.valueOf(values[1]));
						def.setCourseName(values[2].replace("\\|", ","));
						try { def.setMinCount(Integer.valueOf(values[3])); } catch(Exception exc) { def.setMinCount(0); }
						try { def.setMaxCount(Integer.valueOf(values[4])); } catch(Exception exc) { def.setMaxCount(0); }
						try { def.setIncluded(Integer.valueOf(values[5])); } catch(Exception exc) { def.setIncluded(0); }
						entries = new ArrayList();
						tosave.put(def, entries);
					}
					else if ("entry".equals(values[0])) {
						CourseDefinitionEntry entry = new CourseDefinitionEntryImpl();
						int sort = Integer.valueOf(values[1]);
						int o = Integer.valueOf(values[2]);
						
						boolean setit = false;
						
						CourseDefinitionEntry.CourseType type = CourseDefinitionEntry.CourseType.valueOf(values[7]);
						switch(type) {
						case ARTICLE:
							SalesArticle option = (SalesArticle) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "SalesArticleDao")).readByNumber(appctx, o);
							if (option != null) {
								entry.setArticleOption(option);
								setit = true;
							}
							break;
						case MECCODE:
							MecCode optionmec = (MecCode) MecCodeDao.getInstance().readByNumber(appctx, o);
							if (optionmec != null) {
								entry.setMecCodeOption(optionmec);
								setit = true;
							}
							break;
						case MECCODEGROUP:
							MecCodeGroup optionmecgroup = (MecCodeGroup) MecCodeGroupDao.getInstance().readByNumber(appctx, o);
							if (optionmecgroup != null) {
								entry.setMecCodeGroupOption(optionmecgroup);
								setit = true;
							}
							break;
						default:
							break;
						}
						
						if (setit) {
							entry.setSortNumber(sort);
							entry.setAddOnPrice(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble(values[3]))));
							entry.setVatCalcPrice(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble(values[4]))));
							try { entry.setDefaultCount(Integer.valueOf(values[5])); } catch(Exception exc) { entry.setDefaultCount(0); }
							entry.setFix("true".equals(values[6]));
							entry.setAcquire("true".equals(values[8]));
							entries.add(entry);
						}
					}
				}
			}
			
			// check the new ones 
			HashMap<Integer, List<Integer>> defsupdated = new HashMap();
			for (Map.Entry<CourseDefinition, List<CourseDefinitionEntry>> newcourse : tosave.entrySet()) {
				CourseDefinition defnew = newcourse.getKey();
				List<CourseDefinitionEntry> entriesnew = newcourse.getValue();
				if (entriesnew.size() == 0) continue;

				CourseDefinition foundindb = null;
				for (CourseDefinition indb : defs) {
					if (indb.getCourseNumber() == defnew.getCourseNumber()) {
						foundindb = indb;
						break;
					}
				}
				
				if (foundindb != null) {
					foundindb.setCourseName(defnew.getCourseName());
					foundindb.setCourseNumber(defnew.getCourseNumber());
					foundindb.setIncluded(defnew.getIncluded());
					foundindb.setMaxCount(defnew.getMaxCount());
					foundindb.setMinCount(defnew.getMinCount());
					CourseManagerImpl.getInstance().saveCourseDefinition(appctx, foundindb);
				
					CourseDefinitionEntry[] entriesindb = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, foundindb);

					CourseDefinitionEntry tochange = null;
					for (CourseDefinitionEntry entrynew : entriesnew) {
						tochange = null;
						for (CourseDefinitionEntry entryindb : entriesindb) {
							if (entrynew.getArticleOption() != null && entryindb.getArticleOption() != null) {
								if (entrynew.getArticleOption().getNumber() == entryindb.getArticleOption().getNumber()) {
									tochange = entryindb;
									break;
								}
							}
							else if (entrynew.getMecCodeOption() != null && entryindb.getMecCodeOption() != null) {
								if (entrynew.getMecCodeOption().getNumber() == entryindb.getMecCodeOption().getNumber()) {
									tochange = entryindb;
									break;
								}
							}
						}
						
						if (tochange != null) {
							tochange.setAcquire(entrynew.isAcquire());
							tochange.setAddOnPrice(entrynew.getAddOnPrice());
							tochange.setArticleOption(entrynew.getArticleOption());
							tochange.setMecCodeOption(entrynew.getMecCodeOption());
							tochange.setMecCodeGroupOption(entrynew.getMecCodeGroupOption());
							tochange.setCourseType(entrynew.getCourseType());
							tochange.setVatCalcPrice(entrynew.getVatCalcPrice());
							tochange.setType(entrynew.getType());
							tochange.setNumber(entrynew.getNumber());
							tochange.setFix(entrynew.isFix());
							tochange.setDefaultCount(entrynew.getDefaultCount());
							tochange.setSortNumber(entrynew.getSortNumber()); 
							CourseManagerImpl.getInstance().saveCourseDefinitionEntry(appctx, tochange);

							List<Integer> l = defsupdated.get(tochange.getCourseDefinition().getId());
							if (l == null) l = new ArrayList();
							l.add(tochange.getId());
							defsupdated.put(tochange.getCourseDefinition().getId(), l);
						}
						else {
							CourseDefinitionEntry entry2add = CourseManagerImpl.getInstance().addCourseDefinitionEntry(appctx, foundindb);
							entry2add.setAcquire(entrynew.isAcquire());
							entry2add.setAddOnPrice(entrynew.getAddOnPrice());
							entry2add.setArticleOption(entrynew.getArticleOption());
							entry2add.setMecCodeOption(entrynew.getMecCodeOption());
							entry2add.setMecCodeGroupOption(entrynew.getMecCodeGroupOption());
							entry2add.setCourseType(entrynew.getCourseType());
							entry2add.setVatCalcPrice(entrynew.getVatCalcPrice());
							entry2add.setType(entrynew.getType());
							entry2add.setNumber(entrynew.getNumber());
							entry2add.setFix(entrynew.isFix());
							entry2add.setDefaultCount(entrynew.getDefaultCount());
							entry2add.setSortNumber(entrynew.getSortNumber()); 
							CourseManagerImpl.getInstance().saveCourseDefinitionEntry(appctx, entry2add);

							List<Integer> l = defsupdated.get(entry2add.getCourseDefinition().getId());
							if (l == null) l = new ArrayList();
							l.add(entry2add.getId());
							defsupdated.put(entry2add.getCourseDefinition().getId(), l);
						}
					}
				}
				else {
					CourseDefinition cd2add = CourseManagerImpl.getInstance().addCourseDefinition(appctx, a);
					cd2add.setCourseName(defnew.getCourseName());
					cd2add.setCourseNumber(defnew.getCourseNumber());
					cd2add.setIncluded(defnew.getIncluded());
					cd2add.setMaxCount(defnew.getMaxCount());
					cd2add.setMinCount(defnew.getMinCount());
					CourseManagerImpl.getInstance().saveCourseDefinition(appctx, cd2add);
					
					for (CourseDefinitionEntry e : entriesnew) {
						CourseDefinitionEntry entry2add = CourseManagerImpl.getInstance().addCourseDefinitionEntry(appctx, cd2add);
						entry2add.setAcquire(e.isAcquire());
						entry2add.setAddOnPrice(e.getAddOnPrice());
						entry2add.setArticleOption(e.getArticleOption());
						entry2add.setMecCodeOption(e.getMecCodeOption());
						entry2add.setMecCodeGroupOption(e.getMecCodeGroupOption());
						entry2add.setCourseType(e.getCourseType());
						entry2add.setVatCalcPrice(e.getVatCalcPrice());
						entry2add.setType(e.getType());
						entry2add.setNumber(e.getNumber());
						entry2add.setFix(e.isFix());
						entry2add.setDefaultCount(e.getDefaultCount());
						CourseManagerImpl.getInstance().saveCourseDefinitionEntry(appctx, entry2add);
					}
				}
			}
			
			// check deleted
			for (CourseDefinition docheck : defs) {
				List<Integer> defentries = defsupdated.get(docheck.getId());
				if (defentries == null) {
					docheck.setActive(false);
					CourseManagerImpl.getInstance().saveCourseDefinition(appctx, docheck);
					
					CourseDefinitionEntry[] es = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, docheck);
					for (CourseDefinitionEntry e : es) {
						if (!containsCourseEntryInDBs(appctx, e)) {
							CourseManagerImpl.getInstance().removeCourseDefinitionEntry(appctx, e);
						}
						else {
							e.setActive(false);
							CourseManagerImpl.getInstance().saveCourseDefinitionEntry(appctx, e);
						}
					}
				}
				else {
					CourseDefinitionEntry[] es = CourseManagerImpl.getInstance().getCourseDefinitionEntries(appctx, docheck);
					for (CourseDefinitionEntry e : es) {
						if (!defentries.contains(e.getId())) {
							if (!containsCourseEntryInDBs(appctx, e)) {
								CourseManagerImpl.getInstance().removeCourseDefinitionEntry(appctx, e);
							}
							else {
								e.setActive(false);
								CourseManagerImpl.getInstance().saveCourseDefinitionEntry(appctx, e);
							}
						}
					}
				}
			}
			
			appctx.getPersistencySession().commitTransaction();
		}

		closeApplicationContext(appctx);
		return getCourseCompilations(artNbr);
	}
	
	private boolean containsCourseEntryInDBs(ApplicationContext appctx, CourseDefinitionEntry e) {
		List<Integer> matches = new ArrayList();
		if (matches.isEmpty()) {
			matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (coursedefentry_id = :eId) AND (organization_id = :orgId)")
					.setParameter("eId", e.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
		}
		if (matches.isEmpty()) {
			matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (coursedefentry_id = :eId) AND (organization_id = :orgId)")
					.setParameter("eId", e.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
		}
		
		if (!matches.isEmpty()) {
			return true;
		}
		return false;
	}

	
	//------------------------------------------------------------------------------------------------------------------------------------------------------------
	//-- SOFTWAREINTERFACES  ---------------------------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	
	@Override
	public Map<String, Object> getSoftwareInterface(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		PeripheralEquipmentDevice obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapSoftwareInterface(appctx, obj);
		closeApplicationContext(appctx);
		return map;
	}
	
	@Override
	public List<Map<String, Object>> getSoftwareInterfaces() {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList();
		
		PeripheralEquipmentDevice[] objs = (PeripheralEquipmentDevice[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
		for (PeripheralEquipmentDevice obj : objs) {
			if (obj.getPeripheralEquipmentType().getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) {
				list.add(mapSoftwareInterface(appctx, obj));
			}
		}
		closeApplicationContext(appctx);
		
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getSoftwareInterfaces(String q) {
		if (!isLoggedIn()) {
			return null;
		}
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList();
		List<Integer> matches = new ArrayList();
		
		PeripheralEquipmentDevice[] objs = (PeripheralEquipmentDevice[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
		for (PeripheralEquipmentDevice obj : objs) {
			if (matches.contains(obj.getId())) {
				if (obj.getPeripheralEquipmentType().getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) {
					list.add(mapSoftwareInterface(appctx, obj));
				}
			}
		}
		closeApplicationContext(appctx);
		
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public int isSoftwareInterfaceNumberAvailable(int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		PeripheralEquipmentDevice obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByNumber(appctx, number);
		if (obj != null || number == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).getNextAvailableNumber(appctx);
		}

		closeApplicationContext(appctx);

		return proposedNumber;
	}
	
	@Override
	public boolean isSoftwareInterfaceNameAvailable(String name, int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		
		ApplicationContext appctx = getApplicationContext();
		PeripheralEquipmentDevice obj = (PeripheralEquipmentDevice) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readByName(appctx, name);
		closeApplicationContext(appctx);

		return (obj == null || obj.getNumber() == nbr);
	}
	
	private Map<String, Object> mapSoftwareInterface(ApplicationContext appctx, PeripheralEquipmentDevice obj) {
		Map<String, Object> map = new HashMap();
		if (obj != null) {
			map.put("number", String.valueOf(obj.getNumber()));
			map.put("name", obj.getName());
			map.put("description", obj.getDescription());
			map.put("active", obj.isActive() ? "true" : "false");
			if (obj.getImage() != null) {
				map.put("image", obj.getImage());
			}
			
			map.put("type.number", String.valueOf(obj.getPeripheralEquipmentType().getNumber()));
			map.put("type.name", obj.getPeripheralEquipmentType().getName());

			if (obj.getAcf() != null && obj.getPeripheralEquipmentType().getConnectionCategory() != PeripheralEquipmentTypeConnectionCategory.SERVER) {
				map.put("acf.number", String.valueOf(obj.getAcf().getNumber()));
				map.put("acf.name", obj.getAcf().getName());
			}
			
			if (obj.getSerialNumber() != null) {
				map.put("serial", obj.getSerialNumber());
			}
			
			if (obj.getParameters() != null) {
				map.put("parameters", obj.getParameters());
			}
			
			if (obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.KOST) {
				String par = obj.getParameters();
				String count = StringUtils.substringBetween(par, "Anzahl=", ",");
				if (StringUtils.trimToNull(count) != null) {
					int anzahl = new Integer(count);
					
					List<Map<String, Object>> mappings = new ArrayList();
					map.put("mappings", mappings);
					
					for (int i = 0; i < anzahl; i++) {
						String site = StringUtils.substringBetween(par, "site_" + (i + 1) + "=", ",");
						String kostenstelle = StringUtils.substringBetween(par, "kostenstelle_" + (i + 1) + "=", ",");
						String menucard = StringUtils.substringBetween(par, "menucard_" + (i + 1) + "=", ",");
						
						Map<String, Object> mapping = new HashMap();
						mappings.add(mapping);
						
						mapping.put("site", site);
						mapping.put("financecategory", "");
						mapping.put("selector", "GROSSCATEGORY");
						mapping.put("number", "");
						mapping.put("vat", "");
						mapping.put("account", kostenstelle);
						mapping.put("contraaccount", "");
						mapping.put("costcenter", "");
						mapping.put("costcategory", "");
						mapping.put("menucard", menucard);
					}
				}
			}

			if (obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.BANKETT) {
				String sladennr = null;
				String bookurl = null;
				
				String[] infos = StringUtils.split(obj.getParameters(), ",");
				if (infos != null) {
					for (String p : infos) {
						if (StringUtils.startsWith(p.trim(), "ladennummer")) {
							String[] v = StringUtils.split(p, "=");
							sladennr = v.length > 1 ? v[1] : null;
							map.put("ladennummer", sladennr);
						}
						else if (StringUtils.startsWith(p.trim(), "bookurl")) {
							String[] v = StringUtils.split(p, "=");
							bookurl = v.length > 1 ? v[1] : null;
							map.put("bookurl", bookurl);
						}
					}
				}
			}
			
			if (obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.BOOK) {
				String[] infos = StringUtils.split(obj.getParameters(), ",");
				if (infos != null) {
					for (String p : infos) {
						if (StringUtils.startsWith(p.trim(), "ladennummer")) {
							String[] v = StringUtils.split(p, "=");
							map.put("ladennummer", v.length > 1 ? v[1] : null);
						}
						else if (StringUtils.startsWith(p.trim(), "bookurl")) {
							String[] v = StringUtils.split(p, "=");
							map.put("bookurl", v.length > 1 ? v[1] : null);
						}
					}
				}
			}
			
			map.put("connectioncategory", obj.getPeripheralEquipmentType().getConnectionCategory());

			if (obj.getPeripheralEquipmentType().isSoftwareInterface() && obj.getPeripheralEquipmentType().getSoftwareInterfaceType() == SoftwareInterfaceType.DATEV) {
				AccountMappingEntry[] entries = AccountingMappingManagerImpl.getInstance().getMappings(appctx, obj);

				List<Map<String, Object>> mappings = new ArrayList();
				map.put("mappings", mappings);
				
				if (entries != null) {
					for (AccountMappingEntry entry : entries) {
						Map<String, Object> mapping = new HashMap();
						mappings.add(mapping);
						
						mapping.put("site", String.valueOf(entry.getSite()));
						mapping.put("financecategory", String.valueOf(entry.getFinanceCategory()));
						mapping.put("selector", entry.getSelector().name());
						mapping.put("number", String.valueOf(entry.getNumber()));
						mapping.put("vat", String.valueOf(entry.getVat()));
						mapping.put("account", entry.getAccount());
						mapping.put("contraaccount", entry.getContraAccount());
						mapping.put("costcenter", entry.getCostCenter());
						mapping.put("costcategory", entry.getCostCategory());
					}
				}
			}
		}
		
		return map;
	}
	
	
}
