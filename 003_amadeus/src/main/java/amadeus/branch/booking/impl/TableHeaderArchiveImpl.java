/*
 * Stores an archived copy of a table header as a Hibernate entity with its own generated key,
 * keeping the live header's id and the organization id as plain columns. Every association (guest
 * check number, waiter, team, debitors, reservation, archived lines) is mapped read-only through a
 * join on its id column plus organization_id, so each setter writes the id field and the object
 * together. getTableHeader turns the archive back into a new TableHeaderImpl, converting each
 * archived line through getTableData. The archived lines live in the data list: getData fills it
 * by HQL query only while it is null, getDataFromDB reloads it on every call, and getData(long),
 * getRefData and getCount search whatever it holds.
 */
package amadeus.branch.booking.impl;

import amadeus.branch.Debitor;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.Waiter;
import amadeus.branch.booking.AccountingType;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableDataArchive;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.TableHeaderType;
import amadeus.branch.impl.DebitorImpl;
import amadeus.branch.impl.FloatingGuestCheckNumberImpl;
import amadeus.branch.impl.WaiterImpl;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.impl.WaiterTeamImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;
import amadeus.reservation.Reservation;
import amadeus.reservation.impl.ReservationImpl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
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
 * The entity name TableHeaderArchive is what HQL refers to. The unique constraint pairs the
 * generated key with organization_id, and the cache strategy is read-write. Proxy(lazy = false)
 * makes Hibernate load real instances of this class instead of lazy proxies.
 */
@Entity(name = "TableHeaderArchive")
@Table(name = "TableHeaderArchive", uniqueConstraints = {
        @UniqueConstraint(columnNames = {"tableheaderarchive_id", "organization_id"})})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Proxy(lazy = false)
public class TableHeaderArchiveImpl implements TableHeaderArchive {

    private static final long serialVersionUID = 1L;

    // Optimistic-lock counter: Hibernate raises it on each update and rejects an update made from
    // a stale copy.
    @Version
    @Column(name = "version")
    private int version;

    // Generated primary key of the archive row, separate from id. getTableHeader hands it to the
    // rebuilt header as its archive parent id.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "tableheaderarchive_id", nullable = false)
    private long tableheaderarchive_id;

    // Id of the header this row was archived from; getTableHeader copies it back with setId.
    @Column(name = "id", nullable = false)
    private long id;

    // Shared by every composite join below, so each associated row is looked up within this same
    // organization. Those join columns are neither insertable nor updatable, so organization_id is
    // written only through this field.
    @Column(name = "organization_id", nullable = false)
    private int organizationId;

    // Saved as the enum constant's name and starts as STANDARD.
    @Enumerated(EnumType.STRING)
    @Column(name = "table_type")
    private TableHeaderType type = TableHeaderType.STANDARD;

    @Column(name = "table_number")
    private String tableNumber;

    @Column(name = "table_number_alias")
    private String tableNumberAlias;

    // Primitive int, so a row whose guest check number was never set is saved with 0.
    // setFloatingGuestCheckNumber keeps it in step with the object below.
    @Column(name = "floatingguestchecknumber_id", nullable = false)
    private int floatingGuestCheckNumberId;

