package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterManager;
import amadeus.branch.WaiterRole;
import amadeus.branch.impl.WaiterImpl;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.NaturalPersonPin;
import amadeus.tools.MathImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal,WebSessionRemote {


	@Override
	public List<Map<String, Object>> getWaiters() {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<>();
		for (Waiter obj : (Waiter[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readAll(appctx, null)) {
			list.add(mapWaiter(appctx, obj));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getWaiters(String q) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<>();
		// q is passed unchanged as the LIKE pattern, so the caller supplies any % or _ wildcards.
		// The match ignores case and is limited to the current organization.
		@SuppressWarnings("unchecked")
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
                    "SELECT waiters.id FROM Waiters waiters WHERE "
                    + "(LOWER(waiters.name) LIKE LOWER(:query)) AND "
                    + "waiters.organization_id=:orgId")
                    .setParameter("query", q)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();
		// All waiters are read and then filtered by the ids found above; each contains call scans
		// the id list.
		for (Waiter obj : (Waiter[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readAll(appctx, null)) {
			if (matches.contains(obj.getId())) {
				list.add(mapWaiter(appctx, obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
        
        @Override
        public int isWaiterNumberAvailable(int objNumber) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = objNumber;
		ApplicationContext	appctx = getApplicationContext();
		Waiter obj = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, objNumber);
		// Number 0 always asks for the next free number, so makeNewWaiter gets a proposal. A taken
		// number is replaced by the next free one.
		if (obj != null || objNumber == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isWaiterNameAvailable(String objName, int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext	appctx = getApplicationContext();
		Waiter obj = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByName(appctx, objName);
		closeApplicationContext(appctx);
		// A name is available when unused or when it already belongs to the record with number
		// nbr, so saving a record under its own name passes.
		return (obj == null || obj.getNumber() == nbr);
	}
	
	/**
	 * A null waiter yields an empty map. Numbers and flags are stored as strings. Image, role,
	 * profile and person keys appear only when set.
	 */
	private Map<String, Object> mapWaiter(ApplicationContext appctx, Waiter waiter) {
		Map<String, Object>	map = new HashMap<>();
		if (waiter!=null) {
			map.put("number", String.valueOf(waiter.getNumber()));
			map.put("name", waiter.getName());
			map.put("description", waiter.getDescription());
			map.put("active", waiter.isActive()?"true":"false");
			if (waiter.getImage()!=null) {
				map.put("image", waiter.getImage());
			}
			map.put("ismaster", waiter.isMasterWaiter()?"true":"false");
			if (waiter.getWaiterRole()!=null) {
				map.put("waiterrole.number", String.valueOf(waiter.getWaiterRole().getNumber()));
				map.put("waiterrole.name", waiter.getWaiterRole().getName());
			}
			if (waiter.getProfile()!=null) {
				map.put("profile.number", String.valueOf(waiter.getProfile().getNumber()));
				map.put("profile.name", waiter.getProfile().getName());
			}
			// getPerson is called up to three times with the context, so the context must still be
			// open here.
			if (waiter.getPerson(appctx)!=null) {
				map.put("person.number", String.valueOf(waiter.getPerson(appctx).getNumber()));
				map.put("person.name", waiter.getPerson(appctx).getName());
			}
			// Parameter values are copied as stored, not as Y/N.
			transferParameterFromWaiter(waiter, map, ParameterDefinition.WaiterDDSettings.WAITER_TAPSTER.name(), false);
			transferParameterFromWaiter(waiter, map, ParameterDefinition.WaiterDDSettings.WAITER_DRINKDISPENSER.name(), false);
			map.put("drawer", String.valueOf(waiter.getDrawerNumber()));
			map.put("provision.percent", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(waiter.getProvisionPercent()))));
		}
		return map;
	}
	
	/**
	 * With isBoolean, any value other than a case-insensitive "Y" becomes "N". Nothing is put when
	 * the waiter lacks the parameter.
	 */
	private void transferParameterFromWaiter(Waiter obj, Map<String, Object> map, String key, boolean isBoolean) {
		if (key!=null&&obj.getParameter(key)!=null) {
			if (isBoolean)
				map.put(key, "Y".equalsIgnoreCase(obj.getParameter(key).getValue())?"Y":"N");
			else
				map.put(key, obj.getParameter(key).getValue());
		}
	}

	@Override
	public Map<String, Object> makeNewWaiter() {
		Map<String, Object> response = new HashMap<>();
		// -1 marks the record as not yet saved; the real proposal is in proposedNumber.
		response.put("number", String.valueOf(-1));
		// Outside a login isWaiterNumberAvailable returns 0, so 0 is proposed.
		response.put("proposedNumber", String.valueOf(isWaiterNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveWaiter(Map<String, Object> waiter) {
		if (!isLoggedIn()) {
			return null;
		}
		Map<String, Object>	response = null;
		// "oldnbr" absent means a new waiter; otherwise it is the number the record had before
		// this edit, so a renumbered waiter is still found. A non-numeric oldnbr throws before the
		// context is opened.
		int	oldnbr = (waiter.get("oldnbr")!=null?Integer.valueOf((String)waiter.get("oldnbr")):-1);
		ApplicationContext 	appctx = getApplicationContext();
		Waiter w;
		if (oldnbr == -1) {
			w = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).newInstance(appctx);
		} else {
			w = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, oldnbr);
		}
		// If no waiter exists under oldnbr, nothing is saved and null is returned.
		if (w!=null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)waiter.get("number"));
			} catch (NumberFormatException exc) {
				// A missing or non-numeric number is stored as 0.
				nbr = 0;
			}
			w.setNumber(nbr);
			w.setName((String)waiter.get("name"));
			w.setDescription((String)waiter.get("description"));
			// No "image" key leaves the image unchanged; "-1" clears it.
			if (waiter.get("image")!=null) {
				if ("-1".equals(waiter.get("image"))) {
					w.setImage(null);
				} else {
					w.setImage((String)waiter.get("image"));
				}
			}
			w.setActive("true".equals(waiter.get("active")));
			((WaiterImpl)w).setMaster("true".equals(waiter.get("ismaster")));
			// These values are cast to Integer directly, unlike number and drawer, which arrive as
			// Strings.
			OperationsProfile profile = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, (Integer)waiter.get("profile"));
			// A profile whose id is 0 is treated like no profile and clears the link.
			if (profile!=null && profile.getId()!=0) {
				w.setProfile(profile);
			} else {
				w.setProfile(null);
			}
			WaiterRole waiterrole = (WaiterRole)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByNumber(appctx, (Integer)waiter.get("waiterrole"));
			// Role and person are only set, never cleared: an unknown or missing number keeps the
			// current link.
			if (waiterrole!=null) {
				w.setWaiterRole(waiterrole);
			}
			NaturalPerson person = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, (Integer)waiter.get("person"));
			if (person!=null) {
				w.setPerson(person);
			}
			// Parameter Tapster
			transferParameterToWaiter(waiter, w, ParameterDefinition.WaiterDDSettings.WAITER_TAPSTER.name());
			// Parameter DrinkDispenser
			transferParameterToWaiter(waiter, w, ParameterDefinition.WaiterDDSettings.WAITER_DRINKDISPENSER.name());
			int drawer;
			try {
				drawer = Integer.valueOf((String)waiter.get("drawer"));
			} catch (NumberFormatException exc) {
				// A missing or non-numeric drawer is stored as -1.
				drawer = -1;
			}
			w.setDrawerNumber(drawer);
			// Converts the percent from double to the long form used for storage; mapWaiter
			// converts it back.
			w.setProvisionPercent(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String)waiter.get("provision.percent")))));
			// Save
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).save(appctx, w);
			// The response is built inside the transaction, before the commit.
			response = mapWaiter(appctx, w);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}
	
	/**
	 * A parameter is added only when its key is in the map; an absent key leaves any stored
	 * parameter as it is.
	 */
	private void transferParameterToWaiter(Map<String, Object> waiter, Waiter obj, String key) {
		if (waiter.get(key)!=null) {
			Parameter p = obj.makeParameter();
			p.setName(key);
			p.setValue((String)waiter.get(key));
			obj.addParameter(p);
		}
	}

	@Override
	public boolean deleteWaiter(int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext	appctx = getApplicationContext();
		try {
			Waiter obj = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, nbr);
			// Deleting a number that does not exist counts as success.
			if (obj==null) {
				return true;
			}
			@SuppressWarnings("unchecked")
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
						"SELECT DISTINCT(tabledata.waiter_id) FROM TableData tabledata "
							+ " WHERE (tabledata.waiter_id = :id) AND "
							+ " (tabledata.organization_id = :orgId)")
						.setParameter("id", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
			// A waiter referenced in TableData is kept only if TableDataArchive also references
			// it; a waiter referenced in TableData alone is still deleted.
			if (!matches.isEmpty()) {
				@SuppressWarnings("unchecked")
				List<Integer> matches2 = appctx.getPersistencySession().createNativeQuery(
						"SELECT DISTINCT(tabledata.waiter_id) FROM TableDataArchive tabledata "
							+ " WHERE (tabledata.waiter_id = :id) AND "
							+ " (tabledata.organization_id = :orgId)")
						.setParameter("id", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
				if (!matches2.isEmpty()) {
					return false;
				}
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
	
	@Override
	public Map<String, Object> getNaturalPerson(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		NaturalPerson obj = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapNaturalPerson(obj);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getNaturalPersons() {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<>();
		for (NaturalPerson obj : (NaturalPerson[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readAll(appctx, null)) {
			// Persons with a nonzero source number are left out of the full list, but the search
			// below does not filter on it.
			if (obj.getSourceNumber()==null||obj.getSourceNumber().intValue()==0) {
				list.add(mapNaturalPerson(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getNaturalPersons(String q) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<>();
		// Same case-insensitive LIKE search as for waiters; the caller supplies the wildcards.
		@SuppressWarnings("unchecked")
		List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
                    "SELECT persons.id FROM NaturalPersons persons WHERE "
                    + "(LOWER(persons.name) LIKE LOWER(:query)) AND "
                    + "persons.organization_id=:orgId")
                    .setParameter("query", q)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();
		for (NaturalPerson obj : (NaturalPerson[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readAll(appctx, null)) {
			if (matches.contains(obj.getId())) {
				list.add(mapNaturalPerson(obj));
			}
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}
	
	/**
	 * A null person yields an empty map; lastname is always put, even when null.
	 */
	private Map<String, Object> mapNaturalPerson(NaturalPerson person) {
		Map<String, Object>	map = new HashMap<>();
		if (person!=null) {
			map.put("number", String.valueOf(person.getNumber()));
			map.put("name", person.getName());
			map.put("description", person.getDescription());
			map.put("active", person.isActive()?"true":"false");
			if (person.getImage()!=null) {
				map.put("image", person.getImage());
			}
			if (person.getFirstName()!=null) {
				map.put("firstname", person.getFirstName());
			}
			if (person.getMiddleName()!=null) {
				map.put("middlename", person.getMiddleName());
			}
			map.put("lastname", person.getLastName());
			List<String> pintypes = new ArrayList<>();
			for (NaturalPersonPin pin : person.getPins()) {
				pintypes.add(pin.getType());
			}
			map.put("pintypes", pintypes);
		}
		return map;
	}
        
        @Override
        public int isNaturalPersonNumberAvailable(int objNumber) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = objNumber;
		ApplicationContext	appctx = getApplicationContext();
		NaturalPerson obj = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, objNumber);
		// Same rule as for waiters: 0 or a taken number yields the next free number.
		if (obj != null || objNumber == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isNaturalPersonNameAvailable(String objName, int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext	appctx = getApplicationContext();
		NaturalPerson obj = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByName(appctx, objName);
		closeApplicationContext(appctx);
		// The own-record exception works as in isWaiterNameAvailable.
		return (obj == null || obj.getNumber() == nbr);
	}
	
	@Override
	public boolean isNaturalPersonPinAvailable(String pin) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext	appctx = getApplicationContext();
		WaiterManager wm = (WaiterManager)ApplicationController.getInstance().getBusinessService(appctx, "WaiterManager");
		boolean isAvailable = wm.isPinAvailable(appctx, pin);
		closeApplicationContext(appctx);
		return isAvailable;
	}

	@Override
	public Map<String, Object> makeNewNaturalPerson() {
		Map<String, Object> response = new HashMap<>();
		response.put("number", String.valueOf(-1));
		// Without login the proposal is 0.
		response.put("proposedNumber", String.valueOf(isNaturalPersonNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public boolean deleteNaturalPerson(int nbr) {
		if (!isLoggedIn()) {
			return false;
		}
		ApplicationContext	appctx = getApplicationContext();
		try {
			NaturalPerson obj = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, nbr);
			// A missing person counts as already deleted.
			if (obj==null) {
				return true;
			}
			@SuppressWarnings("unchecked")
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
						"SELECT DISTINCT(tabledata.waiter_id) FROM TableData tabledata "
							+ " WHERE (tabledata.waiterperson_id = :id OR tabledata.masterwaiterperson_id = :id) AND "
							+ " (tabledata.organization_id = :orgId)")
						.setParameter("id", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
			// A person still referenced as waiter person or master waiter person in TableData is
			// not deleted, and false is returned.
			if (!matches.isEmpty()) {
				return false;
			}
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}
		return true;
	}
        
        @Override
	public Map<String, Object> saveNaturalPerson(Map<String, Object> person) {
		if (!isLoggedIn()) {
			return null;
		}
		Map<String, Object>	response = null;
		// -1 or an absent oldnbr creates a new person; an unknown oldnbr returns null without
		// saving.
		int	oldnbr = (person.get("oldnbr")!=null?Integer.valueOf((String)person.get("oldnbr")):-1);
		ApplicationContext 	appctx = getApplicationContext();
		NaturalPerson obj;
		if (oldnbr == -1) {
			obj = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).newInstance(appctx);;
		} else {
			obj = (NaturalPerson)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, oldnbr);
		}
		if (obj != null) {
			int nbr;
			try {
				nbr = Integer.valueOf((String)person.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)person.get("name"));
			obj.setDescription((String)person.get("description"));
			if (person.get("image")!=null) {
				if ("-1".equals(person.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String)person.get("image"));
				}
			}
			obj.setActive("true".equals(person.get("active")));	
			// Absent first or middle names keep their stored values; lastname is always
			// overwritten.
			if (person.get("firstname")!=null) {
				obj.setFirstName((String)person.get("firstname"));
			}
			if (person.get("middlename")!=null) {
				obj.setMiddleName((String)person.get("middlename"));
			}
			obj.setLastName((String)person.get("lastname"));	
					
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).save(appctx, obj);
			// Now manage pins
			NaturalPersonPin[] pins = obj.getPins();
			List<String>	pintypes = new ArrayList<>();
			// Slots pintype_0 to pintype_15 are read; a slot with a higher index is ignored. A
			// slot with a type but a blank or missing pin keeps any stored pin of that type,
			// because the type still goes into pintypes and escapes the delete below.
			for (int i = 0; i < 16; i++) {
				String pintype = (String)person.get("pintype_"+i);
				String pin     = (String)person.get("pin_"+i);
				if (pintype!=null) {
					if (pin!=null && StringUtils.trimToNull(pin)!=null) {
						boolean isIn = false;
						for (NaturalPersonPin p : pins) {
							// An existing pin matches on type ignoring case, and only the first
							// match is updated.
							if (p.getType().equalsIgnoreCase(pintype)) {
								isIn = true;
								p.setPin(pin);
								break;
							}							
						}
						if (!isIn) {
							obj.addPin(pintype, pin);
						}							
					}
					pintypes.add(pintype);
				}
			}
			// Save person to persist it
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).save(appctx, obj);
			// Now delete obsolete pins
			for (NaturalPersonPin pin : pins) {
				if (!pintypes.contains(pin.getType())) {
					appctx.getPersistencySession().createNativeQuery(
                    		"DELETE FROM NaturalPersonPins WHERE organization_id = :orgId AND person_id = :personId AND type = :type")
                    			.setParameter("orgId", appctx.getOrganizationId())
                    			.setParameter("personId", obj.getId())
                    			.setParameter("type", pin.getType())
                    			.executeUpdate();
				}
			}			
			// End transaction
			response = mapNaturalPerson(obj);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		return response;
	}

	@Override
	public Map<String, Object> getOperationsProfile(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		OperationsProfile obj = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, nbr);
		Map<String, Object> map = mapOperationsProfile(obj);
		closeApplicationContext(appctx);
		return map;
	}

	@Override
	public List<Map<String, Object>> getOperationsProfiles() {
		if (!isLoggedIn()) {
			return null;
		}
		ApplicationContext	appctx = getApplicationContext();
		List<Map<String, Object>> list = new ArrayList<>();
		for (OperationsProfile obj : (OperationsProfile[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readAll(appctx, null)) {
			list.add(mapOperationsProfile(obj));
		}
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
	}

	
}
