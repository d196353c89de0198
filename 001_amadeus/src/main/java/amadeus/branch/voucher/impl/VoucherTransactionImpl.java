/*
 * Maps one voucher booking to a row of the VoucherTransactions table, scoped to an organization.
 * The voucher, finance type and sales article relations are each held twice: as a plain id column
 * that Hibernate writes, and as a lazy association that only reads, joined on that id plus
 * organization_id. The object setters keep the two in step by copying the referenced object's id
 * into the column field, so callers should use those setters rather than set the ids apart. The
 * organization is stored only as its id and is looked up again through OrganizationProxy on each
 * read.
 */
package amadeus.branch.voucher.impl;

import amadeus.branch.FinanceType;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.branch.voucher.VoucherLocal;
import amadeus.branch.voucher.VoucherTransaction;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

/**
 * HQL queries refer to the entity by the name "VoucherTransaction". The second-level cache is
 * non-strict read-write. Proxy(lazy=false) makes a load return a real instance rather than a
 * proxy.
 */
@Entity(name="VoucherTransaction")
@Table(name="VoucherTransactions", uniqueConstraints=@UniqueConstraint(columnNames={"id","organization_id"}))
@Cache(usage=CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy=false)
public class VoucherTransactionImpl implements VoucherTransaction {

	private static final long serialVersionUID = 1;

	// Hibernate raises this on each update and rejects an update made from a stale copy.
	@Version
	@Column(name="version")
	private int 			version;
	
	// Starts at 0L, so getId can unbox safely before an id is generated or set.
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="id", nullable=false)
	private Long id = 0L;

	// The only field that writes organization_id, which every association join below also uses.
	@Column(name = "organization_id", nullable = false)
    private Integer organizationId;
	
	@Column(name="bookdatetime")
	private Date			bookDateTime;

	// This column is the one written; the voucher association maps the same column but only reads
	// it.
	@Column(name="voucher_id", nullable=false)
	private int voucherId;
	@ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity=VoucherLocalImpl.class)
	@JoinColumns({
		// insertable and updatable are false because voucherId already owns this column, and
		// Hibernate allows only one writable mapping per column.
		@JoinColumn(name = "voucher_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
	private VoucherLocal voucher = null;

	@Column(name="financetype_id", nullable=false)
	private int financeTypeId;
	@ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity=FinanceTypeImpl.class)
	@JoinColumns({
		@JoinColumn(name = "financetype_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
	private FinanceType financeType = null;
	
	// A nullable Integer, but setArticle(null) stores 0 here, not SQL NULL.
	@Column(name="salesarticle_id", nullable=true)
	private Integer salesarticleId;
	@ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity=SalesArticleImpl.class)
	@JoinColumns({
		@JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable = false, updatable = false),
		@JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
	private SalesArticle article = null;
	
	@Column(name="count")
	private int count;
	
	@Column(name="balance")
	private long balance;

	@Column(name = "tabledata_id", nullable = true)
	private long tabledataId;

	@Column(name = "tableheader_id", nullable = true)
	private long tableHeaderId;
	
	@Column(name = "zcount")
	private int zcount;

	@Column(name = "businessdate")
	private Date businessDate;

	@Override
	public SalesArticle getArticle() {
		return this.article;
	}

	@Override
	public int getCount() {
		return this.count;
	}
	
	public void setArticle(SalesArticle article) {
		// Passing null clears the association and writes id 0.
		this.salesarticleId = (article != null ? article.getId() : 0);
		this.article = article;
	}

	@Override
	public FinanceType getFinanceType() {
		return financeType;
	}

	public void setFinanceType(FinanceType financeType) {
		// Same pattern as setArticle: null stores 0 in financetype_id.
		this.financeTypeId = (financeType != null ? financeType.getId() : 0);
		this.financeType = financeType;
	}

	@Override
	public long getBalance() {
		return this.balance;
	}
	
	public void setBalance(long balance) {
		this.balance = balance;
	}
	
	public void setOrganization(Organization organization) {
	    // Only the id is kept; a null organization throws a NullPointerException here.
	    this.organizationId = organization.getId();
	}

	@Override
	public Organization getOrganization() {
		// Resolved from the stored id on every call; this object keeps no reference to the
		// organization.
		return OrganizationProxy.getOrganization(organizationId);
	}

    @Override
    public void setOrganizationId(int orgid) {
        this.organizationId = orgid;
    }

	@Override
	public long getId() {
		return this.id.longValue();
	}

	@Override
	public void setId(long id) {
		this.id = id;
		
	}
	
	@Override
	public VoucherLocal getVoucher() {
		return voucher;
	}

	public void setVoucher(VoucherLocal voucher) {
		// Keeps voucher_id in step with the association; null stores 0.
		this.voucherId = (voucher != null ? voucher.getId() : 0);
		this.voucher = voucher;
	}

	public Date getBookDateTime() {
		return bookDateTime;
	}

	public void setBookDateTime(Date bookDateTime) {
		this.bookDateTime = bookDateTime;
	}

	public long getTabledataId() {
		return tabledataId;
	}

	public void setTabledataId(long tabledataId) {
		this.tabledataId = tabledataId;
	}

	public long getTableHeaderId() {
		return tableHeaderId;
	}

	public void setTableHeaderId(long tableHeaderId) {
		this.tableHeaderId = tableHeaderId;
	}

	public int getZcount() {
		return zcount;
	}

	public void setZcount(int zcount) {
		this.zcount = zcount;
	}

	public Date getBusinessDate() {
		return businessDate;
	}

	public void setBusinessDate(Date businessDate) {
		this.businessDate = businessDate;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
}
