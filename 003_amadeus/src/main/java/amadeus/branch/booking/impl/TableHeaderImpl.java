/*
 * Persists one booking header row per id and organization, with its print state, guest counts,
 * bill and tax totals, and links to a waiter, team, debitor, reservation and guest check number.
 * Each link is stored twice: a writable id column, and a lazy association that is read-only and
 * joined on that id plus organization_id, so the association setters write both. Line items
 * (TableData) sit in the field data. getData loads them once and reuses them, getDataFromDB evicts
 * and reloads them, and the in-memory helpers only see whatever that list holds at the time, so
 * one of the loaders must run first. The finance checks pair each booking with rows that point
 * back at it through their reference id, and count only bookings that no such row points to.
 */
package amadeus.branch.booking.impl;

import amadeus.branch.AmadeusSession;
import amadeus.branch.Debitor;
import amadeus.branch.FinanceType;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.Waiter;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.TableHeaderType;
import amadeus.branch.booking.dao.TableHeaderArchiveDao;
import amadeus.branch.booking.dao.TableHeaderDao;
import amadeus.branch.impl.DebitorImpl;
import amadeus.branch.impl.FloatingGuestCheckNumberImpl;
import amadeus.branch.impl.WaiterImpl;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.impl.WaiterTeamImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;
import amadeus.reservation.Reservation;
import amadeus.reservation.impl.ReservationImpl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.hibernate.CacheMode;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * Rows go to TableHeaders with (id, organization_id) unique, and every association below joins on
 * both columns, so a link resolves only inside the header's own organization. Entities sit in
 * Hibernate's second-level cache with nonstrict read-write; lazy proxies for this class are turned
 * off.
 */
@SuppressWarnings("unused")
@Entity(name = "TableHeader")
@Table(name = "TableHeaders", uniqueConstraints = {@UniqueConstraint(columnNames = {"id", "organization_id"})})
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy=false)
public class TableHeaderImpl implements TableHeader {

    private static final long serialVersionUID = 1L;

    // Optimistic-lock counter that Hibernate raises on each update; an update based on an older
    // version fails instead of overwriting newer data.
    @Version
    @Column(name = "version")
    private int version;

    // Starts at 0L and is generated on insert; getId unboxes it into a long, so it must not be set
    // to null before it is read.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id", nullable = false)
    private Long id = 0L;

    // Part of every composite join below, so it must be set before any association is resolved or
    // saved.
    @Column(name = "organization_id", nullable = false)
    private int organizationId;

    // Stored as the enum constant's name, so renaming a constant breaks existing rows; new headers
    // default to STANDARD.
    @javax.persistence.Enumerated(value = javax.persistence.EnumType.STRING)
    @Column(name = "table_type")
    private TableHeaderType type = TableHeaderType.STANDARD;

    @Column(name = "table_number")
    private String tableNumber;

    @Column(name = "table_number_alias")
    private String tableNumberAlias;

