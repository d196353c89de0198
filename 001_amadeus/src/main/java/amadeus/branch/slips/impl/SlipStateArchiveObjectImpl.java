/*
 * Maps one archived slip state row to the SlipstateArchive table through JPA and Hibernate, with a
 * generated surrogate key and a unique business key. The document, terminal, table header archive,
 * waiter, master waiter, global ACF and printer are lazy associations joined on their own id
 * column together with organization_id. All of those join columns are read-only, so the plain id
 * fields are what get written; the terminal, waiter, master waiter and printer setters store both
 * the id and the object to keep them in step. The params map is stored in a single text column as
 * key=value lines through getMap and setMap.
 */
package amadeus.branch.slips.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.authentication.impl.GlobalAcfImpl;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.impl.TableHeaderArchiveImpl;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.devices.impl.PrinterDeviceImpl;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.impl.DocumentImpl;
import amadeus.branch.impl.TerminalImpl;
import amadeus.branch.impl.WaiterImpl;
import amadeus.branch.slips.SlipState;
import amadeus.branch.slips.SlipStateArchiveObject;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
 * The business key is (id, organization_id, businessdate, zcount), and the unique constraint
 * enforces it, so a slip id may come again on another business date or z count.
 * slipstatearchive_id is only the generated surrogate primary key.
 */
