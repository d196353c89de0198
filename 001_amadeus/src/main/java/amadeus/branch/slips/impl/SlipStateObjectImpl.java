/*
 * Persists one slip state row per organization, holding its status, timestamps, slip text, numbers
 * and references to terminal, waiter, printer, table header and document. Every association joins
 * on its own id column plus the shared organization_id, so a referenced row is looked up only
 * within the slip's organization. Each association setter writes the plain id column, and
 * Hibernate reads the related object through read-only join columns. A free-form key/value
 * parameter map lives in memory and is stored as a single text column, encoded by getMap and
 * decoded by setMap.
 */
package amadeus.branch.slips.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.authentication.impl.GlobalAcfImpl;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.impl.TableHeaderImpl;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.impl.PrinterDeviceImpl;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.impl.DocumentImpl;
import amadeus.branch.impl.TerminalImpl;
import amadeus.branch.impl.WaiterImpl;
import amadeus.branch.slips.SlipState;
import amadeus.branch.slips.SlipStateObject;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.AttributeAccessor;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * The unique key pairs id with organization_id, which matches the composite join keys that other
 * organization-scoped entities use to reference rows.
 */
@Entity(name = "SlipState")
@Table(name = "Slipstate", uniqueConstraints = @UniqueConstraint(
        columnNames = { "id", "organization_id" } ))
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = true)
public class SlipStateObjectImpl implements SlipStateObject {

    private static final long serialVersionUID = 1L;

    
    // Optimistic-lock counter that Hibernate maintains; a flush against a row whose version
    // changed since it was loaded fails instead of overwriting it.
    @Version
    @Column(name="version")
    private int version;
    
    
    // Starts at 0 until the generated key is assigned on persist.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id", nullable = false)
    private Long id = 0L;

    @Column(name = "parent_id", nullable = true)
    private Integer parentId;
    

    // Shared by every composite join below, so it must be set before getOrganization is called or
    // any association resolves.
    @Column(name = "organization_id", nullable = false)
    private Integer organizationId;
    
    @Column(name = "zcount", nullable = false)
    private Integer zcount;
    
    @Column(name = "businessdate", nullable = false)
    private Date businessdate;
    
    @Column(name = "document_id", nullable = true)
    private Integer documentId;
    
