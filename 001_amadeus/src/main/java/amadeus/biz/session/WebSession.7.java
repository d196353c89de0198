package amadeus.biz.session;

import amadeus.authentication.AuthenticationManager;
import amadeus.authentication.GlobalAcf;
import amadeus.authentication.impl.GlobalAcfImpl;
import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.AcfInstance;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Terminal;
import amadeus.branch.TerminalLoginMode;
import amadeus.branch.TerminalMonitoringMode;
import amadeus.branch.TerminalPin;
import amadeus.branch.Waiter;
import amadeus.branch.WaiterLoginMode;
import amadeus.branch.impl.AcfInstanceImpl;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.tools.AmadeusEasyLogger;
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
     * Ta emot data från modalen och spara eller uppdaterar TerminalMonitor objektet.
     * 
     * @param terminal
     * @return Map
     */
    @Override
    public Map<String, Object> saveMonitor(Map<String, Object> terminal) {
        Map<String, Object> response = null;
        
        int oldnbr = (terminal.get("oldnbr") != null ? Integer.valueOf((String)terminal.get("oldnbr")) : -1);
        
        ApplicationContext appctx = getApplicationContext();
        
        Terminal obj;
        if (oldnbr == -1) {
            // New object
            obj = (Terminal)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).newInstance(appctx);
        } else {
            // Update
            obj = (Terminal)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, oldnbr);
        }
        
        if (obj != null) {
            // Basic attributes
            int nbr;
            try {
                nbr = (Integer.valueOf((String)terminal.get("number")));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String) terminal.get("name"));
            obj.setDescription((String) terminal.get("description"));
            if (terminal.get("image") != null) {
                if ("-1".equals(terminal.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String) terminal.get("image"));
                }
            }
            obj.setActive("true".equals(terminal.get("active")));
            String serialnumber = StringUtils.trimToNull((String) terminal.get("serialnumber"));
            obj.setSerialNumber(serialnumber);
            
            // Terminal type
            Integer terminalType = 0;
            try {
                terminalType = (Integer.valueOf((String) terminal.get("terminaltype")));
            } catch (NumberFormatException e) {}
            TerminalType tt = ((TerminalTypeManager)ApplicationController.getInstance().getBusinessService(appctx, "TerminalTypeManager")).readByNumber(appctx, terminalType);
            obj.setTerminalType(tt);
            
            // ACF
            Integer acf = 0;
            try {
                acf = (Integer.valueOf((String) terminal.get("acf")));
            } catch (NumberFormatException e) {}
            AcfInstance a = (AcfInstance)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, acf);
            obj.setAcf(a);
            
            // Profile
            Integer profile = 0;
            try {
                profile = (Integer.valueOf((String) terminal.get("profile")));
            } catch (NumberFormatException e) {}
            OperationsProfile op = (OperationsProfile)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OperationsProfileDao")).readByNumber(appctx, profile);
            obj.setProfile(op);
            
            // Terminal login mode
            TerminalLoginMode tlm = TerminalLoginMode.AUTO;
            try {
                tlm = TerminalLoginMode.valueOf((String) terminal.get("terminalloginmode"));
            } catch (IllegalArgumentException e) {}
            obj.setTerminalLoginMode(tlm);
            
            // Waiter login mode
            WaiterLoginMode wlm = WaiterLoginMode.PIN;
            try {
                wlm = WaiterLoginMode.valueOf((String) terminal.get("waiterloginmode"));
            } catch (IllegalArgumentException e) {}
            obj.setWaiterLoginMode(wlm);
            
            // Waiter
            Integer waiter = 0;
            try {
                waiter = Integer.valueOf((String) terminal.get("waiter"));
            } catch (NumberFormatException e) {}
            Waiter w = (Waiter)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, waiter);
            obj.setWaiter(w);
            
            // Alias
            Integer alias = 0;
            try {
                alias = (Integer.valueOf((String) terminal.get("alias")));
            } catch (NumberFormatException e) {}
            Terminal t = (Terminal)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, alias);
            obj.setAlias(t == null || t.getId() == 0 ? null : t);
            
            // Parent
            TerminalMonitoringMode mode = null;
            try {
                mode = TerminalMonitoringMode.valueOf((String) terminal.get("monitoring.mode"));
            } catch (Exception e) {}
            obj.setMonitoringMode(mode);
            Integer parent = 0;
            try {
                parent = Integer.valueOf((String) terminal.get("parent"));
            } catch (NumberFormatException e) {}
            t = (Terminal)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, parent);
            obj.setParent(t == null || t.getId() == 0 || mode != TerminalMonitoringMode.SLAVE ? null : t);
            
            // Connection information
            StringBuilder config = new StringBuilder();
            config.append("<config>");
            if ("IP".equalsIgnoreCase((String) terminal.get("connection.type"))) {
                config.append("<device type=\"IP\">");
                config.append("<type>IP</type>");
                config.append("<name>" + (String) terminal.get("connection.ipaddr") + "</name>");
                config.append("<port>" + (String) terminal.get("connection.ipport") + "</port>");
                config.append("</device>");
            } else {
                config.append("<device type=\"SERIAL\">");
                config.append("<type>SERIAL</type>");
                config.append("<name>" + (String) terminal.get("connection.serialport") + "</name>");
                config.append("<baud>" + (String) terminal.get("connection.serialbaud") + "</baud>");
                config.append("</device>");
            }
            config.append("</config>");
            obj.setInfrastructureConfig(config.toString());
            
            // Terminal parameters
            transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name());
            transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name());
            transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name());
            transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name());
            transferParameterToTerminal(terminal, obj, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name());
            
            // Terminal PINs
            TerminalPin[] pins = obj.getPins();
            List<String> pintypes = new ArrayList<>();
            for (int i = 0 ; i < 16 ; i++) {
                String pintype = (String) terminal.get("pintype_" + i);
                String pin = (String) terminal.get("pin_" + i);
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
                        if (!isIn) {
                            obj.addPin(pintype, pin);
                        }
                    }
                    pintypes.add(pintype);
                }
            }
            
            // Save
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).save(appctx, obj);
            
            // Remove all pins that are not in the list of "pintypes"
            for (TerminalPin pin : pins) {
                if (!pintypes.contains(pin.getType())) {
                    appctx.
                            getPersistencySession().
                            createNativeQuery("DELETE FROM TerminalPins WHERE organization_id = :orgId AND terminal_id = :terminalId AND type = :type").
                            setParameter("orgId", appctx.getOrganizationId()).
                            setParameter("terminalId", obj.getId()).
                            setParameter("type", pin.getType()).
                            executeUpdate();
                }
            }
            
            // Map
            response = mapTerminal(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
        }
        
        closeApplicationContext(appctx);
        
        return response;
    }
    
     
    /**
     * Mappar terminalen till en datastruktur
     * 
     * @param appctx
     * @param terminal
     * @return Map
     */
    private Map<String, Object> mapMonitor(ApplicationContext appctx, Terminal terminal) {
        Map<String, Object> t = new HashMap<>();
        if (terminal != null) {
            t.put("id", String.valueOf(terminal.getId()));
            t.put("number", String.valueOf(terminal.getNumber()));
            t.put("name", terminal.getName());
            t.put("type", terminal.getTerminalType().getName());
            t.put("active", (terminal.isActive() ? "true" : "false"));
            t.put("tapstermode", (terminal.isTapsterModeActive() ? "true" : "false"));
            t.put("serialnumber", terminal.getSerialNumber());
            t.put("terminaltype.number", String.valueOf(terminal.getTerminalType().getNumber()));
            t.put("terminaltype.name", terminal.getTerminalType().getName());
            if (terminal.getTerminalType().getTerminalTypeCategory() != null) {
                t.put("terminaltype.category", terminal.getTerminalType().getTerminalTypeCategory().name());
            }
            AcfInstance acf = terminal.getAcf(appctx);
            t.put("acf.number", String.valueOf(acf.getNumber()));
            t.put("acf.name", acf.getName());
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
            if (terminal.getParent() != null) {
                t.put("parent.number", String.valueOf(terminal.getParent().getNumber()));
                t.put("parent.name", terminal.getParent().getName());
            }
            if (terminal.getMonitoringMode() != null) {
                t.put("monitoring.mode", terminal.getMonitoringMode().name());
            }
            if (appctx.getPersistencySession().executeJdbcQueryArray("SELECT id FROM Terminals WHERE organization_id = " + appctx.getOrganizationId() + " AND parent_id = " + terminal.getId() + ";").size() > 0) {
                t.put("isparent", "true");
            }
            String config = terminal.getInfrastructureConfig();
            String type = StringUtils.substringBetween(config, "<device", ">");
            type = StringUtils.substringBetween(type, "type=\"", "\"");
            if (type == null) {
                type = StringUtils.substringBetween(config, "<type>", "</type>");
            }
            if (type != null) {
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
            
            // Terminal waiter permissions
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_OPENCLOSE.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.TERMINAL_APPCLOSE.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_WAITERS.name(), false);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalWaiterPermissions.PERMITTED_PROFILES.name(), false);

            // Document settings
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name(), false);
            
            // Terminal equipment
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_ORDERCARDREADER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_BARCODESCANNER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_BLUETOOTH.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_MSRREADER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_ISOTRANSPONDER.name(), true);
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_LEGICTRANSPONDER.name(), true);
                
            // Firmware
            transferParameterFromTerminal(terminal, t, ParameterDefinition.TerminalEquipment.T_FIRMWARE.name(), false);
            
            // PINs
            List<String> pintypes = new ArrayList<>();
            for (TerminalPin pin : terminal.getPins()) {
                pintypes.add(pin.getType());
            }
            t.put("pintypes", pintypes);
        }
        
        return t;
    }
    
    /**
     * Ta emot ett värde att läsa från databasen.
     * 
     * @param nbr
     * @return Map
     */
    @Override
    public Map<String, Object> getAcf(int nbr) {
        Map<String, Object> map = null;
        
        if (!isLoggedIn()) {
            return null;
        }
        
        ApplicationContext appctx = getApplicationContext();
        
        AcfInstance acf = (AcfInstance)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, nbr);
        map = mapAcfInstance(acf);
        
        getArticlesV2(null, null);
        closeApplicationContext(appctx);
        
        return map;
    }
    
    /**
     * Returnera en lista med alla ACFer.
     * 
     * @return ArrayList
     */
    @Override
    public List<Map<String, Object>> getAcfs() {
        if (!isLoggedIn()) {
            return null;
        }
        
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        AcfInstance[] acfs = (AcfInstance[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readAll(appctx, null);
        
        for (AcfInstance acf : acfs) {
            list.add(mapAcfInstance(acf));
        }
        
        closeApplicationContext(appctx);
        Collections.sort(list, new NameComparator());
        
        return list;
    }
    
    /**
     * Returnera en lista med alla ACFer som matchar en query
     * 
     * @param query
     * @return ArrayList
     */
    @Override
    public List<Map<String, Object>> getAcfs(String query) {
        if (!isLoggedIn()) {
            return null;
        }
        
        ApplicationContext appctx = getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        List<Integer> matches = (List<Integer>)
            appctx.
                getPersistencySession().
                createNativeQuery("SELECT acfs.id FROM AcfInstances acfs WHERE (LOWER(acfs.name) LIKE LOWER(:query)) AND acfs.organization_id=:orgId").
                setParameter("query", query).
                setParameter("orgId", appctx.getOrganizationId()).
                list();
        AcfInstance[] acfs = (AcfInstance[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readAll(appctx, null);
        
        for (AcfInstance acf : acfs) {
            if (matches.contains(acf.getId())) {
                list.add(mapAcfInstance(acf));
            }
        }
        
        closeApplicationContext(appctx);
        
        Collections.sort(list, new NameComparator());
        
        return list;
    }
    
    /**
     * Mappar ACF till en datastruktr
     * 
     * @param acf
     * @return Map
     */
    private Map<String, Object> mapAcfInstance(AcfInstance acf) {
        Map<String, Object> map = new HashMap<>();
        
        if (acf != null) {
            map.put("number", String.valueOf(acf.getNumber()));
            map.put("name", acf.getName());
            map.put("active", (acf.isActive() ? "true" : "false"));
            map.put("description", acf.getDescription());
            if (acf.getImage() != null) {
                map.put("image", acf.getImage());
            }
            map.put("globalacf", mapGlobalAcf(acf.getGlobalAcf()));
        }
        
        return map;
    }
    
    /**
     * Map the global ACF to map
     * 
     * @param acf
     * @return Map
     */
    private Map<String, Object> mapGlobalAcf(GlobalAcf acf) {
        Map<String, Object> map = new HashMap<>();
        
        if (acf != null) {
            map.put("name", acf.getName());
            map.put("description", acf.getDescription());
            map.put("tan", acf.getTan());
            map.put("maxconn", acf.getMaxNbrOfConnections());
            map.put("isonline", (acf.getOnline() > 0 ? "true" : "false"));
            if (acf.getIpAddress() != null) {
                map.put("ipaddr", acf.getIpAddress());
            }
        }
        
        return map;
    }

    /**
     * Kolla ifall nuvarande nummer används.
     * 
     * @param number
     * @return int
     */
    @Override
    public int isAcfNumberAvailable(int number) {
        if (!isLoggedIn()) {
            return 0;
        }
        
        int proposedNumber = number;
        
        ApplicationContext appctx = getApplicationContext();
        AcfInstance acf = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, number);
        if (acf != null || number == 0) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).getNextAvailableNumber(appctx);
        }
        
        closeApplicationContext(appctx);
        
        return proposedNumber;
    }
    
    /**
     * Kollar ifall ett namn redan används.
     * 
     * @param name
     * @param myNbr
     * @return boolean
     */
    @Override
    public boolean isAcfNameAvailable(String name, int myNbr) {
        if (!isLoggedIn()) {
            return false;
        }
        
        ApplicationContext appctx = getApplicationContext();
        AcfInstance acf = (AcfInstance) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByName(appctx, name);
        
        closeApplicationContext(appctx);
        
        return acf == null || acf.getNumber() == myNbr;
    }
    
    /**
     * Make a new ACF
     * 
     * @return Map
     */
    @Override
    public Map<String, Object> makeNewAcf() {
        Map<String, Object> response = new HashMap<>();
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(isAcfNumberAvailable(0)));
        response.put("active", "true");
        Map<String, Object> globalacf = new HashMap<>();
        globalacf.put("isonline", "false");
        response.put("globalacf", globalacf);
        
        return response;
    }
    
    /**
     * Save ACF
     * 
     * @param acf
     * @return Map
     */
    @Override
    public Map<String, Object> saveAcf(Map<String, Object> acf) {
        Map<String, Object> response = null;

        int oldnbr = (acf.get("oldnbr") != null ? Integer.valueOf((String)acf.get("oldnbr")) : -1);
        
        ApplicationContext appctx = getApplicationContext();
        
        AcfInstance obj;
        if (oldnbr == -1) {
            // New object
            obj = (AcfInstance)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).newInstance(appctx);
            GlobalAcf globalAcf = ((AuthenticationManager) ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).insertAcf(appctx.getOrganization(), (String) acf.get("name"), 4);
            
            // Set the new GlobalACF
            ((AcfInstanceImpl) obj).setGlobalAcf(globalAcf);

            // Set offline, IP address to null and number of clients to 4
            globalAcf.setOnline(0);
            globalAcf.setIpAddress(null);
            ((GlobalAcfImpl) globalAcf).setMaxNbrOfConnections(4);
        } else {
            // Update
            obj = (AcfInstance)((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readByNumber(appctx, oldnbr);
        }
        
        if (obj != null) {
            // Basic attributes
            int nbr;
            try {
                nbr = (Integer.valueOf((String)acf.get("number")));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            obj.setNumber(nbr);
            obj.setName((String) acf.get("name"));
            obj.setDescription((String) acf.get("description"));
            if (acf.get("image") != null) {
                if ("-1".equals(acf.get("image"))) {
                    obj.setImage(null);
                } else {
                    obj.setImage((String) acf.get("image"));
                }
            }
            obj.setActive("true".equals(acf.get("active")));
            AmadeusEasyLogger.getInstance().info("ACF", "ACF " + obj.getName() + " (" + obj.getNumber() + ") save: active = " + (obj.isActive() ? "true" : "false"));
                        
            // Global ACF
            GlobalAcfImpl globalAcf = (GlobalAcfImpl)obj.getGlobalAcf();
            if (globalAcf != null) {
                globalAcf.setDescription((String) acf.get("acfdescription"));
                
                // Update global ACF
                ((AuthenticationManager) ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).updateAcf(globalAcf);
            }
            
            // Save
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).save(appctx, obj);
            appctx.getPersistencySession().commitTransaction();
            
            // Reset the TAN code if needed
            String tan = null;
            if ("true".equalsIgnoreCase((String) acf.get("acfreset"))) {
                // Reset the ACF
                tan = ((AuthenticationManager) ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager")).resetAcf(appctx.getOrganization(), globalAcf.getName());
                
                // Update the global ACF with the new TAN code
                globalAcf.setTan(tan);
                AmadeusEasyLogger.getInstance().info("ACF", "ACF " + obj.getName() + " (" + obj.getNumber() + ") save: tan reset");
            }
            
            // Map
            response = mapAcfInstance(obj);
            response.put("newtan", (tan == null && oldnbr != -1 ? "false" : "true"));
        }
        
        closeApplicationContext(appctx);
        
        return response;
    }
 }