@Entity(name = "SlipStateArchive")
@Table(name = "SlipstateArchive", 
	   uniqueConstraints = {
       @UniqueConstraint(columnNames={"id", "organization_id", "businessdate", "zcount"})})
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = true)
public class SlipStateArchiveObjectImpl implements SlipStateArchiveObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Version is used for optimistic locking (hibernate)
	 */
	@Version
	@Column(name = "version")
	private int version;

	// Generated by the persistence provider on insert; the initial 0L only stands until then.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "slipstatearchive_id", nullable = false)
	private Long slipstatearchiveId = 0L;

	@Column(name = "id", nullable = false)
	private Long id = 0L;

	@Column(name = "parent_id", nullable = true)
	private Integer parentId;

	@Column(name = "organization_id", nullable = false)
	private Integer organizationId;
	
	@Column(name = "zcount", nullable = false)
	private Integer zcount;

	@Column(name = "businessdate", nullable = false)
	private Date businessdate;

	@Column(name = "document_id", nullable = true)
	private Integer documentId;

	// Both join columns have insertable and updatable set to false, so the association is only
	// read, and documentId is the field that carries the document_id value on write.
	@ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = DocumentImpl.class)
	@JoinColumns(value =
	{ @JoinColumn(name = "document_id", referencedColumnName = "id", insertable = false, updatable = false), 
	  @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private final Document document = null;

	// This is the written terminal_id column; the terminal association below only reads through
	// it, so setTerminal sets both.
	@Column(name = "terminal_id", nullable = false)
	private Integer terminalId;

	@ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = TerminalImpl.class)
	@JoinColumns(value =
	{ @JoinColumn(name = "terminal_id", referencedColumnName = "id", insertable = false, updatable = false), 
	  @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Terminal terminal = null;

	@Column(name = "senddatetime", nullable = true)
	private Date senddate;
	
	@Column(name = "lastchange", nullable = false)
	private Date lastChange;

	@Column(name = "printdatetime", nullable = true)
	private Date printdate;

	@Column(name = "createdatetime", nullable = false)
	private Date createdatetime;

	@Column(name = "slipdata", nullable = false)
	private String slipdata;

	@Enumerated(EnumType.STRING)
	@Column(name = "", nullable = false)
	private SlipState state;

	@Column(name = "systemnumber", nullable = true)
	private Long sytemnumber;
	
	@Column(name = "billnumber", nullable = true)
	private Integer billnumber;
	
	@Column(name = "parent_billnumber", nullable = true)
	private Integer parentBillnumber;
	
	@Column(name = "docnumber", nullable = true)
	private Integer docnumber;
	
	@Column(name = "tableheaderarchive_id", nullable = true)
	private Integer tableheaderId;

	@ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = TableHeaderArchiveImpl.class)
	@JoinColumns(value =
	{ @JoinColumn(name = "tableheaderarchive_id", referencedColumnName = "tableheaderarchive_id", insertable = false, updatable = false),
	  @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private TableHeaderArchive tableHeaderArcive = null;

	@Column(name = "waiter_id", nullable = false)
	private Integer waiterId;

	// Joins on waiter_id plus organization_id, so a waiter is found only within the slip's own
	// organization.
	@ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterImpl.class)
	@JoinColumns(value =
	{ @JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Waiter waiter = null;

	@Column(name = "masterwaiter_id", nullable = true)
	private Integer masterwaiterId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterImpl.class, optional = true)
    @JoinColumns(value = 
      { @JoinColumn(name = "masterwaiter_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })

	private Waiter masterWaiter;

	// Here too insertable and updatable are false, so this entity never writes globalacf_id and
	// only takes the value from the loaded row.
	@Column(name = "globalacf_id", nullable = false, insertable = false, updatable = false)
	private int globalAcfId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = GlobalAcfImpl.class)
    @JoinColumns(value = 
      { @JoinColumn(name = "globalacf_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private GlobalAcf globalAcf;

	@Column(name = "printer_id", nullable = false)
	private Integer printerId;

	@ManyToOne(fetch = FetchType.LAZY, targetEntity = PrinterDeviceImpl.class)
    @JoinColumns(value = 
      { @JoinColumn(name = "printer_id", referencedColumnName = "id", insertable = false, updatable = false),
        @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private PrinterDevice printer = null;

	// The property accessor makes Hibernate read and write this column through getMap and setMap,
	// which turn the params map into text and back.
	@Column(name = "params")
	@AttributeAccessor("property")
	private String map;
	
	// Not persisted directly; it reaches the database only through the text that getMap builds.
	@Transient
	private Map<String, String> params = new HashMap<String, String>();

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public void setId(long id)
	{
		this.id = id;
	}

	@Override
	public Organization getOrganization()
	{
		// No Organization object is stored; each call resolves the stored organizationId through
		// OrganizationProxy.
		return OrganizationProxy.getOrganization(organizationId);
	}

	public void setOrganization(Organization organization)
	{
		// Only the id is kept, and a null organization throws NullPointerException on getId.
		organizationId = organization.getId();
	}

	@Override
	public void setOrganizationId(int orgid)
	{
		organizationId = orgid;
	}

	@Override
	public Terminal getTerminal()
	{
		return terminal;
	}

	@Override
	public void setTerminal(Terminal terminal)
	{
		// A null terminal clears both the id and the association, because the join columns are
		// read-only and only terminalId is written.
		terminalId = terminal != null ? terminal.getId() : null;
		this.terminal = terminal;
	}

	@Override
	public Date getSendDateTime()
	{
		// Returns a fresh Date, so a caller that changes the returned object does not change the
		// stored value; the setter copies its input the same way.
		return senddate != null ? new Date(senddate.getTime()) : null;
	}

	@Override
	public void setSendDateTime(Date dateTime)
	{
		senddate = dateTime != null ? new Date(dateTime.getTime()) : null;
	}

	@Override
	public Date getPrintDateTime()
	{
		return printdate != null ? new Date(printdate.getTime()) : null;
	}

	@Override
	public void setPrintDateTime(Date dateTime)
	{
		printdate = dateTime != null ? new Date(dateTime.getTime()) : null;
	}

	@Override
	public SlipState getState()
	{
		return state;
	}

	@Override
	public void setState(SlipState state)
	{
		this.state = state;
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
	public Waiter getWaiter()
	{
		return waiter;
	}

	@Override
	public void setWaiter(Waiter waiter)
	{
		waiterId = waiter != null ? waiter.getId() : null;
		this.waiter = waiter;
	}

	@Override
	public Waiter getMasterWaiter()
	{
		return masterWaiter;
	}

	@Override
	public void setMasterWaiter(Waiter masterWaiter)
	{
		masterwaiterId = masterWaiter != null ? masterWaiter.getId() : null;
		this.masterWaiter = masterWaiter;
	}

	@Override
	public PrinterDevice getPrinter()
	{
		return printer;
	}

	public void setPrinter(PrinterDevice printer)
	{
		printerId = printer != null ? printer.getId() : null;
		this.printer = printer;
	}

	@Override
	public long getSytemnumber()
	{
		// A null column value is returned as 0, so a missing system number cannot be told apart
		// from 0.
		return sytemnumber != null ? sytemnumber : 0L;
	}

	@Override
	public Date getCreatedatetime()
	{
		return createdatetime;
	}

	@Override
	public String getSlipdata()
	{
		return slipdata;
	}

	public void setSlipdata(String slipdata)
	{
		this.slipdata = slipdata;
	}

	public Integer getParentId() {
		return parentId;
	}

	@Override
	public Date getLastChange()
	{
		return lastChange;
	}

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public TableHeader getTableHeader() {
		return null;
	}

	@Override
	public TableHeaderArchive getTableHeaderArcive() {
		return tableHeaderArcive;
	}
	public void setTableHeaderArcive(TableHeaderArchive tableHeaderArcive) {
		this.tableHeaderArcive = tableHeaderArcive;
	}

	@Override
	public boolean isFromActualZcount() {
		return false;
	}

	@Override
	public Long getSlipstatearchiveId() {
		return slipstatearchiveId;
	}
	public void setSlipstatearchiveId(Long slipstatearchiveId) {
		this.slipstatearchiveId = slipstatearchiveId;
	}
	@Override
	public String getBusinessDateString()
	{
		// A new formatter is built on each call because SimpleDateFormat is not safe to share
		// between threads; the pattern always gives eight digits, four for the year and two each
		// for month and day.
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		return sf.format(businessdate);
	}

	@Override
	public GlobalAcf getGlobalAcf() {
			return globalAcf;
	}

	@Transient
	public void setParams(Map<String, String> params)
	{
		// Keeps the caller's map itself, not a copy, so later changes to that map show up in the
		// next getMap; null is allowed and getMap then gives "".
		this.params = params;
	}

	@Override
	public Map<String, String> getParams()
	{
		return params;
	}

	@Column(name = "params", nullable = true)
	public String getMap()
	{
		if(params == null)
		{
			return "";
		}
		String key;
		String value;
		StringBuilder ret = new StringBuilder();
		// Writes one line per entry, each ending in "\n", in HashMap order; for example, entries
		// a=1 and b with value "x" newline "y" give "a=1\nb=xbackslashny\n", where the inner
		// newline becomes the text backslashn.
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			key = entry.getKey();
			value = entry.getValue();
			ret.append(key);
			ret.append("=");
			ret.append(value.replace("\n","backslashn"));
			ret.append("\n");
		}
		return ret.toString();
	}
	@Column(name = "params", nullable = true)
	public void setMap(String map)
	{
		if(map == null)
		{
			// A null column gives an empty map, never null, so getParams after loading does not
			// return null.
			params = new HashMap<String, String>();
			return;
		}
		params = new HashMap<String, String>();

		// Fills a fresh map, so keys not in the string are dropped. StringUtils.split drops empty
		// lines. Each value is cut at the first "=", so a value may itself contain "=".
		String[] lines = StringUtils.split(map, "\n");
		int index;
		String key;
		String value;
		for (String line : lines)
		{
			// Splits at the first "="; for example "b=xbackslashny" gives index 1, key "b" and
			// value "x\ny", and "k=a=b" gives key "k" and value "a=b".
			index = line.indexOf("=");
			key = line.substring(0, index);
			value = line.substring(index + 1);
			params.put(key, value.replace("backslashn", "\n"));
		}
	}

	@Override
	public int getDocnumber()
	{
		// An unset document number is reported as 0; since setDocnumber takes an int, the field
		// cannot become null again once set.
		if(docnumber == null)
		{
			return 0;
		}
		return docnumber;
	}

	public void setDocnumber(int docnumber)
	{
		this.docnumber = docnumber;
	}

	@Override
	public int getBillnumber()
	{
		// Null maps to 0 in the same way as the document number.
		if(billnumber == null)
		{
			return 0;
		}
		return billnumber;
	}

	public void setBillnumber(int billnumber)
	{
		this.billnumber = billnumber;
	}

	@Override
	public int getParentBillnumber()
	{
		// Null maps to 0, but unlike the other two setters, setParentBillnumber takes an Integer
		// and can set the field back to null.
		if(parentBillnumber == null)
		{
			return 0;
		}
		return parentBillnumber;
	}

	public void setParentBillnumber(Integer parentBillnumber)
	{
		this.parentBillnumber = parentBillnumber;
	}

}
