/*
 * Declares the operations on stored slips: sending them to a printer, reading their states,
 * changing states, inserting, reprinting, deleting and searching. Most methods take the caller's
 * ApplicationContext plus a business date and a zcount, which together with a slip id or a printer
 * select the slips concerned. Slip ids are passed as String, int or long depending on the method,
 * so callers convert them to match each signature.
 */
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

public interface SlipStateManager
{

    void sendnow2Printer(ApplicationContext context, String bonid, Date businessDate,int zcount);

    SlipStateObject getSlipState(ApplicationContext context, long slipId, Date businessDate,int zcount);

    void bonPrinted(ApplicationContext context, int bonid, Date businessDate, int zcount);

    /**
     * Sets the given status on the slip slipId (on every slip sent to a printer for "slipall") and
     * returns an int result.
     */
    int setStatus(ApplicationContext context, String slipId, SlipState status, Date businessDate,int zcount,Map<String,String> params);

    /**
     * The rows argument goes in with the printer, business date and zcount;
     * getAllSlipStatesFromDate takes the same arguments without the zcount.
     */
    SlipStateObject[] getSlipStates(ApplicationContext context, PrinterDevice pd, Date businessDate, int zcount, int rows);

    SlipStateObject[] getAllSlipStatesFromDate(ApplicationContext context, PrinterDevice pd, Date businessDate, int rows);

    /**
     * Takes every attribute of a new slip, including the parent slip number and the parent bill
     * number, and returns the new SlipStateObject.
     */
    SlipStateObject insert(ApplicationContext context, Long number, int docnumber, 
            TableHeader tableHeader,Terminal terminal,GlobalAcf acf, Waiter waiter, Waiter boss, PrinterDevice printer,
            Document document, String slipdata,Long parentslipnumber, int billnumber, int parent_billnumber, Map<String, String> params);

    String getBonInfoFromSlipId(ApplicationContext context, long slipId, Date businessDate, int zcount);

    /**
     * Takes both the current printer number and the new one, and answers with a PushMessage rather
     * than with a slip.
     */
    PushMessage reprintSlip(ApplicationContext context, long slipid, int printernr, int newprinternr, Date businessDate,int zcount);

    /**
     * Selects the slip by printer number and String id, passes a state along and answers with a
     * PushMessage.
     */
    PushMessage deleteSlip(ApplicationContext context, int printernr, String slipid, Date businessDate, int zcount, SlipState state);

    SlipStateObject[] search(ApplicationContext context, int sysnumber, int bonnumber, int billnumber, PrinterDevice printerDevice, Date businessDate);

    /**
     * Moves every slip of the printer printerid that is in state isstate to state setstate.
     */
    void setStatus2All(ApplicationContext context, String slipId, SlipState setstate, SlipState isstate, int printerid);
}
