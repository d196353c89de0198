/*
 * Stores a voucher record in the VouchersLocal table and exposes it through the VoucherLocal
 * interface. The related debitor and financial service provider are each held twice: as a plain id
 * column that is written to the database, and as a lazy association that is only read. Because of
 * this, the setters assign both together. Sales articles hang off a many-to-many join table and
 * may appear more than once in the list. The two counting methods group that list by article
 * number or by name.
 */
package amadeus.branch.voucher.impl;

import amadeus.branch.Debitor;
import amadeus.branch.FinancialServiceProvider;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.branch.impl.DebitorImpl;
import amadeus.branch.impl.FinancialServiceProviderImpl;
import amadeus.branch.voucher.VoucherLocal;
import amadeus.branch.voucher.VoucherType;
import amadeus.common.impl.AbstractDomainObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;

@Entity(name = "VoucherLocal")
@Table(name = "VouchersLocal")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class VoucherLocalImpl extends AbstractDomainObject implements VoucherLocal {

  private static final long serialVersionUID = 1L;

  /**
   * Holds the key actually written to debitor_id. The association below maps the same column
   * read-only, so changing only the association would leave the stored row unchanged.
   */
  @Column(name = "debitor_id", nullable = true)
  private Integer debitorId;

  /**
   * Joined on the pair debitor_id and organization_id, both marked insertable and updatable false,
   * so Hibernate loads the debitor from the stored key but never writes through this field.
   */
  @ManyToOne(fetch = FetchType.LAZY, targetEntity = DebitorImpl.class, optional = true)
  @JoinColumns({@JoinColumn(name = "debitor_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  Debitor debitor;

  @Column(name = "financialserviceprovider_id", nullable = false)
  private Integer fspId;

  /**
   * Same read-only pattern as the debitor: the written key is fspId, and
   * setFinancialServiceProvider keeps it in step with this field.
   */
  @ManyToOne(fetch = FetchType.LAZY, targetEntity = FinancialServiceProviderImpl.class, optional = true)
  @JoinColumns({@JoinColumn(name = "financialserviceprovider_id", referencedColumnName = "id", insertable = false, updatable = false), @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  FinancialServiceProvider fsp = null;

  @Column(name = "qrcode", nullable = true)
  String qrCode;

  @Enumerated(EnumType.STRING)
  @Column(name = "type")
  private VoucherType type = VoucherType.VALUE;

  /**
   * Both amounts default to 0 rather than null, so a new voucher reads as zero until they are set.
   */
  @Column(name = "negative_amount")
  private Long negative_amount = 0L;

  @Column(name = "start_amount")
  private Long start_amount = 0L;

  /**
   * The cascade includes PERSIST and MERGE, so persisting or merging a voucher also applies to its
   * linked sales articles; removing a voucher only removes the join rows.
   */
  @ManyToMany(targetEntity = SalesArticleImpl.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.LAZY)
  @JoinTable(name = "Vouchers_SalesArticles", joinColumns = {@JoinColumn(name = "vouchers_id"), @JoinColumn(name = "organization2_id")}, inverseJoinColumns = {@JoinColumn(name = "salesarticles_id"), @JoinColumn(name = "organization1_id")})
  private Collection<SalesArticle> articles = new ArrayList<>();

  public VoucherLocalImpl() {

  }

  @Override
  public void setDebitor(Debitor debitor) {
    // A null debitor also clears the stored key, which is allowed because the column is nullable.
    // Setting both fields keeps the written column and the association consistent.
    this.debitorId = debitor != null ? debitor.getId() : null;
    this.debitor = debitor;
  }

  @Override
  public Debitor getDebitor() {
    return debitor;
  }

  /**
   * Defaults to the moment the object is constructed. setCreated is private, so there is no public
   * way to change it.
   */
  @Column(name = "created", nullable = false)
  private Date created = new Date();

  @Column(name = "validUntil")
  private Date validUntil;

  @Override
  public String getQrCode() {
    return qrCode;
  }

  public void setQrCode(String code) {
    this.qrCode = code;
  }

  @Override
  public Collection<SalesArticle> getArticles() {
    return articles;
  }

  /**
   * Does nothing when the list is null or lacks the article. Otherwise Collection.remove drops a
   * single matching entry by equals, so a duplicated article keeps its other copies.
   */
  public void removeArticles(SalesArticle code) {
    if (articles == null) {
      return;
    }
    if (articles.contains(code)) {
      articles.remove(code);
    }
  }

  /**
   * Recreates the list if it was null, then appends without a duplicate check, so adding the same
   * article twice counts it twice in the count maps.
   */
  public void addArticles(SalesArticle code) {
    if (articles == null) {
      articles = new ArrayList<>();
    }
    articles.add(code);
  }

  @Override
  public VoucherType getVoucherType() {
    return this.type;
  }

  @Override
  public void setVoucherType(VoucherType type) {
    this.type = type;
  }

  @Override
  public Long getNegative_amount() {
    return negative_amount;
  }

  public void setNegative_amount(Long negative_amount) {
    this.negative_amount = negative_amount;
  }

  @Override
  public Long getStart_amount() {
    return start_amount;
  }

  public void setStart_amount(Long start_amount) {
    this.start_amount = start_amount;
  }

  @Override
  public FinancialServiceProvider getFinancialServiceProvider() {
    // Reading the provider also refreshes fspId from it, so the key column follows whatever
    // provider the field holds at that moment.
    this.fspId = fsp != null ? fsp.getId() : null;
    return fsp;
  }

  public void setFinancialServiceProvider(FinancialServiceProvider fsp) {
    this.fspId = fsp != null ? fsp.getId() : null;
    this.fsp = fsp;
  }

  @Override
  public Date getCreated() {
    return created;
  }

  private void setCreated(Date date) {
    this.created = date;
  }

  @Override
  public Date getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Date validUntil) {
    this.validUntil = validUntil;
  }

  /** Counts the articles per article number; null if there are no articles. */
  @Override
  public Map<Integer, Integer> getArticlesWithCount() {
    HashMap<Integer, Integer> ret = new HashMap<>();
    if (articles == null || articles.size() == 0)
      return null;
    else {
      for (SalesArticle a : articles) {
        // Integer is immutable, so the incremented value must be put back into the map. For
        // articles numbered 5, 5 and 7, the result is {5=2, 7=1}.
        if (ret.containsKey(a.getNumber())) {
          Integer x = ret.get(a.getNumber());
          x++;
          ret.put(a.getNumber(), x);
        } else {
          int x = 1;
          ret.put(a.getNumber(), x);
        }
      }
    }
    return ret;
  }

  /**
   * Groups the same way as getArticlesWithCount but by name, so articles with different numbers
   * and the same name share one entry. Also returns null, not an empty map, when there are no
   * articles.
   */
  public Map<String, Integer> getArticlesNameWithCount() {
    HashMap<String, Integer> ret = new HashMap<>();
    if (articles == null || articles.size() == 0)
      return null;
    else {
      for (SalesArticle a : articles) {
        if (ret.containsKey(a.getName())) {
          Integer x = ret.get(a.getName());
          x++;
          ret.put(a.getName(), x);
        } else {
          int x = 1;
          ret.put(a.getName(), x);
        }
      }
    }
    return ret;
  }

}
