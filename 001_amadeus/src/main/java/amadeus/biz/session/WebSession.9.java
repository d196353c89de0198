package amadeus.biz.session;

import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.Category;
import amadeus.branch.article.Colour;
import amadeus.branch.article.GrossCategory;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.MecCodeGroup;
import amadeus.branch.devices.PrinterDevice;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.DomainObjectOverview;
import amadeus.common.impl.DomainObjectOverviewImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal,WebSessionRemote {

	/* PRINTER */

	@Override
	public boolean deletePrinter(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			PrinterDevice printer = (PrinterDevice)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, nbr);
			if (printer==null) return true;
			// if this printer has documents that point to it, it cannot be deleted
			List<Integer> matches = new ArrayList<Integer>();
			matches = appctx.getPersistencySession().createNativeQuery("SELECT documents.id FROM Documents documents WHERE (documents.printer_id = :prtId) AND (documents.organization_id = :orgId)").setParameter("prtId", printer.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (!matches.isEmpty()) return false;
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).delete(appctx, printer);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	
	/* MECCODE */
	
	@Override
	public Map<String, Object> getMecCode(int nbr) {
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		MecCode meccode = (MecCode)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, nbr);
		// create responsemap
		Map<String, Object> map = mapMecCode(meccode);
		closeApplicationContext(appctx);
		return map;
	}
	
	@Override
	public List<Map<String, Object>> getMecCodes(int parent){
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<> ();
		MecCode[] meccodes = (MecCode[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readAll(appctx,  null);
		for (MecCode meccode : meccodes) {
			if (parent==-1 || meccode.getGroup().getNumber()==parent) {
				list.add(mapMecCode(meccode));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public DomainObjectOverview getMecCodeOverview() {
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).getOverview(appctx);
		closeApplicationContext(appctx);
		return o;
	}
	
	@Override
	public DomainObjectOverview getMecCodeOverview(String query) {
		ApplicationContext appctx = getApplicationContext();
		DomainObjectOverview o = new DomainObjectOverviewImpl();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT meccodes.id FROM MecCodes meccodes JOIN MecCodeGroups meccodegroups ON (meccodes.meccodegroup_id = meccodegroups.id) AND (meccodes.organization_id = meccodegroups.organization_id) WHERE meccodes.organization_id = :orgId AND (meccodes.name LIKE :query OR meccodegroups.name LIKE :query)").setParameter("query", query).setParameter("orgId", appctx.getOrganizationId()).list();
		MecCode[] meccodes = (MecCode[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readAll(appctx,  null);
		for (MecCode meccode : meccodes) {
			if (matches.contains(meccode.getId())) {
				o.add(new DomainObjectOverview.Entry(meccode.getId(),meccode.getNumber(),meccode.getName()));
			}
		}
		closeApplicationContext(appctx);
		return o;
	}
	
	@Override
	public List<Map<String, Object>> getMecCodes(String q,int parent){
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<> ();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT meccodes.id FROM MecCodes meccodes WHERE (LOWER(meccodes.name) LIKE LOWER(:query)) AND meccodes.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();
		MecCode[] meccodes = (MecCode[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readAll(appctx,  null);
		for (MecCode meccode : meccodes) {
			if (matches.contains(meccode.getId()) && (parent==-1 || meccode.getGroup().getNumber()==parent) ) {
				list.add(mapMecCode(meccode));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public int isMecCodeNumberAvailable(int meccodeNumber) {
		if (!isLoggedIn()) { return 0; }
		int proposedNumber = meccodeNumber;
		ApplicationContext appctx = getApplicationContext();
		MecCode meccode = (MecCode)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, meccodeNumber);
		if (meccode!=null || meccodeNumber == 0) {
			proposedNumber =((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isMecCodeNameAvailable(String meccodeName,int nbr) {
		if (!isLoggedIn()) { return false; }
		ApplicationContext appctx = getApplicationContext();
		MecCode meccode = (MecCode)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByName(appctx, meccodeName);
		closeApplicationContext(appctx);
		return (meccode==null||meccode.getNumber()==nbr);
	}
	
	private Map<String, Object> mapMecCode(MecCode meccode) {
		Map<String, Object> map = new HashMap<> ();
		if (meccode!=null) {
			map.put("number", String.valueOf(meccode.getNumber()));
			map.put("name", meccode.getName());
			map.put("active", (meccode.isActive()) ? "true" : "false");
			map.put("description", meccode.getDescription());
			if (meccode.getImage()!=null) map.put("image", meccode.getImage());
			map.put("visible", (meccode.isVisible()) ? "true" : "false");
			if (meccode.getGroup()!=null) {
				map.put("meccodegroup.number", String.valueOf(meccode.getGroup().getNumber()));
				map.put("meccodegroup.name", meccode.getGroup().getName());
			}
			map.put("colour",meccode.getColour().toString());
		}
		return map;
	}
	
	@Override
	public Map<String, Object> makeNewMecCode() {
		Map<String, Object> response = new HashMap<> ();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isMecCodeNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveMecCode(Map<String, Object> sbCode) {
		Map<String, Object> response = null;
		int oldnbr = ((sbCode.get("oldnbr")!=null)?  Integer.valueOf((String)sbCode.get("oldnbr")) : -1);
		ApplicationContext appctx = getApplicationContext();
		try {
			MecCode mec;
			if (oldnbr==-1) {
				mec = (MecCode)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).newInstance(appctx);
			} else {
				mec = (MecCode)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, oldnbr);
			}
			if (mec!=null) {
				int nbr;
				try {
					nbr = Integer.valueOf((String)sbCode.get("number")).intValue();
				} catch (java.lang.NumberFormatException exc) {
					nbr = 0;
				}
				mec.setNumber(nbr);
				mec.setName((String)sbCode.get("name"));
				mec.setDescription((String)sbCode.get("description"));
				if (sbCode.get("image")!=null) {
					if ("-1".equals(sbCode.get("image"))) {
						mec.setImage(null);
					} else {
						mec.setImage((String)sbCode.get("image"));
					}
				}
				mec.setActive("true".equals(sbCode.get("active")));
				mec.setVisible("true".equals(sbCode.get("visible")));
				mec.setColour( sbCode.get("colour")==null? Colour.NOTSET : Colour.valueOf(""+sbCode.get("colour")));
				try {
					MecCodeGroup group = (MecCodeGroup)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeGroupDao")).readByNumber(appctx, Integer.valueOf((String)sbCode.get("meccodegroup")).intValue());
					mec.setGroup(group);
				} catch (java.lang.NumberFormatException exc) {
					// nothing to do
					return response;
				} catch (java.lang.NullPointerException exc) {
					// nothing to do
					return response;
				}
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).save(appctx, mec);
				response = mapMecCode(mec);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return response;
	}
	
	@Override
	public boolean deleteMecCode(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			MecCode meccode = (MecCode)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).readByNumber(appctx, nbr);
			if (meccode==null) return true;
			// if this meccode has salearticles that point to it, it cannot be deleted
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT meccodes.id FROM SalesArticles salesarticles INNER JOIN MecCodes meccodes ON (salesarticles.organization_id = meccodes.organization_id) AND (salesarticles.meccode_id = meccodes.id) WHERE (salesarticles.meccode_id = :mecId) AND (meccodes.organization_id = :orgId)").setParameter("mecId", meccode.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (matches.isEmpty()) matches = appctx.getPersistencySession().createNativeQuery("SELECT meccodes.id FROM MecCodes_SalesArticles meccodes_salesarticles INNER JOIN MecCodes meccodes ON (meccodes_salesarticles.organization1_id = meccodes.organization_id) AND (meccodes_salesarticles.meccodes_id = meccodes.id) WHERE (meccodes_salesarticles.meccodes_id = :mecId) AND (meccodes.organization_id = :orgId)").setParameter("mecId", meccode.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (!matches.isEmpty()) return false;
			if (meccode.getId()!=0) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MecCodeDao")).delete(appctx, meccode);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	/* GROSSCATEGORY */
	@Override
	public Map<String, Object> getGrossCategory(int nbr) {
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		GrossCategory grossCategory = (GrossCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, nbr);
		// create responsemap
		Map<String, Object> map = mapGrossCategory(grossCategory);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getGrossCategories(){
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<> ();
		GrossCategory[] grossCategories = (GrossCategory[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readAll(appctx,  null);
		for (GrossCategory grossCategory : grossCategories) {
			list.add(mapGrossCategory(grossCategory));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getGrossCategories(String q){
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<> ();
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT grosscategories.id FROM GrossCategories grosscategories WHERE (LOWER(grosscategories.name) LIKE LOWER(:query)) AND grosscategories.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();
		GrossCategory[] grosscategories = (GrossCategory[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readAll(appctx,  null);
		for (GrossCategory grosscategory : grosscategories) {
			if (matches.contains(grosscategory.getId())) list.add(mapGrossCategory(grosscategory));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public int isGrossCategoryNumberAvailable(int grosscategoryNumber) {
		if (!isLoggedIn()) { return 0; }
		int proposedNumber = grosscategoryNumber;
		ApplicationContext appctx = getApplicationContext();
		GrossCategory category = (GrossCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, grosscategoryNumber);
		if (category!=null) {
			proposedNumber =((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isGrossCategoryNameAvailable(String grosscategoryName,int nbr) {
		if (!isLoggedIn()) { return false; }
		ApplicationContext appctx = getApplicationContext();
		GrossCategory grosscategory = (GrossCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByName(appctx, grosscategoryName);
		closeApplicationContext(appctx);
		return (grosscategory==null||grosscategory.getNumber()==nbr);
	}
	
	private Map<String, Object> mapGrossCategory(GrossCategory grossCategory) {
		Map<String, Object> map = new HashMap<> ();
		if (grossCategory!=null) {
			map.put("number", String.valueOf(grossCategory.getNumber()));
			map.put("name", grossCategory.getName());
			map.put("description", grossCategory.getDescription());
			map.put("active", (grossCategory.isActive()) ? "true" : "false");
			if (grossCategory.getImage()!=null) map.put("image", grossCategory.getImage());
		}
		return map;
	}
	
	@Override
	public Map<String, Object> makeNewGrossCategory() {
		Map<String, Object> response = new HashMap<> ();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isGrossCategoryNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}
		
	@Override
	public Map<String, Object> saveGrossCategory(Map<String, Object> grosscat) {
		Map<String, Object> response = null;
		int oldnbr = ((grosscat.get("oldnbr")!=null)?  Integer.valueOf((String)grosscat.get("oldnbr")).intValue() : -1);
		ApplicationContext appctx = getApplicationContext();
		GrossCategory grosscat2;
		if (oldnbr==-1) {
			grosscat2 = (GrossCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).newInstance(appctx);
		} else {
			grosscat2 = (GrossCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, oldnbr);
		}
		if (grosscat2!=null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)grosscat.get("number")).intValue();
			} catch (java.lang.NumberFormatException exc) {
				nbr = 0;
			}
			grosscat2.setNumber(nbr);
			grosscat2.setName((String)grosscat.get("name"));
			grosscat2.setDescription((String)grosscat.get("description"));
			if (grosscat.get("image")!=null) {
				if ("-1".equals(grosscat.get("image"))) {
					grosscat2.setImage(null);
				} else {
					grosscat2.setImage((String)grosscat.get("image"));
				}
			}
			grosscat2.setActive("true".equals(grosscat.get("active")));
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).save(appctx, grosscat2);
			response = mapGrossCategory(grosscat2);
			appctx.getPersistencySession().commitTransaction();
		} 
		closeApplicationContext(appctx);
		return response;
	}
	
	@Override
	public boolean deleteGrossCategory(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			GrossCategory grosscat = (GrossCategory)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, nbr);
			if (grosscat==null) return true;
			// if this Gross Category has Categories that point to it, it cannot be deleted
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT categories.id FROM Categories categories WHERE (categories.grosscategory_id = :gcatId) AND (categories.organization_id = :orgId)").setParameter("gcatId", grosscat.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (!matches.isEmpty()) return false;
			if (grosscat.getId()!=0) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).delete(appctx, grosscat);
				appctx.getPersistencySession().commitTransaction();
			}
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}

	/* CATEGORY */
	
	@Override
	public Map<String, Object> getCategory(int nbr) {
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		Category category = (Category)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, nbr);
		// create responsemap
		Map<String, Object> map = mapCategory(category);
		closeApplicationContext(appctx);
		return map;
	}
	
	@Override
	public List<Map<String, Object>> getCategories(int parent){
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<> ();
		Category[] categories = (Category[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readAll(appctx,  null);
		for (Category category : categories) {
			if (parent==0 || category.getGrossCategory().getNumber()==parent) {
				list.add(mapCategory(category));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getCategories(String q,int parent){
		if (!isLoggedIn()) { return null; }
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<> ();
		List<Integer> matches;
		if (parent==0) {
			matches = appctx.getPersistencySession().createNativeQuery("SELECT categories.id FROM Categories categories INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) WHERE ((LOWER(categories.name) LIKE LOWER(:query)) OR (LOWER(grosscategories.name) LIKE LOWER(:query))) AND categories.organization_id=:orgId").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).list();
		} else {
			matches = appctx.getPersistencySession().createNativeQuery("SELECT categories.id FROM Categories categories INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) WHERE ((LOWER(categories.name) LIKE LOWER(:query)) OR (LOWER(grosscategories.name) LIKE LOWER(:query))) AND categories.organization_id=:orgId AND grosscategories.number=:parent").setParameter("query", q).setParameter("orgId", appctx.getOrganizationId()).setParameter("parent", parent).list();
		}
		Category[] categories = (Category[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readAll(appctx,  null);
		for (Category category : categories) {
			if (matches.contains(category.getId())) list.add(mapCategory(category));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
}
