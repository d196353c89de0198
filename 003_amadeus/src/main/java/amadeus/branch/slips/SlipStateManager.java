package amadeus.branch.slips;

import amadeus.authentication.GlobalAcf;
import amadeus.biz.push.PushMessage;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.Document;
import amadeus.common.ApplicationContext;

import java.util.Date;
import java.util.Map;

/**
 * Tracks and changes the print state of slips per printer, business date and z-count.
 */
public interface SlipStateManager
{

    void sendnow2Printer(ApplicationContext context, String terminalId, Date businessDate,int slipnumber);

    SlipStateObject getSlipState(ApplicationContext context, long slipId, Date businessDate,int organizationId);

    void bonPrinted(ApplicationContext context, int organizationId, Date businessDate, int posId);

    /**
     * Sets the given status on the slips of one printer and returns an int result.
     */
    int setStatus(ApplicationContext context, String printerId, SlipState status, Date businessDate,int zcount,Map<String,String> params);

    SlipStateObject[] getSlipStates(ApplicationContext context, PrinterDevice pd, Date businessDate, int zcount, int organizationid);

    SlipStateObject[] getAllSlipStatesFromDate(ApplicationContext context, PrinterDevice pd, Date businessDate, int organizationid);

    /**
     * Creates a slip state record from the booking context and the raw slip data.
     */
    SlipStateObject insert(ApplicationContext context, Long number, int organizationId, 
            TableHeader tableHeader,Terminal terminal,GlobalAcf acf, Waiter waiter, Waiter boss, PrinterDevice printer,
            Document document, String slipdata,Long parentslipnumber, int docnumber, int billnumber, Map<String, String> params);

    String getBonInfoFromSlipId(ApplicationContext context, long slipId, Date businessDate, int organizationId);

    /**
     * Asks for a slip to be printed again and returns a push message for it.
     */
    PushMessage reprintSlip(ApplicationContext context, long slipsystemnumer, int zcount, int organizationId, Date businessDate,int posId);

    /**
     * Deletes one slip of a printer and returns a push message for it.
     */
    PushMessage deleteSlip(ApplicationContext context, int slipnumber, String printerId, Date businessDate, int organizationid, SlipState state);

    SlipStateObject[] search(ApplicationContext context, int organizationId, int zcount, int billnumber, PrinterDevice printerDevice, Date businessDate);

    /**
     * Moves every slip of one printer that is in state from to state to.
     */
    void setStatus2All(ApplicationContext context, String printerId, SlipState from, SlipState to, int organizationId);
}
