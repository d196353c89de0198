/*
 * Stores an archived copy of a booking table header as a Hibernate entity, keyed by a generated
 * archive id together with the organization id. Waiter, waiter team, debitors, reservation and
 * floating guest check number are mapped read-only over the same columns as their plain id fields,
 * so the setters write the id and the object together. Archived line items come from the mapped
 * one-to-many list, or from an HQL query in getData(appctx) or getDataFromDB. getData(long),
 * getRefData and getTableHeader only read the list already held and issue no query. getTableHeader
 * turns the archive back into a live TableHeaderImpl, and getCount nets a line's count against its
 * cancel lines.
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
 * database hibernate mapped table archive header from booking.
 *
 */
@Entity(name = "TableHeaderArchive")
@Table(name = "TableHeaderArchive",
			 uniqueConstraints = @UniqueConstraint(columnNames = {"tableheaderarchive_id","organization_id"}))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Proxy(lazy = false)
public class TableHeaderArchiveImpl implements TableHeaderArchive {


	private static final long	serialVersionUID = 1L;

	/*
	 * internal version lock/check field
	 */
	@Version
	@Column(name = "version")
	private int version;

	/*
	 * database reference id
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "tableheaderarchive_id", nullable = false)
	private long tableheaderarchive_id;
	/*
	 * id of the archived table header
	 */
	@Column(name = "id", nullable = false)
	private long id;
	/*
	 * organization_id this booking belongs to (part of unique key)
	 */
	@Column(name = "organization_id", nullable = false)
	private int						organizationId;

