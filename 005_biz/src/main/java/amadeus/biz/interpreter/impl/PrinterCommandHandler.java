/*
 * Handles printer commands. SHOW reports one printer's name and a status derived from its active
 * and online flags. SET changes the printer's active flag, its runtime online state or its stored
 * driver version, chosen by the command's "mode" or "version" parameter. A single shared instance
 * is reached through getInstance, and handleCommand dispatches on the command action. The command
 * id is read as the printer number, and every SQL lookup and update is limited to the context's
 * organization id. Each path returns a one-element Result array whose params start with the
 * command id.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.printerstate.impl.PrinterRuntimeInfoImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;

import java.util.List;

/**
 * Diese Klasse stellt die Faehigkeit zum Anzeigen von Informationen zu einem
 * Drucker bereit:
 * <ul> 
 * <li> Infomation zu einem Drucker
 * </ul>
 * 
 */
public class PrinterCommandHandler implements CommandHandler
{
    // --- Single-Instance

    private static CommandHandler instance = new PrinterCommandHandler();

    /**
     * Private so that the only instance is the one held in the static field.
     */
    private PrinterCommandHandler()
    {
    }

    public static CommandHandler getInstance()
    {
        return instance;
    }

    // --- CommandHandler-Interface


    @Override
    public Result[] handleCommand(ApplicationContext appctx, Command command)
    {
        switch ( command.getAction() )
        {
        case SHOW:
            return showPrinter( appctx, command );
        case SET:
            return setPrinter( appctx, command );

        case UNKNOWN:
            // Fall Through

        default:
            // Every action other than SHOW and SET, UNKNOWN included, gets a FAIL result with
            // Code.UNKNOWN_OPTION and the TERMINAL_NOT_STARTED code and message, filled with the
            // command id.
            Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION,
                    Subjects.ORGANIZATION, Actions.UNKNOWN);
            sr.setAmadeusCode( CodeDefinition.TERMINAL_NOT_STARTED.toString() );
            sr.setAmadeusMessage( CodeDefinition.TERMINAL_NOT_STARTED.getLongText( appctx.getLocale(), new Object[]{ command.getId() }) );
            return new Result[]{sr} ;
            

        }
    }


    // --------------------------------------------------
    // Printer anzeigen

    protected Result[] showPrinter(ApplicationContext appctx, Command command)
    {
        // The success result is built first and is replaced by a WARN result if the printer is
        // missing. A non-numeric id makes parseInt throw NumberFormatException, which is not
        // caught here.
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command
                .getSubject(), command.getAction() );
        
        int number = Integer.parseInt(command.getId());        
        
        // Looks the printer up by number through the "PrinterDeviceDao" business service; null
        // means there is no such printer.
        final PrinterDevice printer = (PrinterDevice) ((DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao")).readByNumber(appctx, number);
        
        if( printer == null)
        {            
            sr = new SimpleResult(command.getId(), Severity.WARN, Code.NOTPOSSIBLE, command
                .getSubject(), command.getAction() );
            sr.setParams( new Object[] { command.getId() } );
            return new Result [] { sr };        
        }
        
        String status;
        
        // Inactive takes precedence: an inactive printer reports "inactive" whatever its online
        // flag. An active one reports "online" only when isOnline() yields Boolean.TRUE, and
        // "offline" otherwise.
        if( !printer.isActive())
            status = "inactive";
        else if(printer.isOnline() == Boolean.TRUE) 
            status="online";
        else
            status="offline";
        
        // Params are ordered id, name, status; for example, an active printer number 3 that is not
        // online gives {"3", name, "offline"}.
        sr.setParams( new Object [] {command.getId(), printer.getName(), status} );
        return new Result[] { sr };
    }
    
    
    protected Result[] setPrinter(ApplicationContext appctx, Command command)
    {
        SimpleResult sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        
        final DataAccessObject dao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "PrinterDeviceDao");
        
        int number = Integer.parseInt(command.getId());
        
        // This device object is used only for the runtime online update; whether the printer
        // exists is judged by the name query below.
        final PrinterDevice printer = (PrinterDevice) dao.readByNumber(appctx, number);
        
        String name = getPrinterName( appctx, number );
        
        // If there is no row for this number and organization, the result is WARN NOTPOSSIBLE with
        // only the id as param, and no update runs.
        if( name == null)
        {            
            sr = new SimpleResult(command.getId(), Severity.WARN, Code.NOTPOSSIBLE, command.getSubject(), command.getAction());
            sr.setParams( new Object [] { command.getId() } );
            return new Result [] { sr };        
        }
        
        String mode = null;
        String version = null;
        try
        {
            // A missing parameter leads to a NullPointerException on toString, which is swallowed
            // and leaves mode null.
            mode = command.getParams().get("mode").toString();
        } 
        catch (NullPointerException e)
        {                     
        } 
        if( mode == null)
        {
            // "version" is consulted only when no mode was given. Finding it switches mode to
            // "version", so the branch below writes the driver version.
            try
            {
                version = command.getParams().get("version").toString();
                mode = "version";
            } 
            catch (NullPointerException e)
            {     
                e.printStackTrace();
            }         
        }
        
        // With mode "offline", is_active is set to 'Y' and the runtime info is marked not online.
        // "active" and "inactive" touch only is_active. A mode that matches none of these values
        // changes nothing but still returns SUCCESS.
        if ( !"active".equalsIgnoreCase(mode) && !"inactive".equalsIgnoreCase(mode) )
        {
            if ( "online".equalsIgnoreCase(mode) )
            {
                updateActive( appctx, number, true );
                updateOnline( appctx, printer, true );
            }
            else if ( "offline".equalsIgnoreCase(mode) )
            {
                updateActive( appctx, number, true );
                updateOnline( appctx, printer, false );
            }
            else if ( "version".equalsIgnoreCase(mode) )
            {
                setPrinterVersion( appctx, number, version );
            }
        }
        else
        {
            // is_active becomes 'Y' for "active" and 'N' for "inactive", compared
            // case-insensitively.
            updateActive( appctx, number, "active".equalsIgnoreCase(mode) );
        }
        // Params are the id, the name read from the database and the mode as given, e.g. {"3",
        // name, "version"} after a version update.
        sr.setParams( new Object [] { command.getId(), name, mode} );
        return new Result[] { sr };
    }
    
    private void updateOnline( ApplicationContext appctx, PrinterDevice printer, boolean online)
    {
        // The online state is kept by the PrinterRuntimeInfoImpl singleton, not in the
        // PrinterDevices table.
        PrinterRuntimeInfoImpl.getInstance().setPrinterRuntimeInfoOnline(appctx, printer, online);
    }
    
    private void setPrinterVersion( ApplicationContext appctx, int printernumber, String version)
    {
        // escape quotes so the value stays a single SQL string literal
        String escaped = version == null ? null : version.replace("'", "''");
        StringBuilder sql = new StringBuilder();
        // Example: number 3, version 2.1 and organization 7 build UPDATE PrinterDevices SET
        // driver_version = '2.1' WHERE number = 3 and organization_id =7.
        sql.append("UPDATE PrinterDevices SET driver_version = ");
        sql.append("'"+escaped+"'");
        sql.append(" WHERE number = "+printernumber);
        sql.append(" and organization_id ="+appctx.getOrganizationId());   
        
        appctx.getPersistencySession().executeJdbcCommand(sql.toString());    
    }
    
    private void updateActive(ApplicationContext appctx, int printernumber, boolean active)
    {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE PrinterDevices SET is_active = ");
        // The flag is stored as the character 'Y' or 'N'.
        sql.append(active?"'Y'":"'N'");
        sql.append(" WHERE number = "+printernumber);
        sql.append(" and organization_id ="+appctx.getOrganizationId());   
        
        appctx.getPersistencySession().executeJdbcCommand(sql.toString());  
    }
    
    private String getPrinterName(ApplicationContext appctx, int number)
    {
        // The number and organization id are concatenated into the statement, and only the first
        // column of the first row is used.
        String sql = "Select name from PrinterDevices where number = "+number+" and organization_id ="+appctx.getOrganizationId();   
                                    
        List < List < Object >> result = appctx.getPersistencySession().executeJdbcQueryArray(sql);        

        // A null or empty result means the organization has no printer with that number, which is
        // reported as null.
        if(result!=null && !result.isEmpty())
        {
            String name = (String)result.get( 0 ).get( 0 );

            return name;
        }
        
        return null;
    }

}
