/*
 * Dispatches organization commands: initialize, use, show and shutdown. Initialization selects the
 * ACF instances named by an "acf" code together with all their descendants, and ends the terminal
 * sessions inside that set. It then packs printer, terminal, drink-dispenser, peripheral, ACF and
 * format configuration into the positional parameter array of one success result. A
 * device-properties map, keyed by number and class name, is passed through initialization and the
 * peripheral helper, and each fills it. Use switches the caller's context to another organization,
 * shutdown repeats the ACF selection and only ends sessions, and show lists organizations or a
 * status summary.
 */
package amadeus.biz.interpreter.impl;

import amadeus.authentication.AuthenticationManager;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.push.impl.Base64;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.TableResult;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.biz.result.impl.TableResultImpl;
import amadeus.biz.session.ServerCleanUpManager;
import amadeus.branch.AcfInstance;
import amadeus.branch.AmadeusSession;
import amadeus.branch.AmadeusSessionManager;
import amadeus.branch.Terminal;
import amadeus.branch.devices.Device;
import amadeus.branch.devices.DeviceManager;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.dao.DevicePropertiesManager;
import amadeus.branch.devices.impl.DeviceProperties;
import amadeus.branch.documents.Format;
import amadeus.branch.documents.dao.FormatDao;
import amadeus.branch.impl.LicenceManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.AmadeusApplicationContext;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.Organization;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.licence.client.ClientLicenceManager;
import amadeus.licence.client.LicenceData;
import amadeus.licence.client.LicenceStatus;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeConnectionCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class OrganizationCommandHandler implements CommandHandler {

    /**
     * Sole shared instance, built when the class loads; the private constructor stops other code
     * from making more, so callers go through getInstance.
     */
    private static CommandHandler instance;
    
    static {
        instance = new OrganizationCommandHandler();
    }
    
    private OrganizationCommandHandler() {
    }
    
    public static CommandHandler getInstance() {
        return instance;
    }
    
    /**
     * Routes on the command action, and each branch returns a one-element array. Any other action
     * yields a FAIL result with code UNKNOWN_OPTION and action UNKNOWN, carrying a localized
     * message built with the command id as its argument.
     */
    public Result[] handleCommand(ApplicationContext appctx, Command command) {

        switch (command.getAction()) {
        case INITIALIZE:
            return initializeOrganization(appctx, command);
        case USE:
            return useOrganization(appctx, command);
        case SHOW:
            return showOrganizations(appctx, command);
        case SHUTDOWN:
            return shutdownOrganization(appctx, command);
        default:
            Result sr = new SimpleResult(
                    command.getId(),
                    Severity.FAIL,
                    Code.UNKNOWN_OPTION,
                    Subjects.ORGANIZATION,
                    Actions.UNKNOWN);
            sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
            sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.
                    getLongText(appctx.getLocale(), new Object[] { command.getId() }));
            return new Result[] { sr };
        }
    }
    
    private Result[] showOrganizations(ApplicationContext appctx, Command command) {
        // A "detail" parameter equal to "status", in any letter case, switches to the status view;
        // any other value, or none, gives the plain table.
        if ("status".equalsIgnoreCase((String)command.getParams().get("detail"))) {
            return showOrganizationStatus(appctx, command);
        }
        DataAccessObject dao = (DataAccessObject)ApplicationController.getInstance().
                getBusinessService(appctx, "OrganizationDao");
        Organization[] organizations = (Organization[]) dao.readAll(appctx, null);
        // Table with columns nbr and name and one row per organization, in the order the DAO
        // returns them; an empty read yields a table with no rows.
        TableResult tr = new TableResultImpl(command.getId(), Severity.INFO, Code.SUCCESS, 
                command.getSubject(), command.getAction());
        tr.setColumns(new String[] {"nbr", "name"});
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Organization o : organizations) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("nbr", new Integer(o.getNumber()));
            row.put("name",  o.getName());
            rows.add(row);
        }
        tr.setRows(rows);
        return new Result[] {tr};
    }

    /**
     * Status summary: a result with action STATUS whose params are, in order, the organization
     * number and name, then lists of string maps for printers (number, name, status), terminals
     * and ACF instances (number, name), followed by a licence list that is passed empty.
     */
    @SuppressWarnings("unchecked")
    private Result[] showOrganizationStatus(ApplicationContext appctx, Command command) {
        SimpleResult sr = new SimpleResult(
                command.getId(),
                Severity.INFO,
                Code.SUCCESS,
                command.getSubject(),
                Actions.STATUS);

        List<Map<String, String>> printerInfos = new ArrayList<Map<String, String>>();
        PrinterDevice[] printers = ((DeviceManager) ApplicationController.getInstance().
                getBusinessService(appctx, "DeviceManager")).getAllPrinterDevices(appctx);

        for (PrinterDevice printer : printers) {
            Map<String, String> info = new HashMap<String, String>();
            info.put("number", Integer.toString(printer.getNumber()));
            info.put("name", printer.getName());

            String status;
            // Inactive wins, so an inactive printer is reported as inactive even when it is
            // online. Only an online flag equal to Boolean.TRUE gives online; any other value
            // gives offline.
            if (!printer.isActive()) {
                status = "inactive";
            } else if (printer.isOnline() == Boolean.TRUE) {
                status = "online";
            } else {
                status = "offline";
            }
            info.put("status", status);
            printerInfos.add(info);
        }

        List<Map<String, String>> terminalInfos = new ArrayList<Map<String, String>>();

        DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "TerminalDao");
        Terminal[] terminals = (Terminal[]) dao.readAll(appctx, null);

        for (Terminal terminal : terminals) {
            Map<String, String> info = new HashMap<String, String>();
            info.put("number", Integer.toString(terminal.getNumber()));
            info.put("name", terminal.getName());
            
            terminalInfos.add(info);
        }

        List<Map<String, String>> acfInfos = new ArrayList<Map<String, String>>();

        dao = (DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "AcfInstanceDao");
        AcfInstance[] acfs = (AcfInstance[]) dao.readAll(appctx, null);

        for (AcfInstance acf : acfs) {
            Map<String, String> info = new HashMap<String, String>();
            info.put("number", Integer.toString(acf.getNumber()));
            info.put("name", acf.getName());
            
            acfInfos.add(info);
        }

        List<Map<String, String>> licenceInfos = new ArrayList<Map<String, String>>();

        sr.setParams(new Object[] {appctx.getOrganization().getNumber(), appctx.getOrganization().getName(),
            printerInfos,
            terminalInfos,
            acfInfos,
            licenceInfos
        });

        return new Result[] {sr};
    }
    
    /**
     * Builds the configuration result for the ACF set named by the "acf" parameter. The steps run
     * in order: licence check, timer start, ACF selection, printers, session cleanup, terminals,
     * ACF configs, formats, meta info and peripherals; the parameter array is assembled last. Most
     * maps are keyed by the device number as a decimal string.
     */
    @SuppressWarnings("unchecked")
    private Result[] initializeOrganization(ApplicationContext appctx, Command command) {
        SimpleResult sr = new SimpleResult(
                command.getId(),
                Severity.INFO,
                Code.SUCCESS,
                command.getSubject(),
                command.getAction());
        // The licence status is only printed; any exception while reading or verifying it is
        // printed and initialization carries on.
        try {
            LicenceData data = LicenceManagerImpl.getInstance().getLicenceData(appctx);
            LicenceStatus licencestatus = ClientLicenceManager.getInstance().verifyLicence(
                    appctx.getOrganization().getNumber(), data, appctx.getOrganization().getCode());
            System.out.println("LICENCE STATUS " + licencestatus.name());
        } catch (Exception exc){
            exc.printStackTrace();
        }
        
        ServerCleanUpManager.initAmadeusTimer();
        
        // find all selected ACFs
        String acfCode = (String) command.getParams().get("acf");

        DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "AcfInstanceDao");
        AcfInstance[] allAcfs = (AcfInstance[]) dao.readAll(appctx, null);

        List<AcfInstance> acfs = new ArrayList<AcfInstance>();
        // Stays 1 when no ACF matches the code; otherwise it holds the connection limit of the
        // global ACF of the last matching instance visited.
        int maxNbrOfConnections = 1;

        // Like the other Hashtables here, it takes no null key or value, so a null from a getter
        // stored below raises NullPointerException.
        Map<String, List<DeviceProperties>> propertyDevices = new Hashtable<String, List<DeviceProperties>>();
        
        // Gets one acfname element per instance whose global ACF matches; it is later XML-escaped
        // and Base64-encoded into metainfo.
        StringBuilder acceptMetaInfo = new StringBuilder();

        int nbr;
        // Fixed-point loop: each pass adds the instances whose global ACF has the requested code
        // and the instances whose parent is already selected, and it stops once a pass adds
        // nothing. Example: if child C comes before its parent P and P matches, pass one adds P,
        // pass two adds C, and pass three adds nothing, which ends the loop. The contains checks
        // keep each instance in the list only once.
        nbr = -1;
        while (nbr != acfs.size()) {
            nbr = acfs.size();
            for (AcfInstance acf : allAcfs) {
                if (acf.getGlobalAcf() != null &&
                        acf.getGlobalAcf().getCode().equals(acfCode) &&
                        !acfs.contains(acf)) {
                    acfs.add(acf);
                    maxNbrOfConnections = acf.getGlobalAcf().getMaxNbrOfConnections();

                    acceptMetaInfo.append("<acfname>" + acf.getName() + "</acfname>");
                    // Online status is reset on the matching global ACF once for each matching
                    // instance, so a global ACF shared by several instances is reset several
                    // times.
                    AuthenticationManager am = (AuthenticationManager) ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager");
                    am.resetOnlineStatus(acf.getGlobalAcf());
                    
                } else if (acf.getParentAcf() != null &&
                        acfs.contains(acf.getParentAcf()) &&
                        !acfs.contains(acf)) {
                    acfs.add(acf);
                }
            }
        }

        Map<String, String> printerConfig = new Hashtable<String, String>();
        Map<String, String> printerNames = new Hashtable<String, String>();

        dao = (DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "PrinterDeviceDao");
        PrinterDevice[] printers = (PrinterDevice[]) dao.readAll(appctx, null);

        for (PrinterDevice printer : printers) {
            // Only active printers attached to a selected ACF are configured; inactive ones get
            // neither config nor properties.
            if (acfs.contains(printer.getAcf())) {
                if (printer.isActive()) {
                    printerConfig.put(Integer.toString(printer.getNumber()), printer.getInfrastructureConfig());
                    printerNames.put(Integer.toString(printer.getNumber()), printer.getPrinterType().getName());
                    
                    // read the properties into a list and than add the list in the map
                    propertyDevices = this.addinPropDevice(appctx, (Device)printer, propertyDevices);
                    
                }
            }
        }
        
        // Drops any object registered in this context under AMADEUS_SESSION before the terminal
        // sessions are ended.
        if (appctx.getObject("AMADEUS_SESSION") != null) {
            appctx.unregisterObject("AMADEUS_SESSION");
        }

        
        
        Map<String, String> terminalConfig = new Hashtable<String, String>();
        Map<String, String> terminalNames = new Hashtable<String, String>();
        Map<String, String> terminalSerialNr = new Hashtable<String, String>();

        Map<String, String> ddConfig = new Hashtable<String, String>();
        Map<String, String> ddNames = new Hashtable<String, String>();
        Map<String, String> ddSerialNr = new Hashtable<String, String>();

        dao = (DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "TerminalDao");
        Terminal[] terminals = (Terminal[]) dao.readAll(appctx, null);

        
        for (Terminal terminal : terminals) {
        	AmadeusSessionManager asm = (AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
            // Each terminal in the selected set has its open session ended and its properties
            // loaded, whether or not it is active. Only active terminals get config entries, split
            // into ordinary terminals and drink dispensers.
            if (acfs.contains(terminal.getAcf(appctx))) {
                
                // end all sessions for this Terminal
            	AmadeusSession session = asm.getSession(appctx, terminal);
                if (session != null) {
                	asm.terminateSession(appctx, session);
                }
                
                // read the properties into a list and than add the list in the map
                propertyDevices = this.addinPropDevice(appctx, (Device)terminal, propertyDevices);
                
                if (!terminal.getTerminalType().isDrinkDispenser()) {
                    if (terminal.isActive()) {
                        // check for Terminal Type Config
                        String tConfig = terminal.getInfrastructureConfig();
                                
                        // A blank terminal config becomes an empty config element so the type
                        // config can be merged in. Example: "<config><x/></config>" with type
                        // config "<y/>" becomes "<config><x/><y/></config>". If the terminal
                        // config lacks "</config>", substringBefore keeps all of it, then the type
                        // config and a closing tag are appended.
                        if (StringUtils.trimToNull(tConfig) == null) {
                            tConfig = "<config></config>";
                        }
                        
                        String ttConfig = terminal.getTerminalType().getConfigData();
                        if (StringUtils.trimToNull(ttConfig) != null) {
                            tConfig = StringUtils.substringBefore(tConfig, "</config>") + ttConfig + "</config>";
                        }
                   
                        terminalConfig.put(Integer.toString(terminal.getNumber()), tConfig);
                        terminalNames.put(Integer.toString(terminal.getNumber()), terminal.getTerminalType().getName());
                        terminalSerialNr.put(Integer.toString(terminal.getNumber()), terminal.getSerialNumber());
                    }
                } else {
                    if (terminal.isActive()) {
                        // Drink dispensers take their infrastructure config as it is, with no type
                        // config merged in.
                        ddConfig.put(Integer.toString(terminal.getNumber()), terminal.getInfrastructureConfig());
                        ddNames.put(Integer.toString(terminal.getNumber()), terminal.getTerminalType().getName());
                        ddSerialNr.put(Integer.toString(terminal.getNumber()), terminal.getSerialNumber());
                    }
                }
            }
        }

        Map<String, String> acfConfig = new Hashtable<String, String>();
        
        // One entry per selected ACF instance, descendants included.
        for (AcfInstance acf : acfs) {
            acfConfig.put(Integer.toString(acf.getNumber()), acf.getInfrastructureConfig());
        }
        
        
        // Format
        Map<String, String> formatname = new Hashtable<String, String>();
        Map<String, String> formatformat = new Hashtable<String, String>();
        Map<String, String> formatfontsize = new Hashtable<String, String>();
        Map<String, String> formatignore = new Hashtable<String, String>();
        Format[] formatsall = ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).readAll(appctx, null);
        // Format 0 is read on its own and added whether or not it is active or returned by
        // readAll; if it is active, the loop below overwrites those entries with the same values.
        Format format0 = ((FormatDao)ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).readByNumber(appctx, 0);
        if (format0 != null) {
	        formatfontsize.put(Integer.toString(format0.getNumber()), Integer.toString(format0.getFontSize()));
            formatname.put(Integer.toString(format0.getNumber()), format0.getName());
            try {
                // The format text is XML-escaped, then Base64-encoded; an IOException is printed
                // and leaves that format without a formatformat entry.
                formatformat.put(
                		Integer.toString(format0.getNumber()),
                        Base64.encodeObject(StringEscapeUtils.escapeXml(format0.getFormats()), 3));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The ignore flag is sent as "Y" or "N".
            formatignore.put(Integer.toString(format0.getNumber()), format0.isIgnoreFormat() ?"Y":"N");
        }
        // Only active formats are included; an active format with null format text gets a name,
        // font size and ignore flag, but no formatformat entry.
        for (Format tmpFormat : formatsall) {
            if ( tmpFormat.isActive() ){
                formatname.put(Integer.toString(tmpFormat.getNumber()), tmpFormat.getName());
                if ( tmpFormat.getFormats() != null ){
                   try {
                        formatformat.put(Integer.toString(tmpFormat.getNumber()),
                                Base64.encodeObject(StringEscapeUtils.escapeXml(tmpFormat.getFormats()), 3));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }	
                }
            	formatfontsize.put(Integer.toString(tmpFormat.getNumber()), Integer.toString(tmpFormat.getFontSize()));
            	formatignore.put(Integer.toString(tmpFormat.getNumber()), tmpFormat.isIgnoreFormat() ?"Y":"N");
            }
        }
        
        // Stays empty if encoding fails.
        String metainfo = "";

        try {
            metainfo = Base64.encodeObject(StringEscapeUtils.escapeXml(acceptMetaInfo.toString()), 3);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // get the hospitality texts
        String[] bewirtungstext = MasterDataManagerImpl.getInstance().getBewirtungstext(appctx);
        
        // get peripheral equipments
        List<Map<String, String>> peripheral = this.getStatusPeripheralEquipmentDevice(appctx, acfs, propertyDevices);
        
        // Parameters are positional: index 0 is the name, 1 the connection limit as a string, 2 to
        // 10 the printer, terminal, drink-dispenser and ACF maps, 11 to 13 the peripheral config,
        // name and serial-number maps, 14 to 17 the format maps, 18 metainfo and 19
        // propertyDevices. A non-null Bewirtungstext array is added as index 20; otherwise the
        // array ends at 19. propertyDevices already holds the peripheral entries, since the
        // peripheral helper ran first.
        if ( bewirtungstext == null ){
            sr.setParams(new Object[]{
                    appctx.getOrganization().getName(),
                    Integer.toString(maxNbrOfConnections),
                    printerConfig,
                    printerNames,
                    terminalConfig,
                    terminalNames,
                    terminalSerialNr,
                    ddConfig,
                    ddNames,
                    ddSerialNr,
                    acfConfig,
                    peripheral.get(0),
                    peripheral.get(1),
                    peripheral.get(2),
                    formatname,
                    formatformat,
                    formatfontsize,
                    formatignore,
                    metainfo,
                    propertyDevices,
            });        	
        }
        else{
            sr.setParams(new Object[]{
                    appctx.getOrganization().getName(),
                    Integer.toString(maxNbrOfConnections),
                    printerConfig,
                    printerNames,
                    terminalConfig,
                    terminalNames,
                    terminalSerialNr,
                    ddConfig,
                    ddNames,
                    ddSerialNr,
                    acfConfig,
                    peripheral.get(0),
                    peripheral.get(1),
                    peripheral.get(2),
                    formatname,
                    formatformat,
                    formatfontsize,
                    formatignore,
                    metainfo,
                    propertyDevices,
                    bewirtungstext
            });
        }
        return new Result[]{sr};
    }

    /**
     * Loads one device's properties and stores them under its number, an underscore and its
     * runtime class name, e.g. "12_" followed by the class name, so devices of different classes
     * with the same number keep separate keys. The same map is changed and returned, so
     * reassigning it at call sites has no further effect. Loading a device again replaces its
     * earlier entry.
     */
    private Map<String, List<DeviceProperties>> addinPropDevice(ApplicationContext appctx, Device device, Map<String, List<DeviceProperties>> propertyDevices) {
        List<DeviceProperties> list = DevicePropertiesManager.getInstance().loadDeviceProperties(appctx, device.getNumber(), device.getClass().getName().toString());
        propertyDevices.put(Integer.toString(device.getNumber())+"_"+ device.getClass().getName().toString(), list);
        return propertyDevices;
    }

    /**
     * Collects the active peripherals on a selected ACF whose connection category is not SERVER.
     * It returns three maps in a fixed order, config, type name and serial number, each keyed by
     * device number; the caller reads them by index 0, 1 and 2. Each such device's properties are
     * also added to the caller's map.
     */
    private List<Map<String, String>> getStatusPeripheralEquipmentDevice(ApplicationContext appctx, List<AcfInstance> acfs, Map<String, List<DeviceProperties>> propertyDevices) {
        Map<String, String> config = new Hashtable<String, String>();
        Map<String, String> names = new Hashtable<String, String>();
        Map<String, String> serialNumbers = new Hashtable<String, String>();

        DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao");
        PeripheralEquipmentDevice[] pequidevice = (PeripheralEquipmentDevice[]) dao.readAll(appctx, null);
        for (PeripheralEquipmentDevice device : pequidevice) {
            if (device.getPeripheralEquipmentType().getConnectionCategory() != PeripheralEquipmentTypeConnectionCategory.SERVER && acfs.contains(device.getAcf())) {
                if (device.isActive()) {
                    config.put(Integer.toString(device.getNumber()),device.getInfrastructureConfig());
                    names.put(Integer.toString(device.getNumber()), device.getPeripheralEquipmentType().getName());
                    // A null serial number is stored as "0", because a Hashtable cannot hold null.
                    serialNumbers.put(Integer.toString(device.getNumber()), (device.getSerialNumber() == null)?"0":device.getSerialNumber());
                    propertyDevices = this.addinPropDevice(appctx, device, propertyDevices);
                }
            }
        }

        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
        ret.add(config);
        ret.add(names);
        ret.add(serialNumbers);
        return ret;
    }

    /**
     * Switches this context to another organization, chosen by the command id.
     */
    private Result[] useOrganization(ApplicationContext appctx, Command command) {

        // find the Organization from either ID or name
        DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "OrganizationDao");
        Organization org = null;
        try {
            try {
                // The id is tried first as an organization number. A non-numeric id is looked up
                // as a name after removing a leading quote or double quote together with the last
                // character, e.g. 'Main' becomes Main. A NoResultException from either lookup
                // counts as not found.
                org = (Organization) dao.readByNumber(appctx, Integer.parseInt(command.getId()));
            } catch (NumberFormatException nfe) {
                // not a number, try name
                String name = command.getId();
                if (name.startsWith("'") || name.startsWith("\"")) {
                    name = name.substring(1, name.length() - 1);
                }
                org = (Organization) dao.readByName(appctx, name);
            }
        } catch (NoResultException nre) {
            org = null;
        }
        // failure if not found or organization 1
        if (org == null || org.getId() == 1) {
            // The failure echoes the raw command id and leaves the context unchanged.
            SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.NOTPOSSIBLE,
                    command.getSubject(),
                    command.getAction());
            sr.setParams(new Object[]{command.getId()});
            return new Result[]{sr};
        } else {
            // switch the context
            ApplicationController.getInstance().closeApplicationContext(appctx);
            ((AmadeusApplicationContext) appctx).setOrganization(org);
            ((AmadeusApplicationContext) appctx).setPersistencySession(ApplicationController.getInstance().getPersistencySession(org.getPuName()));
            // Before this result, the current context is closed, then its organization is replaced
            // and a persistence session is opened from the new organization's persistence unit
            // name. The result carries the new organization's name.
            SimpleResult sr = new SimpleResult(
                    command.getId(),
                    Severity.INFO,
                    Code.SUCCESS,
                    command.getSubject(),
                    command.getAction());
            sr.setParams(new Object[]{appctx.getOrganization().getName()});
            return new Result[]{sr};
        }
    }

    /**
     * Ends the sessions of every terminal attached to the ACF set named by "acf", using the same
     * selection as initialization but without resetting online status or reading connection
     * limits. It always returns success with the organization name, even when no ACF matches.
     */
    @SuppressWarnings("unchecked")
    private Result[] shutdownOrganization(ApplicationContext appctx, Command command) {
        SimpleResult sr = new SimpleResult(
                command.getId(),
                Severity.INFO,
                Code.SUCCESS,
                command.getSubject(),
                command.getAction());
        sr.setParams(new Object[]{appctx.getOrganization().getName()});

        // find all selected ACFs
        String acfCode = (String) command.getParams().get("acf");

        DataAccessObject dao = (DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "AcfInstanceDao");
        AcfInstance[] allAcfs = (AcfInstance[]) dao.readAll(appctx, null);

        List<AcfInstance> acfs = new ArrayList<AcfInstance>();

        int nbr;
        nbr = -1;
        // Same fixed-point selection as in initialization: passes repeat until one adds no
        // instance, so children listed before their parents are still picked up.
        while (nbr != acfs.size()) {
            nbr = acfs.size();
            for (AcfInstance acf : allAcfs) {
                if (acf.getGlobalAcf() != null &&
                        acf.getGlobalAcf().getCode().equals(acfCode) &&
                        !acfs.contains(acf)) {
                    acfs.add(acf);
                } else if (acf.getParentAcf() != null &&
                        acfs.contains(acf.getParentAcf()) &&
                        !acfs.contains(acf)) {
                    acfs.add(acf);
                }
            }
        }

        AmadeusSessionManager asm = (AmadeusSessionManager)ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
        
        dao = (DataAccessObject) ApplicationController.getInstance().
                getBusinessService(appctx, "TerminalDao");
        Terminal[] terminals = (Terminal[]) dao.readAll(appctx, null);

        
        // Only terminals whose ACF is in the set are touched, and those without an open session
        // are skipped.
        for (Terminal terminal : terminals) {
            if (acfs.contains(terminal.getAcf(appctx))) {
            	AmadeusSession sessiob = asm.getSession(appctx, terminal);
                if (sessiob != null) {
                	asm.terminateSession(appctx, sessiob);
                }
            }
        }

        return new Result[]{sr};
    }
}
