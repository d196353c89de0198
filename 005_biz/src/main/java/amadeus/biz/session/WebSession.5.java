package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.branch.TerminalPin;
import amadeus.branch.devices.impl.InfrastructureConfiguration;
import amadeus.branch.profiles.Parameter;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.types.printer.PrinterType;
import amadeus.types.printer.PrinterTypeManager;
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

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    /**
     * Builds the flat map of a terminal's fields. All values are strings except "pintypes", which
     * is a list. A null terminal gives an empty map. Keys with optional sources (category,
     * profile, waiter, alias, remote socket, unset parameters) are left out rather than set to
     * null, so readers must allow for missing keys.
     */
    private Map<String, Object> mapTerminal(ApplicationContext appctx, Terminal terminal) {
        Map<String, Object> t = new HashMap<String, Object>();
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
                t.put("terminaltype.category", terminal.getTerminalType().getTerminalTypeCategory().name());
            }
            // getAcf is called twice, and neither getAcf nor getTerminalType is null-checked here.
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
            // A failure while parsing the infrastructure XML is only printed. The remote socket
            // keys are then left out, and the rest of the map is still filled.
            try {
                InfrastructureConfiguration config = InfrastructureConfiguration.fromXml(terminal.getInfrastructureConfig());
                if ((config != null) && (config.getRemoteSocket() != null)) {
                    t.put("remotesocket_server", StringUtils.trimToEmpty(config.getRemoteSocket().getHostname()));
                    // The port goes through String.valueOf, so it is never null. trimToEmpty only
                    // guards the other fields.
                    t.put("remotesocket_port", StringUtils.trimToEmpty(String.valueOf(config.getRemoteSocket().getPort())));
                    t.put("remotesocket_organization", StringUtils.trimToEmpty(config.getRemoteSocket().getOrgId()));
                    t.put("remotesocket_terminal", StringUtils.trimToEmpty(config.getRemoteSocket().getDeviceId()));
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            // parameters
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name(), false);
            // Equipment flags are written as "Y" only when the stored value equals "Y", ignoring
            // case. Any other stored value becomes "N".
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_ORDERCARDREADER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_BARCODESCANNER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_BLUETOOTH.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_MSRREADER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_ISOTRANSPONDER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_LEGICTRANSPONDER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_FIRMWARE.name(), false);
            // pins
            List<String> pintypes = new ArrayList<>();
            for (TerminalPin pin : terminal.getPins()) {
                pintypes.add(pin.getType());
            }
            t.put("pintypes", pintypes);
        }
        return t;
    }

    /**
     * Copies one terminal parameter into the map under the parameter's own name. A missing
     * parameter or a null key adds nothing.
     */
    private void transferParameterFromTerminal(Terminal terminal, Map<String, Object> map, String key, boolean isBoolean) {
        if (key != null) {
            if (terminal.getParameter(key) != null) {
                if (isBoolean) {
                    map.put(key, "Y".equalsIgnoreCase(terminal.getParameter(key).getValue()) ? "Y" : "N");
                } else {
                    map.put(key, terminal.getParameter(key).getValue());
                }
            }
        }
    }

    /**
     * Adds a new parameter only when the map holds a value for the key. The value must be a
     * String, or the cast fails. Existing parameters are not removed here.
     */
    private void transferParameterToTerminal(Map<String, Object> map, Terminal terminal, String key) {
        if (map.get(key) != null) {
            Parameter p = terminal.makeParameter();
            p.setName(key);
            p.setValue((String) map.get(key));
            terminal.addParameter(p);
        }
    }

    @Override
    public List<Map<String, Object>> getTerminalTypes() {
        // When not logged in this returns null, not an empty list, and the other list getters do
        // the same.
        if (!isLoggedIn())
            return null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ApplicationContext appctx = getApplicationContext();
        TerminalType[] terminaltypes = ((TerminalTypeManager) ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readAll(appctx);
        for (TerminalType tt : terminaltypes) {
            // Type id 0 is skipped, as are drink dispensers, which have their own list.
            if (!tt.isDrinkDispenser() && tt.getId() != 0) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("number", String.valueOf(tt.getNumber()));
                map.put("name", tt.getName());
                list.add(map);
            }
        }
        // The result is sorted by NameComparator and not kept in the order readAll returns.
        Collections.sort(list, new NameComparator());
        closeApplicationContext(appctx);
        return list;
    }

    @Override
    public List<Map<String, Object>> getDrinkDispenserTypes() {
        if (!isLoggedIn())
            return null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ApplicationContext appctx = getApplicationContext();
        TerminalType[] terminaltypes = ((TerminalTypeManager) ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readAll(appctx);
        for (TerminalType tt : terminaltypes) {
            if (tt.isDrinkDispenser()) {
                Map<String, Object> map = new HashMap<String, Object>();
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
        if (!isLoggedIn())
            return null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ApplicationContext appctx = getApplicationContext();
        TerminalType[] terminaltypes = ((TerminalTypeManager) ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readAll(appctx);
        for (TerminalType tt : terminaltypes) {
            if (tt.isMonitor()) {
                Map<String, Object> map = new HashMap<String, Object>();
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
        if (!isLoggedIn())
            return null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ApplicationContext appctx = getApplicationContext();
        PrinterType[] printertypes = ((PrinterTypeManager) ApplicationController.getInstance().getBusinessService(appctx, "PrinterTypeManager")).readAll(appctx);
        for (PrinterType pt : printertypes) {
            // Printer type number 0 is left out of the selectable list.
            if (pt.getNumber() != 0) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("number", String.valueOf(pt.getNumber()));
                map.put("name", pt.getName());
                list.add(map);
            }
        }
        Collections.sort(list, new NameComparator());
        closeApplicationContext(appctx);
        return list;
    }

    @Override
    public List<Map<String, Object>> getConnectionStrategies() {
        if (!isLoggedIn())
            return null;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        ApplicationContext appctx = getApplicationContext();
        ConnectionStrategy[] strategies = ((ConnectionStrategyManager) ApplicationController.getInstance().getBusinessService(appctx, "ConnectionStrategyManager")).getConnectionStrategies(appctx);
        for (ConnectionStrategy strategy : strategies) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("number", String.valueOf(strategy.getNumber()));
            map.put("name", strategy.getName());
            list.add(map);
        }
        // Connection strategies keep the order the manager returns and are not sorted.
        closeApplicationContext(appctx);
        return list;
    }

    @Override
    public Map<String, Object> getDrinkDispenser(int nbr) {
        if (!isLoggedIn())
            return null;
        ApplicationContext appctx = getApplicationContext();
        Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
        Map<String, Object> t;
        // An unknown number, or a terminal that is not a drink dispenser, gives an empty map
        // rather than null.
        if (terminal != null && terminal.getTerminalType().isDrinkDispenser()) {
            t = mapDrinkDispenser(appctx, terminal);
        } else {
            t = new HashMap<String, Object>();
        }
        closeApplicationContext(appctx);
        return t;
    }

    @Override
    public List<Map<String, Object>> getDrinkDispensers() {
        if (!isLoggedIn())
            return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> ts = new ArrayList<Map<String, Object>>();
        Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for (Terminal terminal : terminals) {
            if (terminal.getTerminalType().isDrinkDispenser()) {
                ts.add(mapDrinkDispenser(appctx, terminal));
            }
        }
        closeApplicationContext(appctx);
        // Sorting happens after the context is closed, so it works only on the maps already built.
        Collections.sort(ts, new NameComparator());
        return ts;
    }

    @Override
    public List<Map<String, Object>> getDrinkDispensers(String query) {
        if (!isLoggedIn())
            return null;
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // The query string goes straight into LIKE, so any wildcards must already be in the
        // caller's text. With no wildcards only names equal to it, ignoring case, match. The hits
        // are ids within the current organization, and the loop below keeps only drink dispensers
        // among them.
        List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT terminals.id FROM Terminals terminals WHERE (LOWER(terminals.name) LIKE LOWER(:query)) AND terminals.organization_id=:orgId").setParameter("query", query).setParameter("orgId", appctx.getOrganizationId()).list();
        Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for (Terminal terminal : terminals) {
            // The match is by membership in the id list rather than by a filter in SQL. So every
            // terminal is read and mapped only if its id was found.
            if (matches.contains(terminal.getId()) && terminal.getTerminalType().isDrinkDispenser())
                list.add(mapDrinkDispenser(appctx, terminal));
        }
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isDrinkDispenserNumberAvailable(int number) {
        if (!isLoggedIn())
            return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();
        Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, number);
        // A number of 0, or one already taken by any terminal and not only a dispenser, is
        // replaced by the next free number. Otherwise the requested number is returned unchanged.
        // When not logged in the result is 0.
        if (terminal != null || number == 0) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).getNextAvailableNumber(appctx);
        }
        closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isDrinkDispenserNameAvailable(String name, int myNbr) {
        if (!isLoggedIn())
            return false;
        ApplicationContext appctx = getApplicationContext();
        Terminal terminal = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        // A name is available when no terminal has it, or when the terminal holding it has myNbr.
        // This lets an existing terminal keep its own name on save.
        return (terminal == null || terminal.getNumber() == myNbr);
    }

    @Override
    public Map<String, Object> makeNewDrinkDispenser() {
        Map<String, Object> response = new HashMap<String, Object>();
        // A number of -1 marks a record that has not been saved yet. The proposed number comes
        // from asking with 0, which always yields the next free number.
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(isTerminalNumberAvailable(0)));
        response.put("active", "true");
        return response;
    }

    @Override
    public boolean deleteDrinkDispenser(int nbr) {
        if (!isLoggedIn())
            return false;
        ApplicationContext appctx = getApplicationContext();
        try {
            Terminal obj = (Terminal) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
            if (obj == null) {
                return true;
            }
            // a dispenser still referenced by sessions, aliases or table data is not deleted
            List<Integer> matches = appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sess.id) FROM AmadeusSessions sess  WHERE (sess.terminal_id = :terminalId OR (sess.terminalalias_id = :terminalId)) AND (sess.organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
            if (matches.isEmpty()) {
                matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM Terminals WHERE (alias_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
            }
            if (matches.isEmpty()) {
                matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
            }
            if (matches.isEmpty()) {
                matches = appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", obj.getId()).setParameter("orgId", appctx.getOrganizationId()).list();
            }
            // Any reference makes this return false with nothing deleted. The method returns true
            // both when a delete happened and when no dispenser had this number.
            if (!matches.isEmpty()) {
                return false;
            }
            // The transaction covers only the delete, not the reference checks. The finally block
            // closes the context on every path, including the early returns above.
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        } finally {
            closeApplicationContext(appctx);
        }
        return true;
    }
}
