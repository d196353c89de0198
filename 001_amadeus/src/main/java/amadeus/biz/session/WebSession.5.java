package amadeus.biz.session;
import amadeus.biz.interpreter.impl.TerminalCommandHandler;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.AcfInstance;
import amadeus.branch.AmadeusSession;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.branch.TerminalLoginMode;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterLoginMode;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.mapping.PersistentMap;
import amadeus.mapping.impl.PersistentMapManagerImpl;
import amadeus.types.strategies.ConnectionStrategy;
import amadeus.types.strategies.ConnectionStrategyManager;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.TerminalTypeManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal,  WebSessionRemote {

	@Override
	public List<Map<String, Object>> getConnectionStrategies() {
		if (!isLoggedIn()) {
			return null;
		}

		List<Map<String, Object>> list = new ArrayList<>();

		ApplicationContext appctx = getApplicationContext();

		ConnectionStrategy[] strategies = ((ConnectionStrategyManager) ApplicationController.getInstance().getBusinessService(appctx, "ConnectionStrategyManager")).getConnectionStrategies(appctx);
		for (ConnectionStrategy strategy: strategies) {
			Map<String, Object> map = new HashMap<>();
			map.put("number", String.valueOf(strategy.getNumber()));
			map.put("name", strategy.getName());
			list.add(map);
		}

		closeApplicationContext(appctx);

		return list;
	}
	
	@Override
	public Map<String, Object> getDrinkDispenser(int nbr) {
		if (!isLoggedIn()) {
			return null;
		}

		Map<String, Object> t;
		ApplicationContext appctx = getApplicationContext();

		Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
		if (terminal.getTerminalType().isDrinkDispenser()) {
			t = mapDrinkDispenser(appctx, terminal);
		} else {
			t = new HashMap<String, Object>();
		}

		closeApplicationContext(appctx);
		return t;

	}
	
	@Override
	public List<Map<String, Object>> getDrinkDispensers() {
		if (!isLoggedIn()) {
			return null;
		}

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> ts = new ArrayList<Map<String, Object>>();

		Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
		for (Terminal terminal : terminals) {
			if (terminal.getTerminalType().isDrinkDispenser()) {
				ts.add(mapDrinkDispenser(appctx, terminal));
			}
		}

		closeApplicationContext(appctx);

		Collections.sort(ts, new NameComparator());

		return ts;
	}

	@Override
	public List<Map<String, Object>> getDrinkDispensers(String query) {
		if (!isLoggedIn()) {
			return null;
		}

		ApplicationContext appctx = getApplicationContext();

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT terminals.id FROM Terminals terminals WHERE (LOWER(terminals.name) LIKE LOWER(:query)) AND terminals.organization_id=:orgId").setParameter("query", query).setParameter("orgId", appctx.getOrganizationId()).list();

		Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
		for (Terminal terminal : terminals) {
			if (matches.contains(terminal.getId()) && terminal.getTerminalType().isDrinkDispenser()) {
				list.add(mapDrinkDispenser(appctx, terminal));
			}
		}
		closeApplicationContext(appctx);

		Collections.sort(list, new NameComparator());

		return list;
	}
	
	@Override
	public int isDrinkDispenserNumberAvailable(int number) {
		if (!isLoggedIn()) {
			return 0;
		}
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, number);
		if (terminal != null || number==0) {
			proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);

		return proposedNumber;
	}
	
	@Override
	public boolean isDrinkDispenserNameAvailable(String name, int myNbr) {
		if (!isLoggedIn()) {
			return false;
		}

		ApplicationContext appctx = getApplicationContext();
		Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return terminal == null || terminal.getNumber() == myNbr;
	}

	@Override
	public Map<String, Object> makeNewDrinkDispenser() {
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isTerminalNumberAvailable(0)));
		response.put("active", "true");

		return response;
	}

	@Override
	public boolean deleteDrinkDispenser(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		try {
			final Terminal obj = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);

			if (obj == null) {  // terminal is not existing => we accept this
				return true;
			}

			List matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sess.id) FROM AmadeusSessions sess  WHERE (sess.terminal_id = :terminalId OR (sess.terminalalias_id = :terminalId)) AND (sess.organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM Terminals WHERE (alias_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			}
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			}
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
			}

			if (!matches.isEmpty()) {
				return false;
			}

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).delete(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		} finally {
			closeApplicationContext(appctx);
		}

		return true;
	}

	@Override
	public Map<String, Object> saveDrinkDispenser(Map<String, Object> drinkdispenser) {
		Map<String, Object> response = null;
		int oldnbr = drinkdispenser.get("oldnbr") != null ? Integer.valueOf((String) drinkdispenser.get("oldnbr")) : -1;
		ApplicationContext appctx = getApplicationContext();
		Terminal obj;
		if (oldnbr==-1) {
			obj = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).newInstance(appctx);
		} else {
			obj = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, oldnbr);
		}

		if (obj != null) {
			//number
			int nbr;
			try {
				nbr = Integer.valueOf((String) drinkdispenser.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String) drinkdispenser.get("name"));
			obj.setDescription((String) drinkdispenser.get("description"));
			if (drinkdispenser.get("image") != null) {
				if ("-1".equals(drinkdispenser.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String) drinkdispenser.get("image"));
				}
			}
			obj.setActive("true".equals(drinkdispenser.get("active")));

			String serialnumber = StringUtils.trimToNull((String) drinkdispenser.get("serialnumber"));
			obj.setSerialNumber(serialnumber);

			//terminaltype
			Integer terminalType = 0;
			try {
				terminalType = Integer.valueOf((String) drinkdispenser.get("terminaltype"));
			} catch (NumberFormatException nfe) {
			}
			TerminalType tt = ((TerminalTypeManager) ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readByNumber(appctx, terminalType);
			obj.setTerminalType(tt);

			//acf
			Integer acf = 0;
			try {
				acf = Integer.valueOf((String) drinkdispenser.get("acf"));
			} catch (NumberFormatException nfe) {
			}
			AcfInstance a = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
			obj.setAcf(a);

			//profile
			Integer profile = 0;
			try {
				profile = Integer.valueOf((String) drinkdispenser.get("profile"));
			} catch (NumberFormatException nfe) {
			}
			OperationsProfile op = (OperationsProfile) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, profile);
			obj.setProfile(op);

			//TerminalLoginMode
			TerminalLoginMode tlm = TerminalLoginMode.AUTO;
			try {
				tlm = TerminalLoginMode.valueOf((String) drinkdispenser.get("terminalloginmode"));
			} catch (IllegalArgumentException iae) {
			}
			obj.setTerminalLoginMode(tlm);

			//WaiterLoginMode
			WaiterLoginMode wlm = WaiterLoginMode.PIN;
			try {
				wlm = WaiterLoginMode.valueOf((String) drinkdispenser.get("waiterloginmode"));
			} catch (IllegalArgumentException iae) {
			}
			obj.setWaiterLoginMode(wlm);

			//waiter
			Integer waiter = 0;
			try {
				waiter = Integer.valueOf((String) drinkdispenser.get("waiter"));
			} catch (NumberFormatException nfe) {
			}
			Waiter w = (Waiter) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, waiter);
			obj.setWaiter(w);

			//alias
			Integer alias = 0;
			try {
				alias = Integer.valueOf((String) drinkdispenser.get("alias"));
			} catch (NumberFormatException nfe) {
			}

			Terminal t = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, alias);
			obj.setAlias(t == null || t.getId() == 0 ? null : t);

			//infrastructure config
			StringBuilder config = new StringBuilder();
			config.append("<config>");
			if ("IP".equalsIgnoreCase((String) drinkdispenser.get("connection.type"))) {
				config.append("<device type=\"IP\">");
				config.append("<type>IP</type>");
				config.append("<name>" + (String) drinkdispenser.get("connection.ipaddr")  + "</name>");
				config.append("<port>" + (String) drinkdispenser.get("connection.ipport")  +"</port>");
				config.append("</device>");
			} else { //Serial 
				config.append("<device type=\"SERIAL\">");
				config.append("<type>SERIAL</type>");
				config.append("<name>" + (String) drinkdispenser.get("connection.serialport") + "</name>");
				config.append("<baud>" + (String) drinkdispenser.get("connection.serialbaud") + "</baud>");
				config.append("</device>");
			}
			//add all specials
			if (tt.getName().equalsIgnoreCase("E-Protokoll-WMF")) {
				config.append("<ddspecials>");
				config.append("<bcc>" +  drinkdispenser.get("DD_BCC") + "</bcc>");
				config.append("<withwaiter>" +  drinkdispenser.get("DD_WITHWAITER") + "</withwaiter>");
				config.append("<waiternumber>" +  (drinkdispenser.get("DD_WAITERNUMBER")==null ? "3" : drinkdispenser.get("DD_WAITERNUMBER")) + "</waiternumber>");
				config.append("</ddspecials>");
			}
			config.append("</config>");
			obj.setInfrastructureConfig(config.toString());

			//add waiter map
			try {
				int waiterMapId = StringUtils.trimToNull((String) drinkdispenser.get("waitermap.id")) != null ? Integer.valueOf((String) drinkdispenser.get("waitermap.id")) : 0; 				PersistentMap waiterMap;
				if (waiterMapId != 0) {
					waiterMap = PersistentMapManagerImpl.getInstance().getMap(appctx, waiterMapId); 
					if (waiterMap == null) {
						waiterMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
					}
				} else { 
					waiterMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
				}
				waiterMap.clear();
				unwrapPersistentMap((String) drinkdispenser.get("waitermap"), waiterMap);
				PersistentMapManagerImpl.getInstance().saveMap(appctx, waiterMap);
				Parameter p = obj.makeParameter();
				p.setName(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name());
				p.setValue(String.valueOf(waiterMap.getId()));
				obj.addParameter(p);
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			//add article map
			try {
				int articleMapId = StringUtils.trimToNull((String) drinkdispenser.get("articlemap.id")) != null ? Integer.valueOf((String) drinkdispenser.get("articlemap.id")) : 0; 				PersistentMap articleMap;
				if (articleMapId != 0) {
					articleMap = PersistentMapManagerImpl.getInstance().getMap(appctx, articleMapId); 
					if (articleMap == null) {
						articleMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
					}
				} else { 
					articleMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
				}
				articleMap.clear();
				unwrapPersistentMap((String) drinkdispenser.get("articlemap"), articleMap);
				PersistentMapManagerImpl.getInstance().saveMap(appctx, articleMap);
				Parameter p = obj.makeParameter();
				p.setName(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name());
				p.setValue(String.valueOf(articleMap.getId()));
				obj.addParameter(p);
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_PRINT_DEBIT_SLIP.name());
			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_USE_WAITERS.name());
			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_USE_TABLE.name());
			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_SALES.name());
			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_CREDITS.name());
			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_USE_MULTIPLICATOR.name());
			transferParameterToDrinkDispenser(drinkdispenser, obj, ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name());
			if (StringUtils.trimToNull(obj.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name()).getValue()) == null) {
				obj.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name()).setValue("0");
			}

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, obj);
			response = mapDrinkDispenser(appctx, obj);

			AmadeusSession sess = AmadeusSessionManagerImpl.getInstance().getSession(appctx, obj); 
			if (sess != null) {
				((TerminalCommandHandler)TerminalCommandHandler.getInstance()).sendDDInit(appctx, obj);
			}

			appctx.getPersistencySession().commitTransaction();
		}

		closeApplicationContext(appctx);
		return response;
	}
	
	private void transferParameterToDrinkDispenser(Map<String, Object> map, Terminal obj, String key) {
		if (map.get(key) != null) {
			Parameter p = obj.makeParameter();
			p.setName(key);
			p.setValue((String) map.get(key));
			obj.addParameter(p);
		}
	}


}