    // The only writable copy of this key; the association below maps the same column with
    // insertable and updatable false, so changing only the association object would not change
    // what is saved.
    @Column(name = "floatingguestchecknumber_id", nullable = false)
    private int floatingGuestCheckNumberId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = FloatingGuestCheckNumberImpl.class)
    @JoinColumns(value = {
            @JoinColumn(name = "floatingguestchecknumber_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
    private FloatingGuestCheckNumber floatingGuestCheckNumber;

    // Kept as a private copy by setBookDate and getBookDate, so callers cannot change the stored
    // date through a Date they hold.
    @Column(name = "bookdate")
    private Date bookDate;

    @Column(name = "documentdate", nullable = true)
    private Date documentDate;

    @Column(name = "document")
    private int documentNumber;

    // Stored by name like type; new headers start as OPENTABLE.
    @javax.persistence.Enumerated(value = javax.persistence.EnumType.STRING)
    @Column(name = "accounting_type")
    private AccountingType accountingtype = AccountingType.OPENTABLE;

    // Nullable, so a header without a waiter stores NULL; setWaiter keeps this and the read-only
    // waiter association in step.
    @Column(name = "waiter_id", nullable = true)
    private Integer waiterId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterImpl.class)
    @JoinColumns(value = {
            @JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
    private Waiter waiter = null;

    @Column(name = "waiterteam_id", nullable = true)
    private Integer waiterTeamId;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterTeamImpl.class)
    @JoinColumns(value = {
            @JoinColumn(name = "waiterteam_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
    private WaiterTeam waiterteam = null;

    // Line items of this header, filled by the getData and getDataFromDB queries; the join columns
    // are neither insertable nor updatable, so this mapping does not write the item rows' foreign
    // keys.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, targetEntity = TableDataImpl.class)
    @JoinColumns(value = {
            @JoinColumn(name = "tableheader_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
    private List<TableData> data;

    @Column(name = "card_id")
    private String cardId;

    @Column(name = "description")
    private String description;

    @Column(name = "debitor_id", nullable = true)
    private Integer debitorId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = DebitorImpl.class)
    @JoinColumns(value = {
            @JoinColumn(name = "debitor_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
    private Debitor debitor = null;

    // Defaults to 0 on new headers.
    @Column(name = "delivery_receipt_id")
    private int deliveryReceipt = 0;

    // Defaults to 0 on new headers.
    @Column(name = "collective_invoice_id")
    private int collectiveInvoice = 0;

    // A primitive int, so this side can never hold null even though the column allows it; "no
    // debitor" is kept as 0 by the setter.
    @Column(name = "collective_invoice_debitor_id", nullable = true)
    private int collectiveInvoiceDebitorId;


    @ManyToOne(fetch = FetchType.LAZY, targetEntity = DebitorImpl.class)
    @JoinColumns(value = {
            @JoinColumn(name = "collective_invoice_debitor_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
    private Debitor collectiveInvoiceDebitor = null;

    // Id of a parent header in the live table; getParentBillNumber tries this before
    // archiveParentId.
    @Column(name = "parent_id", nullable = true)
    private Long parentId = null;

    // Id of a parent in the archive table, read only when parentId is null.
    @Column(name = "archiveparent_id", nullable = true)
    private Long archiveParentId = null;

    @Column(name = "tan", nullable = true)
    private String tan = null;

    @Column(name = "debitor_text", nullable = true)
    private String debitorText;

    @Column(name = "reservation_id", nullable = true)
    private Integer reservationId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = ReservationImpl.class)
    @JoinColumns(value = {
            @JoinColumn(name = "reservation_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
    private Reservation reservation = null;

    @Column(name = "zcount", nullable = false)
    private int zCount;

    @Column(name = "number_adults", nullable = false)
    private int numberOfAdults;

    @Column(name = "number_kids", nullable = false)
    private int numberOfKids;

    @Column(name = "number_infants", nullable = false)
    private int numberOfInfants;

    // Hibernate's yes_no type stores the boolean as a 'Y' or 'N' character.
    @Type(type = "yes_no")
    @Column(name = ("printed"))
    private boolean printed;

    // Set by setPrinted(true), and can also be set directly.
    @Column(name = ("print_time"), nullable = true)
    private Date printTime;

    // Nullable, but getBillnumber reports null as 0.
    @Column(name = "billnumber", nullable = true)
    private Integer billnumber;
    
    @Column(name = "billingdata", nullable = true)
    private String billingdata = null;
    
    @Column(name = "insikadata", nullable = true)
    private String insikadata  = null;

    @Column(name = "signature", nullable = true)
    private String signature  = null;

    // The five VAT sums start at 0L on new headers, while rows loaded with NULL give null back.
    @Column(name = "vat1sum", nullable = true)
    private Long vat1Sum = 0L;
    
    @Column(name = "vat2sum", nullable = true)
    private Long vat2Sum = 0L;
    
    @Column(name = "vat3sum", nullable = true)
    private Long vat3Sum = 0L;
    
    @Column(name = "vat4sum", nullable = true)
    private Long vat4Sum = 0L;
    
    @Column(name = "vat5sum", nullable = true)
    private Long vat5Sum = 0L;
    
    @Column(name = "pager_number", nullable = true)
    private Integer pagerNumber = null;
    
    @Column(name = "split_id", nullable = true)
    private Long splitId = null;
    
    // Stored as 'Y' or 'N' like printed.
    @Type(type = "yes_no")
    @Column(name = "site_asked")
    private boolean siteAsked;

    @Column(name = "cover_charge", nullable = true)
    private Long coverCharge = null;

	@Column(name = "rksvdata", nullable = true)
	private String rksvdata = null;
	
	// Starts at 0L on new headers; a NULL column still loads as null.
	@Column(name = "rksvsum", nullable = true)
	private Long rksvSum = 0L;	
	
	@Column(name = "rksvbillnumber", nullable = true)
	private Long rksvbillnumber = 0L;

	
    // Hands out a copy, so callers cannot move the stored time; setPrintTime, unlike setBookDate,
    // keeps the caller's own instance.
    @Override
    public Date getPrintTime() {
        return (printTime == null ? null: new Date(printTime.getTime()));
    }

    @Override
    public void setPrintTime(Date printTime) {
        this.printTime = printTime;
    }

    @Override
    public boolean isPrinted() {
        return this.printed;
    }

    // true stamps the current time before setting the flag; false only clears the flag and leaves
    // the last print time in place.
    @Override
    public void setPrinted(boolean b) {
        if(b) this.setPrintTime(new Date());
        this.printed = b;
    }

    @Override
    public String getTableNumber() {
        return tableNumber;
    }

    // Unboxes the Long id; this throws if setId(null) was called before.
    @Override
    public long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // Looks the organization up through OrganizationProxy on every call; only the int id is held
    // here.
    @Override
    public Organization getOrganization() {
        return OrganizationProxy.getOrganization(this.organizationId);
    }

    // Copies only the id, so organization must not be null.
    @Override
    public void setOrganization(Organization organization) {
        this.organizationId = organization.getId();
    }

    @Override
    public void setOrganizationId(int id) {
      this.organizationId = id;
    }

    @Override
    public TableHeaderType getType() {
        return this.type;
    }

    @Override
    public void setType(TableHeaderType type) {
        this.type = type;
    }

    @Override
    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    @Deprecated
    @Override
    public String getTableNumberAlias() {
        return tableNumberAlias;
    }

    @Deprecated
    @Override
    public void setTableNumberAlias(String tableNumberAlias) {
        this.tableNumberAlias = tableNumberAlias;
    }

    @Override
    public Date getBookDate() {
        return bookDate == null ? null : new Date(bookDate.getTime());
    }

    // Stores a copy, or null, so a later change to the caller's Date does not reach the entity.
    @Override
    public void setBookDate(Date bookDate) {
        if(bookDate!=null){
            this.bookDate = new Date(bookDate.getTime());
        }
        else{
            this.bookDate=null;
        }
    }

    @Override
    public String getTan() {
        return this.tan;
    }

    @Override
    public void setTan(String tan) {
        this.tan = tan;
    }

    @Override
    public Waiter getWaiter() {
        return this.waiter;
    }

    // A null waiter clears waiterId to NULL as well; both fields are always written together.
    @Override
    public void setWaiter(Waiter waiter) {
        this.waiterId = waiter!=null?waiter.getId():null;
        this.waiter = waiter;
    }

    @Override
    public WaiterTeam getWaiterTeam() {
        return this.waiterteam;
    }

    // Same pattern as setWaiter: null clears waiterTeamId.
    @Override
    public void setWaiterTeam(WaiterTeam waiterteam) {
        this.waiterTeamId = waiterteam!=null?waiterteam.getId():null;
        this.waiterteam = waiterteam;
    }

    @Override
    public int getDocumentNumber() {
        return this.documentNumber;
    }

    @Override
    public void setDocumentNumber(int documentNumber) {
        this.documentNumber = documentNumber;
    }

    // Reads the parent live header through TableHeaderDao when parentId is set, otherwise the
    // archived header through TableHeaderArchiveDao when archiveParentId is set. If the id is set
    // but no row is found, or neither id is set, the result is null; a live parent without a bill
    // number gives 0, because getBillnumber maps null to 0.
    @Override
    public Integer getParentBillNumber(ApplicationContext appctx) {
        if(getParentId()!=null) {
            TableHeader parenttable = TableHeaderDao.getInstance().read(appctx, getParentId());
            if(parenttable!=null) return parenttable.getBillnumber();
        } else if(getArchiveParentId()!=null) {
            TableHeaderArchive parenttable = TableHeaderArchiveDao.getInstance().read(appctx, getArchiveParentId());
            if(parenttable!=null) return parenttable.getBillNumber();
        }
        return null;
    }

    @Override
    public AccountingType getAccountingType() {
        return this.accountingtype;
    }

    @Override
    public void setAccountingType(AccountingType type) {
        this.accountingtype=type;
    }

    public void setData(List<TableData> data) {
        this.data = data;
    }

    // Always reloads: the items held now are first evicted from the persistence session, so the
    // query builds new instances from the rows instead of returning the session's copies.
    // CacheMode.IGNORE keeps the second-level cache out of both reading and writing. The result
    // replaces data, so later in-memory lookups see this fresh list. The filter uses the context's
    // organization id, not this header's organizationId field.
    @Override
    public TableData[] getDataFromDB(ApplicationContext appctx){
        long start = System.currentTimeMillis();
        if(data!=null) for(TableData td: data) appctx.getPersistencySession().evict(td);
        data = appctx.getPersistencySession().createQuery("from TableData where organization_id = :organizationId and tableheader_id = :tableheaderid")
        .setParameter("organizationId", appctx.getOrganization().getId())
        .setParameter("tableheaderid", this.getId())
        .setCacheable(false)
        .setCacheMode(CacheMode.IGNORE)
        .list();
        // Logs through the controller's debug only when the load took more than 25 ms.
        if(System.currentTimeMillis()-start>25) ApplicationController.getInstance().debug("TableHeader/getDataFromDB: "+(System.currentTimeMillis()-start)+"ms");
        if(data==null) return null;
        return data.toArray(new TableData[data.size()]);
    }

    // Like the overload above, but keeps only rows with the given event_number and no
    // captive_supply_fintype_id; data then holds only that subset, which the in-memory helpers and
    // getData will also see.
    @Override
    public TableData[] getDataFromDB(ApplicationContext appctx, int eventnr) {
        long start = System.currentTimeMillis();
        if(data != null) for(TableData td: data) appctx.getPersistencySession().evict(td);
        data = appctx.getPersistencySession().createQuery("from TableData where organization_id = :organizationId and tableheader_id = :tableheaderid and event_number =:eventnr and captive_supply_fintype_id is NULL")
        .setParameter("organizationId", appctx.getOrganization().getId())
        .setParameter("tableheaderid", this.getId())
        .setParameter("eventnr", eventnr)
        .setCacheable(false)
        .setCacheMode(CacheMode.IGNORE)
        .list();
        if(System.currentTimeMillis()-start>25) ApplicationController.getInstance().debug("TableHeader/getDataFromDB: "+(System.currentTimeMillis()-start)+"ms");
        if(data==null) return null;
        return data.toArray(new TableData[data.size()]);
    }

    // Queries only when data is still null; later calls return the held list even if rows changed
    // in the database, so use getDataFromDB to refresh. When the list is already held, the timing
    // check measures almost nothing and does not log.
    @Override
    public TableData[] getData(ApplicationContext appctx) {
        long start = System.currentTimeMillis();
        if(data == null) data = appctx.getPersistencySession().createQuery("from TableData where organization_id = :organizationId and tableheader_id = :tableheaderid")
        .setParameter("organizationId", appctx.getOrganization().getId())
        .setParameter("tableheaderid", this.getId())
        .setCacheable(false)
        .setCacheMode(CacheMode.NORMAL)
        .list();
        if(System.currentTimeMillis()-start>25) ApplicationController.getInstance().debug("TableHeader/getData: "+(System.currentTimeMillis()-start)+"ms");
        if(data==null) return null;
        return data.toArray(new TableData[data.size()]);
    }

    // Posts an opposite booking instead of deleting the payment. Only finance rows are handled,
    // and a voucher row goes ahead only when it is a local voucher. Count, amount and balance are
    // negated while the price per unit is kept, so an amount of 1250 becomes -1250 and the pair
    // nets to zero. The reference id ties the new row to td, which is how getCount,
    // isFinanceonTable and getNumberOfFinance recognise it later.
    @Override
    public void removePayment(ApplicationContext appctx, TableData td, AmadeusSession session) {
        if(!td.isFinance()) return;
        if((!td.isLocalVoucher()) && td.isVoucher()) return;

        TableData cancelpayment = BookingManagerImpl.getInstance().prepareBooking(appctx, this, session);
        cancelpayment.setReferenceId(td.getId());
        cancelpayment.setFinanceType(td.getFinanceType());
        cancelpayment.setFinanceExtendedInfo(td.getFinanceExtendedInfo());
        cancelpayment.setCount(td.getCount()*-1L);
        cancelpayment.setAmount(td.getAmount()*-1L);
        cancelpayment.setPricePerUnit(td.getPricePerUnit());
        cancelpayment.setBalance(td.getBalance()*-1L);
        cancelpayment.setSite(session.getSite());
        cancelpayment.setArticleName(td.getArticleName());
        BookingManagerImpl.getInstance().storeBookingInternal(appctx, session, cancelpayment, false);
    }


	// Queries each time and leaves data untouched; only rows with event_number 0 are returned, in
	// an array that is empty when none match.
	@Override
	public TableData[] getUnprintedDataforTable(ApplicationContext appctx) {
		 List<TableData> list = new ArrayList<TableData>();
		 list =  appctx.getPersistencySession().createQuery("from TableData where organization_id = :organizationId and tableheader_id = :tableheaderId AND event_number = 0")
		        .setParameter("organizationId", appctx.getOrganization().getId())
		        .setParameter("tableheaderId", this.getId())
		        .setCacheable(false)
		        .setCacheMode(CacheMode.NORMAL)
		        .list();
		return list.toArray(new TableData[list.size()]);
	}

	
    // Same as getUnprintedDataforTable, but also restricted to rows booked for waiterId.
    @Override
	public TableData[] getUnprintedData(ApplicationContext appctx, int waiterId, int terminalId) {
        List<TableData> list = new ArrayList<TableData>();
		 list =  appctx.getPersistencySession().createQuery("from TableData where organization_id = :organizationId and tableheader_id = :tableheaderId AND waiter_id = :waiterId  AND event_number = 0")
	        .setParameter("organizationId", appctx.getOrganization().getId())
	        .setParameter("waiterId", waiterId)
	        .setParameter("tableheaderId", this.getId())
	        .setCacheable(false)
	        .setCacheMode(CacheMode.NORMAL)
	        .list();
		return list.toArray(new TableData[list.size()]);
	}

    // Searches only the list already loaded; returns null when nothing is loaded or no item has
    // that id.
    @Override
    public TableData getData(long id) {
        if(data == null) return null;
        for(TableData td: data) {
        	System.out.println(td.getId());
            if(td.getId()==id) return td;
        }
        return null;
    }

    // Returns null when no list is loaded, and an empty array when nothing refers to refid; the
    // Long reference is unboxed, so the ids are compared as numbers.
    @Override
    public TableData[] getRefData(long refid) {
        if(data == null) return null;
        ArrayList<TableData> result = new ArrayList<>();
        for(TableData td: data) {
        	if(td.getReferenceId()!=null && td.getReferenceId() == refid) result.add(td);
        }
        return result.toArray(new TableData[result.size()]);
    }

    // Adds the count of the item with this id and subtracts the count of each row that refers to
    // it with a cancel or direct-cancel finance type. For example, an item with count 3 and one
    // such cancel row with count 1 gives 2. Any row whose reference id matches must have a finance
    // type, because it is read without a null check.
    @Override
    public long getCount(ApplicationContext appctx, long id) {
        long result = 0;
        TableData[] data = getData(appctx);
        if(data!=null) {
            for(TableData td: data) {
                if(td.getId()==id) result += td.getCount();
                else if(td.getReferenceId()!=null && td.getReferenceId() == id && (td.getFinanceType().isDirectCancel() || td.getFinanceType().isCancel())) result -= td.getCount();
            }
        }
        return result;
    }

    @Override
    public FloatingGuestCheckNumber getFloatingGuestCheckNumber() {
        return this.floatingGuestCheckNumber;
    }

    // flnumber must not be null; its id is copied into the writable column.
    @Override
    public void setFloatingGuestCheckNumber(FloatingGuestCheckNumber flnumber) {
        this.floatingGuestCheckNumberId=flnumber.getId();
        this.floatingGuestCheckNumber = flnumber;
    }

    @Override
    public String getCardId() {
        return cardId;
    }

    @Override
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Debitor getDebitor() {
        return this.debitor;
    }

    // A null debitor also clears debitorId to NULL.
    @Override
    public void setDebitor(Debitor debitor) {
        this.debitorId = debitor!=null?debitor.getId():null;
        this.debitor = debitor;
    }

    @Override
    public int getDeliveryReceipt() {
        return this.deliveryReceipt;
    }

    @Override
    public void setDeliveryReceipt(int deliveryReceipt) {
        this.deliveryReceipt = deliveryReceipt;
    }

    @Override
    public int getCollectiveInvoice() {
        return this.collectiveInvoice;
    }

    @Override
    public void setCollectiveInvoice(int collectiveInvoice) {
        this.collectiveInvoice = collectiveInvoice;
    }
    
    @Override
    public Debitor getCollectiveInvoiceDebitor() {
        return this.collectiveInvoiceDebitor;
    }
    
    // Null stores 0, as the int id column does when unset.
    @Override
    public void setCollectiveInvoiceDebitor(Debitor collectiveInvoiceDebitor) {
        this.collectiveInvoiceDebitorId = collectiveInvoiceDebitor != null ? collectiveInvoiceDebitor.getId() : 0;
    	this.collectiveInvoiceDebitor = collectiveInvoiceDebitor;
    }

    // Builds the text through getOrganization, so each call looks the organization up again.
    @Override
    public String toString() {
        return MessageFormat.format("TableHeader (id={0}, orgId={1})", this.getId(), this.getOrganization().getId());
    }

    @Override
	public Long getParentId() {
		return parentId;
	}

	@Override
	public void setParentId(Long id) {
		parentId = id;
	}

	@Override
	public Long getArchiveParentId() {
		return archiveParentId;
	}

	@Override
	public void setArchiveParentId(Long id) {
		archiveParentId = id;
	}

	@Override
	public String getDebitorText() {
		return debitorText;
	}

	@Override
	public void setDebitorText(String debitorText) {
		this.debitorText = debitorText;
	}

    @Override
    public Date getDocumentDate() {
        return documentDate==null?null:new Date(documentDate.getTime());
    }

    @Override
    public void setDocumentDate(Date documentDate) {
        this.documentDate=documentDate==null?null:new Date(documentDate.getTime());
    }

    @Override
    public Reservation getReservation() {
        return this.reservation;
    }

    // A null reservation clears reservationId to NULL.
    @Override
    public void setReservation(Reservation reservation) {
        this.reservationId = reservation!=null?reservation.getId():null;
        this.reservation = reservation;
    }

	@Override
	public int getZCount() {
		return zCount;
	}

	@Override
	public void setZCount(int zCount) {
		this.zCount = zCount;
	}

	@Override
	public int getNumberOfAdults() {
		return numberOfAdults;
	}

	@Override
	public void setNumberOfAdults(int numberOfAdults) {
		this.numberOfAdults = numberOfAdults;
	}

	@Override
	public int getNumberOfKids() {
		return numberOfKids;
	}

	@Override
	public void setNumberOfKids(int numberOfKids) {
		this.numberOfKids = numberOfKids;
	}

	@Override
	public int getNumberOfInfants() {
		return numberOfInfants;
	}

	@Override
	public void setNumberOfInfants(int numberOfInfants) {
		this.numberOfInfants = numberOfInfants;
	}

	// Removes only the first matching item from the in-memory list and returns at once; carrying
	// on with the for-each loop after remove would make the iterator throw
	// ConcurrentModificationException. No database row is deleted here.
	@Override
	public void removeTableDataById(long id) {
		if(data!=null) {
            for(TableData td: data) {
              if(td.getId()==id) {
                  data.remove(td);
                  return;
              }
            }
         }
	}

	// Reports a missing bill number as 0, so callers cannot tell "none" apart from 0.
	@Override
	public int getBillnumber() {
		if(billnumber==null) return 0;
		else return billnumber;
	}

	@Override
	public void setBillnumber(Integer billnumber) {
		this.billnumber=billnumber;
	}

	@Override
	public String getBillingdata() {
		return billingdata;
	}

	@Override
	public void setBillingdata(String billingdata) {
		this.billingdata = billingdata;
	}

	@Override
	public String getSignature() {
		return signature;
	}

	@Override
	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public Long getVat1Sum() {
		return vat1Sum;
	}

	@Override
	public void setVat1Sum(Long vat1Sum) {
		this.vat1Sum = vat1Sum;
	}

	@Override
	public Long getVat2Sum() {
		return vat2Sum;
	}

	@Override
	public void setVat2Sum(Long vat2Sum) {
		this.vat2Sum = vat2Sum;
	}

	@Override
	public Long getVat3Sum() {
		return vat3Sum;
	}

	@Override
	public void setVat3Sum(Long vat3Sum) {
		this.vat3Sum = vat3Sum;
	}

	@Override
	public Long getVat4Sum() {
		return vat4Sum;
	}

	@Override
	public void setVat4Sum(Long vat4Sum) {
		this.vat4Sum = vat4Sum;
	}

	@Override
	public Long getVat5Sum() {
		return vat5Sum;
	}

	@Override
	public void setVat5Sum(Long vat5Sum) {
		this.vat5Sum = vat5Sum;
	}

	@Override
	public String getInsikadata() {
		return insikadata;
	}

	@Override
	public void setInsikadata(String insikadata) {
		this.insikadata = insikadata;
	}

	@Override
	public Integer getPagerNumber() {
		return pagerNumber;
	}

	@Override
	public void setPagerNumber(Integer pagerNumber) {
		this.pagerNumber=pagerNumber;
	}

	@Override
	public Long getSplitId() {
		return splitId;
	}

	@Override
	public void setSplitId(Long splitId) {
		this.splitId = splitId;
	}

	@Override
	public boolean isSiteAsked() {
		return siteAsked;
	}

	@Override
	public void setSiteAsked(boolean value) {
		this.siteAsked=value;
	}

	@Override
	public Long getCoverCharge() {
		return coverCharge;
	}

	@Override
	public void setcoverCharge(Long cover_charge) {
		this.coverCharge = cover_charge;
		
	}

	@Override
	public String getRKSVdata() {
		return rksvdata;
	}

	@Override
	public void setRKSVdata(String rksv) {
		this.rksvdata = rksv;
	}
	
	@Override
	public Long getRKSVsum() {
		return rksvSum;
	}
	@Override
	public void setRKSVsum(Long rksvsum) {
		this.rksvSum = rksvsum;
	}

	// Returns the last element of whatever list is loaded, or null when it is absent or empty; it
	// runs no query.
	@Override
	public TableData getlastData() {
		if(data == null || data.size()==0)
			return null;
		else return  data.get(data.size()-1);
		
     
	}
	
	// First pass: for every row without an article (none, or id 0) that has a reference id,
	// records that the referenced row has been answered. Second pass: returns true at the first
	// finance row without an article that refers to nothing, is not referred to, and whose finance
	// type is none of drawback, table handover, table takeover, subtotal or rounding difference.
	// For example, payment 10 plus a reversal referring to 10 leaves nothing counted, so the
	// result is false.
	@Override
	public boolean isFinanceonTable(ApplicationContext appctx) {
	    Map<Long, Long> cancelfinance=new HashMap<Long, Long>();
	    
		if(this!=null) {
		TableData[] tabledata = this.getData(appctx);
	       for(TableData td: tabledata) {
	    	   if((td.getArticle() ==null || td.getArticle().getId()==0)&& td.getReferenceId() != null) {
	    		   cancelfinance.put(td.getReferenceId(), td.getId());
	    	   }
	       }
	       for(TableData td: tabledata) {
	           if((td.getArticle() ==null || td.getArticle().getId()==0) && td.isFinance()) {
	        	   FinanceType ft = td.getFinanceType();
	        	   if(td.getReferenceId() == null  && !cancelfinance.containsKey(td.getId())  && (ft.getNumber() != FinanceType.FINANCE_TYPE_DRAWBACK) && (ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_HANDOVER) && (ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_TAKEOVER) && (ft.getNumber() != FinanceType.FINANCE_TYPE_SUBTOTAL) && (ft.getNumber() != FinanceType.FINANCE_TYPE_ROUNDINGDIFF) ) {
	        		   return true;
	        	   }
	           }
	       }
		}
		return false;
	}
	
	// Applies the same two passes as isFinanceonTable, but collects the finance type of every
	// qualifying row instead of stopping at the first. A type used by several rows appears once
	// per row, and the list is empty when none qualify.
	@Override
	public List<FinanceType>  getNumberOfFinance(ApplicationContext appctx) {
	    List<FinanceType> fts = new ArrayList<FinanceType>();
	    Map<Long, Long> cancelfinance=new HashMap<Long, Long>();
	    
		if(this!=null) {
		TableData[] tabledata = this.getData(appctx);
	       for(TableData td: tabledata) {
	    	   if((td.getArticle() ==null || td.getArticle().getId()==0)&& td.getReferenceId() != null) {
	    		   cancelfinance.put(td.getReferenceId(), td.getId());
	    	   }
	       }
	       for(TableData td: tabledata) {
	           if((td.getArticle() ==null || td.getArticle().getId()==0) && td.isFinance()) {
	        	   FinanceType ft = td.getFinanceType();
	        	   if(td.getReferenceId() == null  && !cancelfinance.containsKey(td.getId())  && (ft.getNumber() != FinanceType.FINANCE_TYPE_DRAWBACK) && (ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_HANDOVER) && (ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_TAKEOVER) && (ft.getNumber() != FinanceType.FINANCE_TYPE_SUBTOTAL) && (ft.getNumber() != FinanceType.FINANCE_TYPE_ROUNDINGDIFF) ) {
	        		   fts.add(ft);  
	        	   }
	           }
	       }
		}
		return fts;
	}

	// Starts at 0L on new headers; a NULL column loads as null.
	@Override
	public Long getRKSVbillnumber() {
		
		   return rksvbillnumber;
	}
	
	@Override
	public void setRKSVbillnumber(Long currentbillnumber) {
		rksvbillnumber = currentbillnumber;
		
	}

}