    // Both join columns are neither insertable nor updatable, so this reference is only loaded;
    // document_id is written through the documentId field.
    @ManyToOne(fetch = FetchType.LAZY, cascade = { }, targetEntity=DocumentImpl.class)
    @JoinColumns({ @JoinColumn(name = "document_id", referencedColumnName = "id", insertable = false, updatable = false), 
             @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private final Document document = null;
    
    // The writable column behind the terminal association; setTerminal keeps it in step with the
    // object.
    @Column(name = "terminal_id", nullable = false)
    private Integer terminalId;
    
    @ManyToOne(fetch = FetchType.LAZY, cascade = { }, targetEntity=TerminalImpl.class)
    @JoinColumns({ @JoinColumn(name = "terminal_id", referencedColumnName = "id", insertable = false, updatable = false), 
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private Terminal terminal=null;
    
    @Column(name="senddatetime", nullable = true)
    private Date senddate;
     
    @Column(name="lastchange", nullable = false)
    private Date lastChange;
    
    
    @Column(name="printdatetime", nullable = true)
    private Date printdate;
     
    @Column(name="createdatetime", nullable = false)
    private Date createdatetime;
    
    @Column(name = "slipdata", nullable = false)
    private String slipdata;
    
    @Enumerated(EnumType.STRING)
    @Column(name = "", nullable = false)
    private SlipState state;
    
    // Nullable wrapper; getSytemnumber reports a missing value as 0.
    @Column(name="systemnumber", nullable = true)
    private Long sytemnumber;
    
    @Column(name="docnumber", nullable = true)
    private int docnumber;
    
    @Column(name = "billnumber", nullable = true)
    private int billnumber;
    
    @Column(name = "parent_billnumber", nullable = true)
    private Integer parentBillnumber;
    
    
    @Column(name = "tableheader_id", nullable = true)
    private Integer tableheaderId;
    
    
    @ManyToOne(fetch = FetchType.LAZY, cascade = { }, targetEntity=TableHeaderImpl.class)
    @JoinColumns({ @JoinColumn(name = "tableheader_id", referencedColumnName = "id", insertable = false, updatable = false), 
             @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private TableHeader tableHeader=null;
    

    @Column(name = "waiter_id", nullable = false)
    private Integer waiterId;
    
    @ManyToOne(fetch = FetchType.LAZY, cascade = { }, targetEntity=WaiterImpl.class)
    @JoinColumns({ @JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false), 
             @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private Waiter waiter = null;
    
    
    @Column(name = "masterwaiter_id", nullable = true)
    private Integer masterwaiterId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterImpl.class, optional = true)
    @JoinColumns({ @JoinColumn(name = "masterwaiter_id", referencedColumnName = "id", insertable = false, updatable = false), 
               @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private Waiter masterWaiter;
    

    // Marked non-insertable and non-updatable, and setGlobalAcf changes only the association
    // object, so this value is only ever read from the row.
    @Column(name = "globalacf_id", nullable = false, insertable=false, updatable=false)
    private int globalAcfId;
    
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = GlobalAcfImpl.class)
    @JoinColumns({ @JoinColumn(name = "globalacf_id", referencedColumnName = "id", insertable = false, updatable = false), 
               @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private GlobalAcf globalAcf;

    @Column(name = "printer_id", nullable = false)
    private Integer printerId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = PrinterDeviceImpl.class)
    @JoinColumns({ @JoinColumn(name = "printer_id", referencedColumnName = "id", insertable = false, updatable = false), 
               @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private PrinterDevice printer = null;
    
    
    // With property access, Hibernate stores and loads this column through getMap and setMap, so
    // the text it persists is always built from the transient params map.
    @Column(name = "params")
    @AttributeAccessor("property")
    private String map;
    
    // Working copy of the parameters; it is never mapped directly and reaches the database only
    // through getMap.
    @Transient
    private Map<String,String> params = new HashMap<String,String>();
    
    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public Organization getOrganization() {
        // Resolves the organization from the stored id through OrganizationProxy; intValue throws
        // if organizationId was never set.
        return OrganizationProxy.getOrganization(organizationId.intValue());
    }

    // Stores only the id; the organization object is looked up again on each getOrganization call.
    public void setOrganization(Organization organization) {
        organizationId = organization.getId();
    }

    /* (non-Javadoc)
     * @see amadeus.branch.slips.SlipStateObject#setOrganizationId(int)
     */
    @Override
    public void setOrganizationId(int orgid) {
        organizationId=orgid;
        
    }

    @Override
    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public void setTerminal(Terminal terminal) {
        // Assigns the id column first, because the terminal association itself is never written;
        // passing null clears both.
        terminalId = terminal != null ? Integer.valueOf(terminal.getId()) : null;
        this.terminal = terminal;
    }

    @Override
    public Date getSendDateTime() {
        // Returns a copy so callers cannot change the stored timestamp by mutating the returned
        // Date; the setter copies its input for the same reason.
        return senddate != null ? new Date(senddate.getTime()) : null;
    }

    @Override
    public void setSendDateTime(Date dateTime) {
        senddate = dateTime != null ? new Date(dateTime.getTime()) : null;
    }

    @Override
    public Date getPrintDateTime() {
        return printdate != null ? new Date(printdate.getTime()) : null;
    }

    @Override
    public void setPrintDateTime(Date dateTime) {
        printdate = dateTime != null ? new Date(dateTime.getTime()) : null;
    }

    @Override
    public SlipState getState() {
        return state;
    }

    @Override
    public void setState(SlipState state) {
        this.state = state;
    }

    @Override
    public TableHeader getTableHeader() {
        return tableHeader;
    }

    public void setTableHeader(TableHeader tableHeader) {
        // The header id is a long narrowed to int, so ids above Integer.MAX_VALUE would not
        // survive in tableheaderId.
        tableheaderId = tableHeader != null ? Integer.valueOf((int) tableHeader.getId()) : null;
        this.tableHeader = tableHeader;
    }

    @Override
    public Integer getZcount() {
        return zcount;
    }

    @Override
    public void setZcount(Integer zcount) {
        this.zcount = zcount;
    }

    @Override
    public Date getBusinessdate() {
        return businessdate;
    }

    @Override
    public void setBusinessdate(Date businessdate) {
        this.businessdate = businessdate;
    }

    @Override
    public Waiter getWaiter() {
        return waiter;
    }

    @Override
    public void setWaiter(Waiter waiter) {
        // waiterId is the value actually persisted; waiter only caches the object for reads.
        waiterId = waiter != null ? Integer.valueOf(waiter.getId()) : null;
        this.waiter = waiter;
    }

    @Override
    public Waiter getMasterWaiter() {
        return masterWaiter;
    }

    @Override
    public void setMasterWaiter(Waiter masterWaiter) {
        // The master waiter is optional, so null stores a null masterwaiter_id.
        masterwaiterId = masterWaiter != null ? Integer.valueOf(masterWaiter.getId()) : null;
        this.masterWaiter = masterWaiter;
    }

    @Override
    public PrinterDevice getPrinter() {
        return printer;
    }

    public void setPrinter(PrinterDevice printer) {
        printerId = printer != null ? Integer.valueOf(printer.getId()) : null;
        this.printer = printer;
    }

    @Override
    public long getSytemnumber() {
        // Maps a missing system number to 0, so callers cannot tell an unset value from a real 0.
        return sytemnumber != null ? sytemnumber : 0L;
    }

    @Override
    public Date getCreatedatetime() {
        return createdatetime;
    }

    @Override
    public String getSlipdata() {
        return slipdata;
    }

    public void setSlipdata(String slipdata) {
        this.slipdata = slipdata;
    }

    public Integer getParentId() {
        return parentId;
    }

    @Override
    public Date getLastChange() {
        return lastChange;
    }

    @Override
    public Document getDocument() {
        return document;
    }


    /* (non-Javadoc)
     * @see amadeus.branch.slips.SlipStateObject#getTableHeaderArcive()
     */
    @Override
    public TableHeaderArchive getTableHeaderArcive() {
        return null;
    }


    /* (non-Javadoc)
     * @see amadeus.branch.slips.SlipStateObject#isFromActualZcount()
     */
    @Override
    public boolean isFromActualZcount() {
        return true;
    }
    
    
    /**
     * Business date formatted as yyyyMMdd
     * @return BusinessDate
     */
    @Override
    public String getBusinessDateString() {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe; a
        // null businessdate makes format throw.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        return sf.format(businessdate);
    }

    @Override
    public GlobalAcf getGlobalAcf() {
        return globalAcf;
    }

    public void setGlobalAcf(GlobalAcf globalAcf) {
        this.globalAcf = globalAcf;
    }
    
    // ########################################################################
    // #### ########################################### ####
    // #### ########### Methods for Persistance ############ ####
    // #### ########################################### ####
    // ########################################################################

    /**
     * Methods to save and access the parameter map for SlipState
     * */

    @Transient
    public void setParams(Map<String, String> params) {
        // Keeps the caller's map itself, so later changes to it are persisted on the next flush;
        // passing null makes getMap return an empty string.
        this.params = params;
    }
   
   @Column(name = "params", nullable = true)
    public String getMap()
    {
        // An empty string is what setMap reads back as an empty map.
        if (params == null) {
            return "";
        }
        // Writes one line per entry in the form key=value followed by a newline, in the map's
        // iteration order.
        StringBuilder ret = new StringBuilder();
        Set<Entry<String, String>> entries = params.entrySet();
        for (Entry<String, String> entry : entries) {
            String key = entry.getKey();
            String value = entry.getValue();
            ret.append(key);
            ret.append("=");
            // Newlines inside a value are replaced with the token backslashn so each entry stays
            // on one line; for example a value of "a", newline, "b" is written as "abackslashnb".
            // A null value throws here, so values must not be null.
            ret.append(value.replace("\n", "backslashn"));
            ret.append("\n");
        }
        return ret.toString();
    }
    
    // Parses the format written by getMap. Entries are put into a new map, so keys not
    // present in the string are dropped. A null string resets the map to empty.
    @Column(name = "params", nullable = true)
    public void setMap(String map)
    {
        if (map == null) {
            params = new HashMap<String, String>();
            return;
        }
        params = new HashMap<String, String>();
        // StringUtils.split treats runs of newlines as one separator and skips empty tokens, so an
        // empty string yields no entries.
        String[] lines = StringUtils.split(map, "\n");
        int index;
        for (String line : lines) {
            // Splits at the first '=', so a value may contain '=' but a key may not; a line
            // without '=' gives index -1 and substring throws.
            index = line.indexOf("=");
            String key = line.substring(0, index);
            String value = line.substring(index + 1);
            // Reverses the newline escaping done in getMap.
            params.put(key, value.replace("backslashn", "\n"));
        }
    }
    
    /**
     * get the parameters for the slip state
     * 
     * @return The parameter map
     */
    @Override
    public Map<String,String> getParams() {
        // Returns the live map rather than a copy, so changes made through it are stored the next
        // time Hibernate calls getMap.
        return params;
    }


    /* (non-Javadoc)
     * @see amadeus.branch.slips.SlipStateObject#getDocnumber()
     */
    @Override
    public int getDocnumber() {
        return docnumber;
    }
    
    /* (non-Javadoc)
     * @see amadeus.branch.slips.SlipStateObject#getBillnumber()
     */
    @Override
    public int getBillnumber() {
        return billnumber;
    }


    /* (non-Javadoc)
     * @see amadeus.branch.slips.SlipStateObject#getParentBillnumber()
     */
    @Override
    public int getParentBillnumber() {
        // A null parent bill number is reported as 0.
        if (parentBillnumber==null) return 0;
        return parentBillnumber;
    }

    public void setParentBillnumber(Integer parentBillnumber) {
        this.parentBillnumber = parentBillnumber;
    }
   
    
}