	/*
	 * example table_type column (identify the table view)
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "table_type")
	private TableHeaderType	type = TableHeaderType.STANDARD;
	/*
	 * table_number (short text to select table in POS frontend)
	 */
	@Column(name = "table_number")
	private String					tableNumber;
	/*
	 * table_number_alias (alternative table number text)
	 */
	@Column(name = "table_number_alias")
	private String				tableNumberAlias;
	/*
	 * optional gcnumber read from database (issued floating gcn) 
	 */
	@Column(name = "floatingguestchecknumber_id", nullable = false)
	private int				floatingGuestCheckNumberId;
	// The join columns are neither insertable nor updatable, so Hibernate writes
	// floatingguestchecknumber_id only from floatingGuestCheckNumberId; the association is looked
	// up by that id plus organization_id.
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=FloatingGuestCheckNumberImpl.class)
	@JoinColumns( {
		// This join is composite: a guest check number is matched by its id and by the
		// organization of this row, so rows of other organizations never join.
		@JoinColumn(name = "floatingguestchecknumber_id", referencedColumnName = "id",           insertable = false, updatable = false),
		@JoinColumn(name = "organization_id",             referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private FloatingGuestCheckNumber floatingGuestCheckNumber;
	/*
	 * booking date
	 */
	@Column(name = "bookdate")
	private Date bookDate;
	/*
	 * document date
	 */
	@Column(name = "documentdate", nullable = true)
	private Date				documentDate;
	/*
	 * document number for printing
	 */
	@Column(name = "document")
	private int documentNumber;
	/*
	 * example accounting_type column - is it open table? guestcheck.. ?
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "accounting_type")
	private AccountingType	accountingtype	= AccountingType.OPENTABLE;
	/*
	 * the waiter`s id ...
	 */
	@Column(name = "waiter_id", nullable = true)
	private Integer				waiterId;
	/*
	 * fetch single entity (Waiter)
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity=WaiterImpl.class)
	@JoinColumns( {
		// The waiter is matched on waiter_id and organization_id; the column value itself comes
		// from waiterId, which setWaiter keeps in step with this object.
		@JoinColumn(name = "waiter_id",       referencedColumnName = "id",             insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private Waiter		waiter							= null;
	/*
	 * the waiterTeam`s id!
	 */
	@Column(name = "waiterteam_id", nullable = true)
	private Integer				waiterTeamId;
	/*
	 * fetch single entity WaiterTeam object
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity=WaiterTeamImpl.class)
	@JoinColumns( {
		// The empty cascade list means saving or deleting an archive header never touches the
		// waiter team.
		@JoinColumn(name = "waiterteam_id",   referencedColumnName = "id",             insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
	private WaiterTeam	waiterteam				= null;

	// With CascadeType.ALL, persisting, merging or removing the header is carried to its archived
	// lines. The join columns are read-only here, so each line row must already hold its own
	// tableheaderarchive_id and organization_id to be found.
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, targetEntity=TableDataArchiveImpl.class)
	@JoinColumns({
		@JoinColumn(name = "tableheaderarchive_id", referencedColumnName = "tableheaderarchive_id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
	})
	private List<TableDataArchive> data;	
	
	/*
	 * card id
	 */
	@Column(name = "card_id")
	private String				cardId;
	/*
	 * description
	 */
	@Column(name = "description")
	private String				description;

	/*
	 * debitor id
	 */
	@Column(name = "debitor_id", nullable = true)
	private Integer 			debitorId;
	/*
	 * fetch single entity Debitor object
	 */
	@ManyToOne(fetch = FetchType.EAGER, targetEntity=DebitorImpl.class)
	@JoinColumns({
		// The debitor is fetched eagerly, so loading an archive header also loads it whenever
		// debitor_id is set.
		@JoinColumn(name = "debitor_id",            referencedColumnName = "id",              insertable = false, updatable = false),
		@JoinColumn(name = "organization_id",       referencedColumnName = "organization_id", insertable = false, updatable = false)})
	private Debitor 			debitor	= null;

	/*
	 * delivery receipt id
	 */
	@Column(name = "delivery_receipt_id")
	private int				deliveryReceipt = 0;

	/*
	 * collective invoice id
	 */
	@Column(name = "collective_invoice_id")
	private int				collectiveInvoice = 0;

	/*
	 * collective invoice debitor id
	 */
	@Column(name = "collective_invoice_debitor_id", nullable = true)
	private Integer				collectiveInvoiceDebitorId;
	/*
	 * fetch single entity Debitor object
	 */
	@ManyToOne(fetch = FetchType.EAGER, targetEntity=DebitorImpl.class)
	@JoinColumns({
		// This is a second Debitor association on its own id column, separate from the booking
		// debitor above, and it is also loaded eagerly.
		@JoinColumn(name = "collective_invoice_debitor_id", referencedColumnName = "id",              insertable = false, updatable = false),
		@JoinColumn(name = "organization_id",               referencedColumnName = "organization_id", insertable = false, updatable = false)})
	private Debitor	collectiveInvoiceDebitor = null;
	/*
	 * parent_id (master id) only internal
	 */
	@Column(name = "parent_id", nullable = true)
	private Long			parentId	= null;
	/*
	 * tan for tse
	 */
	@Column(name = "tan", nullable = true)
	private String				tan		= null;
	/*
	 * debitor display text
	 */
	@Column(name = "debitor_text", nullable = true)
	private String				debitorText;
	
	/*
	 * reservation id
	 */
	@Column(name = "reservation_id", nullable = true)
	private Integer				reservationId;
	/*
	 * fetch single entity Reservation object
	 */
	@ManyToOne(fetch = FetchType.EAGER, targetEntity=ReservationImpl.class)
	@JoinColumns({
		// The reservation is loaded eagerly with the header and is matched by reservation_id
		// within the same organization.
		@JoinColumn(name = "reservation_id",    referencedColumnName = "id",              insertable = false, updatable = false),
		@JoinColumn(name = "organization_id",   referencedColumnName = "organization_id", insertable = false, updatable = false)})
	private Reservation 	reservation	= null;

	/*
	 * zcount (zcount from fiskal when it was archived or 0)
	 */
	@Column(name = "zcount", nullable = false)
	private int zCount;
	/*
	 * number of adults as info for bookings
	 */
	@Column(name = "number_adults", nullable = false)
	private int numberOfAdults;
	/*
	 * number of kids as info for bookings
	 */
	@Column(name = "number_kids", nullable = false)
	private int numberOfKids;
	/*
	 * number of infants as info for bookings
	 */
	@Column(name = "number_infants", nullable = false)
	private int numberOfInfants;

	/*
	 * here we save the actual bill numbers
	 */
	@Column(name = "billnumber", nullable = true)
	private Integer 			billNumber;
	
	/*
	 * printed flag
	 */
	@Type(type = "yes_no")
	@Column(name = "printed")
	private boolean printed;
	/*
	 * print time is used to save the time of the printout..
	 */
	@Column(name = "print_time", nullable = true)
	private Date 					printTime;
	/*
	 * billingdata for special financial solutions (like customer specific formats)
	 */
	@Column(name = "billingdata", nullable = true)
	private String				billingdata	= null;
	/*
	 * signature optional field.
	 */
	@Column(name = "signature", nullable = true)
	private String	 			signature	= null;
	/*
	 * insikadata for fiskal
	 */
	@Column(name = "insikadata", nullable = true)
	private String				insikadata	= null;
	/*
	 * sums per vat rate
	 */
	@Column(name = "vat1sum", nullable = true)
	private Long						vat1Sum	= 0L;
	// The 0L defaults only hold for new objects; fields are mapped directly, so a null column read
	// from the database leaves the sum null.
	@Column(name = "vat2sum", nullable = true)
	private Long						vat2Sum	= 0L;
	@Column(name = "vat3sum", nullable = true)
	private Long						vat3Sum	= 0L;
	@Column(name = "vat4sum", nullable = true)
	private Long						vat4Sum	= 0L;
	@Column(name = "vat5sum", nullable = true)
	private Long						vat5Sum	= 0L;
	/*
	 * optional pager number
	 */
	@Column(name = "pager_number", nullable = true)
	private Integer					pagerNumber	= null;
	/*
	 * cover charge per booking
	 */
	@Column(name = "cover_charge", nullable = true)
	private Long						coverCharge	= null;
	
	/*
	 * rksvdata for fiskal
	 */
	@Column(name = "rksvdata", nullable = true)
	private String				rksvdata	= null;	
	/*
	 * for simplification we save the sum of a receipt - simple
	 */
	@Column(name = "rksvsum", nullable = true)
	private Long						rksvSum	= 0L;
	/*
	 * for simplification we save the billnumber with rksv received
	 */
	@Column(name = "rksvbillnumber", nullable = true)
	private Long						rksvbillnumber	= 0L;	
	
	
	// Hibernate needs this no-argument constructor to create instances when it loads rows.
	public TableHeaderArchiveImpl() {
	}

	// Builds a new TableHeaderImpl from the archived fields; the archive itself is not changed.
	// Pager number and RKSV bill number are not passed to the result.
	@Override
	public TableHeader getTableHeader() {
		
		final TableHeaderImpl	result = new TableHeaderImpl();
		
		// id is the id of the header that was archived, not the generated archive key, which goes
		// to setArchiveParentId below.
		result.setId(id);
		result.setOrganizationId(organizationId);
		result.setType(type);
		result.setTableNumber(tableNumber);
		result.setTableNumberAlias(tableNumberAlias);
		result.setFloatingGuestCheckNumber(floatingGuestCheckNumber);
		result.setBookDate(bookDate);
		result.setDocumentDate(documentDate);
		result.setDocumentNumber(documentNumber);
		// billNumber is passed as the raw Integer, so a null column reaches the result as null
		// rather than the 0 that getBillNumber returns.
		result.setBillnumber(billNumber);
		result.setAccountingType(accountingtype);
		result.setWaiter(waiter);
		result.setWaiterTeam(waiterteam);
		//
		ArrayList<TableData>	data = new ArrayList<TableData>();
		// Reads the field directly instead of calling getData, so no query runs; a null list gives
		// the result an empty list.
		if (this.data != null)
			for (TableDataArchive tda : this.data) {
				// Each archived line converts itself, so the result's lines are new objects, not
				// the archive rows.
				data.add(tda.getTableData());
			}
		result.setData(data);
		//
		result.setCardId(cardId);
		result.setDescription(description);
		result.setDebitor(debitor);
		result.setDeliveryReceipt(deliveryReceipt);
		result.setCollectiveInvoice(collectiveInvoice);
		result.setCollectiveInvoiceDebitor(collectiveInvoiceDebitor);
		result.setParentId(parentId);
		// Passing the archive key lets the rebuilt header point back to the archive row it came
		// from.
		result.setArchiveParentId(tableheaderarchive_id);
		result.setTan(tan);
		result.setDebitorText(debitorText);
		result.setReservation(reservation);
		result.setZCount(zCount);
		result.setNumberOfAdults(numberOfAdults);
		result.setNumberOfKids(numberOfKids);
		result.setNumberOfInfants(numberOfInfants);
		result.setPrinted(printed);
		// setPrintTime runs after setPrinted, so the archived print time is the last value handed
		// to the result.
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
		//
		return result;
		
	}
	
	@Override
	public Date getPrintTime() {
		// Returns a copy so callers cannot change the stored date; the setter below stores the
		// given reference without copying.
		return (printTime == null ? null : new Date(printTime.getTime()));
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
		
		// Setting printed to true always stamps the current time and overwrites any earlier print
		// time; setting it to false leaves the print time as it was.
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
	
	// Takes a Long that is unboxed into the long field, so passing null throws a
	// NullPointerException.
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public long getTableHeaderArchiveId() {
		return tableheaderarchive_id;
	}
	
	// Sets the generated primary key, which Hibernate normally assigns on insert.
	public void setTableHeaderArchiveId(long id) {
		this.tableheaderarchive_id = id;
	}

	@Override
	public Organization getOrganization() {
		// The organization is resolved again from its id on each call; only the id is stored in
		// this entity.
		return OrganizationProxy.getOrganization(organizationId);
	}

	public void setOrganization(Organization organization) {
		// Only the id is kept; a null organization throws a NullPointerException here.
		this.organizationId = organization.getId();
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
		// Returns a copy; together with the copy made in setBookDate, no caller shares the stored
		// date.
		return (bookDate == null) ? null : new Date(bookDate.getTime());
	}

	@Override
	public void setBookDate(Date bookDate) {
		// Copies the incoming date so later changes to the caller's object do not change the
		// archive.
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
		// The waiter association is read-only, so waiterId is the value Hibernate writes; it is
		// set from the object, or cleared when the waiter is null.
		this.waiterId = ((waiter != null) ? Integer.valueOf(waiter.getId()) : null);
		this.waiter   = waiter;
	}

	@Override
	public WaiterTeam getWaiterTeam() {
		return waiterteam;
	}

	@Override
	public void setWaiterTeam(WaiterTeam waiterteam) {
		// Same pairing as for the waiter: waiterTeamId is the value that reaches the column.
		this.waiterTeamId = ((waiterteam != null) ? Integer.valueOf(waiterteam.getId()) : null);
		this.waiterteam   = waiterteam;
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

	// Replaces the held list without a query; getData(appctx) and the lookups below use this list
	// from then on.
	public void setData(List<TableDataArchive> data) {
		this.data = data;
	}

	@Override
	public Long getCoverCharge() {
		return coverCharge;
	}

	@Override
	public void setcoverCharge(Long coverCharge) {
		// The lower-case name is kept because it is the name this class overrides.
		this.coverCharge = coverCharge;
	}
	
	@Override
	public TableDataArchive[] getDataFromDB(final ApplicationContext appctx) {
		
		// Always runs the query and replaces any list already held. The organization filter comes
		// from appctx, not from this row's organizationId, so a context for another organization
		// returns no lines.
		this.data = appctx.getPersistencySession().createQuery("from TableDataArchive where organization_id = :organizationId and tableheaderarchive_id = :tableheaderarchiveid")
			.setParameter("organizationId",     appctx.getOrganization().getId())
			.setParameter("tableheaderarchiveid", this.getTableHeaderArchiveId())
			.setCacheable(false)
			.setCacheMode(CacheMode.NORMAL)
			.list();

		// Guards against a null list from the query so the conversion below cannot fail.
		if (data == null)
			return null;

		return data.toArray(new TableDataArchive[data.size()]);
	}
	
	@Override
	public TableDataArchive[] getData(final ApplicationContext appctx) {
		// Queries only when no list is held yet; a list loaded by the mapping or given through
		// setData is reused as is.
		if (this.data == null) {
			this.data = appctx.getPersistencySession().createQuery("from TableDataArchive where organization_id = :organizationId and tableheaderarchive_id = :tableheaderarchiveid")
				.setParameter("organizationId",     appctx.getOrganization().getId())
				.setParameter("tableheaderarchiveid", this.getTableHeaderArchiveId())
				.setCacheable(false)
				.setCacheMode(CacheMode.NORMAL)
				.list();
		}
		
		if (this.data == null) return null;
		
		return data.toArray(new TableDataArchive[data.size()]);
	}

	@Override
	public TableDataArchive getData(long id) {
		// Needs the lines to be loaded already; returns null both when no list is held and when no
		// line has this id.
		if (this.data == null) return null;

		for (TableDataArchive td : this.data)
			if (td.getId() == id) return td;

		return null;
	}

	@Override
	public TableDataArchive[] getRefData(long refid) {
		// Returns null when no list is held but an empty array when lines are loaded and none
		// refer to refid, so callers can tell the two cases apart.
		if (this.data == null) return null;

		final ArrayList<TableDataArchive> result = new ArrayList<TableDataArchive>();

		// Lines without a reference id are skipped, which also keeps the unboxing of
		// getReferenceId from failing on null.
		for (TableDataArchive td : this.data)
			if (td.getReferenceId() != null && td.getReferenceId() == refid) result.add(td);

		return result.toArray(new TableDataArchive[result.size()]);
	}

	@Override
	public long getCount(final ApplicationContext appctx, final long id) {

		long result = 0;
		
		final TableDataArchive[] data = this.getData(appctx);
		
		// A line whose own id matches is only added and never checked as a cancel; a referencing
		// line is subtracted only when its finance type is a cancel or direct cancel, and other
		// referencing lines are ignored.
		if (data != null)
			for (TableDataArchive td : data) {
				// count items with id == id
				if (td.getId() == id)
					result += td.getCount();
				else
					// cancel lines
					if (td.getReferenceId() != null && td.getReferenceId() == id)
						if (td.getFinanceType().isDirectCancel() || td.getFinanceType().isCancel()) result -= td.getCount();
			}
		return result;
	}

	@Override
	public FloatingGuestCheckNumber getFloatingGuestCheckNumber() {
		return floatingGuestCheckNumber;
	}

	@Override
	public void setFloatingGuestCheckNumber(FloatingGuestCheckNumber flnumber) {
		// The argument must not be null: getId is called without a check, and the id column is a
		// non-null int.
		this.floatingGuestCheckNumberId = flnumber.getId();
		this.floatingGuestCheckNumber   = flnumber;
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
		// Keeps debitorId, the written column, in step with the read-only association; null clears
		// both.
		this.debitorId = ((debitor != null) ? Integer.valueOf(debitor.getId()) : null);
		this.debitor   = debitor;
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

	@Override
	public void setCollectiveInvoiceDebitor(Debitor collectiveInvoiceDebitor) {
		// Null clears both.
		this.collectiveInvoiceDebitorId = ((collectiveInvoiceDebitor != null) ? Integer.valueOf(collectiveInvoiceDebitor.getId()) : null);
		this.collectiveInvoiceDebitor = collectiveInvoiceDebitor;
	}

	@Override
	public String toString() {
		// Calls getOrganization twice, resolving through the proxy each time; when it yields null
		// the organization is shown as 0.
		return MessageFormat.format("TableHeaderArchive (tabeleheaderarchive_id={0}, id={1}, orgId={2})", this.getTableHeaderArchiveId(), this.getId(), (this.getOrganization() != null ? this.getOrganization().getId() : 0));
	}	
		
	@Override
	public Long getParentId() {
		return parentId;
	}

	@Override
	public void setParentId(Long id) {
		// Stored as a nullable Long, so null means no parent is set.
		this.parentId = id;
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
		return (documentDate == null) ? null : new Date(documentDate.getTime());
	}

	@Override
	public void setDocumentDate(Date documentDate) {
		// Copies in both directions, like the book date, so the stored date is never shared with
		// callers.
		this.documentDate = (documentDate == null) ? null : new Date(documentDate.getTime());
	}

	@Override
	public Reservation getReservation() {
		return this.reservation;
	}

	@Override
	public void setReservation(Reservation reservation) {
		// reservationId is the value that reaches the column; the association above only reads it.
		this.reservationId = reservation != null ? Integer.valueOf(reservation.getId()) : null;
		this.reservation = reservation;
	}

	@Override
	public int getZCount() {
		return zCount;
	}

	@Override
	public void setZCount(int zCount) {
		// Stored as a non-null int column, so 0 is the value held when nothing was set.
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
		// billNumber has no setter in this class and is filled only from its nullable column; a
		// null column becomes 0 here.
		if (billNumber == null) return 0; // zero unused
		return billNumber;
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
		this.pagerNumber = pagerNumber;
	}

	@Override
	public String getRKSVdata() {
		return rksvdata;
	}
	
	@Override
	public void setRKSVdata(String rksvdata) {
		this.rksvdata = rksvdata;
	}

	@Override
	public Long getRKSVsum() {
		// Returns the stored Long as is, so a null column read from the database comes back null
		// despite the 0L default.
		return rksvSum;
	}

	@Override
	public void setRKSVsum(Long rksvSum) {
		this.rksvSum = rksvSum;
	}

	@Override
	public Long getRKSVbillnumber() {
		// Bill number from the RKSV data; getTableHeader does not pass it on, so it exists only on
		// the archive row.
		return rksvbillnumber;
	}

	@Override
	public void setRKSVbillnumber(Long rksvbillnumber) {
		this.rksvbillnumber = rksvbillnumber;
	}	
}
