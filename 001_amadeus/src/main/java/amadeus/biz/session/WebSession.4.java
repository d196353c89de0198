package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.AcfInstance;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.branch.TerminalLoginMode;
import amadeus.branch.TerminalManager;
import amadeus.branch.TerminalPin;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterLoginMode;
import amadeus.branch.devices.impl.InfrastructureConfiguration;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.Parameter;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.types.printer.PrinterType;
import amadeus.types.printer.PrinterTypeManager;
import amadeus.types.terminal.TerminalType;
import amadeus.types.terminal.TerminalTypeManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

	@Override
	public List<Map<String, Object>> getTerminals(String query) {
		if (!isLoggedIn()) return null;
		ApplicationContext appctx = getApplicationContext();
		
		List<Map<String, Object>> list = new ArrayList<>();

		List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT terminals.id FROM Terminals terminals WHERE (LOWER(terminals.name) LIKE LOWER(:query)) AND terminals.organization_id=:orgId")
				.setParameter("query", query)
				.setParameter("orgId", appctx.getOrganizationId())
				.list();

		DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao");
		Terminal[] terminals = (Terminal[]) dao.readAll(appctx, null);
		
		for (Terminal terminal : terminals) {
			if (!matches.contains(terminal.getId())) continue;

			// drink dispensers are not listed as terminals
			if (!terminal.getTerminalType().isDrinkDispenser()) {
				list.add(mapTerminal(appctx, terminal));
			}
			
		}

		closeApplicationContext(appctx);
		
		Collections.sort(list, new NameComparator());
		
		return list;
	}
	
	@Override
	public boolean isTerminalPinAvailable(String pin) {
		ApplicationContext appctx = getApplicationContext();
		TerminalManager tm = (TerminalManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalManager");
		boolean isAvailable = tm.isPinAvailable(appctx, pin);
		closeApplicationContext(appctx);
		return isAvailable;
	}
	
	@Override
	public int isTerminalNumberAvailable(int number) {
		if (!isLoggedIn()) return 0;
		int proposedNumber = number;
		ApplicationContext appctx = getApplicationContext();
		Terminal terminal = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, number);
		if (terminal != null || number == 0) {
			proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).getNextAvailableNumber(appctx);
		}
		closeApplicationContext(appctx);
		return proposedNumber;
	}
	
	@Override
	public boolean isTerminalSerialNumberAvailable(String sno, int myNbr) {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		Terminal me = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, myNbr);
		Terminal other = null;
		if (me != null) other = ((TerminalManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalManager")).getTerminal(appctx, me.getTerminalType(), sno);
		closeApplicationContext(appctx);
		return (me == null || (me != null && (other == null || me.getId() == other.getId())));
	}
	
	
	@Override
	public boolean isTerminalNameAvailable(String name, int myNbr) {
		if (!isLoggedIn()) return false;
		ApplicationContext appctx = getApplicationContext();
		Terminal terminal = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByName(appctx, name);
		closeApplicationContext(appctx);
		return (terminal == null || terminal.getNumber() == myNbr);
	}
	
	@Override
	public Map<String, Object> makeNewTerminal() {
		Map<String, Object> response = new HashMap<>();
		response.put("number", String.valueOf(-1));
		response.put("proposedNumber", String.valueOf(isTerminalNumberAvailable(0)));
		response.put("active", "true");
		response.put("terminaltype.number", "2");
		return response;
	}

	
	@Override
	public boolean deleteTerminal(int nbr) {
		ApplicationContext appctx = getApplicationContext();
		
		try {
			Terminal obj = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
			if (obj == null) return true;
			
			List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sess.id) FROM AmadeusSessions sess "
					+ " WHERE ((sess.terminal_id = :terminalId) OR (sess.terminalalias_id = :terminalId)) AND (sess.organization_id = :orgId)")
					.setParameter("terminalId", obj.getId())
					.setParameter("orgId", appctx.getOrganizationId())
					.list();
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM Terminals WHERE (alias_id = :terminalId) AND (organization_id = :orgId)")
						.setParameter("terminalId", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
			}
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)")
						.setParameter("terminalId", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
			}
			if (matches.isEmpty()) {
				matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)")
						.setParameter("terminalId", obj.getId())
						.setParameter("orgId", appctx.getOrganizationId())
						.list();
			}

			if (matches.isEmpty()) {
				appctx.getPersistencySession().beginTransaction();
				((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).delete(appctx, obj);
				appctx.getPersistencySession().commitTransaction();
				return true;
			} else {
				return false;
			}
		} finally {
			closeApplicationContext(appctx);
		}
	}

	

	@Override
	public Map<String, Object> saveTerminal(Map<String, Object> terminal) {
		Map<String, Object> response = null;
		int oldnbr = terminal.get("oldnbr") != null ? Integer.valueOf((String)terminal.get("oldnbr")) : -1;
		
		ApplicationContext appctx = getApplicationContext();
		Terminal obj = null;
		if (oldnbr == -1) {
			obj = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).newInstance(appctx);
		} else {
			obj = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, oldnbr);
		}

		if (obj != null) {
			
			int nbr;
			try {
				nbr = Integer.valueOf((String)terminal.get("number"));
			} catch (NumberFormatException exc) {
				nbr = 0;
			}
			obj.setNumber(nbr);
			obj.setName((String)terminal.get("name"));
			obj.setDescription((String)terminal.get("description"));
			if (terminal.get("image") != null) {
				if ("-1".equals(terminal.get("image"))) {
					obj.setImage(null);
				} else {
					obj.setImage((String)terminal.get("image"));
				}
			}
			obj.setActive("true".equals(terminal.get("active")));

			
			String serialnumber = StringUtils.trimToNull((String)terminal.get("serialnumber"));
			obj.setSerialNumber(serialnumber);
			
			Integer terminalType = 0;
			try {
				terminalType = Integer.valueOf((String)terminal.get("terminaltype"));
			} catch (NumberFormatException e) {}
			TerminalType tt = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readByNumber(appctx, terminalType);
			obj.setTerminalType(tt);

			if (terminalType == 23) {
				InfrastructureConfiguration conf = new InfrastructureConfiguration();
				InfrastructureConfiguration.RemoteSocket remotesocket = new InfrastructureConfiguration.RemoteSocket();
				remotesocket.setHostname((String)terminal.get("remotesocket_server"));
				try {
					remotesocket.setPort(Integer.parseInt((String)terminal.get("remotesocket_port")));
				} catch (Exception exc) {
					remotesocket.setPort(2005);
				}
				remotesocket.setOrgId((String)terminal.get("remotesocket_organization"));
				remotesocket.setDeviceId((String)terminal.get("remotesocket_terminal"));
				conf.setRemoteSocket(remotesocket);
				obj.setInfrastructureConfig(InfrastructureConfiguration.toXML(conf));
			}
			
			Integer acf = 0;
			try {
				acf = Integer.valueOf((String)terminal.get("acf"));
			} catch (NumberFormatException e) {}
			AcfInstance a = (AcfInstance)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
			obj.setAcf(a);
			
			Integer profile = 0;
			try {
				profile = Integer.valueOf((String)terminal.get("profile"));
			} catch (NumberFormatException e) {}
			OperationsProfile op = (OperationsProfile)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, profile);
			obj.setProfile(op);
			
			TerminalLoginMode tlm = TerminalLoginMode.AUTO;
			try {
				tlm = TerminalLoginMode.valueOf((String)terminal.get("terminalloginmode"));
			} catch (IllegalArgumentException e) {}
			obj.setTerminalLoginMode(tlm);
			
			WaiterLoginMode wlm = WaiterLoginMode.PIN;
			try {
				wlm = WaiterLoginMode.valueOf((String)terminal.get("waiterloginmode"));
			} catch (IllegalArgumentException e) {}
			obj.setWaiterLoginMode(wlm);
			
			Integer waiter = 0;
			try {
				waiter = Integer.valueOf((String)terminal.get("waiter"));
			} catch (NumberFormatException e) {}
			Waiter w = (Waiter)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, waiter);
			obj.setWaiter(w);
			
			Integer alias = 0;
			try {
				alias = Integer.valueOf((String)terminal.get("alias"));
			} catch (NumberFormatException e) {}
			Terminal t = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, alias);
			obj.setAlias((t != null && t.getId() != 0) ? t : null);

			transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name());
			transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name());
			transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name());
			transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name());

            transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name());

            // Terminal Pins
			TerminalPin[] pins = obj.getPins();
			List<String> pintypes = new ArrayList<>();
			for (int i = 0; i < 16; i++) {
				String pintype = (String)terminal.get("pintype_" + i);
				String pin = (String)terminal.get("pin_" + i);
				if (pintype != null) {
					if (pin != null && StringUtils.trimToNull(pin) != null) {
						boolean isIn = false;
						for (TerminalPin p : pins) {
							if (p.getType().equalsIgnoreCase(pintype)) {
								isIn = true;
								p.setPin(pin);
								break;
							}
						}
						if (!isIn) obj.addPin(pintype, pin);
					}
					pintypes.add(pintype);
				}
			}

			appctx.getPersistencySession().beginTransaction();
			((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, obj);
			for (TerminalPin pin : pins) {
				if (!pintypes.contains(pin.getType())) {
					appctx.getPersistencySession().createNativeQuery("DELETE FROM TerminalPins WHERE organization_id = :orgId AND terminal_id = :terminalId AND type = :type")
							.setParameter("orgId", appctx.getOrganizationId())
							.setParameter("terminalId", obj.getId())
							.setParameter("type", pin.getType())
							.executeUpdate();
				}
			}

			response = mapTerminal(appctx, obj);
			appctx.getPersistencySession().commitTransaction();
		}
		closeApplicationContext(appctx);
		
		return response;
	}
	
	private Map<String, Object> mapTerminal(ApplicationContext appctx, Terminal terminal) {
		Map<String, Object> t = new HashMap<>();
		if (terminal != null) {
			t.put("id", String.valueOf(terminal.getId()));
			t.put("number", String.valueOf(terminal.getNumber()));
			t.put("name", terminal.getName());
			t.put("type", terminal.getTerminalType().getName());
			t.put("active", terminal.isActive() ? "true" : "false");
			t.put("tapstermode", terminal.isTapsterModeActive() ? "true" : "false");
			t.put("serialnumber", terminal.getSerialNumber());
			t.put("terminaltype.number", String.valueOf(terminal.getTerminalType().getNumber()));
			t.put("terminaltype.name", terminal.getTerminalType().getName());
			if (terminal.getTerminalType().getTerminalTypeCategory() != null) {
				t.put("terminaltype.category", String.valueOf(terminal.getTerminalType().getTerminalTypeCategory().name()));
			}
			t.put("acf.number", String.valueOf(terminal.getAcf(appctx).getNumber()));
			t.put("acf.name", terminal.getAcf(appctx).getName());
			if (terminal.getProfile() != null) {
				t.put("profile.number", String.valueOf(terminal.getProfile().getNumber()));
				t.put("profile.name", terminal.getProfile().getName());
			}
			t.put("terminalloginmode", terminal.getTerminalLoginMode().name());
			t.put("waiterloginmode", terminal.getWaiterLoginMode().name());
			
			if (terminal.getWaiter() != null) {
				t.put("waiter.number", String.valueOf(terminal.getWaiter().getNumber()));
				t.put("waiter.name", terminal.getWaiter().getName());
			}
			if (terminal.getAlias() != null) {
				t.put("alias.number", String.valueOf(terminal.getAlias().getNumber()));
				t.put("alias.name", terminal.getAlias().getName());
			}
			try {
				InfrastructureConfiguration config = InfrastructureConfiguration.fromXml(terminal.getInfrastructureConfig());
				if (config != null && config.getRemoteSocket() != null) {
					t.put("remotesocket_server", StringUtils.trimToEmpty(config.getRemoteSocket().getHostname()));
					t.put("remotesocket_port", StringUtils.trimToEmpty(String.valueOf(config.getRemoteSocket().getPort())));
					t.put("remotesocket_organization", StringUtils.trimToEmpty(config.getRemoteSocket().getOrgId()));
					t.put("remotesocket_terminal", StringUtils.trimToEmpty(config.getRemoteSocket().getDeviceId()));
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			
			transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name(), false);
			transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name(), false);
			transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name(), false);
			transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name(), false);

            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name(), false);

            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_ORDERCARDREADER.name(), true);
			transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_BARCODESCANNER.name(), true);
			transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_BLUETOOTH.name(), true);
			transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_MSRREADER.name(), true);
			transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_ISOTRANSPONDER.name(), true);
			transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_LEGICTRANSPONDER.name(), true);
			transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_FIRMWARE.name(), false);

			List<String> pintypes = new ArrayList<>();
			for (TerminalPin pin : terminal.getPins()) {
				pintypes.add(pin.getType());
			}
			t.put("pintypes", pintypes);
		}
		
		return t;
	}

	private void transferParameterFromTerminal(Terminal terminal, Map<String, Object> map, String key, boolean isBoolean) {
		if (key != null && terminal.getParameter(key) != null) {
			if (isBoolean) {
				map.put(key, "Y".equalsIgnoreCase(terminal.getParameter(key).getValue()) ? "Y" : "N");
			} else {
				map.put(key, terminal.getParameter(key).getValue());
			}
		}
	}
	private void transferParameterToTerminal(Map<String, Object> map, Terminal terminal, String key) {
		if (map.get(key) != null) {
			Parameter p = terminal.makeParameter();
			p.setName(key);
			p.setValue((String)map.get(key));
			terminal.addParameter(p);
		}
	}
	
	@Override
	public List<Map<String, Object>> getTerminalTypes() {
		if (!isLoggedIn()) return null;
		List<Map<String, Object>> list = new ArrayList<>();
		ApplicationContext appctx = getApplicationContext();
		TerminalType[] terminaltypes = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readAll(appctx);
		for (TerminalType tt : terminaltypes) {
			if (!tt.isDrinkDispenser() && tt.getId() != 0) {
				Map<String, Object> map = new HashMap<>();
				map.put("number", String.valueOf(tt.getNumber()));
				map.put("name", tt.getName());
				list.add(map);
			}
		}
		Collections.sort(list, new NameComparator());
		
		closeApplicationContext(appctx);
		
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getDrinkDispenserTypes() {
		if (!isLoggedIn()) return null;
		List<Map<String, Object>> list = new ArrayList<>();
		ApplicationContext appctx = getApplicationContext();
		TerminalType[] terminaltypes = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readAll(appctx);
		for (TerminalType tt : terminaltypes) {
			if (tt.isDrinkDispenser()) {
				Map<String, Object> map = new HashMap<>();
				map.put("number", String.valueOf(tt.getNumber()));
				map.put("name", tt.getName());
				list.add(map);
			}
		}
		Collections.sort(list, new NameComparator());
		
		closeApplicationContext(appctx);
		
		return list;
	}
	
	@Override
	public List<Map<String, Object>> getMonitorTypes() {
		if (!isLoggedIn()) return null;
		List<Map<String, Object>> list = new ArrayList<>();
		ApplicationContext appctx = getApplicationContext();
		TerminalType[] terminaltypes = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readAll(appctx);
		for (TerminalType tt : terminaltypes) {
			if (tt.isMonitor()) {
				Map<String, Object> map = new HashMap<>();
				map.put("number", String.valueOf(tt.getNumber()));
				map.put("name", tt.getName());
				list.add(map);
			}
		}
		Collections.sort(list, new NameComparator());
		
		closeApplicationContext(appctx);
		
		return list;
	}

	
	@Override
	public List<Map<String, Object>> getPrinterTypes() {
		if (!isLoggedIn()) return null;
		List<Map<String, Object>> list = new ArrayList<>();
		ApplicationContext appctx = getApplicationContext();
		PrinterType[] printertypes = ((PrinterTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "PrinterTypeManager")).readAll(appctx);
		for (PrinterType pt : printertypes) {
			if (pt.getNumber() != 0) {
				Map<String, Object> map = new HashMap<>();
				map.put("number", String.valueOf(pt.getNumber()));
				map.put("name", pt.getName());
				list.add(map);
			}
		}
		Collections.sort(list, new NameComparator());
		
		closeApplicationContext(appctx);
		
		return list;
	}
	
}
