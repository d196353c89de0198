/*
 * Persists one booking header per row, scoped by organization, and gives access to its line items
 * (TableData). Every association joins on its own id column plus organization_id, and those join
 * columns are read-only. So the plain id fields are what get written, and each relation setter
 * sets both the id and the object. Line items sit in the data list: getData loads it only when it
 * is null, the getDataFromDB variants reload it, and the in-memory lookups (getData by id,
 * getRefData, getCount, removeTableDataById, getlastData) see only what was last loaded. Payments
 * are reversed by storing a negated counter-booking through BookingManagerImpl, and the finance
 * checks pair each line with the lines that reference it to find payments still open.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

@Entity(name="TableHeader")
@Table(name="TableHeaders", uniqueConstraints = 
@UniqueConstraint(columnNames={"id", "organization_id"}))
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy=false)
/**
 * Implementation of an Hibernate-entity.
 * Denotes a header or "booking". It is available in "current" and archive mode.
 * It has a table number, the complementary data is stored in TableData */
public class TableHeaderImpl implements TableHeader {
	private static final long serialVersionUID = 1L;
	// Optimistic-locking counter: the persistence provider raises it on every update and rejects a
	// write made from a stale copy.
	@Version
	@Column(name="version")
	private int version;
	
	// Stays 0 until the row is persisted and an id is generated; uniqueness is enforced on the
	// pair of id and organization_id.
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="id", nullable=false)
	private Long id = 0L;
	// Part of every join below, so a header only ever links to waiters, debitors, lines and so on
	// of its own organization.
	@Column(name="organization_id", nullable=false)
	private int organizationId;//FIELD
	
	// Stored as the enum constant's name, so renaming a constant breaks rows that already hold the
	// old name.
	@Enumerated(EnumType.STRING)
	@Column(name="table_type")
	private TableHeaderType type = TableHeaderType.STANDARD;//FIELD
	@Column(name="table_number")
	private String tableNumber;//FIELD
	@Column(name="table_number_alias")
	private String tableNumberAlias;//FIELD
	
	// The writable column for the guest check number; the association below only reads it.
	@Column(name="floatingguestchecknumber_id", nullable=false)
	private int floatingGuestCheckNumberId;
	// Lazy and read-only; setFloatingGuestCheckNumber keeps this object and the id above in step.
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=FloatingGuestCheckNumberImpl.class)
	@JoinColumns({
		@JoinColumn(name="floatingguestchecknumber_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private FloatingGuestCheckNumber floatingGuestCheckNumber;//FIELD
		
	@Column(name="bookdate")
	private Date bookDate;//FIELD
	@Column(name="documentdate", nullable = true)
	private Date documentDate;
	@Column(name="document")
	private int documentNumber;//FIELD
	// Stored by name; a new header starts as OPENTABLE.
	@Enumerated(EnumType.STRING)
	@Column(name="accounting_type")
	private AccountingType accountingtype = AccountingType.OPENTABLE;//FIELD
	// Integer rather than int, so the setter can store null when no waiter is given.
	@Column(name="waiter_id", nullable = true)
	private Integer waiterId;
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=WaiterImpl.class)
	@JoinColumns({
		@JoinColumn(name="waiter_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private Waiter waiter = null;
	@Column(name="waiterteam_id", nullable = true)
	private Integer waiterTeamId;
	@ManyToOne(fetch=FetchType.LAZY, cascade={}, targetEntity=WaiterTeamImpl.class)
	@JoinColumns({
		@JoinColumn(name="waiterteam_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private WaiterTeam waiterteam = null;//FIELD
	
	// Cascade ALL carries persist, merge and remove from the header to its lines. Because the join
	// columns are read-only, each line's tableheader_id is not written through this list. For a
	// loaded header the provider may already fill this field, and then getData runs no query.
	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY, targetEntity=TableDataImpl.class)
    @JoinColumns({
		@JoinColumn(name="tableheader_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private List<TableData> data;//FIELD/REL?
	@Column(name="card_id")
	private String cardId;//FIELD
	@Column(name="description")
	private String description;//FIELD
	@Column(name="debitor_id", nullable=true)
	private Integer debitorId;
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=DebitorImpl.class)
	@JoinColumns({
		@JoinColumn(name="debitor_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private Debitor debitor = null;//FIELD
	// 0 when no delivery receipt is set; the same default applies to collectiveInvoice below.
	@Column(name="delivery_receipt_id")
	private int deliveryReceipt = 0;//FIELD
	@Column(name="collective_invoice_id")
	private int collectiveInvoice = 0;//FIELD
	// A primitive int, so a missing debitor is held as 0 (see setCollectiveInvoiceDebitor) while
	// the other optional ids use null.
	@Column(name="collective_invoice_debitor_id", nullable=true)
	private int collectiveInvoiceDebitorId;
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=DebitorImpl.class)
	@JoinColumns({
		@JoinColumn(name="collective_invoice_debitor_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private Debitor collectiveInvoiceDebitor = null;//FIELD
	// getParentBillNumber checks this id first and uses archiveParentId only when this is null.
	@Column(name="parent_id", nullable=true)
	private Long parentId = null; 	// Link auf Parent-Header
	@Column(name="archiveparent_id", nullable=true)
	private Long archiveParentId = null;
	@Column(name="tan", nullable=true)
	private String tan = null;
	@Column(name="debitor_text", nullable=true)
	private String debitorText;
	@Column(name="reservation_id", nullable = true)
	private Integer reservationId;
	@ManyToOne(fetch=FetchType.LAZY, targetEntity=ReservationImpl.class)
	@JoinColumns({
		@JoinColumn(name="reservation_id", referencedColumnName="id", insertable=false, updatable=false),
		@JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
	})
	private Reservation reservation = null;
	@Column(name="zcount", nullable=false)
	private int zCount; 	// Z-Zähler (Bonier)
	
	@Column(name="number_adults", nullable=false)
	private int numberOfAdults;
	@Column(name="number_kids", nullable=false)
	private int numberOfKids;
	@Column(name="number_infants", nullable=false)
	private int numberOfInfants;
	
	// Flag, ob der Bon bereits gedruckt wurde.
	@Type(type="yes_no")
	@Column(name = "printed")
	private boolean printed;
	
	@Column(name = "print_time", nullable = true)
	private Date printTime;
	
	// Nullable in the row, but getBillnumber reports an unset value as 0.
	@Column(name = "billnumber", nullable = true)
	private Integer billnumber;//FIELD
	
	@Column(name = "billingdata", nullable = true)
	private String billingdata = null; 	// Bonierdaten für welche TA-Teile auch immer
	
	@Column(name = "insikadata", nullable = true)
	private String insikadata = null; 	// Uplink-Informationen vom Insika-Kasse Connector

	@Column(name = "signature", nullable = true)
	private String signature = null;
	// Start at 0 for a new header, but the columns are nullable, so a loaded row can hold null
	// here.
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
	private Integer pagerNumber = null; // Piepsernummer
	
	@Column(name = "split_id", nullable = true)
	private Long splitId = null; // Splitid.
	
	// Mapped with yes_no like printed, so the column holds a Y or N character rather than a
	// number.
	@Type(type="yes_no")
	@Column(name = "site_asked")
	private boolean siteAsked;
	
	@Column (name ="cover_charge", nullable = true)
	private Long coverCharge = null;//FIELD
	
	@Column(name = "rksvdata", nullable = true)
	private String rksvdata = null; //FIELD  //RKSV-Daten (ID, Signatur, Druck Title)
	
	// Both RKSV values start at 0 for a new header and, like the VAT sums, may load as null.
	@Column(name = "rksvsum", nullable = true)
	private Long rksvSum = 0L; //FIELD
	
	@Column(name = "rksvbillnumber", nullable = true)
	private Long rksvbillnumber = 0L; //FIELD
	
	// Returns a copy, so callers cannot change the stored time through the result.
	@Override
	public Date getPrintTime() {
		return printTime == null ? null : new Date(printTime.getTime());
	}

	@Override
	public void setPrintTime(Date printTime) {
		this.printTime = printTime;
	}

	@Override
	public boolean isPrinted() {
		return this.printed;
	}
	
	@Override
	public void setPrinted(boolean printed) {
		if(printed) setPrintTime(new Date());
		this.printed = printed;
	}
	
	public String getTableNumber() {
		return tableNumber;
	}
	
	// Unboxes the Long id into a primitive.
	public long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	// Resolves the organization through OrganizationProxy on each call; only the id is held.
	public Organization getOrganization() {
		return OrganizationProxy.getOrganization(organizationId);
	}
	
	// Stores just the organization's id; the object is not kept.
	public void setOrganization(Organization organization) {
		this.organizationId = organization.getId();
	}

	public void setOrganizationId(int id) {
		this.organizationId = id;
	}

	public TableHeaderType getType() {
		return type;
	}
	
	public void setType(TableHeaderType type) {
		this.type = type;
	}
	
	public void setTableNumber(String tableNumber) {
		this.tableNumber = tableNumber;
	}
	
	@Deprecated
	public String getTableNumberAlias() {
		return tableNumberAlias;
	}

	@Deprecated
	public void setTableNumberAlias(String tableNumberAlias) {
		this.tableNumberAlias = tableNumberAlias;
	}

	public Date getBookDate() {
		return bookDate == null ? null : new Date(bookDate.getTime());
	}
	
	// Copies the date in both directions so neither the caller nor this entity can change the
	// other's instance.
	public void setBookDate(Date bookDate) {
		if (bookDate != null)
			this.bookDate =  new Date(bookDate.getTime());
		else
			this.bookDate =  null;
	}

	@Override
	public String getTan() {
		return tan;
	}

	@Override
	public void setTan(String tan) {
		this.tan = tan;
	}
	
	public Waiter getWaiter() {
		return waiter;
	}
	
	// Both fields are set: the id is what gets persisted, and the object serves reads in this
	// session. Null clears both.
	public void setWaiter(Waiter waiter) {
		this.waiterId = (waiter != null ? waiter.getId() : null);
		this.waiter = waiter;
	}
	
	public WaiterTeam getWaiterTeam() {
		return waiterteam;
	}
	
	// Same pairing as setWaiter: the id is written, the object is only for reads.
	public void setWaiterTeam(WaiterTeam waiterteam) {
		this.waiterTeamId = (waiterteam != null ? waiterteam.getId() : null);
		this.waiterteam = waiterteam;
	}
	
	public int getDocumentNumber() {
		return documentNumber;
	}
	
	public void setDocumentNumber(int documentNumber) {
		this.documentNumber = documentNumber;
	}

	// Reads the parent header from the current table when parentId is set, otherwise from the
	// archive via archiveParentId. For example, with parentId 42 and a stored header 42 holding
	// bill number 17, the result is 17. It is null when neither id is set or the parent row is
	// missing, and the archive is never consulted when parentId is set.
	public Integer getParentBillNumber(ApplicationContext appctx) {
		if(getParentId() != null) {
			TableHeader parenttable = TableHeaderDao.getInstance().read(appctx, getParentId());
			if(parenttable != null) return parenttable.getBillnumber();
		} else if(getArchiveParentId() != null) {
			TableHeaderArchive parenttable = TableHeaderArchiveDao.getInstance().read(appctx, getArchiveParentId());
			if(parenttable != null) return parenttable.getBillNumber();
		}
		return null;
	}

	public AccountingType getAccountingType() {
		return accountingtype;
	}
	
	public void setAccountingType(AccountingType type) {
		this.accountingtype = type;
	}
	
	// Replaces the list reference itself; a later getData(appctx) returns this list without
	// querying.
	public void setData(List<TableData> data) {
		this.data = data;
	}
	
	// Drops any loaded rows from the session first, so the query below returns fresh rows instead
	// of the session's copies. The first-level cache is evicted and the second-level cache is
	// ignored (CacheMode.IGNORE). The loaded rows then fill the list held in data: the persistence
	// session keeps that list for the table and hands it back when it refreshes the table.
	public TableData[] getDataFromDB(ApplicationContext appctx) {
		// The elapsed time is only used to log calls slower than 25 ms.
		long start = System.currentTimeMillis();
		// Only lines already held can be evicted; on the first load nothing is in data yet.
		if(this.data != null) {
			for(TableData td: this.data) {
				appctx.getPersistencySession().evict(td);
			}
		}
		
		List<TableData> rows = appctx.getPersistencySession()
		.createQuery("from TableData " +
					 "where organization_id = :organizationId " +
					 "and tableheader_id = :tableheaderid")
		.setParameter("organizationId", appctx.getOrganization().getId())
		.setParameter("tableheaderid", getId())
		.setCacheable(false)
		.setCacheMode(CacheMode.IGNORE)
		.list();
		if(this.data == null) this.data = rows; else { this.data.clear(); this.data.addAll(rows); }
		if(System.currentTimeMillis() - start > 25)
			ApplicationController.getInstance().debug("TableHeader/getDataFromDB: "+(System.currentTimeMillis() - start) + "ms");

		if(this.data == null) return null;
		return this.data.toArray(new TableData[this.data.size()]);
	}
	
	// Same reload as above, but limited to lines of one event number and without a captive supply
	// finance type. This subset replaces the contents of data, so getCount, getRefData,
	// getlastData and the finance checks then see only these lines until the next reload.
	public TableData[] getDataFromDB(ApplicationContext appctx, int eventnr) {
		long start = System.currentTimeMillis();
		if(this.data != null) {
			for(TableData td: this.data) {
				appctx.getPersistencySession().evict(td);
			}
		}
		
		List<TableData> rows = appctx.getPersistencySession()
		.createQuery("from TableData " +
					 "where organization_id = :organizationId " +
					 "and tableheader_id = :tableheaderid " +
					 "and event_number =:eventnr " +
					 "and captive_supply_fintype_id is NULL")
		.setParameter("organizationId", appctx.getOrganization().getId())
		.setParameter("tableheaderid", getId())
		.setParameter("eventnr", eventnr)
		.setCacheable(false)
		.setCacheMode(CacheMode.IGNORE)
		.list();
		if(this.data == null) this.data = rows; else { this.data.clear(); this.data.addAll(rows); }
		if(System.currentTimeMillis() - start > 25)
			ApplicationController.getInstance().debug("TableHeader/getDataFromDB: "+(System.currentTimeMillis() - start) + "ms");

		if(this.data == null) return null;
		return this.data.toArray(new TableData[this.data.size()]);
	}
	
	// Queries only while data is null and then reuses that list; unlike getDataFromDB it evicts
	// nothing and uses the normal cache mode, so the session's copies of the lines may be
	// returned. Each call builds a new array over the same list.
	public TableData[] getData(ApplicationContext appctx) {
		long start = System.currentTimeMillis();
		if(data == null) {
			data = appctx.getPersistencySession()
			.createQuery("from TableData " +
						 "where organization_id = :organizationId " +
						 "and tableheader_id = :tableheaderid")
			.setParameter("organizationId", appctx.getOrganization().getId())
			.setParameter("tableheaderid", getId())
			.setCacheable(false)
			.setCacheMode(CacheMode.NORMAL)
			.list();
		}
		if(System.currentTimeMillis() - start > 25)
			ApplicationController.getInstance().debug("TableHeader/getData: "+(System.currentTimeMillis() - start) + "ms");

		if(data == null) return null;
		return data.toArray(new TableData[data.size()]);
	}
	
	// Acts only on finance lines, and skips vouchers that are not local. The counter-booking
	// references the original through referenceId and negates count, amount and balance while
	// keeping the price per unit. For example, a payment of count 1 and amount 2500 yields a line
	// of count -1 and amount -2500 on the current session's site.
	public void removePayment(ApplicationContext appctx, TableData td, AmadeusSession session) {
		if(!td.isFinance())	return;
		if(!td.isLocalVoucher() && td.isVoucher()) return;
		TableData cancelpayment = BookingManagerImpl.getInstance().prepareBooking(appctx, this, session);
		cancelpayment.setReferenceId(td.getId());
		cancelpayment.setFinanceType(td.getFinanceType());
		cancelpayment.setFinanceExtendedInfo(td.getFinanceExtendedInfo());
		cancelpayment.setCount(td.getCount() * -1);
		cancelpayment.setAmount(td.getAmount() * -1);
		cancelpayment.setPricePerUnit(td.getPricePerUnit());
		cancelpayment.setBalance(td.getBalance() * -1);
		cancelpayment.setSite(session.getSite());
		cancelpayment.setArticleName(td.getArticleName());
		BookingManagerImpl.getInstance().storeBookingInternal(appctx, session, cancelpayment, false);
	}
	
	// Queries lines with event_number 0 directly; the result is not stored in data.
	public TableData[] getUnprintedDataforTable(ApplicationContext appctx) {
		List<TableData> list = new ArrayList<TableData>();
		list = appctx.getPersistencySession()
		.createQuery("from TableData " +
					 "where organization_id = :organizationId " +
					 "and tableheader_id = :tableheaderId " +
					 "AND event_number = 0")
		.setParameter("organizationId", appctx.getOrganization().getId())
		.setParameter("tableheaderId", getId())
		.setCacheable(false)
		.setCacheMode(CacheMode.NORMAL)
		.list();
		return list.toArray(new TableData[list.size()]);
	}
	
	// Same as getUnprintedDataforTable, further limited to lines booked by the given waiter id.
	public TableData[] getUnprintedData(ApplicationContext appctx, int waiterId, int terminalId) {
		List<TableData> list = new ArrayList<TableData>();

		list = appctx.getPersistencySession()
		.createQuery("from TableData " +
					 "where organization_id = :organizationId " +
					 "and tableheader_id = :tableheaderId " +
					 "AND waiter_id = :waiterId "+
					 " AND event_number = 0")
		.setParameter("organizationId", appctx.getOrganization().getId())
		.setParameter("waiterId", waiterId)
		.setParameter("tableheaderId", getId())
		.setCacheable(false)
		.setCacheMode(CacheMode.NORMAL)
		.list();

		return list.toArray(new TableData[list.size()]);
	}
	
	// Searches only the lines already loaded and returns null when none are, without querying.
	public TableData getData(long id) {
		if(data == null) return null;
		for(TableData td: data) {
			System.out.println(td.getId());
			if(td.getId() == id) {
				return td;
			}
		}
		return null;
	}
	
	// Returns null when nothing is loaded, but an empty array when lines are loaded and none
	// references refid.
	public TableData[] getRefData(long refid) {
		if(data == null) return null;
		ArrayList<TableData> result = new ArrayList<TableData>();
		for(TableData td: data) {
			if((td.getReferenceId() != null)
			&& (td.getReferenceId() == refid)) {
				result.add(td);
			}
		}
		return result.toArray(new TableData[result.size()]);
	}
	
	public long getCount(ApplicationContext appctx, long id) {
		long result = 0L;
		TableData[] data = getData(appctx);
		if(data != null) {
			for(TableData td: data) {
				if(td.getId() == id) {
					result += td.getCount();
				}
				else if((td.getReferenceId() != null)
				&& (td.getReferenceId() == id)
				&& ((td.getFinanceType().isDirectCancel()) || (td.getFinanceType().isCancel()))) {
					result -= td.getCount();
				}
			}
		}
		return result;
	}
	
	public FloatingGuestCheckNumber getFloatingGuestCheckNumber() {
		return floatingGuestCheckNumber;
	}
	
	// flnumber must not be null, since its id is read before anything is stored.
	public void setFloatingGuestCheckNumber(FloatingGuestCheckNumber flnumber) {
		this.floatingGuestCheckNumberId = flnumber.getId();
		this.floatingGuestCheckNumber = flnumber;
	}
	
	public String getCardId() {
		return cardId;
	}
	
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public Debitor getDebitor() {
		return debitor;
	}
	
	// Null clears both the debitor id and the object.
	public void setDebitor(Debitor debitor) {
		this.debitorId = debitor != null ? debitor.getId() : null;
		this.debitor = debitor;
	}
	
	public int getDeliveryReceipt() {
		return deliveryReceipt;
	}

	public void setDeliveryReceipt(int deliveryReceipt) {
		this.deliveryReceipt = deliveryReceipt;
	}

	public int getCollectiveInvoice() {
		return collectiveInvoice;
	}
	
	public void setCollectiveInvoice(int collectiveInvoice) {
		this.collectiveInvoice = collectiveInvoice;
	}
	
	public Debitor getCollectiveInvoiceDebitor() {
		return collectiveInvoiceDebitor;
	}
	  
	// Passing null stores 0, as the int id column does when unset.
	public void setCollectiveInvoiceDebitor(Debitor collectiveInvoiceDebitor) {
		this.collectiveInvoiceDebitorId = collectiveInvoiceDebitor != null ? collectiveInvoiceDebitor.getId() : 0;
		this.collectiveInvoiceDebitor = collectiveInvoiceDebitor;
	}

	// Looks up the organization through getOrganization, so it depends on OrganizationProxy
	// resolving the stored id.
	public String toString() {
		return MessageFormat.format("TableHeader (id={0}, orgId={1})",
		this.getId(), this.getOrganization().getId());
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long id) {
		parentId = id;
	}

	public Long getArchiveParentId() {
		return archiveParentId;
	}

	public void setArchiveParentId(Long id) {
		this.archiveParentId = id;
	}

	public String getDebitorText() {
		return debitorText;
	}

	public void setDebitorText(String debitorText) {
		this.debitorText = debitorText;
	}
	
	public Date getDocumentDate() {
		return documentDate == null ? null : new Date(documentDate.getTime());
	}

	public void setDocumentDate(Date documentDate) {
		this.documentDate = documentDate == null ? null : new Date(documentDate.getTime());
	}

	public Reservation getReservation() {
		return reservation;
	}

	// Same pairing as the other relation setters: the reservation id is persisted, null clears it.
	public void setReservation(Reservation reservation) {
		this.reservationId = (reservation != null ? reservation.getId() : null);
		this.reservation = reservation;
	}
	
	public int getZCount() {
		return zCount;
	}
	
	public void setZCount(int zCount) {
		this.zCount = zCount;
	}

	public int getNumberOfAdults() {
		return numberOfAdults;
	}

	public void setNumberOfAdults(int numberOfAdults) {
		this.numberOfAdults = numberOfAdults;
	}

	public int getNumberOfKids() {
		return numberOfKids;
	}

	public void setNumberOfKids(int numberOfKids) {
		this.numberOfKids = numberOfKids;
	}

	public int getNumberOfInfants() {
		return numberOfInfants;
	}

	public void setNumberOfInfants(int numberOfInfants) {
		this.numberOfInfants = numberOfInfants;
	}
	
	// Removes only the first line with this id and returns at once, so iteration never continues
	// over the list after it has been changed. This touches only the list in memory.
	public void removeTableDataById(long id) {
		if(data != null) {
			Iterator iterator = data.iterator();
			while(iterator.hasNext()) {
				TableData td = (TableData)iterator.next();
				if(td.getId() == id) {
					data.remove(td);
					return;
				}
			}
		}	    
	}

	// An unset bill number reads as 0, so callers cannot tell it apart from a stored 0.
	@Override
	public int getBillnumber() {
		if(this.billnumber == null) return 0;
		return this.billnumber;
	}
	
	@Override
	public void setBillnumber(Integer billnumber) {
		this.billnumber = billnumber;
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
		return this.signature;
	}

	@Override
	public void setSignature(String signature) {
		this.signature = signature;
	}
	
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
		return this.insikadata;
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
		this.pagerNumber = pagerNumber;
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
		siteAsked = value;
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
	public String getRKSVdata() {
		return this.rksvdata;
	}

	@Override
	public void setRKSVdata(String rksvdata) {
		this.rksvdata = rksvdata;
	}
	
	@Override
	public Long getRKSVsum() {
		return rksvSum;
	}

	@Override
	public void setRKSVsum(Long rksvSum) {
		this.rksvSum  = rksvSum;
	}

	// The last line in the order the list was loaded or filled; null when nothing is loaded or the
	// list is empty.
	@Override
	public TableData getlastData() {
		if(data != null && data.size() != 0)
			return data.get(data.size()-1);
		else
			return null;
	}
	
	// Makes two passes over the lines from getData. The first records the id of each line that is
	// referenced by an article-less line. The second returns true for the first article-less
	// finance line that references nothing, is referenced by nothing, and whose finance type is
	// not drawback, table handover, table takeover, subtotal or rounding difference. For example,
	// payment 10 plus a line referencing 10 leaves payment 10 out, so with no other payment the
	// result is false.
	@Override
	public boolean isFinanceonTable(ApplicationContext appctx) {
		Map<Long,Long> cancelfinance= new HashMap<Long,Long> ();
		if(this != null) {
			TableData[]   tabledata = this.getData(appctx);
			for(TableData td : tabledata) {
				if((td.getArticle() == null || td.getArticle().getId() == 0) && td.getReferenceId() != null)
					cancelfinance.put(td.getReferenceId(), td.getId());
			}
			for(TableData td : tabledata) {
				if((td.getArticle() == null || td.getArticle().getId() == 0) && td.isFinance()) {
					FinanceType ft = td.getFinanceType();
					if(td.getReferenceId() == null && !cancelfinance.containsKey(td.getId()) && ft.getNumber() != FinanceType.FINANCE_TYPE_DRAWBACK && ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_HANDOVER && ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_TAKEOVER &&
						    ft.getNumber() != FinanceType.FINANCE_TYPE_SUBTOTAL && ft.getNumber() != FinanceType.FINANCE_TYPE_ROUNDINGDIFF)
							
						return true;
				}	
			}
		}
		return false;
	}
	
	// Applies the same two-pass filter as isFinanceonTable, but collects the finance type of every
	// matching line instead of stopping at the first. A type therefore appears once for each open
	// payment that uses it.
	public List<FinanceType> getNumberOfFinance(ApplicationContext appctx) {
		List<FinanceType> fts = new ArrayList<FinanceType>();
		// Only the keys of this map, the referenced ids, are ever read.
		Map<Long,Long> cancelfinance= new HashMap<Long,Long> ();
		if(this != null) {
			TableData[]   tabledata = this.getData(appctx);
			for(TableData td : tabledata) {
				if((td.getArticle() == null || td.getArticle().getId() == 0) && td.getReferenceId() != null)
					cancelfinance.put(td.getReferenceId(), td.getId());
			}
			for(TableData td : tabledata) {
				if((td.getArticle() == null || td.getArticle().getId() == 0) && td.isFinance()) {
					FinanceType ft = td.getFinanceType();
					if(td.getReferenceId() == null && !cancelfinance.containsKey(td.getId()) && ft.getNumber() != FinanceType.FINANCE_TYPE_DRAWBACK && ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_HANDOVER && ft.getNumber() != FinanceType.FINANCE_TYPE_TABLE_TAKEOVER &&
							ft.getNumber() != FinanceType.FINANCE_TYPE_SUBTOTAL && ft.getNumber() != FinanceType.FINANCE_TYPE_ROUNDINGDIFF)
						fts.add(ft);
				}	
			}
		}
		return fts;
	}

	@Override
	public Long getRKSVbillnumber() {
		return this.rksvbillnumber;
	}
	
	@Override
	public void setRKSVbillnumber(Long rksvbillnumber) {
		this.rksvbillnumber = rksvbillnumber;
	}

}
