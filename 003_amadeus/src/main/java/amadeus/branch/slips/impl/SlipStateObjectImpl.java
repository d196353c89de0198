/*
 * Maps one current slip row to the Slipstate table and exposes it through the SlipStateObject
 * interface; id here is the generated primary key, unique together with organization_id. Each
 * association is joined on its own id column plus organization_id and mapped read-only, so the
 * plain id fields are what gets written. setTerminal, setTableHeader, setWaiter, setMasterWaiter
 * and setPrinter set both the id field and the reference. The params map is held in memory and
 * stored as one text column through getMap and setMap. getTableHeaderArcive always gives null and
 * isFromActualZcount always gives true.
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
 * Hibernate implementation of the SlipState object
 */
@Entity(name = "SlipState")
@Table(name = "Slipstate", uniqueConstraints = { @UniqueConstraint(columnNames = {
      "id", "organization_id"
}) })
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = true)
public class SlipStateObjectImpl implements SlipStateObject {
   private static final long       serialVersionUID = 1L;
   // Optimistic lock counter kept by JPA; a flush that carries an older version fails instead of
   // overwriting a newer row.
   @Version
   @Column(name = "version")
   private int                     version;
   // Generated by the persistence provider on insert; a new object holds 0 until then.
   @Id()
   @GeneratedValue(strategy = GenerationType.AUTO)
   @Column(name = "id", nullable = false)
   private Long                    id               = 0L;
   // Only loaded from parent_id; no setter is present, so a new object keeps null.
   @Column(name = "parent_id", nullable = true)
   private Integer                 parentId;
   @Column(name = "organization_id", nullable = false)
   private Integer                 organizationId;
   @Column(name = "zcount", nullable = false)
   private Integer                 zcount;
   @Column(name = "businessdate", nullable = false)
   private Date                    businessdate;
   // The only field that writes document_id; the document association shares the column read-only.
   @Column(name = "document_id", nullable = true)
   private Integer                 documentId;
   @ManyToOne(fetch = FetchType.LAZY, cascade = {},targetEntity=DocumentImpl.class)
   @JoinColumns(value = {
         @JoinColumn(name = "document_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
   })
   private final Document          document         = null;
   // Written as terminal_id; setTerminal keeps it matched with the terminal reference.
   @Column(name = "terminal_id", nullable = false)
   private Integer                 terminalId;
   @ManyToOne(fetch = FetchType.LAZY, cascade = {},targetEntity=TerminalImpl.class)
   @JoinColumns(value = {
         @JoinColumn(name = "terminal_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
   })
   private Terminal                terminal         = null;
   @Column(name = "senddatetime", nullable = true)
   private Date                    senddate;
   // Mapped as not nullable, yet this class only offers a getter.
   @Column(name="lastchange", nullable=false)
   private Date  lastChange;
   @Column(name = "printdatetime", nullable = true)
   private Date                    printdate;
   @Column(name = "createdatetime", nullable = false)
   private Date                    createdatetime;
   @Column(name = "slipdata", nullable = false)
   private String                  slipdata;
   @Enumerated(EnumType.STRING)
   @Column(name = "", nullable = false)
   private SlipState               state;
   @Column(name = "systemnumber", nullable = true)
   private Long                    sytemnumber;
   // A primitive int, so a new object starts at 0 and there is no null state in memory.
   @Column(name="docnumber", nullable = true)
   private int                     docnumber;
   @Column(name="billnumber", nullable = true)
   private int                     billnumber;
   // Boxed, unlike docnumber and billnumber, so it can hold null; getParentBillnumber turns that
   // into 0.
   @Column(name = "parent_billnumber", nullable = true)
   private Integer parentBillnumber;

   // Written as tableheader_id; setTableHeader is the setter here that fills it.
   @Column(name = "tableheader_id", nullable = true)
   private Integer                 tableheaderId;
   @ManyToOne(fetch = FetchType.LAZY, cascade = {},targetEntity=TableHeaderImpl.class)
   @JoinColumns(value = {
         @JoinColumn(name = "tableheader_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
   })
   private TableHeader             tableHeader      = null;
   @Column(name = "waiter_id", nullable = false)
   private Integer                 waiterId;
   @ManyToOne(fetch = FetchType.LAZY, cascade = {},targetEntity=WaiterImpl.class)
   @JoinColumns(value = {
         @JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
   })
   private Waiter                  waiter           = null;
   @Column(name = "masterwaiter_id", nullable = true)
   private Integer                 masterwaiterId;
   @ManyToOne(fetch = FetchType.LAZY,targetEntity=WaiterImpl.class,optional=true)
   @JoinColumns(value = {
         @JoinColumn(name = "masterwaiter_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false),
   })
   private Waiter                  masterWaiter;
   // Mapped with insertable and updatable false, so this entity never writes globalacf_id;
   // setGlobalAcf changes only the reference.
   @Column(name = "globalacf_id", nullable = false,insertable=false,updatable=false)
   private int                     globalAcfId;
   @ManyToOne(fetch = FetchType.LAZY,targetEntity=GlobalAcfImpl.class)
   @JoinColumns(value = {
         @JoinColumn(name = "globalacf_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false),
   })
   private GlobalAcf               globalAcf;
   @Column(name = "printer_id", nullable = false)
   private Integer                 printerId;
   @ManyToOne(fetch = FetchType.LAZY,targetEntity=PrinterDeviceImpl.class)
   @JoinColumns(value = {
         @JoinColumn(name = "printer_id", referencedColumnName = "id", insertable = false, updatable = false),
         @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
   private PrinterDevice           printer          = null;

   // Property access makes Hibernate go through getMap and setMap for the params column, so the
   // params map below is what gets stored.
   @Column(name = "params")
   @AttributeAccessor("property")
   private String                  map;
   // Not mapped directly; begins as an empty map so a new slip stores empty params text.
   @Transient
   private Map<String, String>     params           = new HashMap<String, String>();


   public SlipStateObjectImpl() {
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
      // Resolves the organization through OrganizationProxy from the stored id on every call; only
      // the id is kept.
      return OrganizationProxy.getOrganization(organizationId);
   }

   public void setOrganization(final Organization organization) {
      // Keeps just the id; a null organization throws NullPointerException on getId.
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
      // null clears the id and the reference together; only terminalId is written, so the two must
      // stay matched.
      terminalId = terminal != null ? terminal.getId() : null;
      this.terminal = terminal;
   }

   @Override
   public Date getSendDateTime() {
      // Hands out a copy, so changing the returned Date leaves the entity unchanged; null stays
      // null.
      return senddate != null ? new Date(senddate.getTime()) : null;
   }

   @Override
   public void setSendDateTime(final Date dateTime) {
      // Copies the caller's Date, so later changes to it do not reach the entity.
      this.senddate = dateTime != null ? new Date(dateTime.getTime()) : null;
   }

   @Override
   public Date getPrintDateTime() {
      // Same copying as getSendDateTime, applied to the print time.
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
    * @return the tableHeader
    */
   @Override
   public TableHeader getTableHeader() {
      return tableHeader;
   }

   /**
    * @param tableHeader the tableHeader to set
    */
   public void setTableHeader(final TableHeader tableHeader) {
      // The table header id is a long and is narrowed to int to fit tableheaderId; null clears
      // both the id and the reference.
      tableheaderId = tableHeader != null ? Integer.valueOf((int) tableHeader.getId()) : null;
      this.tableHeader = tableHeader;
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
      // waiterId is the written column and the reference is read-only, so both are set here; null
      // clears both.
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
      // The master waiter is optional, so null is allowed and leaves masterwaiter_id empty.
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
      // printer_id is mapped not nullable, so a null printer leaves a value the row cannot store.
      printerId = printer != null ? Integer.valueOf(printer.getId()) : null;
      this.printer = printer;
   }

   @Override
   public long getSytemnumber() {
      // An empty system number column reads as 0.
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
   public TableHeaderArchive getTableHeaderArcive() {
      // Live slips point to a current table header, not an archive row, so this always gives null.
      return null;
   }

   @Override
   public boolean isFromActualZcount() {
      // Always true, which marks this as a slip of the current count; the archive class gives
      // false.
      return true;
   }

   @Override
   public String getBusinessDateString() {
      // A formatter is made on each call because SimpleDateFormat is not thread-safe; output is
      // year, month and day as eight digits with no separators, in the default time zone.
      final SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
      return sf.format(businessdate);
   }

   @Override
   public GlobalAcf getGlobalAcf() {
      return globalAcf;
   }

   public void setGlobalAcf(final GlobalAcf globalAcf) {
      // Sets only the reference; globalAcfId is read-only in the mapping and is left as it is.
      this.globalAcf = globalAcf;
   }

   @Transient
   public void setParams(final Map<String, String> params) {
      // Stores the given map itself, not a copy; a null makes getMap produce empty text.
      this.params = params;

   }

   // Serializes params as key=value lines; newlines in values are escaped as "backslashn"
   @Column(name = "params", nullable = true)
   public String getMap() {
      // Empty text reads back through setMap as an empty map, so null and empty params store
      // alike.
      if (params == null)
         return "";
      final StringBuilder ret = new StringBuilder();
      // HashMap iteration order decides the line order, so equal maps may serialize in different
      // orders.
      for (final Map.Entry<String, String> entry : params.entrySet()) {
         final String key = entry.getKey();
         final String value = entry.getValue();
         ret.append(key);
         ret.append("=");
         // For key "k" with value "p", a newline, then "q", this writes the key, "=", "p", the
         // escape word, "q" and a final newline.
         ret.append(value.replace("\n", "backslashn"));
         ret.append("\n");
      }
      return ret.toString();
   }

   // Fills a fresh map, and a null resets it to empty. A line without '=' throws
   // StringIndexOutOfBoundsException. Only the first '=' separates key from value.
   @Column(name = "params", nullable = true)
   public void setMap(final String map) {
      if (map == null) {
         params = new HashMap<String, String>();
         return;
      }
      params = new HashMap<String, String>();
      // StringUtils.split drops empty lines, so a trailing newline or blank line adds no entry.
      final String[] lines = StringUtils.split(map, "\n");
      for (final String line : lines) {
         final int index = line.indexOf("=");
         final String key = line.substring(0, index);
         final String value = line.substring(index + 1);
         // A repeated key keeps the value from its last line; the escape word becomes a newline
         // again, so the getMap example yields key "k" with "p", newline, "q".
         params.put(key, value.replace("backslashn", "\n"));
      }
   }

   @Override
   public Map<String, String> getParams() {
      // Gives the live map, so changes through it appear in the next getMap result and thus in
      // storage.
      return params;
   }

   @Override
   public int getDocnumber() {
      // Returns the primitive field directly; this class has no setter for it.
      return docnumber;
   }

   @Override
   public int getBillnumber() {
      // Returns the primitive field directly; no setter is present here either.
      return billnumber;
   }

   @Override
   public int getParentBillnumber() {
      // A null parent bill number is reported as 0, like a stored zero.
      if (parentBillnumber == null) return 0;
      return parentBillnumber;
   }

   public void setParentBillnumber(final Integer parentBillnumber) {
      // Accepts null, which getParentBillnumber later reports as 0.
      this.parentBillnumber = parentBillnumber;
   }
}
