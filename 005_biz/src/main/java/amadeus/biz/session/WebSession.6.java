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
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.TerminalTypeManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.crypto.SecretKey;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	private SecretKey key;
	
	/**
	 * Translates GUI parameters into Drink Dispenser related parameters
	 * and saves the drink dispenser.
	 * 
	 * @param drinkdispenser
	 */
	@Override
	public Map<String, Object> saveDrinkDispenser(Map<String, Object> drinkdispenser) {
		if (!isLoggedIn()) return null;
		Map<String, Object> response = null;
		// "oldnbr" is the terminal number before editing; when it is absent, -1 marks a new
		// terminal.
		int oldnbr = (drinkdispenser.get("oldnbr") != null ? Integer.valueOf((String)drinkdispenser.get("oldnbr")) : -1);
		
	    ApplicationContext appctx = getApplicationContext();
	    
	    // Read terminal or create a new one
	    Terminal terminal;
	    
	    if (oldnbr == -1) {
	    	terminal = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).newInstance(appctx);
	    } else {
	    	terminal = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, oldnbr);
	    }
	    
	    // If no terminal with the old number exists, nothing is saved and null is returned.
	    if (terminal != null) {
	    	
	    	// Set number
	    	int nbr;
	    	// A non-numeric number is stored as 0 rather than rejecting the request.
	    	try {
	    		nbr = Integer.valueOf((String)drinkdispenser.get("number"));
	    	} catch (NumberFormatException exc) {
	    		nbr = 0;
	    	}
	    	terminal.setNumber(nbr);
	    	
	    	// Set name
	    	terminal.setName((String)drinkdispenser.get("name"));

	    	// Set description
	    	terminal.setDescription((String)drinkdispenser.get("description"));

	    	// Set image
	    	if (drinkdispenser.get("image") != null) {
		    	// "-1" explicitly clears the image. A missing key leaves the current image
		    	// unchanged.
		    	if ("-1".equals(drinkdispenser.get("image"))) {
		    		terminal.setImage(null);
		    	} else {
		    		terminal.setImage((String)drinkdispenser.get("image"));
		    	}
	    	}
	    	
	    	// Set active
	    	terminal.setActive("true".equals(drinkdispenser.get("active")));
	    	
	    	// Set Serialnumber
	    	String serialnumber = StringUtils.trimToNull((String)drinkdispenser.get("serialnumber"));
	    	terminal.setSerialNumber(serialnumber);
	    	
	    	// Set Terminal Type
	    	Integer terminalTypeNumber = 0;
			// Unparsable numbers fall back to 0, which is then passed to the lookup unchanged, as
			// with the ACF, profile, waiter and alias lookups below.
			try {
				terminalTypeNumber = Integer.valueOf((String)drinkdispenser.get("terminaltype"));
			} catch (NumberFormatException err) {}
			TerminalType tt = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readByNumber(appctx, terminalTypeNumber);
			terminal.setTerminalType(tt);

	    	// Set ACF
	    	Integer acfNumber = 0;
			try {
				acfNumber = Integer.valueOf((String)drinkdispenser.get("acf"));
			} catch (NumberFormatException err) {}
			AcfInstance acfInstance = ((DataAccessObject<AcfInstance>)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acfNumber);
			terminal.setAcf(acfInstance);

			// Set Profile
	    	Integer profileNumber = 0;
			try {
				profileNumber = Integer.valueOf((String)drinkdispenser.get("profile"));
			} catch (NumberFormatException err) {}
			OperationsProfile operationsProfile = ((DataAccessObject<OperationsProfile>)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, profileNumber);
			terminal.setProfile(operationsProfile);
	    	
			// Set Terminal Login Mode
			TerminalLoginMode terminalLoginMode = TerminalLoginMode.AUTO;
	    	// Unknown or missing login modes fall back to AUTO; a null value also lands in this
	    	// catch, because Enum.valueOf throws NullPointerException, which is an
	    	// IllegalArgumentException subtype here only if so documented; otherwise only unknown
	    	// names are caught.
	    	try {
	    		terminalLoginMode = TerminalLoginMode.valueOf((String)drinkdispenser.get("terminalloginmode"));
	    	} catch (IllegalArgumentException exc) {
	    		terminalLoginMode = TerminalLoginMode.AUTO;
	    	}
	    	terminal.setTerminalLoginMode(terminalLoginMode);

	    	// Set Waiter Login Mode
	    	WaiterLoginMode waiterLoginMode = WaiterLoginMode.PIN;
	    	try {
	    		waiterLoginMode = WaiterLoginMode.valueOf((String)drinkdispenser.get("waiterloginmode"));
	    	} catch (IllegalArgumentException exc) {
	    		waiterLoginMode = WaiterLoginMode.PIN;
	    	}
	    	terminal.setWaiterLoginMode(waiterLoginMode);

			// Set Waiter
			Integer waiterNumber = 0;
			try {
				waiterNumber = Integer.valueOf((String)drinkdispenser.get("waiter"));
			} catch (NumberFormatException err) {}
			Waiter waiter = ((DataAccessObject<Waiter>)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, waiterNumber);
			terminal.setWaiter(waiter);
	    			
			// Set Alias
			Integer aliasNumber = 0;
			try {
				aliasNumber = Integer.valueOf((String)drinkdispenser.get("alias"));
			} catch (NumberFormatException err) {}
			Terminal aliasTerminal = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, aliasNumber);
			// An alias lookup result with id 0 is treated as no alias.
			terminal.setAlias(aliasTerminal != null && aliasTerminal.getId() != 0 ? aliasTerminal : null);
			
			// Build Infrastructure Config
			StringBuilder config = new StringBuilder();
			config.append("<config>");
			// Field values are concatenated into the XML without escaping, and mapDrinkDispenser
			// reads them back by plain substring search.
			if ("IP".equalsIgnoreCase((String)drinkdispenser.get("connection.type"))) {
				config.append("<device type=\"IP\">");
				config.append("<type>IP</type>");
				config.append("<name>" + (String)drinkdispenser.get("connection.ipaddr") + "</name>");
				config.append("<port>" + (String)drinkdispenser.get("connection.ipport") + "</port>");
				config.append("</device>");
			} else {
				config.append("<device type=\"SERIAL\">");
				config.append("<type>SERIAL</type>");
				config.append("<name>" + (String)drinkdispenser.get("connection.serialport") + "</name>");
				config.append("<baud>" + (String)drinkdispenser.get("connection.serialbaud") + "</baud>");
				config.append("</device>");
			}
			// The ddspecials block is written only for the terminal type named "E-Protokoll-WMF",
			// compared case-insensitively, and mapDrinkDispenser reads it back only for that same
			// name. The terminal type is dereferenced here without a null check, so an unknown
			// type number fails at this point.
			if (tt.getName().equalsIgnoreCase("E-Protokoll-WMF")) {
				config.append("<ddspecials>");
				config.append("<bcc>" + drinkdispenser.get("DD_BCC") + "</bcc>");
				config.append("<withwaiter>" + drinkdispenser.get("DD_WITHWAITER") + "</withwaiter>");
				// When no waiter number is supplied, "3" is written; mapDrinkDispenser applies the
				// same default when reading, so both sides agree.
				config.append("<waiternumber>" + (drinkdispenser.get("DD_WAITERNUMBER") == null ? "3" : drinkdispenser.get("DD_WAITERNUMBER")) + "</waiternumber>");
				config.append("</ddspecials>");
			}
			config.append("</config>");
			terminal.setInfrastructureConfig(config.toString());
			
			// Save WaiterMap
			try {
				int waiterMapId = StringUtils.trimToNull((String)drinkdispenser.get("waitermap.id")) != null ? Integer.valueOf((String)drinkdispenser.get("waitermap.id")) : 0; 
				PersistentMap waiterMap;
				if (waiterMapId != 0) {
					waiterMap = PersistentMapManagerImpl.getInstance().getMap(appctx, waiterMapId);
					if (waiterMap == null) {
						waiterMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
					}
				} else {
					waiterMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
				}
				// The map is cleared and refilled from the submitted text, so keys missing from
				// the request are removed rather than kept. A missing or unknown id yields a fresh
				// map, and the parameter below then points to the new map's id.
				waiterMap.clear();
				unwrapPersistentMap((String)drinkdispenser.get("waitermap"), waiterMap);
				PersistentMapManagerImpl.getInstance().saveMap(appctx, waiterMap);
				Parameter parameter = terminal.makeParameter();
				parameter.setName(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name());
				parameter.setValue(String.valueOf(waiterMap.getId()));
				terminal.addParameter(parameter);
			} catch (Exception exc) {
				exc.printStackTrace();
			}

			// Save ArticleMap
			try {
				int articleMapId = StringUtils.trimToNull((String)drinkdispenser.get("articlemap.id")) != null ? Integer.valueOf((String)drinkdispenser.get("articlemap.id")) : 0; 
				PersistentMap articleMap;
				if (articleMapId != 0) {
					articleMap = PersistentMapManagerImpl.getInstance().getMap(appctx, articleMapId);
					if (articleMap == null) {
						articleMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
					}
				} else {
					articleMap = PersistentMapManagerImpl.getInstance().makeNewMap(appctx);
				}
				articleMap.clear();
				unwrapPersistentMap((String)drinkdispenser.get("articlemap"), articleMap);
				PersistentMapManagerImpl.getInstance().saveMap(appctx, articleMap);
				Parameter parameter = terminal.makeParameter();
				parameter.setName(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name());
				parameter.setValue(String.valueOf(articleMap.getId()));
				terminal.addParameter(parameter);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			
			// Transfer the drink dispenser specific parameters from the map into the terminal
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_PRINT_DEBIT_SLIP.name());
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_USE_WAITERS.name());
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_USE_TABLE.name());
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_SALES.name());
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_CREDITS.name());
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_USE_MULTIPLICATOR.name());
			transferParameterToDrinkDispenser(drinkdispenser, terminal, ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name());
			// This assumes the station number parameter exists on the terminal, either from
			// earlier saves or from the transfer just above. A blank value is normalised to "0".
			if (StringUtils.trimToNull(terminal.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name()).getValue()) == null) {
				terminal.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name()).setValue("0");
			}

			// The transaction covers the terminal save, the response mapping and the init command.
			// The persistent maps were saved earlier, outside this transaction.
			appctx.getPersistencySession().beginTransaction();
			// Save
			((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, terminal);
			
			response = mapDrinkDispenser(appctx, terminal);
			
			// An init is sent only when the dispenser currently has a session, so offline
			// dispensers are saved without being contacted.
			AmadeusSession sess = AmadeusSessionManagerImpl.getInstance().getSession(appctx, terminal);
			if (sess != null) {
				// Send init to the connected drink dispenser
				((TerminalCommandHandler)TerminalCommandHandler.getInstance()).sendDDInit(appctx, terminal);
			}
			appctx.getPersistencySession().commitTransaction();
	    }

	    closeApplicationContext(appctx);
		
		return response;
	}
	
	/**
	 * A parameter is added only if the request carries the key, so omitted keys keep whatever
	 * value the terminal already has.
	 */
	private void transferParameterToDrinkDispenser(Map<String, Object> map, Terminal obj, String key) {
		// Create a new Parameter
		if (map.get(key) != null) {
			Parameter p = obj.makeParameter();
			p.setName(key);
			p.setValue((String)map.get(key));
			obj.addParameter(p);
		}
	}

	private Map<String, Object> mapDrinkDispenser(ApplicationContext appctx, Terminal drinkdispenser) {
		Map<String, Object> t = new HashMap<String, Object>();
    	if (drinkdispenser != null) {
    		t.put("id", String.valueOf(drinkdispenser.getId()));
    		t.put("number", String.valueOf(drinkdispenser.getNumber()));
    		t.put("name", drinkdispenser.getName());
    		t.put("type", drinkdispenser.getTerminalType().getName());
    		t.put("active", (drinkdispenser.isActive() ? "true" : "false"));
    		t.put("serialnumber", drinkdispenser.getSerialNumber());
    		t.put("terminaltype.number", String.valueOf(drinkdispenser.getTerminalType().getNumber()));
    		t.put("terminaltype.name", drinkdispenser.getTerminalType().getName());
    		if (drinkdispenser.getTerminalType().getTerminalTypeCategory() != null) {
    			t.put("terminaltype.category", drinkdispenser.getTerminalType().getTerminalTypeCategory().name());
    		}
    		AcfInstance acf = drinkdispenser.getAcf(appctx);
    		// The ACF returned here is dereferenced without a null check.
    		t.put("acf.number", String.valueOf(acf.getNumber()));
    		t.put("acf.name", acf.getName());
    		if (drinkdispenser.getProfile() != null) {
	    		t.put("profile.number", String.valueOf(drinkdispenser.getProfile().getNumber()));
	    		t.put("profile.name", drinkdispenser.getProfile().getName());
    		}
    		
    		t.put("terminalloginmode", drinkdispenser.getTerminalLoginMode().name());
    		t.put("waiterloginmode", drinkdispenser.getWaiterLoginMode().name());
    		
    		if (drinkdispenser.getWaiter() != null) {
	    		t.put("waiter.number", String.valueOf(drinkdispenser.getWaiter().getNumber()));
	    		t.put("waiter.name", drinkdispenser.getWaiter().getName());
    		}
    		
    		if (drinkdispenser.getAlias() != null) {
	    		t.put("alias.number", String.valueOf(drinkdispenser.getAlias().getNumber()));
	    		t.put("alias.name", drinkdispenser.getAlias().getName());
    		}
    		
            String config = drinkdispenser.getInfrastructureConfig();
            // The device type is taken first from the type attribute of the device element and, if
            // absent, from the type element, so configs that carry only one of the two still map
            // to a connection type.
            String type = StringUtils.substringBetween(config, "<device", ">");
            type = StringUtils.substringBetween(type, "type=\"", "\"");
            if (type == null) {
	            type = StringUtils.substringBetween(config, "<type>", "</type>");
            }
            if (type != null) {
            	t.put("connection.type", type.toLowerCase());
            }
            // Anything other than "ip", including a config with no type at all, is read as serial,
            // matching the save side, which writes a serial device for every connection type but
            // IP.
            if ("ip".equals(t.get("connection.type"))) {
            	String ipaddr = StringUtils.substringBetween(config, "<name>", "</name>");
            	String ipport = StringUtils.substringBetween(config, "<port>", "</port>");
            	t.put("connection.ipaddr", ipaddr);
            	t.put("connection.ipport", ipport);
            } else {
            	String serialport = StringUtils.substringBetween(config, "<name>", "</name>");
            	String serialbaud = StringUtils.substringBetween(config, "<baud>", "</baud>");
            	// The dtr element is read for the connection mode, though the save side never
            	// writes it.
            	String mode = StringUtils.substringBetween(config, "<dtr>", "</dtr>");
            	t.put("connection.serialport", serialport);
            	t.put("connection.serialbaud", serialbaud);
            	t.put("connection.mode", mode);
            }
            if ("E-Protokoll-WMF".equalsIgnoreCase(drinkdispenser.getTerminalType().getName())) {
            	String bcc = StringUtils.substringBetween(config, "<bcc>", "</bcc>");
            	String withwaiter = StringUtils.substringBetween(config, "<withwaiter>", "</withwaiter>");
            	String waiternumber = StringUtils.substringBetween(config, "<waiternumber>", "</waiternumber>");
            	if (StringUtils.trimToNull(bcc) != null) {
            		t.put("DD_BCC", bcc);
            	}
            	if (StringUtils.trimToNull(withwaiter) != null) {
            		t.put("DD_WITHWAITER", withwaiter);
            	}
            	t.put("DD_WAITERNUMBER", StringUtils.trimToNull(waiternumber) == null ? "3" : waiternumber);
            }
            
            // Transfer the drink dispenser specific parameters into the map
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_PRINT_DEBIT_SLIP.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_USE_WAITERS.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_USE_TABLE.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_SALES.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_CREDITS.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_USE_MULTIPLICATOR.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name(), false);

			// Read Article Map
			try {
				// A missing map parameter is read as id 0 and passed to getMap; the map is added
				// to the response only if found.
				int artMapId = Integer.valueOf(drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name()) != null ? drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name()).getValue() : "0");
				PersistentMap artMap = PersistentMapManagerImpl.getInstance().getMap(appctx, artMapId);
				if (artMap != null) {
					String serializedMap = wrapPersistentMap(artMap);
					t.put("articlemap", serializedMap);
					t.put("articlemap.id", artMap.getId());
				}
			} catch (NumberFormatException exc) {
				exc.printStackTrace();
			}

			// Read WaiterMap
			try {
				int waiterMapId = Integer.valueOf(drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name()) != null ? drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name()).getValue() : "0");
				PersistentMap waiterMap = PersistentMapManagerImpl.getInstance().getMap(appctx, waiterMapId);
				if (waiterMap != null) {
					String serializedMap = wrapPersistentMap(waiterMap);
					t.put("waitermap", serializedMap);
					t.put("waitermap.id", waiterMap.getId());
				}
			} catch (NumberFormatException exc) {
				exc.printStackTrace();
			}

    	}
		return t;
	}

	/**
	 * The map is serialised as one "key=value" line per entry. Carriage returns are dropped and
	 * newlines become a literal backslash-n, so each entry stays on one line. Null values become
	 * empty strings, e.g. {a=null, b="x\ny"} gives "a=\nb=x\\ny\n".
	 */
	private String wrapPersistentMap(PersistentMap map) {
		StringBuffer sb = new StringBuffer();
		Iterator<String> iter = map.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			String value = (String)map.get(key);
			if (value == null) {
				value = "";
			} else {
				value = value.replace("\r", "").replace("\n", "\\n");
			}
			sb.append(key + "=" + value + "\n");
		}
		return sb.toString();
	}

	/**
	 * Reverses wrapPersistentMap: each line is split at the first "=", and backslash-n becomes a
	 * newline again. A line without "=" gives that line as the key with an empty value. Null or
	 * blank input leaves the map unchanged.
	 */
	private void unwrapPersistentMap(String mapData, PersistentMap map) {
		if (StringUtils.trimToNull(mapData) != null) {
			String[] lines = mapData.replace("\r", "").split("\n");
			for(String line: lines) {
				String key = StringUtils.substringBefore(line, "=");
				String value = StringUtils.substringAfter(line, "=").replace("\\n", "\n");
				map.put(key, value);
			}
		}
	}

	/**
	 * Boolean parameters are normalised to "Y" or "N", where anything except "Y" (ignoring case)
	 * reads as "N". A parameter that is absent on the terminal leaves the key out of the map
	 * entirely.
	 */
	private void transferParameterFromDrinkDispenser(Terminal terminal, Map<String, Object> map, String key, boolean isBoolean) {
		if (key != null && terminal.getParameter(key) != null) {
			if (isBoolean) {
				map.put(key, ("Y".equalsIgnoreCase(terminal.getParameter(key).getValue()) ? "Y" : "N"));
			} else {
				map.put(key, terminal.getParameter(key).getValue());
			}
		}
	}
	
	@Override
	public Map<String, Object> getMonitor(int nbr) {
		if (!isLoggedIn()) return null;
	    ApplicationContext appctx = getApplicationContext();
	    Terminal terminal = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
	    Map<String, Object> t;
	    // Non-monitor terminals yield an empty map. A number with no terminal fails here, because
	    // the result is used without a null check.
	    if (terminal.getTerminalType().isMonitor()) {
	    	t = mapMonitor(appctx, terminal);
	    } else {
	    	t = new HashMap<String, Object>();
	    }
	    closeApplicationContext(appctx);
		return t;
	}
	
    @Override
	public List<Map<String, Object>> getMonitors() {
		if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
	    List<Map<String, Object>> monitors = new ArrayList<Map<String, Object>>(); 
        Terminal[] terminals = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for(Terminal terminal: terminals) {
        	if (terminal.getTerminalType().isMonitor()) {
		        monitors.add(mapMonitor(appctx, terminal));
        	}
        }
		closeApplicationContext(appctx);
		// Sorting happens after the context is closed, on the already built maps.
		Collections.sort(monitors, new NameComparator());
		return monitors;
    }

    @Override
	public List<Map<String, Object>> getMonitors(String query) {
		if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();
	    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(); 
	    // The query string is used as the LIKE pattern as given, so callers supply any wildcards.
	    // Matching is case-insensitive and limited to the current organization.
	    List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT terminals.id FROM Terminals terminals WHERE (LOWER(terminals.name) LIKE LOWER(:query)) AND terminals.organization_id=:orgId").setParameter("query", query).setParameter("orgId", appctx.getOrganizationId()).list();
        Terminal[] terminals = ((DataAccessObject<Terminal>)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for(Terminal terminal: terminals) {
        	// The matching ids are then filtered against all terminals, keeping monitors only.
        	if (matches.contains(terminal.getId()) && terminal.getTerminalType().isMonitor()) {
		        list.add(mapMonitor(appctx, terminal));
        	}
        }
		closeApplicationContext(appctx);
		Collections.sort(list, new NameComparator());
		return list;
    }

}
