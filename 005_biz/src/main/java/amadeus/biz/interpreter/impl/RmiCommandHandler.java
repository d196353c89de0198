/*
 * Routes remote commands that concern devices. INVOKE looks up a peripheral equipment device by
 * the command id and passes it to the handler for its software interface type. SET stores a named
 * properties file for a device of the given type. The SET payload arrives in the command's XML
 * field as Base64 text holding one Java-serialized String, which may be gzip-compressed. The class
 * is a final singleton reached through getInstance, and actions other than INVOKE and SET produce
 * a FAIL result.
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
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public final class RmiCommandHandler implements CommandHandler
{

    private static CommandHandler instance = new RmiCommandHandler();


    private RmiCommandHandler()
    {

    }

    public static CommandHandler getInstance()
    {
        return instance;
    }

    @Override
    public Result[] handleCommand(ApplicationContext appctx, Command command)
    {
        switch ( command.getAction() )
        {
            case INVOKE:
                return handleInvoke( appctx, command );
            case SET:
                return handleSet( appctx, command );
            case UNKNOWN:
                // Fall Through

            default:
                // Same FAIL reply as for any unsupported action: UNKNOWN_OPTION with the
                // TERMINAL_NOT_STARTED code and a message carrying the command id.
                Result sr = new SimpleResult( command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION,
                        Subjects.ORGANIZATION, Actions.UNKNOWN );
                sr.setAmadeusCode( CodeDefinition.TERMINAL_NOT_STARTED.toString() );
                sr.setAmadeusMessage( CodeDefinition.TERMINAL_NOT_STARTED.getLongText( appctx.getLocale(), new Object[] { command.getId() } ) );
                return new Result[] { sr };


        }
    }


    private Result[] handleSet(ApplicationContext appctx, Command command)
    {
        SimpleResult sr = new SimpleResult( command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction() );

        // "type" selects the DAO below, and "file" is the name under which the properties are
        // saved. If either is absent, toString throws a NullPointerException that is not caught.
        String itype = command.getParams().get( "type" ).toString();
        String filename = command.getParams().get( "file" ).toString();

        String xml = null;
        try
        {
            // Any decoding failure ends in a FAIL result saying no valid XML was received, before
            // any device lookup. This covers a null field, bad Base64, a corrupt stream and a
            // disallowed class.
            xml = readSerializedString( command.getXml() );
        }
        catch ( ClassNotFoundException | IOException | NullPointerException | IllegalArgumentException ex )
        {
            SimpleResult fail = new SimpleResult( command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction() );
            fail.setParams( new Object[] { command.getId(), "no valid XML received!" } );
            return new Result[] { fail };
        }

        int devId = 0;
        try
        {
            // A missing or non-numeric id leaves devId at 0 instead of failing, and the lookup
            // with 0 then decides the outcome.
            devId = new Integer( command.getId() );
        }
        catch ( NumberFormatException | NullPointerException ex )
        {
        }

        Device dev = null;
        // "terminal" and "dd" share the terminal DAO; any other type leaves dev null.
        switch ( itype )
        {
            case "terminal":
            case "dd":
                dev = (Device) TerminalDao.getInstance().read( appctx, devId );
                break;
            case "equipment":
                dev = (Device) PeripheralEquipmentDeviceDao.getInstance().read( appctx, devId );
                break;
            case "printer":
                dev = (Device) PrinterDeviceDao.getInstance().read( appctx, devId );
                break;
        }

        // When no device is found, or the type is not recognized, the method returns null rather
        // than a Result array.
        if (dev == null) {
            return null;
        }

        // The concrete class name of the loaded device is passed to save together with the id, the
        // file name and the decoded text.
        String cname = dev.getClass().getName();

        DevicePropertiesManager.getInstance().save( appctx, devId, cname, filename, xml );

        return new Result[] { sr };
    }

    private static String readSerializedString(String encoded) throws IOException, ClassNotFoundException
    {
        // The MIME decoder ignores line separators and other characters outside the Base64
        // alphabet. Malformed input still throws IllegalArgumentException.
        byte[] bytes = Base64.getMimeDecoder().decode( encoded );
        InputStream in = new ByteArrayInputStream( bytes );
        // The leading bytes 0x1f 0x8b are the gzip magic number, so both compressed and plain
        // payloads are accepted. Input shorter than two bytes is read as plain.
        if ( bytes.length > 1 && ( bytes[0] & 0xff ) == 0x1f && ( bytes[1] & 0xff ) == 0x8b )
        {
            in = new GZIPInputStream( in );
        }
        try ( ObjectInputStream ois = new ObjectInputStream( in )
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                // resolveClass runs for each class descriptor in the stream. Any class other than
                // java.lang.String raises InvalidClassException, which is an IOException and so is
                // caught in handleSet.
                if ( !String.class.getName().equals( desc.getName() ) )
                {
                    throw new InvalidClassException( desc.getName(), "unexpected class" );
                }
                return super.resolveClass( desc );
            }
        } )
        {
            // Try-with-resources closes the object stream after the single object is read, and
            // with it the gzip and byte streams beneath.
            return (String) ois.readObject();
        }
    }

    private Result[] handleInvoke(ApplicationContext appctx, Command command)
    {
        // A non-numeric id throws NumberFormatException here, which is not caught, unlike in
        // handleSet.
        int devId = new Integer( command.getId() );

        // The device is found by its number, whereas handleSet uses read. A missing device yields
        // FAIL UNKNOWN_OPTION with no params.
        PeripheralEquipmentDevice equi = (PeripheralEquipmentDevice) PeripheralEquipmentDeviceDao.getInstance().readByNumber( appctx, devId );
        if ( equi == null )
        {
            return new Result[] { new SimpleResult( command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction() ) };
        }

        PeripheralEquipmentType etype = equi.getPeripheralEquipmentType();

        // Each branch requires the SOFTWARE_INTERFACE category and then picks a handler singleton
        // by software interface type. The first match returns that handler's result directly.
        if ( etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE
                && etype.getSoftwareInterfaceType() == SoftwareInterfaceType.HOTEL )
        {
            return HotelHandler.getInstance().handleExportRequest( appctx, command, equi );
        }
        if ( etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE
                && etype.getSoftwareInterfaceType() == SoftwareInterfaceType.DELEGATE )
        {
            return DelegateHandler.getInstance().handleExportRequest( appctx, command, equi );
        }
        if ( etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE
                && etype.getSoftwareInterfaceType() == SoftwareInterfaceType.HERMESTRANSFER )
        {
            return HermesTransferHandler.getInstance().hermesTransfer( appctx, command, equi );
        }
        if ( etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE
                && etype.getSoftwareInterfaceType() == SoftwareInterfaceType.DATEV )
        {
            return DatevHandler.getInstance().handleExportRequest( appctx, command, equi );
        }
        if ( etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE
                && etype.getSoftwareInterfaceType() == SoftwareInterfaceType.PROALPHA )
        {
            return ProAlphaHandler.getInstance().handleExportRequest( appctx, command, equi );
        }
        else if ( etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE && etype.getSoftwareInterfaceType() == SoftwareInterfaceType.RATSKELLERRESERVATION )
        {
            return RatskellerReservationHandler.getInstance().handleReservationRequest( appctx, command, equi );
        }
        else if ( etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE && etype.getSoftwareInterfaceType() == SoftwareInterfaceType.KOST )
        {
            return KostHandler.getInstance().kostTransfer( appctx , command, equi );
        }
        else if ( etype.getCategory() == PeripheralEquipmentTypeCategory.SOFTWARE_INTERFACE && etype.getSoftwareInterfaceType() == SoftwareInterfaceType.BANKETT )
        {
            return BankettHandler.getInstance().bankettTransfer(appctx, command, equi);
        }
        // Equipment of any other category or interface type is acknowledged rather than rejected.
        // The result has severity INFO, result code UNKNOWN_OPTION, Amadeus code OKAY and params
        // {id, "okay"}.
        Result result = new SimpleResult( command.getId(), Severity.INFO, Code.UNKNOWN_OPTION, command.getSubject(), command.getAction() );
        result.setAmadeusCode( CodeDefinition.OKAY.toString() );
        result.setAmadeusMessage( CodeDefinition.OKAY.getLongText( appctx.getLocale(), new Object[] { } ) );
        result.setParams( new Object[] { command.getId(), "okay" } );

        return new Result[] { result };
    }

}
