/*
 * Handles slip commands, of which only SET does anything: it marks one or more slips as printed or
 * cancelled through the slip state manager. The slip numbers come from the command id, and params
 * p1, p2 and p3 give the business date, the z count and the mode. After all slips are processed, a
 * single result echoes the id with "ok". A bad date or z count stops early with a NOT_ALLOWED
 * result, and an invalid slip number throws.
 */
package amadeus.biz.interpreter.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Command;
import amadeus.biz.command.Subjects;
import amadeus.biz.interpreter.CommandHandler;
import amadeus.biz.push.PushMessage;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.result.Code;
import amadeus.biz.result.Result;
import amadeus.biz.result.Severity;
import amadeus.biz.result.impl.SimpleResult;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.dao.PrinterDeviceDao;
import amadeus.branch.slips.SlipState;
import amadeus.branch.slips.SlipStateObject;
import amadeus.branch.slips.impl.SlipStateManagerImpl;
import amadeus.codedefinition.CodeDefinition;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class SlipCommandHandler implements CommandHandler
{
    private static CommandHandler instance;
    
    static
    {
        instance = new SlipCommandHandler();
    }
    
    private SlipCommandHandler()
    {
    }
    
    public static CommandHandler getInstance()
    {
        return instance;
    }
    
    public Result[] handleCommand(ApplicationContext appctx, Command command)
    {
        // Any action other than SET fails with UNKNOWN_OPTION and the TERMINAL_NOT_STARTED code,
        // with the command id in the message.
        switch (command.getAction())
        {
            case SET:
            {
                return setSlip(appctx, command);
            }
            default:
            {
                Result sr = new SimpleResult(command.getId(), Severity.FAIL, Code.UNKNOWN_OPTION, Subjects.ORGANIZATION, Actions.UNKNOWN);
                sr.setAmadeusCode(CodeDefinition.TERMINAL_NOT_STARTED.toString());
                sr.setAmadeusMessage(CodeDefinition.TERMINAL_NOT_STARTED.getLongText(appctx.getLocale(), command.getId()));
                return new Result[]{sr};
            }
        }        
    }
    
    private Result[] setSlip(ApplicationContext appctx, Command command)
    {
        Result sr = new SimpleResult(command.getId(), Severity.INFO, Code.SUCCESS, command.getSubject(), command.getAction());
        
        //command.getId() ist in unserem fall die/der Beleg-/ngsnummer
        String slipnumbers = command.getId();
        
        //command.getParams().get("p1") => businessdate 
        Date businessdate = null;
        // An id of -1, spaces allowed, needs no business date and leaves businessdate null; any
        // other id requires p1 as yyyyMMdd, and p1 must then be present.
        if (!slipnumbers.trim().equals("-1"))
        {
            SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
            String bdatum = command.getParams().get("p1").toString();
            try
            {
                businessdate = sf.parse(bdatum.trim());
            }
            catch (ParseException e) //businessdate cannot be parsed
            {
                Result sr1 = new SimpleResult(command.getId(), Severity.INFO, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
                return new Result[]{sr1};
            }
        }
        
        //command.getParams().get("p2") => zcount
        int zcount = 0;
        try
        {
            // A missing p2 raises NullPointerException and a non-numeric one
            // NumberFormatException; both end in NOT_ALLOWED. p3 below is read without a check, so
            // it must be present.
            zcount = new Integer(command.getParams().get("p2").toString().trim());
        }
        catch (NumberFormatException | NullPointerException e) //zcount cannot be parsed
        {
            Result sr1 = new SimpleResult(command.getId(), Severity.INFO, Code.NOT_ALLOWED, command.getSubject(), command.getAction());
            return new Result[]{sr1};
        }
        
        //command.getParams().get("p3") => mode 
        String mode = command.getParams().get("p3").toString();
        
        // Example: id "12, 13" gives [12, 13], and because split drops empty parts "12,,13" gives
        // the same. One bad part throws AmadeusConfigurationException naming the whole id. A
        // single id is parsed without trimming.
        ArrayList<Integer> numbers = new ArrayList<Integer>();
        if (slipnumbers.contains(","))
        {
            String[] substrings = StringUtils.split(slipnumbers, ",");
            for (String tmp : substrings)
            {
                try
                {
                    numbers.add(new Integer(StringUtils.trimToEmpty(tmp)));
                }
                catch (NumberFormatException ex)
                {
                    throw new AmadeusConfigurationException("Invalid SlipNumber " + slipnumbers, ex);
                }
            }
        }
        else
        {
            numbers.add(Integer.parseInt(slipnumbers));
        }
        for (int slipnumber : numbers)
        {
            // mode is compared case-sensitively; cancelerror or any unlisted mode changes nothing,
            // but the result still says ok.
            switch (mode)
            {
                case "ok":
                {
                    SlipStateManagerImpl.getInstance().bonPrinted(appctx, slipnumber, businessdate, zcount);
                    break;
                }
                case "cancelok":
                {
                    if (slipnumber == -1)
                    {
                        // zcount holds the printer number here
                        PrinterDevice p = (PrinterDevice)PrinterDeviceDao.getInstance().readByNumber(appctx, zcount);
                        // An unknown printer number skips the update without error; otherwise the
                        // update runs in its own transaction.
                        if (p != null)
                        {
                            appctx.getPersistencySession().beginTransaction();
                            //Set slipstate to canceled
                            SlipStateManagerImpl.getInstance().setStatus2All(appctx, ""+slipnumber, SlipState.CANCELED, SlipState.SET2CANCEL, p.getId()); 
                            appctx.getPersistencySession().commitTransaction();
                        }
                    }
                    else
                    {
                        SlipStateObject oldState = SlipStateManagerImpl.getInstance().getSlipState(appctx, slipnumber, businessdate, zcount);
                        // A slip that was set to cancel automatically is reprinted on its own
                        // printer, using the stored business date and z count instead of the
                        // command's, and the push message is sent inside a transaction. A missing
                        // state falls through to the plain cancel.
                        if (oldState != null && oldState.getState() == SlipState.SET2CANCELAUTOMATIC)
                        {
                            PushMessage pm = SlipStateManagerImpl.getInstance().reprintSlip(appctx, slipnumber, oldState.getPrinter().getNumber(), oldState.getPrinter().getNumber(), oldState.getBusinessdate(), oldState.getZcount());
                            appctx.getPersistencySession().beginTransaction();
                            PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);
                            appctx.getPersistencySession().commitTransaction();
                        }
                        else
                        {
                            //Set slipstate to canceled
                            SlipStateManagerImpl.getInstance().setStatus(appctx, ""+slipnumber, SlipState.CANCELED, businessdate, zcount, null);
                        }
                    }
                    break;
                }
                case "cancelerror":
                {
                    break;
                }
            }
        }
        // Reports ok with the id for every mode, including modes that did nothing.
        sr.setParams(new Object[]{command.getId(), "ok"});
        
        return new Result[]{sr};
    }
}
