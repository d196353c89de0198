/*
 * Hibernate/JPA entity for one row of the TableData table: a booked line under a table header that
 * is either an article sale or a pure money (finance) movement. Each association is stored twice:
 * a plain id column that Hibernate writes, and a read-only object mapped over that same column
 * plus organization_id. Each setter therefore keeps the id and the object in step. The signature
 * methods build an underscore-joined string from ids and amounts, and isFinance decides which
 * fields go into it; getCalculatedSignature then hashes that string with MD5. A static initializer
 * registers a save interceptor for finance extended info when the class is initialized.
 */
package amadeus.branch.booking.impl;

import static javax.persistence.FetchType.EAGER;
import static javax.persistence.FetchType.LAZY;
import static javax.persistence.GenerationType.AUTO;

import amadeus.branch.FinanceType;
import amadeus.branch.MenuCard;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.CourseDefinitionEntry;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.SalesArticle;
import amadeus.branch.article.SortOrder;
import amadeus.branch.article.Vat;
import amadeus.branch.article.impl.CourseDefinitionEntryImpl;
import amadeus.branch.article.impl.PriceLevelImpl;
import amadeus.branch.article.impl.SalesArticleImpl;
import amadeus.branch.article.impl.SortOrderImpl;
import amadeus.branch.article.impl.VatImpl;
import amadeus.branch.article.rebate.RebateRule;
import amadeus.branch.article.rebate.impl.RebateRuleImpl;
import amadeus.branch.booking.TableData;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.booking.finance.impl.FinanceExtendedInfoImpl;
import amadeus.branch.booking.finance.impl.FinanceExtendedInfoOnSaveInterceptor;
import amadeus.branch.impl.FinanceTypeImpl;
import amadeus.branch.impl.MenuCardImpl;
import amadeus.branch.impl.SiteImpl;
import amadeus.branch.impl.TerminalImpl;
import amadeus.branch.impl.WaiterImpl;
import amadeus.branch.teams.WaiterTeam;
import amadeus.branch.teams.impl.WaiterTeamImpl;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;
import amadeus.crm.profile.NaturalPerson;
import amadeus.crm.profile.impl.NaturalPersonImpl;
import amadeus.persistency.AmadeusHibernateInterceptor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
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
 * This class represents the entry object for ticket booking (bon printing) or direct finance
 * handling, in both cases transferring money in some way.
 *
 */
