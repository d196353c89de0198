/*
 * Describes one stored slip as a serializable value. It carries the slip's id, state, business
 * date and zcount, and the table, waiter and supervising waiter, terminal, printer and document it
 * belongs to. It also holds the send, print, creation and last-change times and the slip data text
 * with its parameter map. Setters exist for only some of these properties, so the rest can only be
 * read through this interface.
 */
package amadeus.branch.slips;

import amadeus.authentication.GlobalAcf;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.Document;
import amadeus.common.Organization;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Interface of a Slip State Object
 *
 */
public interface SlipStateObject extends Serializable
{

    /**
     * The zcount is held as an Integer, so it can be null, while the managers take it as a plain
     * int.
     */
    Integer getZcount();

    void setZcount(Integer zcount);

    Date getBusinessdate();

    void setBusinessdate(Date businessdate);

    String getBusinessDateString();

    void setState(SlipState state);

    SlipState getState();

    TableHeader getTableHeader();

    long getId();

    void setId(long id);

    Organization getOrganization();

    Waiter getWaiter();

    void setWaiter(Waiter waiter);

    Waiter getMasterWaiter();

    void setMasterWaiter(Waiter boss);

    PrinterDevice getPrinter();

    void setOrganizationId(int orgid);

    Terminal getTerminal();

    void setTerminal(Terminal terminal);

    Date getSendDateTime();

    Date getPrintDateTime();

    void setSendDateTime(Date send);

    void setPrintDateTime(Date rec);

    long getSytemnumber();
    
    Date getLastChange();

    Date getCreatedatetime();

    Document getDocument();
    
    TableHeaderArchive getTableHeaderArcive();

    boolean isFromActualZcount();

    GlobalAcf getGlobalAcf();

    String getSlipdata();
  
    /**
     * SlipSections prints every entry of this map as a "key: value" line ahead of the slip body,
     * so it must not be null there.
     */
    Map<String,String> getParams();
    
    public int getDocnumber();
  
    public int getBillnumber();

    public int getParentBillnumber();
}
