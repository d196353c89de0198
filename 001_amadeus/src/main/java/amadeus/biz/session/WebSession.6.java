package amadeus.biz.session;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.AcfInstance;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.mapping.PersistentMap;
import amadeus.mapping.impl.PersistentMapManagerImpl;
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

    private Map<String, Object> mapDrinkDispenser(ApplicationContext appctx, Terminal drinkdispenser) {
        Map<String,Object> t = new HashMap<String,Object>();

        if (drinkdispenser!=null) {
            t.put("id", String.valueOf(drinkdispenser.getId()));
            t.put("number", String.valueOf(drinkdispenser.getNumber()));
            t.put("name", drinkdispenser.getName());
            t.put("type", drinkdispenser.getTerminalType().getName());
            t.put("active", (drinkdispenser.isActive() ? "true" : "false"));
            t.put("serialnumber", drinkdispenser.getSerialNumber());

            t.put("terminaltype.number", String.valueOf(drinkdispenser.getTerminalType().getNumber()));
            t.put("terminaltype.name", drinkdispenser.getTerminalType().getName());
            if (drinkdispenser.getTerminalType().getTerminalTypeCategory()!=null) {
                t.put("terminaltype.category", drinkdispenser.getTerminalType().getTerminalTypeCategory().name());
            }
            AcfInstance acf = drinkdispenser.getAcf(appctx);
            t.put("acf.number", String.valueOf(acf.getNumber()));
            t.put("acf.name", acf.getName());
            if (drinkdispenser.getProfile()!=null) {
                t.put("profile.number", String.valueOf(drinkdispenser.getProfile().getNumber()));
                t.put("profile.name", drinkdispenser.getProfile().getName());
            }
            t.put("terminalloginmode", drinkdispenser.getTerminalLoginMode().name());
            t.put("waiterloginmode", drinkdispenser.getWaiterLoginMode().name());
            if (drinkdispenser.getWaiter()!=null) {
                t.put("waiter.number", String.valueOf(drinkdispenser.getWaiter().getNumber()));
                t.put("waiter.name", drinkdispenser.getWaiter().getName());
            }
            if (drinkdispenser.getAlias()!=null) {
                t.put("alias.number", String.valueOf(drinkdispenser.getAlias().getNumber()));
                t.put("alias.name", drinkdispenser.getAlias().getName());
            }

            // Connection data:
            String config = drinkdispenser.getInfrastructureConfig();
            String type = StringUtils.substringBetween(config, "<device", ">");
            type = StringUtils.substringBetween(type, "type=\"", "\"");
            if (type==null) type = StringUtils.substringBetween(config, "<type>", "</type>");
            if (type!=null) {
                t.put("connection.type", type.toLowerCase());
            }
            if ("ip".equals(t.get("connection.type"))) {
                String ipaddr = StringUtils.substringBetween(config, "<name>", "</name>");
                String ipport = StringUtils.substringBetween(config, "<port>", "</port>");
                t.put("connection.ipaddr", ipaddr);
                t.put("connection.ipport", ipport);
            } else {
                String serialport = StringUtils.substringBetween(config, "<name>", "</name>");
                String serialbaud = StringUtils.substringBetween(config, "<baud>", "</baud>");
                String mode = StringUtils.substringBetween(config, "<dtr>", "</dtr>");
                t.put("connection.serialport", serialport);
                t.put("connection.serialbaud", serialbaud);
                t.put("connection.mode", mode);
            }

            // E-Protokoll-WMF specific settings:
            if ("E-Protokoll-WMF".equalsIgnoreCase(drinkdispenser.getTerminalType().getName())) {
                String bcc = StringUtils.substringBetween(config, "<bcc>", "</bcc>");
                String withwaiter = StringUtils.substringBetween(config, "<withwaiter>", "</withwaiter>");
                String waiternumber = StringUtils.substringBetween(config, "<waiternumber>", "</waiternumber>");
                if (StringUtils.trimToNull(bcc)!=null) {
                    t.put("DD_BCC", bcc);
                }
                if (StringUtils.trimToNull(withwaiter)!=null) {
                    t.put("DD_WITHWAITER", withwaiter);
                }
                t.put("DD_WAITERNUMBER", StringUtils.trimToNull(waiternumber)==null ? "3" : waiternumber);
            }


            // Functional settings:
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_PRINT_DEBIT_SLIP.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_USE_WAITERS.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_USE_TABLE.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_SALES.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_RESET_DD_CREDITS.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_USE_MULTIPLICATOR.name(), true);
            transferParameterFromDrinkDispenser(drinkdispenser, t, ParameterDefinition.DrinkDispenserSettings.DD_STATION_NUMBER.name(), false);

            // Map for article names:
            try {
                int artMapId = Integer.valueOf((drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name())!=null) ? (drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_ARTICLE_MAP.name()).getValue()) : ("0"));
                PersistentMap artMap = PersistentMapManagerImpl.getInstance().getMap(appctx, artMapId);
                if (artMap!=null) {
                    String serializedMap = wrapPersistentMap(artMap);
                    t.put("articlemap", serializedMap);
                    t.put("articlemap.id", artMap.getId());
                }
            } catch (NumberFormatException exc) {
                exc.printStackTrace();
            }

            // Map for waiter names:
            try {
                int waiterMapId = Integer.valueOf((drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name())!=null) ? (drinkdispenser.getParameter(ParameterDefinition.DrinkDispenserSettings.DD_WAITER_MAP.name()).getValue()) : ("0"));
                PersistentMap waiterMap = PersistentMapManagerImpl.getInstance().getMap(appctx, waiterMapId);
                if (waiterMap!=null) {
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

    /** Serializing PersistentMap as a String */
    private String wrapPersistentMap(PersistentMap map) {
        StringBuffer sb = new StringBuffer();
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = map.get(key);
            if (value==null) value = "";
            else value = value.replace("\r", "").replace("\n", "\\n");
            sb.append(key + "=" + value + "\n");
        }
        return sb.toString();
    }

    /** Reading a serialized PersistentMap back to an actual PersistentMap */
    private void unwrapPersistentMap(String mapData, PersistentMap map) {
        if (StringUtils.trimToNull(mapData)!=null) {
            String[] lines = mapData.replace("\r", "").split("\n");
            for (String line : lines) {
                String key = StringUtils.substringBefore(line, "=");
                String value = StringUtils.substringAfter(line, "=").replace("\\n", "\n");
                map.put(key, value);
            }
        }
    }

    /** Utility method to transfer a parameter value from a DD terminal to the given map. */
    private void transferParameterFromDrinkDispenser(Terminal terminal, Map<String,Object> map, String key, boolean isBoolean) {
        if ((key!=null) && (terminal.getParameter(key)!=null)) {
            if (isBoolean) {
                map.put(key, ("Y".equalsIgnoreCase(terminal.getParameter(key).getValue())) ? ("Y") : ("N"));
            } else {
                map.put(key, terminal.getParameter(key).getValue());
            }
        }
    }

    /** Public method which lets the web-client read a monitor. */
    @Override
    public Map<String,Object> getMonitor(int nbr) {
        if (isLoggedIn()==false) return null;
        ApplicationContext appctx = getApplicationContext();

        Terminal terminal = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
        Map<String,Object> t;
        if (terminal != null && terminal.getTerminalType().isMonitor()) {
            t = mapMonitor(appctx, terminal);
        } else {
            t = new HashMap<String,Object>();
        }

        closeApplicationContext(appctx);
        return t;
    }

    /** Public method which lets the web-client read all monitors */
    @Override
    public List<Map<String,Object>> getMonitors() {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();

        List<Map<String,Object>> ts = new ArrayList<Map<String,Object>>();
        Terminal[] terminals = (Terminal[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for (Terminal terminal : terminals) {
            if (terminal.getTerminalType().isMonitor()) {
                ts.add(mapMonitor(appctx, terminal));
            }
        }

        closeApplicationContext(appctx);
        Collections.sort(ts, new NameComparator());
        return ts;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String,Object>> getMonitors(String query) {
        if (!isLoggedIn()) return null;
        ApplicationContext appctx = getApplicationContext();

        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        List<Integer> matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT terminals.id FROM Terminals terminals WHERE (LOWER(terminals.name) LIKE LOWER(:query)) AND terminals.organization_id=:orgId").setParameter("query", query).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();

        Terminal[] terminals = (Terminal[])((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for (Terminal terminal : terminals) {
            if (matches.contains(terminal.getId()) && terminal.getTerminalType().isMonitor()) {
                list.add(mapMonitor(appctx, terminal));
            }
        }

        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        return list;
    }

    /** Public method which checks if a given terminalnumber is unused, and else gives a free terminal-nbr back.
     * (A provided number of 0 always gives a free number back here!) */
    @Override
    public int isMonitorNumberAvailable(int number) {
        if (!isLoggedIn()) return 0;
        int proposedNumber = number;
        ApplicationContext appctx = getApplicationContext();

        // Duplicate number? Then we suggest a new number as well:
        Terminal terminal = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, number);
        if ((terminal!=null) || (number==0)) {
            proposedNumber = ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).getNextAvailableNumber(appctx);
        }

        closeApplicationContext(appctx);
        return proposedNumber;
    }

    /** Public method which checks if a given name is unused or already belongs to the terminal with the given number. */
    @Override
    public boolean isMonitorNameAvailable(String name, int myNbr) {
        if (!isLoggedIn()) return false;
        ApplicationContext appctx = getApplicationContext();
        Terminal terminal = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByName(appctx, name);
        closeApplicationContext(appctx);
        return ((terminal==null) || (terminal.getNumber()==myNbr));
    }

    /** Public method which prepares the data for a new monitor */
    @Override
    public Map<String,Object> makeNewMonitor() {
        Map<String,Object> response = new HashMap<String,Object>();
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(isTerminalNumberAvailable(0)));
        response.put("active", "true");
        return response;
    }

    /** Public method which deletes an existing Terminal */
    @Override
    @SuppressWarnings("unchecked")
    public boolean deleteMonitor(int nbr) {
        // Because of sessions-references, deleting might not always work:
        ApplicationContext appctx = getApplicationContext();
        Terminal obj = (Terminal)((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, nbr);
        if (obj==null) {
            closeApplicationContext(appctx);
            return true;
        }


        // References from AmadeusSessions, also as alias:
        List<Integer> matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT DISTINCT(sess.id) FROM AmadeusSessions sess "+
                " WHERE (sess.terminal_id = :terminalId OR (sess.terminalalias_id = :terminalId)) AND (sess.organization_id = :orgId)").setParameter("terminalId", Integer.valueOf(obj.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        if (matches.isEmpty()) {
            matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT id FROM Terminals WHERE (alias_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", Integer.valueOf(obj.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        }

        if (matches.isEmpty()) {
            matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT id FROM Documents WHERE (monitor_master_id = :terminalId OR monitor_master_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", Integer.valueOf(obj.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        }

        if (matches.isEmpty()) {
            matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableData WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", Integer.valueOf(obj.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        }
        if (matches.isEmpty()) {
            matches = (List<Integer>)appctx.getPersistencySession().createNativeQuery("SELECT id FROM TableDataArchive WHERE (terminal_id = :terminalId) AND (organization_id = :orgId)").setParameter("terminalId", Integer.valueOf(obj.getId())).setParameter("orgId", Integer.valueOf(appctx.getOrganizationId())).list();
        }


        // Still referenced (sessions, aliases, documents, table data)? Then we won't delete it here...
        if (!matches.isEmpty()) {
            // Dependencies found!
            closeApplicationContext(appctx);
            return false;
        } else {
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).delete(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        }

        closeApplicationContext(appctx);

        return true;
    }

}
