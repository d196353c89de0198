/*
 * Carries out commands for peripheral equipment and devices, choosing work by the command's
 * action: INVOKE passes the command to a handler picked by the equipment's software interface
 * type, and SET stores a decoded XML document as a device's properties file. Any other action
 * returns a single FAIL result. One shared instance serves all callers and keeps no state of its
 * own between calls.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.interpreter.impl.rmi.BankettHandler;
import amadeus.biz.interpreter.impl.rmi.DatevHandler;
import amadeus.biz.interpreter.impl.rmi.DelegateHandler;
import amadeus.biz.interpreter.impl.rmi.HermesTransferHandler;
import amadeus.biz.interpreter.impl.rmi.HotelHandler;
import amadeus.biz.interpreter.impl.rmi.KostHandler;
import amadeus.biz.interpreter.impl.rmi.ProAlphaHandler;
import amadeus.biz.interpreter.impl.rmi.RatskellerReservationHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.dao.TerminalDao;
import amadeus.branch.devices.Device;
import amadeus.branch.devices.PeripheralEquipmentDevice;
import amadeus.branch.devices.dao.DevicePropertiesManager;
import amadeus.branch.devices.dao.PeripheralEquipmentDeviceDao;
import amadeus.branch.devices.dao.PrinterDeviceDao;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.types.peripheralequipment.PeripheralEquipmentType;
import amadeus.types.peripheralequipment.PeripheralEquipmentTypeCategory;
import amadeus.types.peripheralequipment.SoftwareInterfaceType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;

public final class RmiCommandHandler implements CommandHandler {
    /**
     * Created eagerly when the class loads; the private constructor means getInstance is the only
     * way to reach it.
     */
    private static CommandHandler instance = new RmiCommandHandler();
    private RmiCommandHandler() {
    }
    public static CommandHandler getInstance() {
        return instance;
    }

    @Override
    public Result[] handleCommand(ApplicationContext appctx, Command command) {
        // Each action handled here yields its own result array; only INVOKE and SET do any real
        // work.
        switch (command.getAction()) {
            case INVOKE:
                return handleInvoke(appctx, command);
            case SET:
                return handleSet(appctx, command);
            default:
                SimpleResult sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION,
                        Subjects.ORGANIZATION, Actions.UNKNOWN);
                // The FAIL result carries the TERMINAL_NOT_STARTED code, with the command id
                // passed as the argument for its localized message text.
                sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
                sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), new Object[]{command.getId()}));
                return new Result[]{sr};
        }
    }

    /**
     * Reads the target device through the DAO named by the "type" parameter and saves the decoded
     * XML under the device's id, its runtime class name and the "file" name. It returns a
     * one-element SUCCESS array, a FAIL array if decoding fails, or null if the type is unknown or
     * no device is found.
     */
    private Result[] handleSet(ApplicationContext appctx, Command command) {
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        String itype = command.getParams().get("type").toString();
        String filename = command.getParams().get("file").toString();
        String xml;
        try {
            // Decoding comes before the device lookup, so a bad payload never reaches any DAO.
            // Base64 errors, a null payload and rejected stream contents all end up in the FAIL
            // branch below.
            xml = decodeSerializedString(command.getXml());
        } catch (ClassNotFoundException | IOException | java.lang.NullPointerException | IllegalArgumentException ex) {
            SimpleResult fail = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION,
                    command.getSubject(), command.getAction());
            fail.setParams(new Object[]{command.getId(), "no valid XML received!"});
            return new Result[]{fail};
        }
        // If the id is missing or not numeric, devId stays 0 and the lookup goes ahead with 0
        // instead of failing.
        int devId = 0;
        try {
            devId = new Integer(command.getId());
        } catch (NumberFormatException | NullPointerException ex) {
        }
        Device dev = null;
        // Here the id is used with read, not readByNumber as in handleInvoke. "terminal" and "dd"
        // both go to the terminal DAO.
        switch (itype) {
            case "equipment":
                dev = (Device) PeripheralEquipmentDeviceDao.getInstance().read(appctx, devId);
                break;
            case "printer":
                dev = (Device) PrinterDeviceDao.getInstance().read(appctx, devId);
                break;
            case "terminal":
            case "dd":
                dev = (Device) TerminalDao.getInstance().read(appctx, devId);
                break;
            default:
                break;
        }
        // The caller gets null here rather than a Result array, so it must check for null.
        if (dev == null) {
            return null;
        } else {
            String cname = dev.getClass().getName();
            // The concrete class name goes along with the id, so properties for a printer and for
            // a terminal with the same id are kept apart.
            DevicePropertiesManager.getInstance().save(appctx, devId, cname, filename, xml);
            return new Result[] { sr };
        }
    }

    /**
     * Reverses a Base64-encoded Java serialization of a single String, optionally gzip-compressed.
     * Any stream element that needs a class descriptor is rejected, so only a string (or null) can
     * be read.
     */
    private static String decodeSerializedString(String encoded) throws IOException, ClassNotFoundException {
        // The MIME decoder skips line separators and other characters outside the Base64 alphabet,
        // so wrapped payloads decode. A null argument or bad padding throws, and handleSet catches
        // both.
        byte[] bytes = java.util.Base64.getMimeDecoder().decode(encoded);
        InputStream in = new ByteArrayInputStream(bytes);
        // The gzip stream is added only when the first two bytes match the gzip magic pair. Plain
        // serialized data, which starts with a different header, is read as it is.
        if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            in = new GZIPInputStream(in);
        }
        // Strings are written with their own type tag and need no class resolution. Objects,
        // enums, arrays and proxies all go through resolveClass or resolveProxyClass, and those
        // overrides throw.
        try (ObjectInputStream ois = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // InvalidClassException is an IOException, so handleSet's catch turns it into the
                // "no valid XML" FAIL result.
                throw new InvalidClassException(desc.getName(), "only a serialized String is accepted");
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "only a serialized String is accepted");
            }
        }) {
            return (String) ois.readObject();
        }
    }

    /**
     * Routes an INVOKE to the handler for the equipment's software interface type. The id must
     * parse as an int, or NumberFormatException propagates. A device number that does not exist
     * yields a FAIL result.
     */
    private Result[] handleInvoke(ApplicationContext appctx, Command command) {
        int devId = new Integer( command.getId() );
        // The lookup is by device number through readByNumber, unlike handleSet, which reads by
        // id.
        PeripheralEquipmentDevice equi = (PeripheralEquipmentDevice)
                    PeripheralEquipmentDeviceDao.getInstance().readByNumber(appctx, devId );
        if (equi == null) {
            return new Result[]{new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction())};
        }
    // Every branch below needs both the SOFTWARE_INTERFACE category and a matching interface type.
    // Equipment of any other category, or with an unlisted type, falls through to the generic
    // result.
    PeripheralEquipmentType etype = equi.getPeripheralEquipmentType();
    		if ( (etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) &&
(etype.getSoftwareInterfaceType() == SoftwareInterfaceType.HOTEL)){
			return  HotelHandler.getInstance().
                                handleExportRequest(appctx, command, equi);
		}
		else if ( (etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) &&
(etype.getSoftwareInterfaceType() == SoftwareInterfaceType.DELEGATE)){
			return  DelegateHandler.getInstance().
                                handleExportRequest(appctx, command, equi);
		} else if ( (etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) &&
                            (etype.getSoftwareInterfaceType() == SoftwareInterfaceType.HERMESTRANSFER)){
                        return  HermesTransferHandler.getInstance().
                                hermesTransfer(appctx, command, equi);
                } else if ( (etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) &&
                            (etype.getSoftwareInterfaceType() == SoftwareInterfaceType.DATEV)){
                        return  DatevHandler.getInstance().
                                    handleExportRequest(appctx, command, equi);
                } else if ( (etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) &&
                            (etype.getSoftwareInterfaceType() == SoftwareInterfaceType.PROALPHA)) {
                    return ProAlphaHandler.getInstance().handleExportRequest(appctx, command, equi);
                } else if ( (etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) &&
                            (etype.getSoftwareInterfaceType() == SoftwareInterfaceType.RATSKELLERRESERVATION)) {
                    return RatskellerReservationHandler.getInstance().handleReservationRequest(appctx, command, equi);
                } else if ( (etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) &&
                            (etype.getSoftwareInterfaceType() == SoftwareInterfaceType.KOST)) {
                    return KostHandler.getInstance().kostTransfer(appctx, command, equi);
                } else if ( (etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE) &&
                        (etype.getSoftwareInterfaceType() == SoftwareInterfaceType.BANKETT)) {
                    return BankettHandler.getInstance().bankettTransfer(appctx, command, equi);
                }
        // Returned when no handler matched: the severity is INFO with an OKAY code and message,
        // but Code is UNKNOWN_OPTION, and the params hold the id and "okay".
        Result result = new SimpleResult(command.getId(), Severity.INFO, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction());
        result.setAmadeusCode(CodeDefinition.OKAY.toString() );
        result.setAmadeusMessage(CodeDefinition.OKAY.getLongText( appctx.getLocale(), new Object[0]) );
        result.setParams(new Object[]{command.getId(), "okay"});
        return new Result[]{result};
    }


}
