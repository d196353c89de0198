/*
 * Maps an article sale taken over from another system as its own row, keyed by id and
 * organization, with the count, amount, price per unit and lookups it was booked with. Lookups are
 * written through setters that keep each nullable id column and its read-only association in step,
 * and passing null clears the column. Unlike the article classes, it keeps its own key and version
 * fields instead of inheriting them.
 */
package amadeus.branch.article.impl;

import amadeus.branch.FinanceType;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.MecCode;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SalesArticleTransfer;
import amadeus.branch.article.Vat;
import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.common.Organization;
import amadeus.common.impl.AmadeusPK;
import amadeus.common.impl.OrganizationProxy;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

/**
 * An article sale handed over from another system (source system and id), with the article data
 * it was booked with. Each slot pairs a writable id column with a read-only association.
 */
@Entity(name = "SalesArticleTransfer")
@Table(name = "SalesArticleTransfers")
public class SalesArticleTransferImpl implements SalesArticleTransfer {

  private static final long serialVersionUID = 1L;

  /**
   * Holds both the id and the organization id; getId, setId, getOrganization and setOrganization
   * all read or write this one object.
   */
  @Id
  private AmadeusPK pk = new AmadeusPK();

  /**
   * JPA optimistic locking: Hibernate raises the version on each update and rejects an update made
   * from a stale copy.
   */
  @Version
  @Column(name = "version")
  private int version;

  @Column(name = "number")
  private int number;

  /**
   * New transfers start active; the flag is stored as Y or N.
   */
  @Type(type = "yes_no")
  @Column(name = "is_active", length = 1)
  private boolean active = true;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "datetime")
  private Date dateTime;

  /**
   * Nullable, so a transfer can be kept without a linked article; the association below is
   * read-only on the same column plus organization_id.
   */
  @Column(name = "article_id", nullable = true)
  private Integer articleId;

  @ManyToOne(fetch = FetchType.LAZY, targetEntity = SalesArticleImpl.class)
  @JoinColumns({@JoinColumn(name = "article_id", referencedColumnName = "id", insertable = false, updatable = false),
                @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private SalesArticle article;

  /**
   * Stored in its own column, so the name stays on the transfer independently of article_id.
   */
  @Column(name = "articlename")
  private String articleName;

  @Column(name = "count")
  private int count;

  @Column(name = "amount")
  private long amount;

  @Column(name = "priceperunit")
  private long pricePerUnit;

  /**
   * VAT, detail category, MEC code and finance type each pair a nullable id column with a
   * read-only association, as the article does.
   */
  @Column(name = "vat_id", nullable = true)
  private Integer vatId;

  @ManyToOne(fetch = FetchType.LAZY, targetEntity = VatImpl.class)
  @JoinColumns({@JoinColumn(name = "vat_id", referencedColumnName = "id", insertable = false, updatable = false),
                @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private Vat vat;

  @Column(name = "detailcategory_id", nullable = true)
  private Integer detailCategoryId;

  @ManyToOne(fetch = FetchType.LAZY, targetEntity = DetailCategoryImpl.class)
  @JoinColumns({@JoinColumn(name = "detailcategory_id", referencedColumnName = "id", insertable = false, updatable = false),
                @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private DetailCategory detailCategory;

  @Column(name = "meccode_id", nullable = true)
  private Integer mecCodeId;

  @ManyToOne(fetch = FetchType.LAZY, targetEntity = MecCodeImpl.class)
  @JoinColumns({@JoinColumn(name = "meccode_id", referencedColumnName = "id", insertable = false, updatable = false),
                @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private MecCode mecCode;

  @Column(name = "financetype_id", nullable = true)
  private Integer financeTypeId;

  @ManyToOne(fetch = FetchType.LAZY, targetEntity = FinanceTypeImpl.class)
  @JoinColumns({@JoinColumn(name = "financetype_id", referencedColumnName = "id", insertable = false, updatable = false),
                @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private FinanceType financeType;

  /**
   * Together with source_id, this records where the sale came from in the other system.
   */
  @Column(name = "source_system")
  private String sourceSystem;

  @Column(name = "source_id")
  private String sourceId;

  @Transient
  public int getId() {
    // Reads the id part of the composite key.
    return pk.getId();
  }

  public void setId(final int id) {
    pk.setAmadeusId(id);
  }

  @Transient
  public Organization getOrganization() {
    // Only the organization id is stored; the organization is obtained from it on each call.
    return OrganizationProxy.getOrganization(pk.getAmadeusOrganizationId());
  }

  public void setOrganization(final Organization organization) {
    // The organization must not be null; its id goes into the key.
    pk.setAmadeusOrganizationId(organization.getId());
  }

  public SalesArticle getArticle() {
    return article;
  }

  public void setArticle(final SalesArticle article) {
    // Passing null clears article_id as well as the association.
    this.articleId = (article != null) ? article.getId() : null;
    this.article = article;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(final boolean active) {
    this.active = active;
  }

  public int getNumber() {
    return number;
  }

  public void setNumber(final int number) {
    this.number = number;
  }

  public Date getDateTime() {
    return dateTime;
  }

  public void setDateTime(final Date dateTime) {
    this.dateTime = dateTime;
  }

  public String getArticleName() {
    return articleName;
  }

  public void setArticleName(final String articleName) {
    this.articleName = articleName;
  }

  public int getCount() {
    return count;
  }

  public void setCount(final int count) {
    this.count = count;
  }

  public long getAmount() {
    return amount;
  }

  public void setAmount(final long amount) {
    this.amount = amount;
  }

  public long getPricePerUnit() {
    return pricePerUnit;
  }

  public void setPricePerUnit(final long pricePerUnit) {
    this.pricePerUnit = pricePerUnit;
  }

  public Vat getVat() {
    return vat;
  }

  public void setVat(final Vat vat) {
    // Same pattern as setArticle: a null VAT clears vat_id.
    this.vatId = (vat != null) ? vat.getId() : null;
    this.vat = vat;
  }

  public DetailCategory getDetailCategory() {
    return detailCategory;
  }

  public void setDetailCategory(final DetailCategory detailCategory) {
    // A null detail category clears detailcategory_id; this differs from the article, where a null
    // detail category is not accepted.
    this.detailCategoryId = (detailCategory != null) ? detailCategory.getId() : null;
    this.detailCategory = detailCategory;
  }

  public MecCode getMecCode() {
    return mecCode;
  }

  public void setMecCode(final MecCode mecCode) {
    // A null MEC code stores null, where the article stores 0 for no main code.
    this.mecCodeId = (mecCode != null) ? mecCode.getId() : null;
    this.mecCode = mecCode;
  }

  public FinanceType getFinanceType() {
    return financeType;
  }

  public void setFinanceType(final FinanceType financeType) {
    // A null finance type clears financetype_id.
    this.financeTypeId = (financeType != null) ? financeType.getId() : null;
    this.financeType = financeType;
  }

  public String getSourceSystem() {
    return sourceSystem;
  }

  public void setSourceSystem(final String sourceSystem) {
    this.sourceSystem = sourceSystem;
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(final String sourceId) {
    this.sourceId = sourceId;
  }
}
