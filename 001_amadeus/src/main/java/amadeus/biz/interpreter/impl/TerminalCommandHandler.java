package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.command.impl.SimpleCommand;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.branch.TerminalLoginMode;
import amadeus.branch.TerminalManager;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterLoginMode;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.impl.BookingManagerImpl;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.impl.AmadeusSessionManagerImpl;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.timereporting.impl.TimeReportingManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.mapping.PersistentMap;
import amadeus.mapping.PersistentMapManager;
import amadeus.mapping.impl.PersistentMapManagerImpl;
import amadeus.persistency.PersistencySessionV2;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class TerminalCommandHandler implements CommandHandler {

	private static CommandHandler instance = new TerminalCommandHandler();

	private TerminalCommandHandler() {
	}

	public static CommandHandler getInstance() {
		return instance;
	}

	/**
	 * Takes a command and handles it.
	 * 
	 * @param appctx
	 *            - The ApplicationContext
	 * @param command
	 *            - The command to execute
	 * 
	 * @return an array of Results
	 * 
	 * @see amadeus.biz.interpreter.CommandHandler#handleCommand(amadeus.common.ApplicationContext,
	 *      amadeus.biz.command.Command)
	 * @see amadeus.biz.result.Result
	 * @see amadeus.biz.command.Command
	 */
	public Result[] handleCommand(ApplicationContext appctx, Command command) {
		switch (command.getAction()) {
		case INITIALIZE:
			return initializeTerminal(appctx, command);
		case OPEN:
			return openTerminal(appctx, command);
		case USE:
			return useTerminal(appctx, command);
		case CLOSE:
			return closeTerminal(appctx, command);
		case SHUTDOWN:
			return shutdownTerminal(appctx, command);
		default:
			Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION,
					Subjects.ORGANIZATION, Actions.UNKNOWN);
			sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
			sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(),
					new Object[] { command.getId() }));
			return new Result[] { sr };
		}
	}

	private String ddTypes = null;

	private void initializeDDTypes() {
		if (ddTypes == null) {
			PersistencySessionV2 ps = ApplicationController.getInstance().getMasterPersistencySession();
			List<Integer> tts = ps.createNativeQuery("SELECT id FROM TerminalTypes WHERE device = 'DRINKDISPENSER';")
					.list();
			ApplicationController.getInstance().closeMasterPersistencySession(ps);
			ddTypes = "";
			for (Integer i : tts) {
				ddTypes += "," + String.valueOf(i);
			}
			if (ddTypes.length() > 0) {
				ddTypes = ddTypes.substring(1);
			}
		}
	}

	/*+ ***************************************************************
	 * I N I T I A L I Z E
	 *****************************************************************/

	/**
	 * <p>
	 * Initialize a Terminal. Initialises and sets the Amadeus Session for the
	 * terminal. If the terminal does not have its own session, a new session is
	 * set up. The sessions contains a reference to its terminal.
	 * </p>
	 * <p>
	 * If the terminal has the loginmode FIX, the initializing of a Terminal also
	 * initialises the associated Waiter.
	 * </p>
	 * <p>
	 * If the Terminal is associated with an alias Terminal, the alias Terminal is
	 * started as well, if the alias Terminal has no session yet.
	 * </p>
	 * 
	 * @param appctx
	 *            - The Application Context
	 * @param command
	 *            - The command to handle
	 * 
	 * @return The status of the processed Command
	 */
	protected Result[] initializeTerminal(ApplicationContext appctx, Command command) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(),
				command.getAction());
		AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance()
				.getBusinessService(appctx, "AmadeusSessionManager");
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session != null) {
			appctx.unregisterObject("AMADEUS_SESSION");
		}

		String xml = null;
		if (command.getXml() != null) {
			xml = command.getXml();
		}
		if (StringUtils.trimToEmpty(command.getId()).startsWith("xml(")) {
			xml = command.getId().substring(4, command.getId().length() - 1);
			((SimpleCommand) command).setId(null);
		}
		Terminal terminal = getTerminal(appctx, command);
		if (terminal == null) {
			// terminal existiert nicht
			Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(),
					command.getAction());
			res.setAmadeusCode(CodeDefinition.UNKNOWN.toString());
			res.setAmadeusMessage(CodeDefinition.UNKNOWN.getLongText(appctx.getLocale(), new Object[] {}));

			res.setParams(new Object[] { getTerminalNumber(command) });
			return new Result[] { res };
		}
		try {

			if (xml != null && StringUtils.trimToNull(xml) != null) {
				xml = (String) Base64.decodeToObject(xml, 0, Thread.currentThread().getContextClassLoader());
				setTerminalEquipmentString(xml, terminal, "firmware", ParameterDefinition.TerminalEquipment.T_FIRMWARE);
				setTerminalEquipmentBoolean(xml, terminal, "ordercardreader",
						ParameterDefinition.TerminalEquipment.T_ORDERCARDREADER);
				setTerminalEquipmentBoolean(xml, terminal, "barcodescanner",
						ParameterDefinition.TerminalEquipment.T_BARCODESCANNER);
				setTerminalEquipmentBoolean(xml, terminal, "bluetooth", ParameterDefinition.TerminalEquipment.T_BLUETOOTH);
				setTerminalEquipmentBoolean(xml, terminal, "msrreader", ParameterDefinition.TerminalEquipment.T_MSRREADER);
				setTerminalEquipmentBoolean(xml, terminal, "isotransponder",
						ParameterDefinition.TerminalEquipment.T_ISOTRANSPONDER);
				setTerminalEquipmentBoolean(xml, terminal, "ordercardreader",
						ParameterDefinition.TerminalEquipment.T_ORDERCARDREADER);
				setTerminalEquipmentBoolean(xml, terminal, "legictransponder",
						ParameterDefinition.TerminalEquipment.T_LEGICTRANSPONDER);
				TerminalDao.getInstance().save(appctx, terminal);

			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		session = asm.getSession(appctx, terminal);
		if (session != null) {
			if (session.getWaiter() != null) {
				SimpleCommand cmd = new SimpleCommand(Actions.INITIALIZE, Subjects.WAITER, null, null,
						command.getDeviceId());
				WaiterCommandHandler.getInstance().handleCommand(appctx, cmd);
			}
		} else {
			session = asm.newSession(appctx, terminal, null);
		}

		if (terminal.getTerminalLoginMode() == TerminalLoginMode.AUTO)
		{
			session.setTerminalOpen(appctx, true);
		}

		if (terminal.getWaiterLoginMode() == WaiterLoginMode.FIX) {
			session.setWaiter(terminal.getWaiter());
			PushRegistry pr = (PushRegistry) ApplicationController.getInstance().getBusinessService(appctx,
					"PushRegistry");

			initializeDDTypes();

			if (("Y").equals(
					session.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_USE_WAITERS.name()))) {
				// Announce the fixed waiter to every started drink dispenser
				List<Integer> dds = appctx.getPersistencySession()
						.createNativeQuery(
								"SELECT amadeussessions.terminal_id FROM AmadeusSessions amadeussessions INNER JOIN Terminals terminals ON (amadeussessions.terminal_id = terminals.id) AND (amadeussessions.organization_id = terminals.organization_id)WHERE (terminals.organization_id = :orgId) AND (terminals.terminaltype_id IN ("
										+ ddTypes + "))")
						.setParameter("orgId", appctx.getOrganizationId()).setCacheable(false).list();
				for (Integer id : dds) {
					Terminal t = (Terminal) TerminalDao.getInstance().read(appctx, id);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("waiter", String.valueOf(terminal.getWaiter().getNumber()));
					SimplePushMessage msg = new SimplePushMessage(command == null ? null : command.getMessageId(),
							appctx.getOrganizationId(), Actions.OPENWAITER, Subjects.DRINKDISPENSER,
							"" + t.getNumber(), params, t.getAcf(appctx).getGlobalAcf(), 0);
					pr.sendPushMessage(appctx, msg);
					if (terminal.getWaiter().getTeam() != null) {
						params = new HashMap<String, Object>();
						params.put("team", String.valueOf(terminal.getWaiter().getTeam().getNumber()));
						params.put("waiter", String.valueOf(terminal.getWaiter().getNumber()));
						SimplePushMessage pm = new SimplePushMessage(
								command == null ? null : command.getMessageId(), appctx.getOrganizationId(),
								Actions.ENTERTEAM, Subjects.DRINKDISPENSER, String.valueOf(t.getNumber()), params,
								t.getAcf(appctx).getGlobalAcf(), 0);
						pr.sendPushMessage(appctx, pm);
					}
				}
			}
		} else if (terminal.getWaiterLoginMode() == WaiterLoginMode.WAITER) {
			if (terminal.getWaiter() != null && terminal.getWaiter().getId() != 0)
				session.setWaiter(terminal.getWaiter());
		}
		asm.saveSession(appctx, session);
		appctx.registerObject("AMADEUS_SESSION", session);

		if (terminal.getAlias() != null && terminal.getAlias().getId() != 0) {
			AmadeusSession sessAlias = AmadeusSessionManagerImpl.getInstance().getSession(appctx, terminal.getAlias());
			if (sessAlias == null) {
				SimpleCommand cmd = new SimpleCommand(Actions.INITIALIZE, Subjects.TERMINAL, null, null,
						String.valueOf(terminal.getAlias().getNumber()), null);
				handleCommand(appctx, cmd);

			}
		}

		/**
		 * Wenn es sich um ein DD handelt, die gesetzten Parameter als PushMessage mit
		 * versenden
		 */
		if (terminal.getTerminalType().isDrinkDispenser()) {
			sendDDInit(appctx, terminal);
			if (("Y").equals(
					session.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_USE_WAITERS.name()))) {
				/* All open Waiter */
				Waiter[] waiters = (Waiter[]) ((DataAccessObject) ApplicationController.getInstance()
						.getBusinessService(appctx, "WaiterDao")).readAll(appctx, null);
				for (Waiter w : waiters) {
					if (TimeReportingManagerImpl.getInstance().isLoggedIn(appctx, w.getPerson(appctx))) {
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("waiter", String.valueOf(w.getNumber()));
						SimplePushMessage msg = new SimplePushMessage(command == null ? null : command.getMessageId(),
								appctx.getOrganizationId(), Actions.OPENWAITER, Subjects.DRINKDISPENSER,
								"" + terminal.getNumber(), params, terminal.getAcf(appctx).getGlobalAcf(), 0);
						PushRegistryImpl.getInstance().sendPushMessage(appctx, msg);

						if (w.getTeam() != null) {
							params = new HashMap<String, Object>();
							params.put("team", String.valueOf(w.getTeam().getNumber()));
							params.put("waiter", String.valueOf(w.getNumber()));
							SimplePushMessage pm = new SimplePushMessage(command == null ? null : command.getMessageId(),
									appctx.getOrganizationId(), Actions.ENTERTEAM, Subjects.DRINKDISPENSER,
									String.valueOf(terminal.getNumber()), params,
									terminal.getAcf(appctx).getGlobalAcf(), 0);
							PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
						}
					}
				}
			}
			if (("Y").equals(
					session.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_USE_TABLE.name()))) {
				/* Alle offenen Tische */
				TableHeader[] tables = BookingManagerImpl.getInstance().getOpenTables(appctx);
				for (TableHeader table : tables) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("table", table.getTableNumber());
					if (!"Y".equalsIgnoreCase(session.getParameter(
							ParameterDefinition.OperationsProfileTable.PROTECTED_STATION.name()))) {
						params.put("waiter", "-1");
					} else {
						params.put("waiter", String.valueOf(table.getWaiter().getNumber()));
					}
					SimplePushMessage msg = new SimplePushMessage(command == null ? null : command.getMessageId(),
							appctx.getOrganizationId(), Actions.OPENTABLE, Subjects.DRINKDISPENSER,
							"" + terminal.getNumber(), params, terminal.getAcf(appctx).getGlobalAcf(), 0);
					PushRegistryImpl.getInstance().sendPushMessage(appctx, msg);
				}
			}
		}
		sr.setParams(new Object[] { terminal.getNumber() });
		sr.setAmadeusCode(CodeDefinition.TERMINAL_STARTED.toString());
		sr.setAmadeusMessage(CodeDefinition.TERMINAL_STARTED.getLongText(appctx.getLocale(), new Object[] {}));
		sr.setParams(new Object[] { getTerminalNumber(command) });

		return new Result[] { sr };
	}

	private void setTerminalEquipmentBoolean(String xml, Terminal terminal, String tag,
			ParameterDefinition.TerminalEquipment ptype) {
		Parameter p = terminal.getParameter(ptype.name());
		if (p == null) {
			p = terminal.makeParameter();
			p.setName(ptype.name());
			terminal.addParameter(p);
		}
		if (StringUtils.substringBetween(xml, "<" + tag + ">", "</" + tag + ">") != null) {
			p.setValue("Y");
		} else {
			p.setValue("N");
		}
	}

	private void setTerminalEquipmentString(String xml, Terminal terminal, String tag,
			ParameterDefinition.TerminalEquipment ptype) {
		Parameter p = terminal.getParameter(ptype.name());
		if (p == null) {
			p = terminal.makeParameter();
			p.setName(ptype.name());
			terminal.addParameter(p);
		}
		if (StringUtils.substringBetween(xml, "<" + tag + ">", "</" + tag + ">") != null) {
			p.setValue(StringUtils.substringBetween(xml, "<" + tag + ">", "</" + tag + ">"));
		} else {
			p.setValue("");
		}
	}

	/**
	 * Versendet die Drink-Dispenser-Init Daten
	 * 
	 * @param appctx    - The Application Context
	 * @param terminal
	 *                  
	 */
	public void sendDDInit(ApplicationContext appctx, Terminal terminal) {
		String xml = ddinit(terminal, appctx);
		Map<String, Object> param1 = new HashMap<String, Object>();
		param1.put("ddinit", xml);
		SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.DDINIT,
				Subjects.DRINKDISPENSER, String.valueOf(terminal.getNumber()), param1,
				terminal.getAcf(appctx).getGlobalAcf(), 0);
		PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
	}

	/**
	 * Erzeugt ein XML-Dokument mit den Einstellungen für das DD
	 * 
	 * @param terminal
	 * @param appctx
	 * @return xml String
	 */
	private String ddinit(Terminal terminal, ApplicationContext appctx) {
		StringBuilder xml = new StringBuilder();
		xml.append("<document name=\"");
		xml.append("DrinkDispenser");
		xml.append("\"");
		xml.append(">");
		xml.append("<usewaiters=\"");
		try {
			xml.append("Y".equalsIgnoreCase(terminal
					.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_USE_WAITERS.name()).getValue()));
		} catch (java.lang.NullPointerException nexp) {
		}
		xml.append("\"/>");
		xml.append("<usetable=\"");
		try {
			xml.append("Y".equalsIgnoreCase(terminal
					.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_USE_TABLE.name()).getValue()));
		} catch (java.lang.NullPointerException nexp) {
		}
		xml.append("\"/>");
		xml.append("<resetsales=\"");
		try {
			xml.append("Y".equalsIgnoreCase(terminal
					.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_SALES.name()).getValue()));
		} catch (java.lang.NullPointerException nexp) {
		}
		xml.append("\"/>");
		xml.append("<resetcredits=\"");
		try {
			xml.append("Y".equalsIgnoreCase(terminal
					.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_CREDITS.name())
					.getValue()));
		} catch (java.lang.NullPointerException nexp) {
		}
		xml.append("\"/>");
		xml.append("<stationsnummer=\"");
		try {
			xml.append("Y".equalsIgnoreCase(terminal
					.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name())
					.getValue()));
		} catch (java.lang.NullPointerException nexp) {
		}
		xml.append("\"/>");
		xml.append("<usemultiplicator=\"");
		try {
			xml.append("Y".equalsIgnoreCase(terminal
					.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_USE_MULTIPLICATOR.name())
					.getValue()));
		} catch (java.lang.NullPointerException nexp) {
		}
		xml.append("\"/>");
		PersistentMapManager mngr = PersistentMapManagerImpl.getInstance();
		String waiterid = null;
		try {
			waiterid = terminal
					.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name())
					.getValue();
		} catch (java.lang.NullPointerException nexpa) {
		}
		xml.append("<mapping name=\"");
		xml.append("waiter");
		xml.append("\">");
		if (waiterid != null && StringUtils.isNumeric(waiterid)) {
			PersistentMap mapwaiter = mngr.getMap(appctx, new Integer(waiterid));
			if (mapwaiter != null) {
				for (Map.Entry<String, String> entry : mapwaiter.entrySet()) {
					xml.append("<var key=\"");
					xml.append(entry.getKey());
					xml.append("\">");
					xml.append(entry.getValue());
					xml.append("</var>");
				}
			}
		}
		xml.append("</mapping>");
		xml.append("<mapping name=\"");
		xml.append("article");
		xml.append("\">");
		String articleid = null;
		try {
			articleid = terminal
					.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name())
					.getValue();
		} catch (java.lang.NullPointerException nexpr) {
		}
		if (articleid != null && StringUtils.isNumeric(articleid)) {
			PersistentMap maparticle = mngr.getMap(appctx, new Integer(articleid));
			if (maparticle != null) {
				for (Map.Entry<String, String> entry : maparticle.entrySet()) {
					xml.append("<var key=\"");
					xml.append(entry.getKey());
					xml.append("\">");
					xml.append(entry.getValue());
					xml.append("</var>");
				}
			}
		}
		xml.append("</mapping>");
		xml.append("</document>");
		return xml.toString();
	}

	/*+ ***************************************************************
	 * O P E N
	 *****************************************************************/

	/**
	 * <p>
	 * Open a Terminal. In openTerminal only open or closed is set for the session
	 * for a Terminal - the Terminal is not finalised yet.
	 * </p>
	 * <p>
	 * Only the following Terminals can be opened:
	 * <ul>
	 * <li>If the Terminals command-id parameter is null or empty the Terminal must
	 * be defined with loginMode equal to OPEN.</li>
	 * <li>If the Terminals command-id parameter is not null or empty the Terminal
	 * must be defined with loginMode equal to PIN.</li>
	 * </ul>
	 * </p>
	 * 
	 * @param appctx   - The Application Context
	 * @param command  - The command to handle
	 * 
	 * @return The status of the processed Command
	 */
	private Result[] openTerminal(ApplicationContext appctx, Command command) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(),
				command.getAction());
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION,
					command.getSubject(), command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(),
					new Object[] { command.getDeviceId() }));
			result.setParams(new Object[] { command.getId() });
			return new Result[] { result };
		}

		AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance()
				.getBusinessService(appctx, "AmadeusSessionManager");

		if (command.getId() == null || StringUtils.trimToNull(command.getId()) == null) {
			// Es muss ein Terminal mit nicht Pin vorhanden sein
			if (session.getTerminal().getTerminalLoginMode() != TerminalLoginMode.OPEN) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
						command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_INVALID_CONFIG.toString());
				result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_INVALID_CONFIG.getLongText(appctx.getLocale(),
						new Object[] { command.getId() }));
				result.setParams(new Object[] { command.getId() });
				return new Result[] { result };
			}
			if (session.getWaiter() == null) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
						command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
				result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(),
						new Object[] { command.getId() }));
				result.setParams(new Object[] { command.getId() });
				return new Result[] { result };
			}
			boolean permitted = false;
			String wl = session.getParameter(ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name());
			if (wl == null || StringUtils.trimToNull(wl) == null) {
				// nix
			} else if ("*".equals(wl)) {
				permitted = true;
			} else {
				String[] w = wl.split(",");
				for (String wn : w) {
					try {
						if (session.getWaiter().getId() == Integer.valueOf(wn).intValue()) {
							permitted = true;
						}
					} catch (NumberFormatException e) {
					}
				}
			}
			if (!permitted) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
						command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_PERMISSION.getLongText(appctx.getLocale(),
						new Object[] { command.getId() }));
				result.setParams(new Object[] { command.getId() });
				return new Result[] { result };
			}
			session.setTerminalOpen(appctx, true);
			asm.saveSession(appctx, session);
			sr.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_OPEN.toString());
			sr.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_OPEN.getLongText(appctx.getLocale(),
					new Object[] { command.getId() }));
			sr.setParams(new Object[] { session.getTerminal().getNumber() });
		} else {
			if (session.getTerminal().getTerminalLoginMode() != TerminalLoginMode.PIN) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
						command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_INVALID_CONFIG.toString());
				result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_INVALID_CONFIG.getLongText(appctx.getLocale(),
						new Object[] { command.getId() }));
				result.setParams(new Object[] { command.getId() });
				return new Result[] { result };
			}
			TerminalManager tm = (TerminalManager) ApplicationController.getInstance()
					.getBusinessService(appctx, "TerminalManager");
			if (command.getDeviceId() == null || StringUtils.trimToNull(command.getDeviceId()) == null) {
				// Es muss ein Terminal mit Pin vorhanden sein
				Terminal terminal = getTerminal(appctx, command);
				if (terminal == null) {
					Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
							command.getSubject(), command.getAction());
					result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_INVALID_PIN.toString());
					result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_INVALID_PIN.getLongText(appctx.getLocale(),
							new Object[] { command.getId() }));
					result.setParams(new Object[] { command.getId() });
					return new Result[] { result };
				}
				AmadeusSession s = asm.getSession(appctx, terminal);
				s.setTerminalOpen(appctx, true);
				asm.saveSession(appctx, s);
				sr.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_OPEN.toString());
				sr.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_OPEN.getLongText(appctx.getLocale(),
						new Object[] { command.getId() }));
				sr.setParams(new Object[] { terminal.getNumber() });
			} else {
				if (!tm.checkTerminalPin(appctx, session.getTerminal(), command.getId())) {
					Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
							command.getSubject(), command.getAction());
					result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_INVALID_PIN.toString());
					result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_INVALID_PIN.getLongText(appctx.getLocale(),
							new Object[] { command.getId() }));
					result.setParams(new Object[] { command.getId() });
					return new Result[] { result };
				}
				session.setTerminalOpen(appctx, true);
				asm.saveSession(appctx, session);
				sr.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_OPEN.toString());
				sr.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_OPEN.getLongText(appctx.getLocale(),
						new Object[] { command.getId() }));
				sr.setParams(new Object[] { session.getTerminal().getNumber() });
			}
		}
		return new Result[] { sr };
	}

	/*+ ***************************************************************
	 * U S E
	 *****************************************************************/

	/**
	 * <p>
	 * Use a Terminal. Use sets the Amadeus Session for a Terminal. If there is no
	 * session for a Terminal, a failure result is returned.
	 * </p>
	 * 
	 * @param appctx  - The Application Context
	 * @param command - The command to handle
	 * 
	 * @return The status of the processed Command
	 */
	protected Result[] useTerminal(ApplicationContext appctx, Command command) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(),
				command.getAction());
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session == null || !String.valueOf(session.getTerminal().getNumber()).equals(getTerminalNumber(command))) {
			if (session != null) {
				appctx.unregisterObject("AMADEUS_SESSION");
			}
			Terminal terminal = getTerminal(appctx, command);
			if (terminal == null) {
				// terminal existiert nicht
				Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(),
						command.getAction());
				res.setParams(new Object[] { getTerminalNumber(command) });
				return new Result[] { res };
			}
			AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance()
					.getBusinessService(appctx, "AmadeusSessionManager");
			session = asm.getSession(appctx, terminal);
			if (session == null) {
				Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
						command.getAction());
				res.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
				res.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(),
						new Object[] { command.getDeviceId() }));
				res.setParams(new Object[] { getTerminalNumber(command) });
				return new Result[] { res };
			}
			appctx.registerObject("AMADEUS_SESSION", session);
		}
		sr.setParams(new Object[] { session.getTerminal().getNumber() });
		sr.setAmadeusCode(CodeDefinition.TERMINAL_USED.toString());
		sr.setAmadeusMessage(CodeDefinition.TERMINAL_USED.getLongText(appctx.getLocale(), new Object[] {}));
		sr.setParams(new Object[] { getTerminalNumber(command) });
		return new Result[] { sr };
	}

	/*+ ***************************************************************
	 * C L O S E
	 *****************************************************************/

	/**
	 * <p>
	 * Close the Terminal. Closing the Terminal is analagous to opening the
	 * Terminal.
	 * </p>
	 * 
	 * @param appctx  - The Application Context
	 * @param command - The command to handle
	 * 
	 * @return The status of the processed Command
	 */
	protected Result[] closeTerminal(ApplicationContext appctx, Command command) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(),
				command.getAction());
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session == null) {
			Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_SESSION, command.getSubject(),
					command.getAction());
			result.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
			result.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(),
					new Object[] { command.getDeviceId() }));
			result.setParams(new Object[] { command.getId() });
			return new Result[] { result };
		}

		if (session.getTable() != null && session.getWaiter() != null) {
			BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx,
					"BookingManager");
			bm.finalizeBookingsForAllTablesOfWaiterTerminal(appctx, session, true, true);
			session.setTable(null);
			((AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager"))
					.saveSession(appctx, session);
		}

		AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance()
				.getBusinessService(appctx, "AmadeusSessionManager");
		if (command.getId() == null || StringUtils.trimToNull(command.getId()) == null) {
			// Es muss ein Terminal mit nicht Pin vorhanden sein
			if (session.getTerminal().getTerminalLoginMode() != TerminalLoginMode.OPEN) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
						command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_INVALID_CONFIG.toString());
				result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_INVALID_CONFIG.getLongText(appctx.getLocale(),
						new Object[] { command.getId() }));
				result.setParams(new Object[] { command.getId() });
				return new Result[] { result };
			}
			if (session.getWaiter() == null) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
						command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_WAITER.toString());
				result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_WAITER.getLongText(appctx.getLocale(),
						new Object[] { command.getId() }));
				result.setParams(new Object[] { command.getId() });
				return new Result[] { result };
			}
			boolean permitted = false;
			String wl = session.getParameter(ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name());
			if (wl == null || StringUtils.trimToNull(wl) == null) {
				// nix
			} else if ("*".equals(wl)) {
				permitted = true;
			} else {
				String[] w = wl.split(",");
				for (String wn : w) {
					try {
						if (session.getWaiter().getId() == Integer.valueOf(wn).intValue()) {
							permitted = true;
						}
					} catch (NumberFormatException e) {
					}
				}
			}
			if (!permitted) {
				Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
						command.getSubject(), command.getAction());
				result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_NO_PERMISSION.toString());
				result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_NO_PERMISSION.getLongText(appctx.getLocale(),
						new Object[] { command.getId() }));
				result.setParams(new Object[] { command.getId() });
				return new Result[] { result };
			}
			session.setTerminalOpen(appctx, false);
			asm.saveSession(appctx, session);
			sr.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_CLOSE.toString());
			sr.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_CLOSE.getLongText(appctx.getLocale(),
					new Object[] { command.getId() }));
			sr.setParams(new Object[] { session.getTerminal().getNumber() });
		} else {
			if (command.getDeviceId() == null || StringUtils.trimToNull(command.getDeviceId()) == null) {
				// Es muss ein terminal mit Pin vorhanden sein
				Terminal terminal = getTerminal(appctx, command);
				if (terminal == null) {
					Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
							command.getSubject(), command.getAction());
					result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_INVALID_PIN.toString());
					result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_INVALID_PIN.getLongText(appctx.getLocale(),
							new Object[] { command.getId() }));
					result.setParams(new Object[] { command.getId() });
					return new Result[] { result };
				}
				AmadeusSession s = asm.getSession(appctx, terminal);
				s.setTerminalOpen(appctx, false);
				asm.saveSession(appctx, s);
				sr.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_CLOSE.toString());
				sr.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_CLOSE.getLongText(appctx.getLocale(),
						new Object[] { command.getId() }));
				sr.setParams(new Object[] { terminal.getNumber() });
			} else {
				if (session.getTerminal().getTerminalLoginMode() != TerminalLoginMode.PIN) {
					Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
							command.getSubject(), command.getAction());
					result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_INVALID_CONFIG.toString());
					result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_INVALID_CONFIG.getLongText(appctx.getLocale(),
							new Object[] { command.getId() }));
					result.setParams(new Object[] { command.getId() });
					return new Result[] { result };
				}
				TerminalManager tm = (TerminalManager) ApplicationController.getInstance()
						.getBusinessService(appctx, "TerminalManager");
				if (!tm.checkTerminalPin(appctx, session.getTerminal(), command.getId())) {
					Result result = new SimpleResult(command.getId(), Severity.FAIL, Code.INVALID_TERMINAL,
							command.getSubject(), command.getAction());
					result.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_INVALID_PIN.toString());
					result.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_INVALID_PIN.getLongText(appctx.getLocale(),
							new Object[] { command.getId() }));
					result.setParams(new Object[] { command.getId() });
					return new Result[] { result };
				}
				session.setTerminalOpen(appctx, false);
				asm.saveSession(appctx, session);
				sr.setAmadeusCode(CodeDefinition.TERMINAL_OPEN_CLOSE.toString());
				sr.setAmadeusMessage(CodeDefinition.TERMINAL_OPEN_CLOSE.getLongText(appctx.getLocale(),
						new Object[] { command.getId() }));
				sr.setParams(new Object[] { session.getTerminal().getNumber() });
			}
		}
		return new Result[] { sr };
	}

	/*+ ***************************************************************
	 * S H U T D O W N
	 *****************************************************************/

	/**
	 * Shut down a Terminal. Finalizes the bookings of the current session and
	 * terminates the session of the Terminal. For a Terminal with a fixed Waiter,
	 * a close-waiter message is pushed to every started drink dispenser.
	 * 
	 * @param appctx  - The ApplicationContext
	 * @param command - The command to handle
	 * 
	 * @return The status of the processed Command
	 */
	protected Result[] shutdownTerminal(ApplicationContext appctx, Command command) {
		SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(),
				command.getAction());
		AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance()
				.getBusinessService(appctx, "AmadeusSessionManager");
		AmadeusSession session = (AmadeusSession) appctx.getObject("AMADEUS_SESSION");
		if (session != null) {
			appctx.unregisterObject("AMADEUS_SESSION");
			if (session.getTable() != null && session.getWaiter() != null) {
				BookingManager bm = (BookingManager) ApplicationController.getInstance().getBusinessService(appctx,
						"BookingManager");
				bm.finalizeBookingsForAllTablesOfWaiterTerminal(appctx, session, true, true);
				session.setTable(null);
				((AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager"))
						.saveSession(appctx, session);
			}
		}
		Terminal terminal = getTerminal(appctx, command);
		if (terminal == null) {
			// terminal existiert nicht
			Result res = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(),
					command.getAction());
			res.setParams(new Object[] { getTerminalNumber(command) });
			return new Result[] { res };
		}
		session = asm.getSession(appctx, terminal);
		if (session != null) {
			if (session.getWaiter() != null) {
				SimpleCommand cmd = new SimpleCommand(Actions.INITIALIZE, Subjects.WAITER, null, null);
				cmd.setDeviceId(command.getDeviceId());
				WaiterCommandHandler.getInstance().handleCommand(appctx, cmd);
			}

			if (terminal.getWaiterLoginMode() == WaiterLoginMode.FIX) {
				Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance()
						.getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
				for (Terminal t : terminals) {
					if (t.getTerminalType().isDrinkDispenser()) {
						if (AmadeusSessionManagerImpl.getInstance().getSession(appctx, t) != null) {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("waiter", String.valueOf(terminal.getWaiter().getNumber()));
							SimplePushMessage msg = new SimplePushMessage(command == null ? null : command.getMessageId(),
									appctx.getOrganizationId(), Actions.CLOSEWAITER, Subjects.DRINKDISPENSER,
									"" + t.getNumber(), params, t.getAcf(appctx).getGlobalAcf(), 0);
							PushRegistryImpl.getInstance().sendPushMessage(appctx, msg);
						}
					}
				}
			}
			asm.terminateSession(appctx, session);
		}
		sr.setParams(new Object[] { command.getId() });
		sr.setAmadeusCode(CodeDefinition.TERMINAL_SHUTDOWN.toString());
		sr.setAmadeusMessage(CodeDefinition.TERMINAL_SHUTDOWN.getLongText(appctx.getLocale(), new Object[] {}));
		sr.setParams(new Object[] { getTerminalNumber(command) });
		return new Result[] { sr };
	}

	/*+ ***************************************************************
	 * P R I V A T E M E T H O D S
	 *****************************************************************/

	/**
	 * Gets a Terminal.
	 * 
	 * @param appctx  - The ApplicationContext
	 * @param command - The command containing the Terminal number or pin
	 */
	private Terminal getTerminal(ApplicationContext appctx, Command command) {
		String termNbr = null;
		boolean isPin = false;
		if (StringUtils.trimToNull(command.getDeviceId()) != null) {
			if (StringUtils.trimToNull(command.getId()) != null) {
				termNbr = command.getId();
				isPin = true;
			} else {
				termNbr = command.getDeviceId();
			}
		} else {
			termNbr = command.getId();
		}
		// Search for terminal by number only, if it is not a pin
		if (isPin == false) {
			int number = 0;
			try {
				number = ( Integer.parseInt(termNbr) );
			}
			catch (NumberFormatException exc) {
				return null;
			}

			Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao"))
					.readByNumber(appctx, number);
			return terminal;
		} else {
			// search terminal by pin
			TerminalManager wm = (TerminalManager) ApplicationController.getInstance().getBusinessService(appctx, "TerminalManager");
			return wm.getTerminal(appctx, termNbr);
		}
	}

	/**
	 * Returns the number of the Terminal of the command.
	 * 
	 * @param command - The command to handle
	 * 
	 * @return String of the Terminal number
	 */
	private String getTerminalNumber(Command command) {
		String termNbr = command.getId();
		if (termNbr == null || StringUtils.trimToNull(termNbr) == null) {
			termNbr = command.getDeviceId();
		}
		return termNbr;
	}
}