    // Read-only view of the row that floatingGuestCheckNumberId and organizationId point to,
    // loaded lazily on first access.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = FloatingGuestCheckNumberImpl.class)
    @JoinColumns({
            @JoinColumn(name = "floatingguestchecknumber_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private FloatingGuestCheckNumber floatingGuestCheckNumber;

    // Copied on the way in and on the way out, so callers never share this Date instance.
    @Column(name = "bookdate")
    private Date bookDate;

    // Nullable. Like bookDate, it is copied in both directions.
    @Column(name = "documentdate", nullable = true)
    private Date documentDate;

    @Column(name = "document")
    private int documentNumber;

    // Saved as the enum name and starts as OPENTABLE.
    @Enumerated(EnumType.STRING)
    @Column(name = "accounting_type")
    private AccountingType accountingtype = AccountingType.OPENTABLE;

    // Boxed so that null can mean no waiter. setWaiter keeps it in step with the waiter object.
    @Column(name = "waiter_id", nullable = true)
    private Integer waiterId;

    // Lazily loaded read-only join. Changing waiter alone does not change the stored waiter_id.
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = WaiterImpl.class)
    @JoinColumns({ @JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private Waiter waiter = null;

    // Boxed so that null can mean no team. setWaiterTeam keeps it in step with the team object.
    @Column(name = "waiterteam_id", nullable = true)
    private Integer waiterTeamId;

    // Lazily loaded read-only join with no cascade, so saving the archive never writes the team.
    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterTeamImpl.class)
    @JoinColumns({
            @JoinColumn(name = "waiterteam_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private WaiterTeam waiterteam = null;

    // Persist, merge and remove on this archive cascade to its archived lines. getData runs its
    // query only while this field is null. setData and getDataFromDB replace the list outright.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, targetEntity = TableDataArchiveImpl.class)
    @JoinColumns({
            @JoinColumn(name = "tableheaderarchive_id", referencedColumnName = "tableheaderarchive_id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private List<TableDataArchive> data;

    @Column(name = "card_id")
    private String cardId;

    @Column(name = "description")
    private String description;

    // Boxed so that null can mean no debitor. setDebitor writes it.
    @Column(name = "debitor_id", nullable = true)
    private Integer debitorId;


    // Fetched eagerly together with the archive, unlike the waiter and team joins.
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = DebitorImpl.class)
    @JoinColumns({ @JoinColumn(name = "debitor_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private Debitor debitor = null;

    // Plain int id that defaults to 0. There is no joined object behind it.
    @Column(name = "delivery_receipt_id")
    private int deliveryReceipt = 0;

    // Plain int id that defaults to 0, paired with collectiveInvoiceDebitor below.
    @Column(name = "collective_invoice_id")
    private int collectiveInvoice = 0;

    // Nullable, like the column.
    @Column(name = "collective_invoice_debitor_id", nullable = true)
    private Integer collectiveInvoiceDebitorId;

    // Eagerly fetched debitor of the collective invoice, joined on collectiveInvoiceDebitorId and
    // organizationId.
    @ManyToOne(fetch = FetchType.EAGER, targetEntity = DebitorImpl.class)
    @JoinColumns({
            @JoinColumn(name = "collective_invoice_debitor_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private Debitor collectiveInvoiceDebitor = null;

    // Copied as is into the rebuilt header's parent id. It is not the archive key that
    // getTableHeader passes as archiveParentId.
    @Column(name = "parent_id", nullable = true)
    private Long parentId = null;

    @Column(name = "tan", nullable = true)
    private String tan = null;

    @Column(name = "debitor_text", nullable = true)
    private String debitorText;

    @Column(name = "reservation_id", nullable = true)
    private Integer reservationId;

    @ManyToOne(fetch = FetchType.EAGER, targetEntity = ReservationImpl.class)
    @JoinColumns({
            @JoinColumn(name = "reservation_id", referencedColumnName = "id", insertable = false, updatable = false),
            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
    private Reservation reservation = null;

    // Not nullable and primitive, so it defaults to 0.
    @Column(name = "zcount", nullable = false)
    private int zCount;

    // The three guest counts are primitive, not nullable, and default to 0.
    @Column(name = "number_adults", nullable = false)
    private int numberOfAdults;

    @Column(name = "number_kids", nullable = false)
    private int numberOfKids;

    @Column(name = "number_infants", nullable = false)
    private int numberOfInfants;

    // Nullable, and getBillNumber reports null as 0.
    @Column(name = "billnumber", nullable = true)
    private Integer billNumber;

    // The yes_no type stores the flag as a Y or N character rather than a numeric column.
    @Type(type = "yes_no")
    @Column(name = "printed")
    private boolean printed;

    // setPrinted(true) fills this with the current time.
    @Column(name = "print_time", nullable = true)
    private Date printTime;

    @Column(name = "billingdata", nullable = true)
    private String billingdata = null;

    @Column(name = "signature", nullable = true)
    private String signature = null;

    @Column(name = "insikadata", nullable = true)
    private String insikadata = null;

    // The five VAT sums start at 0 but map to nullable columns, so a loaded row may still hold
    // null in any of them.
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

    // Starts as null, unlike the VAT sums, so callers must allow for no cover charge.
    @Column(name = "cover_charge", nullable = true)
    private Long coverCharge = null;
    
    @Column(name = "rksvdata", nullable = true)
    private String rksvdata = null;

    // Starts at 0 and is copied into the rebuilt header by getTableHeader.
    @Column(name = "rksvsum", nullable = true)
    private Long rksvSum = 0L;

    // Starts at 0. It has its own getter and setter.
    @Column(name = "rksvbillnumber", nullable = true)
    private Long rksvbillnumber = 0L;

    // Creates a new, unsaved TableHeaderImpl and copies the archived fields into it. It runs no
    // query, so the lines it includes are only those the data field already holds.
    @Override
    public TableHeader getTableHeader() {
        TableHeaderImpl result = new TableHeaderImpl();
        result.setId(id);
        result.setOrganizationId(organizationId);
        result.setType(type);
        result.setTableNumber(tableNumber);
        result.setTableNumberAlias(tableNumberAlias);
        // Associated objects are passed by reference, so the rebuilt header and this archive share
        // the same instances.
        result.setFloatingGuestCheckNumber(floatingGuestCheckNumber);
        result.setBookDate(bookDate);
        result.setDocumentDate(documentDate);
        result.setDocumentNumber(documentNumber);
        result.setBillnumber(billNumber);
        result.setAccountingType(accountingtype);
        result.setWaiter(waiter);
        result.setWaiterTeam(waiterteam);
        // Each archived line is turned into a live TableData through getTableData, in list order.
        // If data is null, the header gets an empty list rather than null.
        ArrayList<TableData> data = new ArrayList<>();
        if (this.data != null)
            for (TableDataArchive tda : this.data) {
                data.add(tda.getTableData());
            }
        result.setData(data);
        result.setCardId(cardId);
        result.setDescription(description);
        result.setDebitor(debitor);
        result.setDeliveryReceipt(deliveryReceipt);
        result.setCollectiveInvoice(collectiveInvoice);
        result.setCollectiveInvoiceDebitor(collectiveInvoiceDebitor);
        result.setParentId(parentId);
        // The archive's own key becomes the header's archive parent id, so the rebuilt header can
        // point back to this row.
        result.setArchiveParentId(tableheaderarchive_id);
        result.setTan(tan);
        result.setDebitorText(debitorText);
        result.setReservation(reservation);
        result.setZCount(zCount);
        result.setNumberOfAdults(numberOfAdults);
        result.setNumberOfKids(numberOfKids);
        result.setNumberOfInfants(numberOfInfants);
        result.setPrinted(printed);
        result.setPrintTime(printTime);
        result.setBillingdata(billingdata);
        result.setInsikadata(insikadata);
        result.setSignature(signature);
        result.setVat1Sum(vat1Sum);
        result.setVat2Sum(vat2Sum);
        result.setVat3Sum(vat3Sum);
        result.setVat4Sum(vat4Sum);
        result.setVat5Sum(vat5Sum);
        result.setcoverCharge(coverCharge);
        result.setRKSVdata(rksvdata);
        result.setRKSVsum(rksvSum);
        return result;
    }

    @Override
    public Date getPrintTime() {
        // Returns a copy. setPrintTime, by contrast, stores the caller's Date itself, so later
        // changes to that object show up here.
        return printTime == null ? null : new Date(printTime.getTime());
    }

    @Override
    public void setPrintTime(Date printTime) {
        this.printTime = printTime;
    }

    @Override
    public boolean isPrinted() {
        return printed;
    }

    @Override
    public void setPrinted(boolean printed) {
        // Every call with true restamps the print time to now, even if the header was already
        // printed. A call with false keeps the last print time.
        if (printed)
            setPrintTime(new Date());
        this.printed = printed;
    }

    @Override
    public String getTableNumber() {
        return tableNumber;
    }

    @Override
    public long getId() {
        return id;
    }

    // The boxed parameter is unboxed on assignment, so passing null throws NullPointerException.
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public long getTableHeaderArchiveId() {
        return tableheaderarchive_id;
    }

    public void setTableHeaderArchiveId(long id) {
        this.tableheaderarchive_id = id;
    }

    @Override
    public Organization getOrganization() {
        // Looks the organization up by id through OrganizationProxy on each call; this object
        // holds no Organization reference.
        return OrganizationProxy.getOrganization(organizationId);
    }

    public void setOrganization(Organization organization) {
        // Keeps only the id. A null organization throws NullPointerException.
        organizationId = organization.getId();
    }

    @Override
    public TableHeaderType getType() {
        return type;
    }

    @Override
    public void setType(TableHeaderType type) {
        this.type = type;
    }

    @Override
    public void setTableNumber(String tableNumber) {
        this.tableNumber = tableNumber;
    }

    @Override
    public String getTableNumberAlias() {
        return tableNumberAlias;
    }

    @Override
    public void setTableNumberAlias(String tableNumberAlias) {
        this.tableNumberAlias = tableNumberAlias;
    }

    @Override
    public Date getBookDate() {
        return bookDate == null ? null : new Date(bookDate.getTime());
    }

    @Override
    public void setBookDate(Date bookDate) {
        // Stores a copy, so a caller changing its Date afterwards does not alter this archive.
        if (bookDate != null)
            this.bookDate = new Date(bookDate.getTime());
        else
            this.bookDate = null;
    }

    @Override
    public String getTan() {
        return tan;
    }

    @Override
    public void setTan(String tan) {
        this.tan = tan;
    }

    @Override
    public Waiter getWaiter() {
        return waiter;
    }

    @Override
    public void setWaiter(Waiter waiter) {
        // The waiter join is read-only, so waiterId is what actually gets saved. Passing null
        // clears both the id and the object.
        waiterId = waiter != null ? waiter.getId() : null;
        this.waiter = waiter;
    }

    @Override
    public WaiterTeam getWaiterTeam() {
        return waiterteam;
    }

    @Override
    public void setWaiterTeam(WaiterTeam waiterteam) {
        // Same pairing as setWaiter: the team id is what gets saved, and null clears both.
        waiterTeamId = waiterteam != null ? waiterteam.getId() : null;
        this.waiterteam = waiterteam;
    }

    @Override
    public int getDocumentNumber() {
        return documentNumber;
    }

    @Override
    public void setDocumentNumber(int documentNumber) {
        this.documentNumber = documentNumber;
    }

    @Override
    public AccountingType getAccountingType() {
        return accountingtype;
    }

    @Override
    public void setAccountingType(AccountingType type) {
        this.accountingtype = type;
    }

    public void setData(List<TableDataArchive> data) {
        this.data = data;
    }

    @Override
    public Long getCoverCharge() {
        return coverCharge;
    }

    @Override
    public void setcoverCharge(Long coverCharge) {
        this.coverCharge = coverCharge;
    }

    @Override
    public TableDataArchive[] getDataFromDB(ApplicationContext appctx) {
        // Queries on every call and replaces the data field, so later calls to getData,
        // getData(long), getRefData and getCount see this fresh list. The filter uses the
        // organization from appctx, not this row's organizationId. setCacheable(false) keeps the
        // result out of the query cache, while CacheMode.NORMAL still lets the entities use the
        // second-level cache.
        data = appctx.
                getPersistencySession().
                createQuery("from TableDataArchive where organization_id = :organizationId and " + "tableheaderarchive_id = :tableheaderarchiveid").
                setParameter("organizationId", appctx.getOrganization().getId()).
                setParameter("tableheaderarchiveid", getTableHeaderArchiveId()).
                setCacheable(false).
                setCacheMode(CacheMode.NORMAL).
                list();
        if (data == null)
            return null;
        // The array is new on each call, but its elements are the same objects held in data.
        return data.toArray(new TableDataArchive[data.size()]);
    }

    @Override
    public TableDataArchive[] getData(ApplicationContext appctx) {
        // Queries only when data is null. An empty result is still a non-null list, so it is kept
        // and never queried again; use getDataFromDB to force a reload.
        if (data == null)
            data = appctx.
                    getPersistencySession().
                    createQuery("from TableDataArchive where organization_id = :organizationId and " + "tableheaderarchive_id = :tableheaderarchiveid").
                    setParameter("organizationId", appctx.getOrganization().getId()).
                    setParameter("tableheaderarchiveid", getTableHeaderArchiveId()).
                    setCacheable(false).
                    setCacheMode(CacheMode.NORMAL).
                    list();
        if (data == null)
            return null;
        return data.toArray(new TableDataArchive[data.size()]);
    }

    @Override
    public TableDataArchive getData(long id) {
        // Searches only what is already loaded and never queries. It returns null if data is null
        // or no line has that id.
        if (data == null)
            return null;
        for (TableDataArchive td : data) {
            if (td.getId() == id)
                return td;
        }
        return null;
    }

    @Override
    public TableDataArchive[] getRefData(long refid) {
        // Returns null when nothing is loaded. Otherwise it returns an array, possibly empty, of
        // the loaded lines whose reference id equals refid.
        if (data == null)
            return null;
        ArrayList<TableDataArchive> result = new ArrayList<TableDataArchive>();

        for (TableDataArchive td : data) {
            // The null check comes first because comparing a null Long with refid would unbox it
            // and throw.
            if (td.getReferenceId() != null && td.getReferenceId() == refid)
                result.add(td);
        }
        return result.toArray(new TableDataArchive[result.size()]);
    }

    @Override
    public long getCount(ApplicationContext appctx, long id) {

        long result = 0;

        // Goes through getData, so it loads the lines once if needed. This local array hides the
        // field of the same name.
        TableDataArchive[] data = getData(appctx);
        if (data != null) {
            for (TableDataArchive td : data) {
                if (td.getId() == id)
                    result += td.getCount();
                else if (td.getReferenceId() != null && td.getReferenceId().longValue() == id && (td.getFinanceType().isDirectCancel()
                                                                                                  || td.getFinanceType().isCancel()))
                    result -= td.getCount();
            }
        }
        return result;
    }

    @Override
    public FloatingGuestCheckNumber getFloatingGuestCheckNumber() {
        return floatingGuestCheckNumber;
    }

    @Override
    public void setFloatingGuestCheckNumber(FloatingGuestCheckNumber flnumber) {
        // Unlike the other association setters, this one calls getId without a null check, so null
        // throws NullPointerException.
        floatingGuestCheckNumberId = flnumber.getId();
        floatingGuestCheckNumber = flnumber;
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
        return debitor;
    }

    @Override
    public void setDebitor(Debitor debitor) {
        // The debitor join is read-only, so debitorId is the saved value. null clears both.
        debitorId = debitor != null ? debitor.getId() : null;
        this.debitor = debitor;
    }

    @Override
    public int getDeliveryReceipt() {
        return deliveryReceipt;
    }

    @Override
    public void setDeliveryReceipt(int deliveryReceipt) {
        this.deliveryReceipt = deliveryReceipt;
    }

    @Override
    public int getCollectiveInvoice() {
        return collectiveInvoice;
    }

    @Override
    public void setCollectiveInvoice(int collectiveInvoice) {
        this.collectiveInvoice = collectiveInvoice;
    }

    @Override
    public Debitor getCollectiveInvoiceDebitor() {
        return collectiveInvoiceDebitor;
    }

    // Null clears both.
    @Override
    public void setCollectiveInvoiceDebitor(Debitor collectiveInvoiceDebitor) {
        // Boxes the debitor id explicitly, and sets the id before the object.
        collectiveInvoiceDebitorId = (collectiveInvoiceDebitor != null) ? Integer.valueOf(collectiveInvoiceDebitor.getId()) : null;
        this.collectiveInvoiceDebitor = collectiveInvoiceDebitor;
    }

    @Override
    public String toString() {
        // MessageFormat formats the numbers using locale grouping, so an id of 12345 prints as
        // 12,345 in an English locale. getOrganization is looked up twice through
        // OrganizationProxy, and 0 is printed when it returns null.
        return MessageFormat.format("TableHeaderArchive (tabeleheaderarchive_id={0}, id={1}, orgId={2})", getTableHeaderArchiveId(), getId(),
                                    getOrganization() != null ? getOrganization().getId() : 0);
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
    public String getDebitorText() {
        return debitorText;
    }

    @Override
    public void setDebitorText(String debitorText) {
        this.debitorText = debitorText;
    }

    @Override
    public Date getDocumentDate() {
        return documentDate == null ? null : new Date(documentDate.getTime());
    }

    @Override
    public void setDocumentDate(Date documentDate) {
        // Copies the Date when storing, the same way setBookDate does.
        this.documentDate = documentDate == null ? null : new Date(documentDate.getTime());
    }

    @Override
    public Reservation getReservation() {
        return reservation;
    }

    @Override
    public void setReservation(Reservation reservation) {
        // The reservation join is read-only, so reservationId is the saved value. null clears
        // both.
        reservationId = reservation != null ? reservation.getId() : null;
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
    public int getBillNumber() {
        // Reports a missing bill number as 0, so callers cannot tell "no number" from a stored 0.
        if (billNumber == null)
            return 0;
        return billNumber;
    }

    @Override
    public String getInsikadata() {
        return insikadata;
    }

    @Override
    public void setInsikadata(String insikadata) {
        // Stored as is, in a nullable text column.
        this.insikadata = insikadata;
    }

    @Override
    public Integer getPagerNumber() {
        return pagerNumber;
    }

    @Override
    public void setPagerNumber(Integer pagerNumber) {
        // Stored as is. getTableHeader does not copy it into the rebuilt header.
        this.pagerNumber = pagerNumber;
    }

    @Override
    public String getRKSVdata() {
        return rksvdata;
    }

    @Override
    public void setRKSVdata(String rksvdata) {
        // Stored as is in the nullable rksvdata column. getTableHeader copies it with setRKSVdata.
        this.rksvdata = rksvdata;
    }

    @Override
    public Long getRKSVsum() {
        return rksvSum;
    }

    @Override
    public void setRKSVsum(Long rksvSum) {
        // Accepts null even though the field starts at 0.
        this.rksvSum = rksvSum;
    }

    @Override
    public Long getRKSVbillnumber() {
        return rksvbillnumber;
    }

    @Override
    public void setRKSVbillnumber(Long rksvbillnumber) {
        // Stored as is. getTableHeader does not pass it to the rebuilt header.
        this.rksvbillnumber = rksvbillnumber;
    }
}
