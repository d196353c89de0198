/*
 * Records one voucher booking as its own row, keyed by a generated id that is unique together with
 * organization_id and guarded by a version column. The voucher, finance type and sales article are
 * each stored as a plain id column beside a read-only lazy association over that id and
 * organization_id. Each setter therefore writes the id and the object together. The organization
 * is kept only as an id and looked up on demand.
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

@Entity(name = "VoucherTransaction")
@Table(name = "VoucherTransactions", uniqueConstraints = {@UniqueConstraint(columnNames = { "id", "organization_id" })})
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class VoucherTransactionImpl implements VoucherTransaction {

  private static final long serialVersionUID = 1L;

  public VoucherTransactionImpl() {}

  // Hibernate increments this on every update and rejects an update whose version no longer
  // matches the row, so two sessions changing the same transaction cannot both succeed.
  @Version
  @Column(name = "version")
  private int version;

  // Starts at 0 and is replaced by the generated value when the row is persisted. AUTO leaves the
  // choice of generator to the persistence provider.
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  @Column(name = "id", nullable = false)
  private Long id = 0L;

  @Column(name = "organization_id", nullable = false)
  private Integer organizationId;

  @Column(name = "bookdatetime")
  private Date bookDateTime;

  // As a primitive int, an unset voucher is stored as 0, not null. The association below cannot
  // write this column, so only setVoucher changes it.
  @Column(name = "voucher_id", nullable = false)
  private int voucherId;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = VoucherLocalImpl.class)
  @JoinColumns({@JoinColumn(name = "voucher_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private VoucherLocal       voucher      = null;

  @Column(name = "financetype_id", nullable = false)
  private int financeTypeId;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = FinanceTypeImpl.class)
  @JoinColumns({@JoinColumn(name = "financetype_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private FinanceType financeType = null;

  @Column(name = "salesarticle_id", nullable = true)
  private Integer salesarticleId;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = SalesArticleImpl.class)
  @JoinColumns({@JoinColumn(name = "salesarticle_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private SalesArticle       article      = null;

  @Column(name = "count")
  private int                count;

  @Column(name = "balance")
  private long               balance;

  // Primitive longs default to 0, so these columns are written as 0 rather than null unless set.
  @Column(name = "tabledata_id", nullable = true)
  private long               tabledataId;

  @Column(name = "tableheader_id", nullable = true)
  private long               tableHeaderId;

  @Column(name = "zcount")
  private int zcount;
  
  @Column(name = "businessdate", nullable = true)
  private Date businessDate;

  @Override
  public SalesArticle getArticle() {
    return article;
  }

  @Override
  public int getCount() {
    return count;
  }

  public void setArticle(SalesArticle article) {
    // A null article stores key 0 and clears the association. setFinanceType and setVoucher use
    // the same 0 fallback.
    this.salesarticleId = article != null ? article.getId() : 0;
    this.article = article;
  }

  @Override
  public FinanceType getFinanceType() {
    return financeType;
  }

  public void setFinanceType(FinanceType financeType) {
    this.financeTypeId = financeType != null ? financeType.getId() : 0;
    this.financeType = financeType;
  }

  @Override
  public long getBalance() {
    return balance;
  }

  public void setBalance(long balance) {
    this.balance = balance;
  }

  public void setOrganization(Organization organization) {
    // Only the id is kept, not the object. Passing null throws a NullPointerException because
    // getId is called directly.
    this.organizationId = organization.getId();
  }

  @Override
  public Organization getOrganization() {
    // Resolves the organization through OrganizationProxy on every call from the stored id, so it
    // reflects whatever setOrganization or setOrganizationId last assigned.
    return OrganizationProxy.getOrganization(organizationId);
  }

  @Override
  public void setOrganizationId(int orgid) {
    this.organizationId = orgid;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public void setId(long id) {
    this.id = id;
  }

  @Override
  public VoucherLocal getVoucher() {
    return this.voucher;
  }

  public void setVoucher(VoucherLocal voucher) {
    // A null voucher stores 0. Because the association's join columns are not writable, voucherId
    // alone decides what is saved.
    this.voucherId = voucher != null ? voucher.getId() : 0;
    this.voucher = voucher;
  }

  public Date getBookDateTime() {
    return this.bookDateTime;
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