@Entity(name = "TableData")
@Table(name = "TableData",
        uniqueConstraints = {@UniqueConstraint(columnNames = {"id", "organization_id"})})
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class TableDataImpl implements TableData, Cloneable {

  // Fixed serialization version for this entity class.
  private static final long serialVersionUID = 1L;

  // Optimistic lock counter that Hibernate checks and raises on every update. An update made from
  // an instance holding an older value is rejected, and that includes a clone, which copies the
  // same version number.
  @Version
  @Column(name = "version")
  private int version;

  // Shallow copy through Object.clone. Every field is copied by reference, including id, version
  // and any loaded association objects, so the copy shares those objects with the original. The
  // class implements Cloneable, so the catch branch that prints and returns null is not reached
  // from this class.
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException exc) {
      exc.printStackTrace();
      return null;
    }
  }

  // Primary key assigned by Hibernate's AUTO strategy. The field starts at 0 rather than null, so
  // getId always has a value to unbox to a primitive long.
  @Id
  @GeneratedValue(strategy = AUTO)
  @Column(name = "id", nullable = false)
  private Long id = 0l;
  public long getId() {
    return id;
  }
  public void setId(long id) {
    this.id = id;
  }

  // Owning organization. Every composite join below pairs the target's id with this column, so
  // related rows are looked up only inside the same organization. The column is not nullable, so
  // setOrganization or setOrganizationId has to run before the row is saved.
  @Column(name = "organization_id", nullable = false)
  private Integer organizationId;

  // Written column for the terminal; the terminal field below maps the same column read-only.
  @Column(name = "terminal_id", nullable = false)
  private Integer terminalId;
  // Unlike most associations here, this one is fetched eagerly together with the row. Both join
  // columns are insertable=false and updatable=false, so the database only sees terminal_id and
  // organization_id from the plain fields. Assigning this object without its id changes nothing on
  // save.
  @ManyToOne(fetch = EAGER, cascade = {}, targetEntity = TerminalImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "terminal_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private Terminal terminal = null;

  // Up to three optional rebate rules, each held as a nullable id column plus a lazily loaded
  // RebateRule joined on that id and organization_id.
  @Column(name = "rebate1_id")
  private Integer rebate1Id;
  @Column(name = "rebate2_id")
  private Integer rebate2Id;
  @Column(name = "rebate3_id")
  private Integer rebate3Id;

  @ManyToOne(fetch = LAZY, cascade = {}, targetEntity = RebateRuleImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "rebate1_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private RebateRule rebate1 = null;

  @ManyToOne(fetch = LAZY, cascade = {}, targetEntity = RebateRuleImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "rebate2_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private RebateRule rebate2 = null;

  @ManyToOne(fetch = LAZY, cascade = {}, targetEntity = RebateRuleImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "rebate3_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private RebateRule rebate3 = null;

  // Copies the rule's id into rebate1Id and keeps the object. A null argument clears both, so the
  // column is written as NULL; setRebate2 and setRebate3 below follow the same pattern.
  public void setRebate1(RebateRule rebate1) {
    if (rebate1 != null) {
      this.rebate1Id = rebate1.getId();

      this.rebate1 = rebate1;
    } else {
      this.rebate1Id = null;

      this.rebate1 = null;
    }
  }
  public RebateRule getRebate1() {
    return this.rebate1;
  }
  public void setRebate2(RebateRule rebate2) {
    if (rebate2 != null) {
      this.rebate2Id = rebate2.getId();

      this.rebate2 = rebate2;
    } else {
      this.rebate2Id = null;

      this.rebate2 = null;
    }
  }
  public RebateRule getRebate2() {
    return this.rebate2;
  }
  public void setRebate3(RebateRule rebate3) {
    if (rebate3 != null) {
      this.rebate3Id = rebate3.getId();

      this.rebate3 = rebate3;
    } else {
      this.rebate3Id = null;

      this.rebate3 = null;
    }
  }
  public RebateRule getRebate3() {
    return this.rebate3;
  }

  // Ten optional monitor terminals, a master and a slave for each of bon1 to bon5. Each is an id
  // column plus a lazy Terminal joined on that id and organization_id, just like the main
  // terminal.
  @Column(name = "monitor_bon1master_id", nullable = true)
  private Integer bon1MasterMonitorId;
  @ManyToOne(fetch = LAZY, targetEntity = TerminalImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "monitor_bon1master_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private Terminal bon1MasterMonitor = null;

  @Column(name = "monitor_bon1slave_id", nullable = true)
  private Integer bon1SlaveMonitorId;
  @ManyToOne(fetch = LAZY, targetEntity = TerminalImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "monitor_bon1slave_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private Terminal bon1SlaveMonitor = null;

  @Column(name = "monitor_bon2master_id", nullable = true)
  private Integer bon2MasterMonitorId;
  @ManyToOne(fetch = LAZY, targetEntity = TerminalImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "monitor_bon2master_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private Terminal bon2MasterMonitor = null;

  @Column(name = "monitor_bon2slave_id", nullable = true)
  private Integer bon2SlaveMonitorId;
  @ManyToOne(fetch = LAZY, targetEntity = TerminalImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "monitor_bon2slave_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private Terminal bon2SlaveMonitor = null;

  @Column(name = "monitor_bon3master_id", nullable = true)
  private Integer bon3MasterMonitorId;
  @ManyToOne(fetch = LAZY, targetEntity = TerminalImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "monitor_bon3master_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private Terminal bon3MasterMonitor = null;

  @Column(name = "monitor_bon3slave_id", nullable = true)
  private Integer bon3SlaveMonitorId;
  @ManyToOne(fetch = LAZY, targetEntity = TerminalImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "monitor_bon3slave_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private Terminal bon3SlaveMonitor = null;

  @Column(name = "monitor_bon4master_id", nullable = true)
  private Integer bon4MasterMonitorId;
  @ManyToOne(fetch = LAZY, targetEntity = TerminalImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "monitor_bon4master_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private Terminal bon4MasterMonitor = null;

  @Column(name = "monitor_bon4slave_id", nullable = true)
  private Integer bon4SlaveMonitorId;
  @ManyToOne(fetch = LAZY, targetEntity = TerminalImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "monitor_bon4slave_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private Terminal bon4SlaveMonitor = null;

  @Column(name = "monitor_bon5master_id", nullable = true)
  private Integer bon5MasterMonitorId;
  @ManyToOne(fetch = LAZY, targetEntity = TerminalImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "monitor_bon5master_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private Terminal bon5MasterMonitor = null;

  @Column(name = "monitor_bon5slave_id", nullable = true)
  private Integer bon5SlaveMonitorId;
  @ManyToOne(fetch = LAZY, targetEntity = TerminalImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "monitor_bon5slave_id", referencedColumnName = "id", insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)})
  private Terminal bon5SlaveMonitor = null;

  // Plain monitoring columns with no association behind them; their accessors store and return the
  // Date objects as given, without copying.
  @Column(name = "monitordatetime")
  private Date monitorDateTime;

  @Column(name = "monitoringstate")
  private String monitoringState;

  @Column(name = "monitoringstate_datetime")
  private Date monitoringStateDateTime;

  // Primitive long, so it cannot be null. Unlike every other join in this class, the join to
  // TableHeaderImpl uses only this column and not organization_id.
  @Column(name = "tableheader_id", nullable = false)
  private long tableHeaderId;

  @ManyToOne(fetch = LAZY, cascade = {},
             targetEntity = TableHeaderImpl.class)
  @JoinColumn(name = "tableheader_id", referencedColumnName = "id",
              insertable = false, updatable = false)
  private TableHeader tableHeader = null;

  @Column(name = "bookdatetime")
  private Date bookDateTime;

  // Quantity for the row. getDataForSignature(true) prefixes it to the signature data.
  @Column(name = "count")
  private long count;

  // Starts at Long.MIN_VALUE until setPricePerUnit runs. Because the column is not nullable, that
  // value is what gets stored if it is never set. For sales rows, getDataForSignature uses this
  // value as its last field.
  @Column(name = "price_per_unit", nullable = false)
  private long pricePerUnit = Long.MIN_VALUE;

  // Separate unit price kept for printing, starting at 0 and independent of pricePerUnit.
  @Column(name = "coursepriceprint")
  private long courseUnitPricePrint = 0l;

  // Money value used in place of pricePerUnit in the signature data of finance rows.
  @Column(name = "balance")
  private long balance;

  /** This is the persistence field for pricelevel. */
  @Column(name = "pricelevel_id", nullable = false)
  private Integer pricelevelId;

  /** This is the object representing pricelevel. */
  @ManyToOne(fetch = LAZY, cascade = {},
             targetEntity = PriceLevelImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "pricelevel_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private PriceLevelObject pricelevel = null;

  // When to print. The accessors copy the Date in both directions, so callers never hold the
  // stored instance.
  @Column(name = "print_at")
  private Date printAt;

  // Hibernate's yes_no type stores this boolean as a single 'Y' or 'N' character; the same applies
  // to every yes_no flag in this class.
  @org.hibernate.annotations.Type(type = "yes_no")
  @Column(name = "printed")
  private boolean printed;

  @org.hibernate.annotations.Type(type = "yes_no")
  @Column(name = "print_onhold")
  private boolean printOnHold;

  // Primitive int, so a cleared finance type is stored as 0 rather than NULL; setFinanceType
  // writes 0 for a null argument.
  @Column(name = "financetype_id", nullable = false)
  private int financeTypeId;

  @ManyToOne(fetch = LAZY, cascade = {},
             targetEntity = FinanceTypeImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "financetype_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id",
                                   referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private FinanceType financeType = null;

  // Optional second finance type. It is null until set, and setCaptiveSupplyfinanceType keeps this
  // id and the object null together. Finance rows append this id, or 0 when absent, to their
  // signature data.
  @Column(name = "captive_supply_fintype_id", nullable = true)
  private Integer captiveSupplyId = null;

  @ManyToOne(fetch = LAZY, cascade = {},
             targetEntity = FinanceTypeImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "captive_supply_fintype_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private FinanceType captiveSupplyfinanceType = null;

  // Article sold on this row. isFinance treats a missing article, or one with id 0, as a finance
  // row.
  @Column(name = "article_id", nullable = false)
  private Integer articleId;

  @ManyToOne(fetch = LAZY, cascade = {},
             targetEntity = SalesArticleImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "article_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private SalesArticle article = null;

  // Article name text stored on the row itself, independent of the article association.
  @Column(name = "articlename", nullable = true)
  private String articleName;

  // Written column for the menu card. setMenuCard reads the card's id, so it needs a non-null
  // card.
  @Column(name = "menucard_id", nullable = false)
  private Integer menuCardId;

  @ManyToOne(fetch = LAZY, targetEntity = MenuCardImpl.class)
  @JoinColumns({
               @JoinColumn(name = "menucard_id", referencedColumnName = "id",
                           insertable = false, updatable = false),
               @JoinColumn(name = "organization_id",
                           referencedColumnName = "organization_id",
                           insertable = false, updatable = false)
  })
  private MenuCard menuCard;

  // Site and situation below both map to SiteImpl, each through its own id column.
  @Column(name = "site_id", nullable = false)
  private Integer siteId;
  @ManyToOne(fetch = LAZY, targetEntity = SiteImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "site_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private Site site;

  @Column(name = "situation_id", nullable = false)
  private Integer situationId;
  @ManyToOne(fetch = LAZY, targetEntity = SiteImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "situation_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private Site situation;

  // Written column for the waiter. setWaiter writes 0 here when the waiter is cleared.
  @Column(name = "waiter_id", nullable = false)
  private Integer waiterId;

  @ManyToOne(fetch = LAZY, cascade = {}, targetEntity = WaiterImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "waiter_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private Waiter waiter = null;

  // Optional waiter team. setWaiterTeam writes null, not 0, when cleared.
  @Column(name = "waiterteam_id", nullable = true)
  private Integer waiterTeamId;

  @ManyToOne(fetch = LAZY, cascade = {}, targetEntity = WaiterTeamImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "waiterteam_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private WaiterTeam waiterteam = null;

  // Primitive int, so an absent waiter person reads as 0. setWaiter and setWaiterPerson also write
  // 0 when clearing.
  @Column(name = "waiterperson_id", nullable = false)
  private int waiterPersonId;

  @ManyToOne(fetch = LAZY, cascade = {}, targetEntity = NaturalPersonImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "waiterperson_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private NaturalPerson waiterPerson = null;

  // Starts at 0 rather than null, and setMasterWaiter writes 0 again when cleared. A row without a
  // master waiter therefore stores 0 in this nullable column.
  @Column(name = "masterwaiter_id", nullable = true)
  private Integer masterWaiterId = 0;

  @ManyToOne(fetch = LAZY, cascade = {}, targetEntity = WaiterImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "masterwaiter_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private Waiter masterWaiter = null;

  // Like masterWaiterId, this starts at 0 and returns to 0 when cleared.
  @Column(name = "masterwaiterperson_id", nullable = true)
  private Integer masterWaiterPersonId = 0;

  @ManyToOne(fetch = LAZY, cascade = {}, targetEntity = NaturalPersonImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "masterwaiterperson_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private NaturalPerson masterWaiterPerson = null;

  /** This is the persistence field for vat. */
  @Column(name = "vat_id", nullable = true)
  private Integer vatId;

  /** This is the object representing vat. */
  @ManyToOne(fetch = LAZY, cascade = {}, targetEntity = VatImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "vat_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private Vat vat = null;

  // Optional plain id with no association mapped over it; stored and returned exactly as given.
  @Column(name = "reference_id", nullable = true)
  private Long referenceId = null;

  /** This is the persistence field for sort order. */
  @Column(name = "sortorder_id", nullable = false)
  private Integer sortorderId;

  /** This is the object representing sort order. */
  @ManyToOne(fetch = LAZY, cascade = {},
             targetEntity = SortOrderImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "sortorder_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private SortOrder sortorder = null;

  // Book number range. Both setBookNumber and setBookNumberFrom write the start of the range.
  @Column(name = "booknbr_from")
  private int bookNumberFrom;

  @Column(name = "booknbr_until")
  private int bookNumberUntil;

  // Plain numeric columns stored as given; the class itself does not interpret them.
  @Column(name = "event_number")
  private int eventNumber;

  @Column(name = "bon_numbers")
  private String bonNumbers;

  // Both relevance flags start as true for a newly created instance.
  @org.hibernate.annotations.Type(type = "yes_no")
  @Column(name = "relevant4balance")
  private boolean relevantForBalance = true;

  @org.hibernate.annotations.Type(type = "yes_no")
  @Column(name = "relevant4billing")
  private boolean relevantForBilling = true;

  // Free text and a numeric cancellation reason, stored as given.
  @Column(name = "addinfo")
  private String additionalInformation;

  @Column(name = "cancellationreason")
  private int cancellationReason;

  // Starts at Long.MIN_VALUE. getAmount maps only null to 0, so an instance whose amount was never
  // set returns Long.MIN_VALUE, while a row loaded with a NULL amount returns 0.
  @Column(name = "amount", nullable = true)
  private Long amount = Long.MIN_VALUE;

  // Stored signature text. getCalculatedSignature computes a hash from the current fields, but
  // nothing in this class writes that hash here.
  @Column(name = "signature", nullable = true)
  private String signature;

  // When this id is non-null, isFinance returns true whatever the article is.
  @Column(name = "financeextendedinfo_id", nullable = true)
  private Integer financeExtendedInfoId;

  // Loaded eagerly with the row, like the terminal, through the same read-only composite join.
  @ManyToOne(fetch = EAGER, cascade = {},
             targetEntity = FinanceExtendedInfoImpl.class)
  @JoinColumns({
                       @JoinColumn(name = "financeextendedinfo_id",
                                   referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id",
                                   referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private FinanceExtendedInfo financeExtendedInfo = null;

  // Yes/no flag stored as given.
  @org.hibernate.annotations.Type(type = "yes_no")
  @Column(name = "provision_free")
  private boolean provisionFree;

  /** This is the persistence field for coursedefentry. */
  @Column(name = "coursedefentry_id", nullable = true)
  private Integer coursedefentryId = null;

  /** This is the object representing coursedefentry. */
  @ManyToOne(fetch = LAZY, cascade = {},
             targetEntity = CourseDefinitionEntryImpl.class)
  @JoinColumns({
                       // Optional course definition entry, joined on coursedefentry_id and
                       // organization_id. setCoursedefEntry keeps the id and the object null
                       // together.
                       @JoinColumn(name = "coursedefentry_id", referencedColumnName = "id",
                                   insertable = false, updatable = false),
                       @JoinColumn(name = "organization_id", referencedColumnName = "organization_id",
                                   insertable = false, updatable = false)
               })
  private CourseDefinitionEntry coursedefEntry = null;


  // Looks the organization up by the stored id through OrganizationProxy on every call; the row
  // itself holds only the id.
  public Organization getOrganization() {
    return OrganizationProxy.getOrganization(this.organizationId);
  }
  // Keeps only the organization's id, so the argument must be non-null.
  public void setOrganization(Organization organization) {
    this.organizationId = organization.getId();
  }
  public void setOrganizationId(int orgid) {
    // Sets the id directly without any organization object, for callers that only know the number.
    this.organizationId = orgid;
  }

  public Terminal getTerminal() {
    return this.terminal;
  }
  // A null terminal is ignored and the previous terminalId and terminal stay as they were. Unlike
  // most setters here, this one cannot clear the association.
  public void setTerminal(Terminal terminal) {
    if (terminal != null) {
      this.terminalId = terminal.getId();

      this.terminal = terminal;
    }
  }

  public TableHeader getTableHeader() {
    return this.tableHeader;
  }
  // Reads the header's id first, so the header must be non-null.
  public void setTableHeader(TableHeader tableHeader) {
    this.tableHeaderId = tableHeader.getId();

    this.tableHeader = tableHeader;
  }

  public long getCount() {
    return this.count;
  }
  public void setCount(long count) {
    this.count = count;
  }

  // Maps a null amount to 0. A stored Long.MIN_VALUE is returned unchanged.
  public long getAmount() {
    return this.amount != null ? this.amount : 0L;
  }
  public void setAmount(long amount) {
    this.amount = amount;
  }

  public long getPricePerUnit() {
    return this.pricePerUnit;
  }
  public void setPricePerUnit(long pricePerUnit) {
    this.pricePerUnit = pricePerUnit;
  }

  public long getBalance() {
    return this.balance;
  }
  public void setBalance(long balance) {
    this.balance = balance;
  }

  public PriceLevelObject getPriceLevel() {
    return this.pricelevel;
  }
  // A null price level stores id 0 rather than NULL, matching the non-nullable column.
  public void setPriceLevel(PriceLevelObject pricelevel) {
    this.pricelevelId = pricelevel != null ? pricelevel.getId() : 0;

    this.pricelevel = pricelevel;
  }

  public Date getBookDateTime() {
    if (this.bookDateTime == null) {
      return null;
    }
    // Store a copy of date in order to avoid passing the internal representation of the attribute
    // to the caller.
    return new Date(this.bookDateTime.getTime());
  }
  // Passing null clears the stored date.
  public void setBookDateTime(Date bookDateTime) {
    if (bookDateTime != null) {
      // Store a copy of date in order to store the submitted date instead of the outside reference
      this.bookDateTime = new Date(bookDateTime.getTime());
    } else {
      this.bookDateTime = null;
    }
  }

  public Date getPrintAt() {
    if (printAt != null) {
      // Store a copy of date in order to avoid passing the internal representation of the attribute
      // to the caller.
      return new Date(this.printAt.getTime());
    }
    return null;
  }
  public void setPrintAt(Date printAt) {
    if (printAt != null) {
      // Store a copy of date in order to store the submitted date instead of the outside reference
      this.printAt = new Date(printAt.getTime());
    } else {
      this.printAt = null;
    }
  }

  public boolean isPrinted() {
    return this.printed;
  }
  public void setPrinted(boolean printed) {
    this.printed = printed;
  }

  public boolean isPrintOnHold() {
    return printOnHold;
  }
  public void setPrintOnHold(boolean printOnHold) {
    this.printOnHold = printOnHold;
  }

  public SalesArticle getArticle() {
    return this.article;
  }
  // A null article leaves articleId null. isFinance then classifies the row as finance, unless
  // financeExtendedInfoId already made it one.
  public void setArticle(SalesArticle article) {
    this.articleId = article != null ? article.getId() : null;

    this.article = article;
  }

  public String getArticleName() {
    return this.articleName;
  }
  public void setArticleName(String articlename) {
    this.articleName = articlename;
  }

  public MenuCard getMenuCard() {
    return this.menuCard;
  }
  // Reads the card's id first, so the card must be non-null. setSite below has the same
  // requirement for its site.
  public void setMenuCard(MenuCard menuCard) {
    this.menuCardId = menuCard.getId();

    this.menuCard = menuCard;
  }

  public Site getSite() {
    return this.site;
  }
  public void setSite(Site site) {
    this.siteId = site.getId();

    this.site = site;
  }

  public Site getSituation() {
    return this.situation;
  }
  // Unlike setSite, this accepts null and clears both the id and the object.
  public void setSituation(Site situation) {
    this.situationId = situation != null ? situation.getId() : null;

    this.situation = situation;
  }

  public Waiter getWaiter() {
    return this.waiter;
  }
  // Sets the waiter and the person together. When the waiter is non-null the person must also be
  // non-null, because its id is read. A null waiter clears both objects, ignores the person
  // argument and writes 0 into both id columns.
  public void setWaiter(Waiter waiter, NaturalPerson person) {
    this.waiter = waiter;
    if (this.waiter != null) {
      this.waiterId = waiter.getId();

      this.waiterPerson = person;
      this.waiterPersonId = person.getId();
    } else {
      this.waiterId = 0;

      this.waiterPerson = null;
      this.waiterPersonId = 0;
    }
  }
  public WaiterTeam getWaiterTeam() {
    return this.waiterteam;
  }
  public void setWaiterTeam(WaiterTeam waiterteam) {
    // A null team writes null into waiterTeamId rather than 0.
    this.waiterTeamId = waiterteam != null ? waiterteam.getId() : null;

    this.waiterteam = waiterteam;
  }

  public NaturalPerson getWaiterPerson() {
    return this.waiterPerson;
  }
  // Changes only the person and leaves the waiter as it is; null stores id 0.
  public void setWaiterPerson(NaturalPerson person) {
    this.waiterPersonId = (person != null ? person.getId() : 0);
    this.waiterPerson = person;
  }

  public Waiter getMasterWaiter() {
    return this.masterWaiter;
  }
  // Same pairing rules as setWaiter: with a non-null master waiter the person must be non-null,
  // and a null master waiter resets both ids to 0.
  public void setMasterWaiter(Waiter masterWaiter, NaturalPerson person) {
    this.masterWaiter = masterWaiter;
    if (this.masterWaiter != null) {
      this.masterWaiterId = masterWaiter.getId();

      this.masterWaiterPerson = person;
      this.masterWaiterPersonId = person.getId();
    } else {
      this.masterWaiterId = 0;

      this.masterWaiterPerson = null;
      this.masterWaiterPersonId = 0;
    }
  }

  public NaturalPerson getMasterWaiterPerson() {
    return this.masterWaiterPerson;
  }
  public void setMasterWaiterPerson(NaturalPerson person) {
    // Changes only the master waiter person; null stores id 0.
    this.masterWaiterPersonId = (person != null ? person.getId() : 0);
    this.masterWaiterPerson = person;
  }

  public FinanceType getFinanceType() {
    return this.financeType;
  }
  // A null finance type stores id 0. After that, isVoucher and isLocalVoucher have no object to
  // call.
  public void setFinanceType(FinanceType financeType) {
    this.financeTypeId = financeType != null ? financeType.getId() : 0;

    this.financeType = financeType;
  }

  public FinanceType getCaptiveSupplyfinanceType() {
    return captiveSupplyfinanceType;
  }
  // Keeps captiveSupplyId and the object in step, clearing both to null when given null.
  public void setCaptiveSupplyfinanceType(FinanceType captiveSupplyfinanceType) {
    if (captiveSupplyfinanceType != null) {
      this.captiveSupplyId = captiveSupplyfinanceType.getId();

      this.captiveSupplyfinanceType = captiveSupplyfinanceType;
    } else {
      this.captiveSupplyId = null;

      this.captiveSupplyfinanceType = null;
    }
  }

  public Vat getVat() {
    return this.vat;
  }
  // A null VAT stores id 0 rather than NULL, although the column allows NULL.
  public void setVat(Vat vat) {
    this.vatId = vat != null ? vat.getId() : 0;

    this.vat = vat;
  }

  public Long getReferenceId() {
    return this.referenceId;
  }
  public void setReferenceId(Long id) {
    this.referenceId = id;
  }

  public SortOrder getSortOrder() {
    return this.sortorder;
  }
  // A null sort order stores id 0, matching the non-nullable column.
  public void setSortOrder(SortOrder sortorder) {
    this.sortorderId = sortorder != null ? sortorder.getId() : 0;

    this.sortorder = sortorder;
  }

  // Alias for getBookNumberFrom; both read the same field.
  public int getBookNumber() {
    return this.bookNumberFrom;
  }
  // Alias for setBookNumberFrom; writing either one changes the start of the book number range.
  public void setBookNumber(int bookNumberFrom) {
    this.bookNumberFrom = bookNumberFrom;
  }

  public int getBookNumberFrom() {
    return this.bookNumberFrom;
  }
  public void setBookNumberFrom(int bookNumberFrom) {
    this.bookNumberFrom = bookNumberFrom;
  }

  public int getBookNumberUntil() {
    return this.bookNumberUntil;
  }
  public void setBookNumberUntil(int bookNumberUntil) {
    this.bookNumberUntil = bookNumberUntil;
  }

  public int getEventNumber() {
    return this.eventNumber;
  }
  public void setEventNumber(int eventNumber) {
    this.eventNumber = eventNumber;
  }

  public String getBonNumbers() {
    return this.bonNumbers;
  }
  // Stores the text as given; the class does not parse it.
  public void setBonNumbers(final String bonNumbers) {
    this.bonNumbers = bonNumbers;
  }

  public boolean isRelevantForBalance() {
    return relevantForBalance;
  }
  public void setRelevantForBalance(boolean relevantForBalance) {
    this.relevantForBalance = relevantForBalance;
  }

  public boolean isRelevantForBilling() {
    return relevantForBilling;
  }
  public void setRelevantForBilling(boolean relevantForBilling) {
    this.relevantForBilling = relevantForBilling;
  }

  // Goes through getOrganization, so organizationId must be set. MessageFormat applies locale
  // number grouping, so in an English locale id 12345 with organization 2 prints as "TableData
  // (id=12,345, orgId=2)".
  public String toString() {
    return MessageFormat.format("TableData (id={0}, orgId={1})", getId(), getOrganization().getId());
  }

  public String getAdditionalInformation() {
    return this.additionalInformation;
  }
  public void setAdditionalInformation(String additionalInformation) {
    this.additionalInformation = additionalInformation;
  }

  public int getCancellationReason() {
    return this.cancellationReason;
  }
  public void setCancellationReason(int reason) {
    this.cancellationReason = reason;
  }

  public String getSignature() {
    return this.signature;
  }
  public void setSignature(String signature) {
    this.signature = signature;
  }

  public FinanceExtendedInfo getFinanceExtendedInfo() {
    return this.financeExtendedInfo;
  }
  // A null info writes a null id, and isFinance then falls back to the article check.
  public void setFinanceExtendedInfo(FinanceExtendedInfo info) {
    this.financeExtendedInfoId = info != null ? info.getId() : null;

    this.financeExtendedInfo = info;
  }

  // Joins fields with underscores. The first field is the article id for sales rows and the table
  // header id for finance rows. Then come the price level, sort order and VAT ids, each 0 when
  // absent. Sales rows end with the price per unit, while finance rows end with the balance and
  // the captive supply finance type id. Example: article 12, price level 3, no sort order, VAT 2
  // and price 450 give "12_3_0_2_450". A finance row with header 7, nothing else set, balance 1500
  // and captive type 4 gives "7_0_0_0_1500_4".
  public String getDataForSignature() {
    String result = (!isFinance() ? String.valueOf(getArticle().getId()) : String.valueOf(getTableHeader().getId()))
            + "_"
            + (getPriceLevel() != null ? String.valueOf(getPriceLevel().getId()) : "0")
            + "_"
            + (getSortOrder() != null ? String.valueOf(getSortOrder().getId()) : "0") + "_"
            + (getVat() != null ? String.valueOf(getVat().getId()) : "0") + "_"
            + (!isFinance() ? String.valueOf(getPricePerUnit()) : String.valueOf(getBalance()) + "_"
            + (getCaptiveSupplyfinanceType() != null ? String.valueOf(getCaptiveSupplyfinanceType().getId()) : "0"));
    return result;
  }
  // With tender set, the count goes in front: count 2 and "12_3_0_2_450" give "2_12_3_0_2_450".
  // getCalculatedSignature always hashes the variant without the count.
  public String getDataForSignature(boolean tender) {
    String result = getDataForSignature();
    if (tender) {
      result = String.valueOf(getCount()) + "_" + result;
    }
    return result;
  }
  // Hashes the untendered signature data with MD5 over the bytes from String.getBytes, which uses
  // the platform default charset, and returns 32 lowercase hex characters.
  public String getCalculatedSignature() {
    String calcsig = getDataForSignature();
    try {
      MessageDigest algorithm = MessageDigest.getInstance("MD5");
      algorithm.reset();
      algorithm.update(calcsig.getBytes());
      byte[] messageDigest = algorithm.digest();

      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < messageDigest.length; i++) {
        // Masking with 0xFF turns the signed byte into 0 to 255 before conversion. For example,
        // byte -1 becomes "ff" rather than the sign-extended "ffffffff".
        String hex = Integer.toHexString(0xFF & messageDigest[i]);
        // Pads single-digit values so each byte yields exactly two characters: 0x0a gives "a",
        // which becomes "0a".
        if (hex.length() == 1) {
          hexString.append('0');
        }
        hexString.append(hex);
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException exc) {
      exc.printStackTrace();
    }

    return null;
  }

  // A row counts as finance when it has extended finance info, or otherwise when it has no real
  // article (null, or id 0). This check decides which branch getDataForSignature takes.
  public boolean isFinance() {
    if (this.financeExtendedInfoId != null) {
      return true;
    }
    // Calls getArticle twice; the article association is lazy, so these calls may load it.
    return (getArticle() == null || getArticle().getId() == 0);
  }

  public Terminal getBon1MasterMonitor() {
    return bon1MasterMonitor;
  }
  // Keeps the id and the terminal in step, with null clearing both. The other nine monitor setters
  // below behave the same way for their own pair.
  public void setBon1MasterMonitor(Terminal monitor) {
    this.bon1MasterMonitorId = monitor != null ? monitor.getId() : null;

    this.bon1MasterMonitor = monitor;
  }

  public Terminal getBon1SlaveMonitor() {
    return bon1SlaveMonitor;
  }
  public void setBon1SlaveMonitor(Terminal monitor) {
    this.bon1SlaveMonitorId = monitor != null ? monitor.getId() : null;

    this.bon1SlaveMonitor = monitor;
  }

  public Terminal getBon2MasterMonitor() {
    return bon2MasterMonitor;
  }
  public void setBon2MasterMonitor(Terminal monitor) {
    this.bon2MasterMonitorId = monitor != null ? monitor.getId() : null;

    this.bon2MasterMonitor = monitor;
  }

  public Terminal getBon2SlaveMonitor() {
    return bon2SlaveMonitor;
  }
  public void setBon2SlaveMonitor(Terminal monitor) {
    this.bon2SlaveMonitorId = monitor != null ? monitor.getId() : null;

    this.bon2SlaveMonitor = monitor;
  }

  public Terminal getBon3MasterMonitor() {
    return bon3MasterMonitor;
  }
  public void setBon3MasterMonitor(Terminal monitor) {
    this.bon3MasterMonitorId = monitor != null ? monitor.getId() : null;

    this.bon3MasterMonitor = monitor;
  }

  public Terminal getBon3SlaveMonitor() {
    return bon3SlaveMonitor;
  }
  public void setBon3SlaveMonitor(Terminal monitor) {
    this.bon3SlaveMonitorId = monitor != null ? monitor.getId() : null;

    this.bon3SlaveMonitor = monitor;
  }

  public Terminal getBon4MasterMonitor() {
    return bon4MasterMonitor;
  }
  public void setBon4MasterMonitor(Terminal monitor) {
    this.bon4MasterMonitorId = monitor != null ? monitor.getId() : null;

    this.bon4MasterMonitor = monitor;
  }

  public Terminal getBon4SlaveMonitor() {
    return bon4SlaveMonitor;
  }
  public void setBon4SlaveMonitor(Terminal monitor) {
    this.bon4SlaveMonitorId = monitor != null ? monitor.getId() : null;

    this.bon4SlaveMonitor = monitor;
  }

  public Terminal getBon5MasterMonitor() {
    return bon5MasterMonitor;
  }
  public void setBon5MasterMonitor(Terminal monitor) {
    this.bon5MasterMonitorId = monitor != null ? monitor.getId() : null;

    this.bon5MasterMonitor = monitor;
  }

  public Terminal getBon5SlaveMonitor() {
    return bon5SlaveMonitor;
  }
  public void setBon5SlaveMonitor(Terminal monitor) {
    this.bon5SlaveMonitorId = monitor != null ? monitor.getId() : null;

    this.bon5SlaveMonitor = monitor;
  }

  // Returns the stored Date itself, unlike getBookDateTime and getPrintAt, which hand out copies.
  public Date getMonitorDateTime() {
    return this.monitorDateTime;
  }
  public void setMonitorDateTime(Date monitorDateTime) {
    this.monitorDateTime = monitorDateTime;
  }

  public String getMonitoringState() {
    return this.monitoringState;
  }
  public void setMonitoringState(String monitoringState) {
    this.monitoringState = monitoringState;
  }

  public Date getMonitoringStateDateTime() {
    return monitoringStateDateTime;
  }
  public void setMonitoringStateDateTime(Date monitoringStateDateTime) {
    this.monitoringStateDateTime = monitoringStateDateTime;
  }

  public boolean isProvisionFree() {
    return provisionFree;
  }
  public void setProvisionFree(boolean provisionFree) {
    this.provisionFree = provisionFree;
  }


  // Delegates to the finance type, so financeType must be non-null or this throws
  // NullPointerException; isLocalVoucher below has the same requirement.
  public boolean isVoucher() {
    return this.financeType.isVoucher();
  }
  public boolean isLocalVoucher() {
    return this.financeType.isLocalVoucher();
  }

  public long getCourseUnitPricePrint() {
    return this.courseUnitPricePrint;
  }
  // Stored as given; it has no link to pricePerUnit or to the signature data.
  public void setCourseUnitPricePrint(long courseUnitPricePrint) {
    this.courseUnitPricePrint = courseUnitPricePrint;
  }

  public CourseDefinitionEntry getCoursedefEntry() {
    return this.coursedefEntry;
  }
  // Keeps coursedefentryId and the entry in step, with null clearing both.
  public void setCoursedefEntry(CourseDefinitionEntry coursedefEntry) {
    if (coursedefEntry != null) {
      this.coursedefentryId = coursedefEntry.getId();

      this.coursedefEntry = coursedefEntry;
    } else {
      this.coursedefentryId = null;

      this.coursedefEntry = null;
    }
  }


  static {
    // Runs once, when this class is initialized, registering the finance extended info save
    // interceptor with the shared Hibernate interceptor instance. Because of this, the
    // registration is already in place before any TableDataImpl can be created or saved.
    AmadeusHibernateInterceptor.getInstance().register(FinanceExtendedInfoOnSaveInterceptor.getInstance());
  }
}
