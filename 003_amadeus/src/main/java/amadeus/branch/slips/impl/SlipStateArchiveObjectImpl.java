/*
 * Maps one archived slip row to the SlipstateArchive table and exposes it through the
 * SlipStateArchiveObject interface. Every association (document, terminal, table header archive,
 * waiter, master waiter, global ACF, printer) is joined on its own id column plus organization_id,
 * and all of them are mapped read-only, so the plain id fields are what gets written. setTerminal,
 * setWaiter, setMasterWaiter and setPrinter update both the id field and the reference together.
 * The params map lives only in memory and is stored as one text column through getMap and setMap.
 * getTableHeader always gives null and isFromActualZcount always gives false.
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
 * Archive copy of a slip state, keyed by its own generated slipstatearchiveId while keeping the
 * source slip's id, so one slip may appear more than once over time. Rows are unique per (id,
 * organization_id, businessdate, zcount). The second-level cache is non-strict read-write, so a
 * stale read is possible just after an update.
 */
@Entity(name = "SlipStateArchive")
@Table(name = "SlipstateArchive", uniqueConstraints = { @UniqueConstraint(columnNames = { "id", "organization_id", "businessdate", "zcount" }) })
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = true)
public class SlipStateArchiveObjectImpl implements SlipStateArchiveObject {
   private static final long serialVersionUID = 1L;
   // Optimistic lock counter managed by JPA: it goes up on each update, and an update that carries
   // an older value fails rather than overwriting a newer row.
   @Version
   @Column(name = "version")
   private int version;
   // Primary key assigned by the persistence provider on insert, separate from the slip id held in
   // id.
   @Id()
   @GeneratedValue(strategy = GenerationType.AUTO)
   @Column(name = "slipstatearchive_id", nullable = false)
   private Long slipstatearchiveId = 0L;
   // Id of the archived slip, not the primary key. Together with organization_id, businessdate and
   // zcount it must be unique in this table.
   @Column(name = "id", nullable = false)
   private Long id = 0L;
   // No setter exists in this class, so the value is either loaded from parent_id or stays null.
   @Column(name = "parent_id", nullable = true)
   private Integer parentId;
   @Column(name = "organization_id", nullable = false)
   private Integer organizationId;
   @Column(name = "zcount", nullable = false)
   private Integer zcount;
   @Column(name = "businessdate", nullable = false)
   private Date businessdate;
   // Written as document_id; the document association reads the same column but is not insertable
   // or updatable, so only this field decides what an insert stores.
   @Column(name = "document_id", nullable = true)
   private Integer documentId;
   @ManyToOne(fetch = FetchType.LAZY, cascade = {},targetEntity=DocumentImpl.class)
   @JoinColumns(value = {
         @JoinColumn(name = "document_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)

   })
   private final Document document = null;
   // Only this field writes terminal_id, which is why setTerminal keeps it in step with the
   // terminal reference.
   @Column(name = "terminal_id", nullable = false)
   private Integer terminalId;
   @ManyToOne(fetch = FetchType.LAZY, cascade = {},targetEntity=TerminalImpl.class)
   @JoinColumns(value = {
         @JoinColumn(name = "terminal_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
   })
   private Terminal terminal = null;
   @Column(name = "senddatetime", nullable = true)
   private Date senddate;
   // Mapped as not nullable, but this class only reads it; there is no setter.
   @Column(name="lastchange",nullable=false)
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
   @Column(name = "parent_billnumber",nullable=true)
   private Integer parentBillnumber;
   @Column(name="docnumber", nullable = true)
   private Integer docnumber;
   // Holds the key of the table header archive row; the join below matches it against
   // tableheaderarchive_id on that table, not against an id column.
   @Column(name = "tableheaderarchive_id", nullable = true)
   private Integer tableheaderId;
   @ManyToOne(fetch = FetchType.LAZY, cascade = {},targetEntity=TableHeaderArchiveImpl.class)
   @JoinColumns(value = {
         @JoinColumn(name = "tableheaderarchive_id", referencedColumnName = "tableheaderarchive_id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)

   })
   private TableHeaderArchive tableHeaderArcive = null;
   @Column(name = "waiter_id", nullable = false)
   private Integer waiterId;
   @ManyToOne(fetch = FetchType.LAZY, cascade = {},targetEntity=WaiterImpl.class)
   @JoinColumns(value = {
         @JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
   })
   private Waiter waiter = null;
   @Column(name = "masterwaiter_id", nullable = true)
   private Integer masterwaiterId;
   @ManyToOne(fetch = FetchType.LAZY,targetEntity=WaiterImpl.class,optional=true)
   @JoinColumns(value = {
         @JoinColumn(name = "masterwaiter_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false),
   })
   private Waiter masterWaiter;
   // Mapped with insertable and updatable false, so this entity never writes globalacf_id; the
   // value only comes from loading a row.
   @Column(name = "globalacf_id", nullable = false,insertable=false,updatable=false)
   private int globalAcfId;
   @ManyToOne(fetch = FetchType.LAZY,targetEntity=GlobalAcfImpl.class)
   @JoinColumns(value = {
         @JoinColumn(name = "globalacf_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false),
   })
   private GlobalAcf globalAcf;
   @Column(name = "printer_id", nullable = false)
   private Integer printerId;
   @ManyToOne(fetch = FetchType.LAZY,targetEntity=PrinterDeviceImpl.class)
   @JoinColumns(value = {
         @JoinColumn(name = "printer_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
   private PrinterDevice printer = null;
   // Because of property access, Hibernate reads and writes the params column through getMap and
   // setMap, so the column's text comes from and goes into the params map below.
   @Column(name = "params")
   @AttributeAccessor("property")
   private String map;
   // Not mapped itself; starts as an empty map so a new object serializes its params to empty
   // text.
   @Transient
   private Map<String, String> params = new HashMap<String, String>();

   public SlipStateArchiveObjectImpl() {
   }

   /**
    * @return the id
    */
   @Override
   public long getId() {
      return id;
   }

   /**
    * @param id the id to set
    */
   @Override
   public void setId(final long id) {
      this.id = id;
   }

   @Override
   public Organization getOrganization() {
      // Looks up the organization through OrganizationProxy from the stored id on each call; the
      // entity keeps only the id.
      return OrganizationProxy.getOrganization(organizationId);
   }

   public void setOrganization(final Organization organization) {
      // Only the id is stored, and a null organization throws NullPointerException on getId.
      organizationId = organization.getId();
   }

   /**
    * @param orgid the organization id to set
    */
   @Override
   public void setOrganizationId(final int orgid) {
      this.organizationId = orgid;
   }

   /**
    * @return the terminal
    */
   @Override
   public Terminal getTerminal() {
      return terminal;
   }

   /**
    * @param terminal the terminal to set
    */
   @Override
   public void setTerminal(final Terminal terminal) {
      // A null terminal clears both the id and the reference; they must change together because
      // only terminalId reaches the database.
      terminalId = terminal != null ? terminal.getId() : null;
      this.terminal = terminal;
   }

   @Override
   public Date getSendDateTime() {
      // Returns a copy so a caller changing the returned Date cannot change the entity; null stays
      // null.
      return senddate != null ? new Date(senddate.getTime()) : null;
   }

   @Override
   public void setSendDateTime(final Date dateTime) {
      // Stores a copy, so later changes to the caller's Date do not reach this entity.
      this.senddate = dateTime != null ? new Date(dateTime.getTime()) : null;
   }

   @Override
   public Date getPrintDateTime() {
      return printdate != null ? new Date(printdate.getTime()) : null;
   }

   @Override
   public void setPrintDateTime(final Date dateTime) {
      printdate = dateTime != null ? new Date(dateTime.getTime()) : null;
   }

   @Override
   public SlipState getState() {
      return state;
   }

   @Override
   public void setState(final SlipState state) {
      this.state = state;
   }

   /**
    * @return the zcount
    */
   @Override
   public Integer getZcount() {
      return zcount;
   }

   /**
    * @param zcount the zcount to set
    */
   @Override
   public void setZcount(final Integer zcount) {
      this.zcount = zcount;
   }

   /**
    * @return the businessdate
    */
   @Override
   public Date getBusinessdate() {
      return businessdate;
   }

   /**
    * @param businessdate the businessdate to set
    */
   @Override
   public void setBusinessdate(final Date businessdate) {
      this.businessdate = businessdate;
   }

   /**
    * @return the waiter
    */
   @Override
   public Waiter getWaiter() {
      return waiter;
   }

   /**
    * @param waiter the waiter to set
    */
   @Override
   public void setWaiter(final Waiter waiter) {
      // Same pairing as setTerminal: waiterId is the written column, the reference is read-only,
      // and null clears both.
      waiterId = waiter != null ? Integer.valueOf(waiter.getId()) : null;
      this.waiter = waiter;
   }

   /**
    * @return the masterWaiter
    */
   @Override
   public Waiter getMasterWaiter() {
      return masterWaiter;
   }

   /**
    * @param masterWaiter the masterWaiter to set
    */
   @Override
   public void setMasterWaiter(final Waiter masterWaiter) {
      // The master waiter is optional, so null is a valid value and leaves masterwaiter_id empty.
      masterwaiterId = masterWaiter != null ? Integer.valueOf(masterWaiter.getId()) : null;
      this.masterWaiter = masterWaiter;
   }

   /**
    * @return the printer
    */
   @Override
   public PrinterDevice getPrinter() {
      return printer;
   }

   /**
    * @param printer the printer to set
    */
   public void setPrinter(final PrinterDevice printer) {
      // printer_id is not nullable in the mapping, so passing null here leaves a value that cannot
      // be stored.
      printerId = printer != null ? Integer.valueOf(printer.getId()) : null;
      this.printer = printer;
   }

   @Override
   public long getSytemnumber() {
      // A missing system number is reported as 0, so callers cannot tell an empty column from a
      // stored zero.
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

   public void setSlipdata(final String slipdata) {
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

   @Override
   public TableHeader getTableHeader() {
      // Archive rows link only to a table header archive, so this always gives null;
      // getTableHeaderArcive gives the linked row.
      return null;
   }

   @Override
   public TableHeaderArchive getTableHeaderArcive() {
      return tableHeaderArcive;
   }

   public void setTableHeaderArcive(final TableHeaderArchive tableHeaderArcive) {
      // Sets only the reference; tableheaderId is left as it is, and since the join columns are
      // read-only, the stored tableheaderarchive_id follows tableheaderId.
      this.tableHeaderArcive = tableHeaderArcive;
   }

   @Override
   public boolean isFromActualZcount() {
      // Always false, which marks this as an archived slip; the live SlipStateObjectImpl gives
      // true.
      return false;
   }

   /**
    * @return the slipstatearchiveId
    */
   @Override
   public Long getSlipstatearchiveId() {
      return slipstatearchiveId;
   }

   /**
    * @param slipstatearchiveId the slipstatearchiveId to set
    */
   public void setSlipstatearchiveId(final Long slipstatearchiveId) {
      this.slipstatearchiveId = slipstatearchiveId;
   }

   @Override
   public String getBusinessDateString() {
      // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
      // the result is four-digit year, two-digit month and two-digit day with no separators, in
      // the default time zone.
      final SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
      return sf.format(businessdate);
   }

   @Override
   public GlobalAcf getGlobalAcf() {
      return globalAcf;
   }

   @Transient
   public void setParams(final Map<String, String> params) {
      // Keeps the caller's map itself, not a copy; a null here makes getMap produce empty text.
      this.params = params;

   }

   @Override
   public Map<String, String> getParams() {
      // Returns the live map, so changes made through it show up in the next getMap result and
      // thus in what is stored.
      return params;
   }

   // Serializes params as key=value lines; newlines in values are escaped as "backslashn"
   @Column(name = "params", nullable = true)
   public String getMap() {
      // Empty text is read back by setMap as an empty map, so a null map and an empty map store
      // the same way.
      if (params == null)
         return "";
      final StringBuilder ret = new StringBuilder();
      // Lines come out in HashMap iteration order, so the stored text for the same entries need
      // not keep insertion order.
      for (final Map.Entry<String, String> entry : params.entrySet()) {
         final String key = entry.getKey();
         final String value = entry.getValue();
         ret.append(key);
         ret.append("=");
         // For key "a" with value "x", a newline, then "y", this appends the key, "=", "x", the
         // escape word, "y" and a newline.
         ret.append(value.replace("\n", "backslashn"));
         ret.append("\n");
      }
      return ret.toString();
   }

   // Fills a fresh map, so keys not in the string are dropped; a null resets it to empty. A
   // line with no '=' gives index -1 and substring throws. Only the first '=' splits, so
   // "a=b=c" gives key "a" and value "b=c". Empty lines are dropped by StringUtils.split.
   @Column(name = "params", nullable = true)
   public void setMap(final String map) {
      if (map == null) {
         params = new HashMap<String, String>();
         return;
      }
      params = new HashMap<String, String>();
      final String[] lines = StringUtils.split(map, "\n");
      for (final String line : lines) {
         final int index = line.indexOf("=");
         final String key = line.substring(0, index);
         final String value = line.substring(index + 1);
         // With a duplicate key, the later line wins because put replaces the earlier value; the
         // escape word turns back into a newline, so the getMap example gives back key "a" with
         // "x", newline, "y".
         params.put(key, value.replace("backslashn", "\n"));
      }
   }

   @Override
   public int getDocnumber() {
      // A NULL docnumber column is reported as 0.
      if (docnumber == null) return 0;
      return docnumber;
   }

   public void setDocnumber(final int docnumber) {
      // Takes an int, so this setter cannot store null; only loading can leave the field null.
      this.docnumber = docnumber;
   }

   @Override
   public int getBillnumber() {
      // A NULL billnumber column is reported as 0.
      if (billnumber == null) return 0;
      return billnumber;
   }

   public void setBillnumber(final int billnumber) {
      this.billnumber = billnumber;
   }

   @Override
   public int getParentBillnumber() {
      // A NULL parent bill number is reported as 0, the same as a stored zero.
      if (parentBillnumber == null) return 0;
      return parentBillnumber;
   }

   public void setParentBillnumber(final Integer parentBillnumber) {
      // Unlike the other number setters this takes an Integer, so null can be set and is then read
      // back as 0.
      this.parentBillnumber = parentBillnumber;
   }

}
