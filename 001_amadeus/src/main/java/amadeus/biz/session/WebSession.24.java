package amadeus.biz.session;

import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	public int isOperationsProfileNumberAvailable(int objNumber) {
		if (!isLoggedIn())	return 0;
		int proposedNumber = objNumber;
		
		ApplicationContext appctx = getApplicationContext();
		
		OperationsProfile obj = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, objNumber);
		if (obj != null || objNumber==0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).getNextAvailableNumber(appctx);
		}
		
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	public boolean isOperationsProfileNameAvailable(String objName, int nbr) {
		if (!isLoggedIn())	return false;
		
		ApplicationContext appctx = getApplicationContext();
		OperationsProfile obj = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByName(appctx, objName);
		closeApplicationContext(appctx);
		return (obj == null || obj.getNumber() == nbr ) ? true: false;
	}
	
	private Map<String, Object> mapOperationsProfile(OperationsProfile profile) {
		Map<String, Object> map = new HashMap<String, Object>();
		
		if (profile != null) {
			map.put("number", String.valueOf(profile.getNumber()));
			map.put("name", profile.getName());
			map.put("description", profile.getDescription());
			
			map.put("active", profile.isActive() ? "true":"false");
			if (profile.getImage() != null) map.put("image", profile.getImage());
			
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.SITE.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.MENUCARD.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.USE_MENUCARD_ONLY.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.ASK_SITE_MANDATORY.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.TENDER_FACTOR.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.FLOATINGGUESTCHECK.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.PRICELEVEL.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.PLU_LISTS.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileOverrideSettings.OP_ALLOWED_SITES.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.CommonStuff.SELLER_MEC.name(), false);

			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.TABLE_INPUT_ALLOWED.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.TABLE_INPUT_REQUIRED.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.PROTECTED_STATION.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.USE_WAITERS_OWN_TABLE.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.OVERLAPPING_CHARGING.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.TABLE_OVERRIDE.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.GUESTNUMBERS_TABLE.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.PAGERNUMBER_TABLE.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileTable.PAGERNUMBER_UNIQUE.name(), true);
			
			/*drinkdispenser stuff*/
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.IS_DRINKDISPENSER_ACTIVE.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.TAPSTER.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.DD_DEFAULT_WAITER.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDDSettings.ACTIVE_DD.name(), false);
			
			/*documents*/
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON_DD_ONLY.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.JOURNAL_BON.name(), false);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.CREDIT_BILL.name(), false);
			
			/*printer stuff*/
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfilePrintSettings.PRINT_SLIPS.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileDocumentSettings.PRINT_COPIE_AFTER_ORG.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_ACTIVE.name(), true);
			transferParameterFromOperationsProfile(profile, map, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_AND_PRINT.name(), true);
		}
		return map;
	}
	
	private void transferParameterFromOperationsProfile(OperationsProfile profile, Map<String, Object> map, String key, boolean isBoolean) {
		if(key != null) {
			if (profile.getParameter(key) != null) {
				if (isBoolean) {
					map.put(key, "Y".equalsIgnoreCase(profile.getParameter(key).getValue()) ? "Y" : "N");
				} else {
					map.put(key, profile.getParameter(key).getValue());
				}
			}
		}
	}
	
	private void transferParameterToOperationsProfile(Map<String, Object> profile, OperationsProfile obj, String key) {
		if (profile.get(key) != null) {
			Parameter p = obj.makeParameter();
			p.setName(key);
			p.setValue((String)profile.get(key));
			obj.addParameter(p);
		}
	}
	
	public Map<String, Object> makeNewOperationsProfile() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isOperationsProfileNumberAvailable(0)));
		
		response.put("active", "true");
		return response;
	}
	
	public Map<String, Object> saveOperationsProfile(Map<String, Object> profile) {
		Map<String, Object> response = null;
		int oldnbr = profile.get("oldnbr")!=null ? Integer.valueOf((String)profile.get("oldnbr")).intValue() : -1;
		
		ApplicationContext appctx = getApplicationContext();
		OperationsProfile obj;
		if (oldnbr == -1) {
			obj = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).newInstance(appctx);
		} else {
			obj = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, oldnbr);	
		}
		
		if (obj != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)profile.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;				
			}
			obj.setNumber(nbr);
			obj.setName((String)profile.get("name"));
			obj.setDescription((String)profile.get("description"));
			
			if (profile.get("image") != null) {
				if ("-1".equals(profile.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String)profile.get("image"));
				}
			}
			
			obj.setActive("true".equals(profile.get("active")));
			obj.removeAllParameters();

			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.SITE.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.MENUCARD.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.USE_MENUCARD_ONLY.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.ASK_SITE_MANDATORY.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.TENDER_FACTOR.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.PRICELEVEL.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.FLOATINGGUESTCHECK.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.PLU_LISTS.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileOverrideSettings.OP_ALLOWED_SITES.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.CommonStuff.SELLER_MEC.name());
			
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.TABLE_INPUT_ALLOWED.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.TABLE_INPUT_REQUIRED.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.PROTECTED_STATION.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.USE_WAITERS_OWN_TABLE.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.OVERLAPPING_CHARGING.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.TABLE_OVERRIDE.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.GUESTNUMBERS_TABLE.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.PAGERNUMBER_TABLE.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileTable.PAGERNUMBER_UNIQUE.name());

			/*drinkdispenser stuff*/
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.IS_DRINKDISPENSER_ACTIVE.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.TAPSTER.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.DD_DEFAULT_WAITER.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDDSettings.ACTIVE_DD.name());
			
			/*documents*/
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.CANCELLATION_BON_DD_ONLY.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.PRINT_COPIE_AFTER_ORG.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.JOURNAL_BON.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileDocumentSettings.CREDIT_BILL.name());

			/*printer stuff*/
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfilePrintSettings.PRINT_SLIPS.name());
			
			/*monitoring stuff*/
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_ACTIVE.name());
			transferParameterToOperationsProfile(profile, obj, ParameterDefinition.OperationsProfileMonitoringSettings.OP_MONITORING_AND_PRINT.name());
			
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).save(appctx, obj);
			response = mapOperationsProfile(obj);
			appctx.getPersistencySession().commitTransaction();
		}
		
		closeApplicationContext(appctx);
		return response;
	}
	
	public boolean deleteOperationsProfile(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			OperationsProfile obj = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, nbr);
			if (obj == null) return true; // profile was already deleted
			
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(terminals.profile_id) FROM Terminals terminals " +
					" WHERE (terminals.profile_id = :id) AND (terminals.organization_id = :orgId)")
					.setParameter("id", obj.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(waiters.profile_id) FROM Waiters waiters " +
						" WHERE (waiters.profile_id = :id) AND (waiters.organization_id = :orgId)")
						.setParameter("id", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();					
			}
			
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sites.profile_id) FROM Sites sites " +
						" WHERE (sites.profile_id = :id) AND (sites.organization_id = :orgId)")
						.setParameter("id", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();					
			
			}

			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(tpa.profile_id) FROM TableProfileAssociation tpa " +
						" WHERE (tpa.profile_id = :id) AND (tpa.organization_id = :orgId)")
						.setParameter("id", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();					
			
			}
			
			if (!matches.isEmpty()) {
				return false;
			}
			
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}

		return true;
	}
	
	public Map<String, Object> getDocument(int nbr) {
		if (!isLoggedIn())	return null;
		ApplicationContext appctx = getApplicationContext();
		
		Document document = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
		
		Map<String, Object> map = mapDocument(document);
		
		closeApplicationContext(appctx);
		return map;
	}
	
	public List<Map<String, Object>> getDocuments(DocumentType type) {
		if (!isLoggedIn())	return null;
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		ApplicationContext appctx = getApplicationContext();
		Document[] documents = (Document[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);
		
		for (Document d : documents) {
			if (d.getDocumentType() == type && d.getNumber() > 0) {
				Map<String, Object> map = mapDocument(d);
				list.add(map);
			}
		}
		
		closeApplicationContext(appctx);
		return list;
	}
	
	public List<Map<String, Object>> getDocuments() {
		if (!isLoggedIn())	return null;
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		Document[] vdocs = (Document[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);
			
		for (Document vdoc : vdocs) {
			if (vdoc.getNumber() >= 0) list.add(mapDocument(vdoc));
		}
		closeApplicationContext(appctx);
		
		Collections.sort(list, new NameComparator());
		
		return list;
		
	}
	
	public List<Map<String, Object>> getDocuments(String q) {
		if (!isLoggedIn())	return null;
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT virtualdocuments.id "
            	+ "FROM Documents virtualdocuments "
                +	"WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) "
                +   "AND virtualdocuments.organization_id=:orgId")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .list();
		
		Document[] vdocs = (Document[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);
			
		for (Document vdoc : vdocs) {
			if (matches.contains(vdoc.getId())) list.add(mapDocument(vdoc));
		}
		closeApplicationContext(appctx);
		
		Collections.sort(list, new NameComparator());
		
		return list;
	}
	
	public List<Map<String, Object>> getDocuments(DocumentType type, String q) {
		if (!isLoggedIn())	return null;
		
		ApplicationContext appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT virtualdocuments.id "
            	+ "FROM Documents virtualdocuments "
                +	"WHERE (LOWER(virtualdocuments.name) LIKE LOWER(:query)) "
                +   "AND virtualdocuments.organization_id=:orgId "
                +   "AND virtualdocuments.type = :type")
                .setParameter("query", q)
                .setParameter("orgId", appctx.getOrganizationId())
                .setParameter("type", type)
                .list();
		
		Document[] vdocs = (Document[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readAll(appctx, null);
			
		for (Document vdoc : vdocs) {
			if (matches.contains(vdoc.getId())) list.add(mapDocument(vdoc));
		}
		
		closeApplicationContext(appctx);
		
		Collections.sort(list, new NameComparator());
		
		return list;
	}
	
	public int isDocumentNumberAvailable(int nbr) {
		if (!isLoggedIn())	return 0;
		
		int proposedNumber = nbr;
		
		ApplicationContext appctx = getApplicationContext();
		Document vdoc = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, nbr);
		
		if (vdoc != null || nbr==0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).getNextAvailableNumber(appctx);
		}
		
		closeApplicationContext(appctx);
		return proposedNumber;
		
	}

	public boolean isDocumentNameAvailable(String name, int nbr) {
		if (!isLoggedIn())	return false;
		
		ApplicationContext appctx = getApplicationContext();
		
		List<Document> matches = new ArrayList<Document>();
		
		Document vdoc = (Document)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByName(appctx, name);
		
		closeApplicationContext(appctx);
		return (vdoc == null || vdoc.getNumber() == nbr ) ? true: false;
		
	}
	
	public Map<String, Object> makeNewDocument() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isDocumentNumberAvailable(0)));		
		response.put("active", "true");
		return response;
	}
}
