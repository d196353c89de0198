/*
 * Interprets organization commands and answers each with an array holding one result.
 * handleCommand picks the work by action. SHOW lists organizations or, with a status detail,
 * summarizes printers, terminals and ACFs. INITIALIZE collects the ACF tree under a requested
 * global ACF code and packs the configuration of its printers, terminals, drink dispensers,
 * peripheral devices and formats into positional result parameters. USE switches the application
 * context to another organization and its persistence session, and SHUTDOWN ends the terminal
 * sessions of an ACF tree. All data comes through business services looked up by name from the
 * ApplicationController, and the handler holds no fields besides its shared instance.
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
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to obtain a handler, and every caller shares this one object.
     */
    private static CommandHandler instance = new OrganizationCommandHandler();

    private OrganizationCommandHandler() {
    }


    public static CommandHandler getInstance() {
        return instance;
    }

    /**
     * Dispatches on the command action alone; the subject is not checked here. Any action other
     * than the four handled ones yields a single FAIL result with code UNKNOWN_OPTION and action
     * UNKNOWN, whose localized message text is filled with the command id.
     */
    public Result[] handleCommand(ApplicationContext appctx, Command command) {
        switch (command.getAction()) {
            case INITIALIZE:
                return this.initializeOrganization(appctx, command);
            case USE:
                return this.useOrganization(appctx, command);
            case SHOW:
                return showOrganizations(appctx, command);
            case SHUTDOWN:
                return shutdownOrganization(appctx, command);
            default: {
                Result sr = new SimpleResult(command.getId(), // Id from command
                        Severity.FAIL,
                        Code.UNKNOWN_OPTION,
                        Subjects.ORGANIZATION, Actions.UNKNOWN);
                sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
                sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[]{command.getId()}));
                return new Result[]{sr};
            }
        }
    }

    /**
     * @param appctx appctxobject
     * @param command show command
     * @return result array with one table result holding number and name of
     * all organizations
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Result[] showOrganizations(ApplicationContext appctx, Command command) {
        // equalsIgnoreCase returns false for null, so a command without a detail parameter falls
        // through to the plain listing; a non-String value under this key would fail the cast.
        if ("status".equalsIgnoreCase((String) command.getParams().get("detail"))) {
            return this.showOrganizationStatus(appctx, command);
        }
        // Reads every organization visible to the context; each becomes one row with the number
        // boxed as Integer under nbr and the name under name, in the order the DAO returns them.
        Organization[] organizations = (Organization[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readAll(appctx, null);

        TableResult tr = new TableResultImpl(command.getId(),
                Severity.INFO, Code.SUCCESS,
                command.getSubject(), command.getAction());

        tr.setColumns(new String[]{"nbr", "name"});
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

        for (Organization o : organizations) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("nbr", new Integer(o.getNumber()));
            row.put("name", o.getName());
            rows.add(row);
        }
        tr.setRows(rows);
        return new Result[]{tr};
    }

    /**
     * returns the status information of the organization
     *
     * @param appctx  appctx object
     * @param command status command
     * @return result array with one result holding the organization number and name
     * and lists of printer, terminal, acf and licence infos
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Result[] showOrganizationStatus(ApplicationContext appctx,
                                            Command command) {
        // The result carries action STATUS rather than the action of the incoming command.
        SimpleResult sr = new SimpleResult(command.getId(), // Id from command
                Severity.INFO, Code.SUCCESS, command.getSubject(), Actions.STATUS);

// printer status
        List<Map<String, String>> printerInfos = new ArrayList<Map<String, String>>();
        // Printers come from the DeviceManager rather than a DAO readAll, and all of them are
        // listed, active or not.
        PrinterDevice[] printers = ((DeviceManager) ApplicationController.getInstance().getBusinessService(appctx, "DeviceManager")).getAllPrinterDevices(appctx);
        for (PrinterDevice printer : printers) {
            Map<String, String> info = new HashMap<String, String>();
            info.put("number", Integer.toString(printer.getNumber()));
            info.put("name", printer.getName());
            String status;
            // Inactive takes precedence: an inactive printer is reported as inactive even if it is
            // online; only active printers are classed as online or offline.
            if (!printer.isActive()) {
                status = "inactive";
            } else if (printer.isOnline() == true) {
                status = "online";
            } else {
                status = "offline";
            }
            info.put("status", status);
            printerInfos.add(info);
        }
//         terminal status
        List<Map<String, String>> terminalInfos = new ArrayList<Map<String, String>>();
        // Terminals and ACF instances are listed with number and name only, without an active
        // filter or any restriction to one ACF.
        Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for (Terminal terminal : terminals) {
            Map<String, String> info = new HashMap<String, String>();
            info.put("number", Integer.toString(terminal.getNumber()));
            info.put("name", terminal.getName());
            terminalInfos.add(info);
        }
//      ACF status
        List<Map<String, String>> acfInfos = new ArrayList<Map<String, String>>();
        AcfInstance[] acfs = (AcfInstance[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readAll(appctx, null);
        for (AcfInstance acf : acfs) {
            Map<String, String> info = new HashMap<String, String>();
            info.put("number", Integer.toString(acf.getNumber()));
            info.put("name", acf.getName());
            acfInfos.add(info);
        }
//      License status
        List<Map<String, String>> licenceInfos = new ArrayList<Map<String, String>>();

        // The parameters are positional: organization number, organization name, then the printer,
        // terminal, ACF and licence lists in that order, each list element being a map from string
        // keys to string values.
        sr.setParams(new Object[]{appctx.getOrganization().getNumber(), appctx.getOrganization().getName(), printerInfos, terminalInfos, acfInfos, licenceInfos});

        return new Result[]{sr};
    }

        /**
     * collects the configuration of the ACFInstances, Terminals, PrinterDevices,
     * peripheral devices and formats belonging to the requested acf
     *
     * @param appctx  appctx associated with the organizations
     * @param command init command
     * @return result object holding the configuration
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Result[] initializeOrganization(ApplicationContext appctx, Command command) {
        SimpleResult sr = new SimpleResult(command.getId(), // Id from command
                Severity.INFO, Code.SUCCESS,
                command.getSubject(), command.getAction());
        // The licence status is only printed to standard output; any exception from reading or
        // verifying the licence is printed and initialization continues whatever the outcome.
        try {
            LicenceData data = LicenceManagerImpl.getInstance().getLicenceData(appctx);
            LicenceStatus licencestatus = ClientLicenceManager.getInstance().verifyLicence(appctx.getOrganization().getNumber(), data, appctx.getOrganization().getCode());
            System.out.println("LICENCE STATUS " + licencestatus.name());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        // Starts the cleanup timer on each INITIALIZE call, before any ACF data is read.
        ServerCleanUpManager.initAmadeusTimer();

        // acfCode selects the root ACFs by their global ACF code. If no ACF matches, or the
        // parameter is missing and so null, the collected set stays empty, every device map below
        // comes out empty and maxNbrOfConnections stays 1.
        String acfCode = (String) command.getParams().get("acf");

        AcfInstance[] allAcfs = (AcfInstance[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readAll(appctx, null);

        List<AcfInstance> acfs = new ArrayList<AcfInstance>();
        int nbr = -1;

        int maxNbrOfConnections = 1;
        Map<String, java.util.List<DeviceProperties>> propertyDevices = new Hashtable<String, java.util.List<DeviceProperties>>();
        StringBuilder acceptMetaInfo = new StringBuilder();

        // nbr starts at -1 so the first pass always runs; passes repeat until one adds nothing, so
        // children are found in any readAll order. A pass adds ACFs whose global ACF has the code
        // and ACFs whose parent is already collected. Example, order Z, Y, X with X holding the
        // code, Y's parent X and Z's parent Y: pass one adds X, pass two Y, pass three Z, pass
        // four nothing, so size 3 equals nbr and the loop ends.
        while (nbr != acfs.size()) {
            nbr = acfs.size();
            for (AcfInstance acf : allAcfs) {
                if (acf.getGlobalAcf() != null
                        && acf.getGlobalAcf().getCode().equals(acfCode)
                        && !acfs.contains(acf)) {
                    acfs.add(acf);
                    // When several ACFs match the code, the last one in readAll order sets the
                    // connection limit; each matched root adds an acfname element to the meta info
                    // and has the online status of its global ACF reset through the
                    // AuthenticationManager.
                    maxNbrOfConnections = acf.getGlobalAcf().getMaxNbrOfConnections();
                    acceptMetaInfo.append("<acfname>" + acf.getName() + "</acfname>");

                    AuthenticationManager am = (AuthenticationManager) ApplicationController.getInstance().getBusinessService(appctx, "AuthenticationManager");
                    am.resetOnlineStatus(acf.getGlobalAcf());
                } else if (acf.getParentAcf() != null
                        && acfs.contains(acf.getParentAcf())
                        && !acfs.contains(acf)) {
                    acfs.add(acf);
                }
            }
        }
        Map<String, String> printerConfig = new Hashtable<String, String>();
        Map<String, String> printerNames = new Hashtable<String, String>();

        PrinterDevice[] printers = (PrinterDevice[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readAll(appctx, null);
        for (PrinterDevice printer : printers) {
            // Only active printers attached to a collected ACF are configured, keyed by printer
            // number as a decimal string; Hashtable rejects null values, so the infrastructure
            // config and type name must be non-null here.
            if (acfs.contains(printer.getAcf())
                    && printer.isActive()) {
                printerConfig.put(Integer.toString(printer.getNumber()), printer.getInfrastructureConfig());
                printerNames.put(Integer.toString(printer.getNumber()), printer.getPrinterType().getName());
                // addinPropDevice fills the shared propertyDevices map in place and returns that
                // same map, so the reassignment keeps the same object.
                propertyDevices = addinPropDevice(appctx, printer, propertyDevices);
            }
        }

        // remove the session stored in the appctx
        if (appctx.getObject("AMADEUS_SESSION") != null) {
            appctx.unregisterObject("AMADEUS_SESSION");
        }

        Map<String, String> terminalConfig = new Hashtable<String, String>();
        Map<String, String> terminalNames = new Hashtable<String, String>();
        Map<String, String> terminalSerialNr = new Hashtable<String, String>();

        Map<String, String> ddConfig = new Hashtable<String, String>();
        Map<String, String> ddNames = new Hashtable<String, String>();
        Map<String, String> ddSerialNr = new Hashtable<String, String>();

        Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for (Terminal terminal : terminals) {
            AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");
            // Each terminal of the collected ACFs has its current session terminated and its
            // device properties loaded whether or not it is active; only active terminals get
            // configuration entries.
            if (acfs.contains(terminal.getAcf(appctx))) {

                AmadeusSession session = asm.getSession(appctx, terminal);
                if (session != null) {
                    asm.terminateSession(appctx, session);
                }

//                Load extra PRoperties for the devices
                propertyDevices = addinPropDevice(appctx, terminal, propertyDevices);
                // Drink dispensers go into the separate dd maps with their raw infrastructure
                // config; other terminal types get the merged config built below.
                if (!terminal.getTerminalType().isDrinkDispenser()) {
                    if (terminal.isActive()) {
                        String tConfig = terminal.getInfrastructureConfig();
                        // A blank or whitespace-only terminal config is replaced with an empty
                        // config element, so the type data below has a closing tag to be inserted
                        // before.
                        if (StringUtils.trimToNull(tConfig) == null) {
                            tConfig = "<config></config>";
                        }

                        String ttConfig = terminal.getTerminalType().getConfigData();
                        if (StringUtils.trimToNull(ttConfig) != null) {
                            // The terminal type's config data is inserted before the first closing
                            // config tag. Example: terminal config <config><a/></config> and type
                            // data <b/> give <config><a/><b/></config>. substringBefore returns
                            // the whole string when the tag is absent, so then the type data and a
                            // closing tag are appended to it.
                            tConfig = StringUtils.substringBefore(tConfig, "</config>") + ttConfig + "</config>";
                        }

                        terminalConfig.put(Integer.toString(terminal.getNumber()), tConfig);
                        terminalNames.put(Integer.toString(terminal.getNumber()), terminal.getTerminalType().getName());
                        terminalSerialNr.put(Integer.toString(terminal.getNumber()), terminal.getSerialNumber());


                    }
                } else {
                    if (terminal.isActive()) {
                        ddConfig.put(Integer.toString(terminal.getNumber()), terminal.getInfrastructureConfig());
                        ddNames.put(Integer.toString(terminal.getNumber()), terminal.getTerminalType().getName());
                        ddSerialNr.put(Integer.toString(terminal.getNumber()), terminal.getSerialNumber());
                    }
                }


            }
        }

        Map<String, String> acfConfig = new Hashtable<String, String>();
        // One entry per collected ACF, active or not, keyed by ACF number.
        for (AcfInstance acf : acfs) {
            acfConfig.put(Integer.toString(acf.getNumber()), acf.getInfrastructureConfig());
        }


        Map<String, String> formatname = new Hashtable<String, String>();
        Map<String, String> formatformat = new Hashtable<String, String>();
        Map<String, String> formatfontsize = new Hashtable<String, String>();
        Map<String, String> formatignore = new Hashtable<String, String>();

        Format[] formatsall = ((FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).
                readAll(appctx, null);

        // Format number 0 is added first regardless of its active flag; the loop below overwrites
        // its entries if format 0 is also active in readAll, and adds every other active format.
        Format format0 = ((FormatDao) ApplicationController.getInstance().getBusinessService(appctx, "FormatDao")).
                readByNumber(appctx, 0);

        if (format0 != null) {
            formatfontsize.put(String.valueOf(format0.getNumber()), String.valueOf(format0.getFontSize()));
            formatname.put(String.valueOf(format0.getNumber()), format0.getName());
            try {
                // Format text is XML-escaped before Base64 encoding; an IOException from the
                // encoder is printed and that format then has no formatformat entry while its
                // other entries stay.
                formatformat.put(String.valueOf(format0.getNumber()), Base64.encodeObject(StringEscapeUtils.escapeXml(format0.getFormats()), 3));
            } catch (IOException e) {
                e.printStackTrace();
            }
            formatignore.put(String.valueOf(format0.getNumber()), format0.isIgnoreFormat() ? "Y" : "N");
        }

        for (Format tmpFormat : formatsall) {
            if (tmpFormat.isActive()) {
                formatname.put(String.valueOf(tmpFormat.getNumber()), tmpFormat.getName());
                // A format with null format text keeps its name, font size and ignore flag but
                // gets no formatformat entry; the ignore flag is stored as Y or N.
                if (tmpFormat.getFormats() != null) {
                    try {
                        formatformat.put(String.valueOf(tmpFormat.getNumber()), Base64.encodeObject(StringEscapeUtils.escapeXml(tmpFormat.getFormats()), 3));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                formatfontsize.put(String.valueOf(tmpFormat.getNumber()), String.valueOf(tmpFormat.getFontSize()));
                formatignore.put(String.valueOf(tmpFormat.getNumber()), tmpFormat.isIgnoreFormat() ? "Y" : "N");
            }
        }

        String metainfo = "";
        try {
            // The collected acfname elements are escaped and encoded the same way as formats; if
            // encoding fails, metainfo stays the empty string.
            metainfo = Base64.encodeObject(StringEscapeUtils.escapeXml(acceptMetaInfo.toString()), 3);
        } catch (IOException e) {
            e.printStackTrace();
        }

        /*
        * load the bewirtungs texte
        * Es kann null sein
        *
        * */
        String[] bewirtungstext = MasterDataManagerImpl.getInstance().getBewirtungstext(appctx);
        // This must run before setParams: it adds the peripheral devices' properties to
        // propertyDevices, the same map object placed in the result, and returns config, names and
        // serial numbers at indexes 0, 1 and 2.
        List<Map<String, String>> peripheral = this.getStatusPeripheralEquipmentDevice(appctx, acfs, propertyDevices);

        // The result holds 20 positional parameters; when master data supplies the texts, that
        // array is appended as a 21st, so receivers must check the length rather than expect a
        // null entry.
        if (bewirtungstext == null) {
            sr.setParams(new Object[]{
                    appctx.getOrganization().getName(),
                    Integer.toString(maxNbrOfConnections),
                    printerConfig, printerNames,
                    terminalConfig, terminalNames, terminalSerialNr,
                    ddConfig, ddNames, ddSerialNr, acfConfig,
                    peripheral.get(0), peripheral.get(1), peripheral.get(2),
                    formatname, formatformat, formatfontsize, formatignore,
                    metainfo, propertyDevices});


        } else {
            sr.setParams(new Object[]{
                    appctx.getOrganization().getName(),
                    Integer.toString(maxNbrOfConnections),
                    printerConfig, printerNames,
                    terminalConfig, terminalNames, terminalSerialNr,
                    ddConfig, ddNames, ddSerialNr, acfConfig,
                    peripheral.get(0), peripheral.get(1), peripheral.get(2),
                    formatname, formatformat, formatfontsize, formatignore,
                    metainfo, propertyDevices,
                    bewirtungstext});

        }
        return new Result[]{sr};
    }

    /**
     * Add in all the device properties
     *
     * @param device device
     */
    private Map<String, java.util.List<DeviceProperties>> addinPropDevice(ApplicationContext appctx, Device device, Map<String, java.util.List<DeviceProperties>> propertyDevices) {
        // Properties are loaded and keyed by device number plus the runtime class name, joined by
        // an underscore; devices of different classes with the same number get separate keys,
        // while a second device with the same number and class replaces the earlier list. The map
        // passed in is changed and also returned.
        java.util.List<DeviceProperties> list = DevicePropertiesManager.getInstance().loadDeviceProperties(appctx, device.getNumber(), device.getClass().getName().toString());
        propertyDevices.put(Integer.toString(device.getNumber()) + "_" + device.getClass().getName().toString(), list);
        return propertyDevices;
    }

    /**
     * Liefert eine Liste die PeritalEquipmentDevices
     *
     * @param appctx          appctx
     * @param acfs            acfs
     * @param propertyDevices propertyDevices, wird fuer jedes Geraet ergaenzt
     * @return Liefert config, names, SerialNumbers als Liste zurueck
     */
    private List<Map<String, String>> getStatusPeripheralEquipmentDevice(ApplicationContext appctx, List<AcfInstance> acfs, Map<String, java.util.List<DeviceProperties>> propertyDevices) {
        Map<String, String> config = new Hashtable<String, String>();
        Map<String, String> names = new Hashtable<String, String>();
        Map<String, String> serialNumbers = new Hashtable<String, String>();

//        all active peripheral devices of the acfs except server ones


        PeripheralEquipmentDevice[] pequidevice = (PeripheralEquipmentDevice[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "PeripheralEquipmentDeviceDao")).readAll(appctx, null);
        for (PeripheralEquipmentDevice device : pequidevice) {
            // Devices whose type has the SERVER connection category are skipped; the remaining
            // active devices of the collected ACFs are added, and a null serial number is stored
            // as 0 because Hashtable cannot hold null values.
            if (device.getPeripheralEquipmentType().getConnectionCategory() != PeripheralEquipmentTypeConnectionCategory.SERVER
                    && acfs.contains(device.getAcf()) && device.isActive()) {
                config.put(Integer.toString(device.getNumber()), device.getInfrastructureConfig());
                names.put(Integer.toString(device.getNumber()), device.getPeripheralEquipmentType().getName());
                serialNumbers.put(Integer.toString(device.getNumber()), device.getSerialNumber() == null ? "0" : device.getSerialNumber());
                propertyDevices = addinPropDevice(appctx, device, propertyDevices);
            }
        }

        // The list order is fixed and read by index in initializeOrganization: config, names,
        // serial numbers.
        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
        ret.add(config);
        ret.add(names);
        ret.add(serialNumbers);

        return ret;
    }

    /**
     * note: USE will overwrite the connection to the database with the
     * connection for the organization/puName specified
     *
     * @param appctx  appctx to be updated
     * @param command use command to be processed
     * @return result object holding the organization name
     */

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Result[] useOrganization(ApplicationContext appctx, Command command) {
        Organization org = null;
        try {
            try {
                // The command id names the target organization: a number is looked up by number,
                // and anything that fails to parse is taken as a name.
                org = (Organization) ((DataAccessObject) ApplicationController.getInstance()
                        .getBusinessService(appctx, "OrganizationDao")).readByNumber(appctx, Integer.parseInt(command.getId()));
            } catch (NumberFormatException nfe) {
                String name = command.getId();
                // A name starting with a single or double quote has its first and last characters
                // dropped, so 'Main' becomes Main.
                if (name.startsWith("'") || name.startsWith("\"")) {
                    name = name.substring(1, name.length() - 1);
                }
                org = (Organization) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "OrganizationDao")).readByName(appctx, name);
            }
        } catch (NoResultException e) {
        }

        // A NoResultException from either lookup leaves org null; that case and an organization
        // whose id is 1 both give a NOTPOSSIBLE result echoing the command id.
        if (org != null && org.getId() != 1) {
            // The existing context is closed before the organization and persistence session are
            // replaced, and the new session is fetched for the new organization's persistence unit
            // name, so later calls on this context work against that organization's data.
            ApplicationController.getInstance().closeApplicationContext(appctx);
            ((AmadeusApplicationContext) appctx).setOrganization(org);
            ((AmadeusApplicationContext) appctx).setPersistencySession(ApplicationController.getInstance().getPersistencySession(org.getPuName()));

            SimpleResult sr = new SimpleResult(command.getId(), // Id from command
                    Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
            sr.setParams(new Object[]{appctx.getOrganization().getName()});
            return new Result[]{sr};
        } else {
            SimpleResult sr = new SimpleResult(command.getId(), // Id from command
                    Severity.FAIL, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());

            sr.setParams(new Object[]{command.getId()});
            return new Result[]{sr};
        }
    }

    private Result[] shutdownOrganization(ApplicationContext appctx, Command command) {
        // The result is built with the current organization name before any work and is always
        // SUCCESS, even when no ACF matches the code.
        SimpleResult sr = new SimpleResult(command.getId(), // Id from command
                Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        sr.setParams(new Object[]{appctx.getOrganization().getName()});

        String acfCode = (String) command.getParams().get("acf");

        AcfInstance[] allAcfs = (AcfInstance[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "AcfInstanceDao")).readAll(appctx, null);

        List<AcfInstance> acfs = new ArrayList<AcfInstance>();
        int nbr = -1;


        // The same fixed-point collection of an ACF tree as in initializeOrganization, but without
        // reading connection limits, building meta info or resetting online status.
        while (nbr != acfs.size()) {
            nbr = acfs.size();
            for (AcfInstance acf : allAcfs) {
                if (acf.getGlobalAcf() != null
                        && acf.getGlobalAcf().getCode().equals(acfCode)
                        && !acfs.contains(acf)) {
                    acfs.add(acf);
                } else if (acf.getParentAcf() != null
                        && acfs.contains(acf.getParentAcf())
                        && !acfs.contains(acf)) {
                    acfs.add(acf);
                }
            }
        }

        // terminate the sessions of all terminals of the acfs
        AmadeusSessionManager asm = (AmadeusSessionManager) ApplicationController.getInstance().getBusinessService(appctx, "AmadeusSessionManager");

        Terminal[] terminals = (Terminal[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readAll(appctx, null);
        for (Terminal terminal : terminals) {
            // Only terminal sessions are ended here; devices, their configuration and the session
            // object stored in the context are not touched.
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
