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

public class WebSession  extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	@Override
	public List<Map<String, Object>> getWaiters(String q) {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		@SuppressWarnings("unchecked")
		List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT waiters.id FROM Waiters waiters " +
									"WHERE (LOWER(waiters.name) LIKE LOWER(:query)) " +
									"AND waiters.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		Waiter[] waiters = (Waiter[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readAll(appctx, null);
		for (Waiter obj : waiters) {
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
		if (!isLoggedIn()) return 0;

		int proposedNumber = objNumber;
		ApplicationContext appctx = getApplicationContext();
		
		Waiter obj = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, objNumber);
		if (obj != null || objNumber == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).getNextAvailableNumber(appctx);
		}
		
		closeApplicationContext(appctx);
		
		return proposedNumber;
	}	

	@Override
	public boolean isWaiterNameAvailable(String objName, int nbr) {
		if (!isLoggedIn()) return false;

		ApplicationContext appctx = getApplicationContext();
		
		Waiter obj = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByName(appctx, objName);

		closeApplicationContext(appctx);
		
		return obj == null || obj.getNumber() == nbr;
	}

	private Map<String, Object> mapWaiter(ApplicationContext appctx, Waiter waiter) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (waiter != null) {

			map.put("number", String.valueOf(waiter.getNumber()));
			map.put("name", waiter.getName());
			map.put("description", waiter.getDescription());
			map.put("active", (waiter.isActive() ? "true" : "false"));
			if (waiter.getImage() != null)
				map.put("image", waiter.getImage());
			map.put("ismaster", (waiter.isMasterWaiter() ? "true" : "false"));
			if (waiter.getWaiterRole() != null) {
				map.put("waiterrole.number", String.valueOf(waiter.getWaiterRole().getNumber()));
				map.put("waiterrole.name", waiter.getWaiterRole().getName()); 
			}
			if (waiter.getProfile() != null) {
				map.put("profile.number", String.valueOf(waiter.getProfile().getNumber()));
				map.put("profile.name", waiter.getProfile().getName()); 
			}
			if (waiter.getPerson(appctx) != null) {
				map.put("person.number", String.valueOf(waiter.getPerson(appctx).getNumber()));
				map.put("person.name", waiter.getPerson(appctx).getName()); 
			}

			transferParameterFromWaiter(waiter, map, ParameterDefinition.WaiterDDSettings.WAITER_TAPSTER.name(), false);
			transferParameterFromWaiter(waiter, map, ParameterDefinition.WaiterDDSettings.WAITER_DRINKDISPENSER.name(), false);

			map.put("drawer", String.valueOf(waiter.getDrawerNumber()));

			map.put("provision.percent", formatDouble(MathImpl.getInstance().convert(appctx, Long.valueOf(waiter.getProvisionPercent()))));

		}

		return map;
	}

	private void transferParameterFromWaiter(Waiter obj, Map<String, Object> map, String key, boolean isBoolean) {
		if (key != null) {
			if (obj.getParameter(key) != null) {
				if (isBoolean) {
					map.put(key,  "Y".equalsIgnoreCase(obj.getParameter(key).getValue()) ? "Y" : "N");
				} else {
					map.put(key, obj.getParameter(key).getValue());
				}
			}
		}
	}	

	@Override
	public Map<String, Object> makeNewWaiter() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isWaiterNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public Map<String, Object> saveWaiter(Map<String, Object> waiter) {
		Map<String, Object> response = null;

		int oldnbr = waiter.get("oldnbr") != null ? Integer.valueOf((String) waiter.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();

		Waiter w;
		if (oldnbr == -1) {
			w = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).newInstance(appctx);
		} else {
			w = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, oldnbr);
		}

		if (w != null) {

			int nbr;
			try {
				nbr = Integer.valueOf((String) waiter.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}

			w.setNumber(nbr);
			w.setName((String) waiter.get("name"));
			w.setDescription((String) waiter.get("description"));
			if (waiter.get("image") != null)
				if ("-1".equals(waiter.get("image"))) {
					w.setImage(null);
				} else {
					w.setImage((String) waiter.get("image"));
				}

			w.setActive("true".equals(waiter.get("active")));

			((WaiterImpl) w).setMaster("true".equals(waiter.get("ismaster")));
			
			OperationsProfile profile = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, (Integer) waiter.get("profile"));
			if (profile != null && profile.getId() != 0) {
				w.setProfile(profile);
			} else {
				w.setProfile(null);
			}

			WaiterRole waiterrole = (WaiterRole) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterRoleDao")).readByNumber(appctx, (Integer) waiter.get("waiterrole"));
			if (waiterrole != null) {
				w.setWaiterRole(waiterrole);
			}

			NaturalPerson person = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, (Integer) waiter.get("person"));
			if (person != null) {
				w.setPerson(person);
			}

			transferParameterToWaiter(waiter, w, ParameterDefinition.WaiterDDSettings.WAITER_TAPSTER.name());
			transferParameterToWaiter(waiter, w, ParameterDefinition.WaiterDDSettings.WAITER_DRINKDISPENSER.name());

			int drawer;
			try {
				drawer = Integer.valueOf((String) waiter.get("drawer"));
			} catch (NumberFormatException exc) {
				drawer = -1;
			}

			w.setDrawerNumber(drawer);
			
			w.setProvisionPercent(MathImpl.getInstance().convert(appctx, Double.valueOf(parseDouble((String) waiter.get("provision.percent")))));

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).save(appctx, w);
			response = mapWaiter(appctx, w);
			appctx.getPersistencySession().commitTransaction();
		}

		closeApplicationContext(appctx);

		return response;
	}

	private void transferParameterToWaiter(Map<String, Object> waiter, Waiter obj, String key) {
		if (waiter.get(key) != null) {
			Parameter p = obj.makeParameter();
			p.setName(key);
			p.setValue((String) waiter.get(key));
			obj.addParameter(p);
		}
	}

	@Override
	public boolean deleteWaiter(int nbr) {
		ApplicationContext appctx = getApplicationContext();

		try {

			Waiter obj = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, nbr);
			if (obj == null)
				return true;

			@SuppressWarnings("unchecked")
			List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT DISTINCT(tabledata.waiter_id) FROM TableData tabledata " +
					" WHERE (tabledata.waiter_id = :id)" +
					" AND (tabledata.organization_id = :orgId)")
					.setParameter("id", obj.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			if (!matches.isEmpty())
				return false;
	
			@SuppressWarnings("unchecked")
			List<Integer> matchesArchive = appctx.getPersistencySession()
				.createNativeQuery("SELECT DISTINCT(tabledata.waiter_id) FROM TableDataArchive tabledata " +
					" WHERE (tabledata.waiter_id = :id)" +
					" AND (tabledata.organization_id = :orgId)")
					.setParameter("id", obj.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			if (!matchesArchive.isEmpty())
				return false;
	
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();

		} finally {

			closeApplicationContext(appctx);

		}

		return true;
	}

	@Override
	public Map<String, Object> getNaturalPerson(int nbr) {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		NaturalPerson obj = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, nbr);

		Map<String, Object> map = mapNaturalPerson(obj);

		closeApplicationContext(appctx);

		return map;
	}

	@Override
	public List<Map<String, Object>> getNaturalPersons() {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		NaturalPerson[] persons = (NaturalPerson[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readAll(appctx, null);
		for (NaturalPerson obj : persons) {
			if (obj.getSourceNumber() == null || obj.getSourceNumber() == 0) {
				list.add(mapNaturalPerson(obj));
			}
		}

		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}

	@Override
	public List<Map<String, Object>> getNaturalPersons(String q) {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		@SuppressWarnings("unchecked")
		List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT persons.id FROM NaturalPersons persons " +
									"WHERE (LOWER(persons.name) LIKE LOWER(:query)) " +
									"AND persons.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		NaturalPerson[] persons = (NaturalPerson[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readAll(appctx, null);
		for (NaturalPerson obj : persons) {
			if (matches.contains(obj.getId())) {
				list.add(mapNaturalPerson(obj));
			}
		}

		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}

	private Map<String, Object> mapNaturalPerson(NaturalPerson person) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (person != null) {

			map.put("number", String.valueOf(person.getNumber()));
			map.put("name", person.getName());
			map.put("description", person.getDescription());
			map.put("active", (person.isActive() ? "true" : "false"));
			if (person.getImage() != null)
				map.put("image", person.getImage());
			
			if (person.getFirstName() != null)
				map.put("firstname", person.getFirstName());
			if (person.getMiddleName() != null)
				map.put("middlename", person.getMiddleName());
			map.put("lastname", person.getLastName());
				
			List<String> pintypes = new ArrayList<String>();
			for (NaturalPersonPin pin : person.getPins()) {
				pintypes.add(pin.getType());
			}
			map.put("pintypes", pintypes);

		}

		return map;
	}

	@Override
	public int isNaturalPersonNumberAvailable(int objNumber) {
		if (!isLoggedIn()) return 0;

		int proposedNumber = objNumber;
		ApplicationContext appctx = getApplicationContext();
		
		NaturalPerson obj = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, objNumber);
		if (obj != null || objNumber == 0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).getNextAvailableNumber(appctx);
		}
		
		closeApplicationContext(appctx);
		
		return proposedNumber;
	}	

	@Override
	public boolean isNaturalPersonNameAvailable(String objName, int nbr) {
		if (!isLoggedIn()) return false;

		ApplicationContext appctx = getApplicationContext();
		
		NaturalPerson obj = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByName(appctx, objName);

		closeApplicationContext(appctx);
		
		return obj == null || obj.getNumber() == nbr;
	}

	@Override
	public boolean isNaturalPersonPinAvailable(String pin) {
		ApplicationContext appctx = getApplicationContext();

		WaiterManager wm = (WaiterManager) ApplicationController.getInstance().getBusinessService(appctx, "WaiterManager");
		boolean isAvailable = wm.isPinAvailable(appctx, pin);

		closeApplicationContext(appctx);

		return isAvailable;
	}	

	@Override
	public Map<String, Object> makeNewNaturalPerson() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isNaturalPersonNumberAvailable(0)));
		response.put("active", "true");
		return response;
	}

	@Override
	public boolean deleteNaturalPerson(int nbr) {
		ApplicationContext appctx = getApplicationContext();

		try {

			NaturalPerson obj = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, nbr);
			if (obj == null)
				return true;

			@SuppressWarnings("unchecked")
			List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT DISTINCT(tabledata.waiter_id) FROM TableData tabledata " +
					" WHERE (tabledata.waiterperson_id = :id OR tabledata.masterwaiterperson_id = :id)" +
					" AND (tabledata.organization_id = :orgId)")
					.setParameter("id", obj.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			if (!matches.isEmpty())
				return false;
	
			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();

		} finally {

			closeApplicationContext(appctx);

		}

		return true;
	}

	@Override
	public Map<String, Object> saveNaturalPerson(Map<String, Object> person) {
		Map<String, Object> response = null;

		int oldnbr = person.get("oldnbr") != null ? Integer.valueOf((String) person.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();

		NaturalPerson obj;
		if (oldnbr == -1) {
			obj = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).newInstance(appctx);
		} else {
			obj = (NaturalPerson) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).readByNumber(appctx, oldnbr);
		}

		if (obj != null) {

			int nbr;
			try {
				nbr = Integer.valueOf((String) person.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}

			obj.setNumber(nbr);
			obj.setName((String) person.get("name"));
			obj.setDescription((String) person.get("description"));
			if (person.get("image") != null)
				if ("-1".equals(person.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String) person.get("image"));
				}

			obj.setActive("true".equals(person.get("active")));
			
			if (person.get("firstname") != null)
				obj.setFirstName((String) person.get("firstname"));
			if (person.get("middlename") != null)
				obj.setMiddleName((String) person.get("middlename"));
			obj.setLastName((String) person.get("lastname"));
			

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).save(appctx, obj);

			NaturalPersonPin[] pins = obj.getPins();
			
			// update or add the submitted pins and remember which pin types were sent
			List<String> pintypes = new ArrayList<String>();
			for (int i = 0; i < 16; i++) {
				String pintype = (String) person.get("pintype_" + i);
				String pin = (String) person.get("pin_" + i);
				if (pintype != null) {
					if (pin != null && StringUtils.trimToNull(pin) != null) {
						boolean isIn = false;
						for (NaturalPersonPin p : pins) {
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

			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "NaturalPersonDao")).save(appctx, obj);

			// remove stored pins whose type was not submitted
			for (NaturalPersonPin pin : pins) {
				if (!pintypes.contains(pin.getType())) {
					appctx.getPersistencySession()
						.createNativeQuery("DELETE FROM NaturalPersonPins WHERE organization_id = :orgId AND person_id = :personId AND type = :type")
						.setParameter("orgId", appctx.getOrganizationId())
						.setParameter("personId", obj.getId())
						.setParameter("type", pin.getType())
						.executeUpdate();
				}
			}

			response = mapNaturalPerson(obj);

			appctx.getPersistencySession().commitTransaction();
		}

		closeApplicationContext(appctx);

		return response;
	}

	@Override
	public Map<String, Object> getOperationsProfile(int nbr) {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		OperationsProfile obj = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, nbr);

		Map<String, Object> map = mapOperationsProfile(obj);

		closeApplicationContext(appctx);

		return map;
	}

	@Override
	public List<Map<String, Object>> getOperationsProfiles() {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		OperationsProfile[] profiles = (OperationsProfile[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readAll(appctx, null);
		for (OperationsProfile obj : profiles) {
			list.add(mapOperationsProfile(obj));
		}

		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}

	@Override
	public List<Map<String, Object>> getOperationsProfiles(String q) {
		if (!isLoggedIn()) return null;

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		@SuppressWarnings("unchecked")
		List<Integer> matches = appctx.getPersistencySession()
				.createNativeQuery("SELECT profiles.id FROM OperationsProfiles profiles " +
									"WHERE (LOWER(profiles.name) LIKE LOWER(:query)) " +
									"AND profiles.organization_id=:orgId")
				.setParameter("query", q)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		OperationsProfile[] profiles = (OperationsProfile[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readAll(appctx, null);
		for (OperationsProfile obj : profiles) {
			if (matches.contains(obj.getId())) {
				list.add(mapOperationsProfile(obj));
			}
		}

		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}

}
