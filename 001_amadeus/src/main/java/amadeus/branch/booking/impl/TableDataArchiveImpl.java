/*
 * Maps one archived booking line of a table header archive onto the TableDataArchive table with
 * JPA and Hibernate annotations, and can turn it back into a live TableData through getTableData.
 * Each reference to another entity is held twice. A raw id column is what gets written. Next to it
 * sits a lazily fetched many-to-one association whose join columns are read-only, joined on that
 * id plus the shared organization_id. The setters keep each id in step with its object, because
 * assigning only the object would persist nothing. getTableData copies the values field by field
 * into a new TableDataImpl, sharing the referenced objects rather than duplicating them.
 */
package amadeus.branch.booking.impl;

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
import amadeus.branch.booking.TableDataArchive;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.finance.FinanceExtendedInfo;
import amadeus.branch.booking.finance.impl.FinanceExtendedInfoImpl;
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

import java.text.MessageFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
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
import org.hibernate.annotations.Type;

@Entity(name = "TableDataArchive")
@Table(name = "TableDataArchive", uniqueConstraints = @UniqueConstraint(columnNames = { "id", "tableheaderarchive_id", "organization_id" }))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Proxy(lazy = false)
public class TableDataArchiveImpl implements TableDataArchive, Cloneable {

  private static final long serialVersionUID = 1L;

  // Optimistic-lock counter maintained by the persistence provider: it is incremented on each
  // update, and an update based on a stale version fails instead of overwriting. getTableData does
  // not pass it on.
  @Version
  @Column(name = "version")
  private int version;

  // First half of the composite key; it is unique only together with tableHeaderArchiveId.
  @Id
  @Column(name = "id", nullable = false)
  private long id;

  // Second half of the composite key. It shares the tableheaderarchive_id column with the
  // read-only tableHeaderArchive join, so this field is what actually stores the link to the
  // header.
  @Id
  @Column(name = "tableheaderarchive_id", nullable = false)
  private long tableHeaderArchiveId;

  // Shallow copy via Object.clone, so the copy shares every referenced entity and Date with this
  // instance. Object.clone throws the checked exception only for classes that do not implement
  // Cloneable, which is the only case that returns null.
  @Override
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * Builds a live TableData entry carrying the values of this archived row.
   */
  @Override
  public TableData getTableData() {
    // References go over as the same instances, not copies. A lazily loaded one may therefore
    // still be an uninitialised Hibernate proxy when the result is used. version and
    // tableHeaderArchiveId are not passed, so the new entry is not tied to this archive's header.
    TableDataImpl res = new TableDataImpl();
    // The live entry reuses this archived row's id. The organization is the only reference handed
    // over as a raw id; all the others go over as objects.
    res.setId(id);
    res.setOrganizationId(organizationId);
    res.setTerminal(terminal);
    res.setBookDateTime(bookDateTime);
    res.setCount(count);
    res.setPricePerUnit(pricePerUnit);
    res.setBalance(balance);
    res.setPriceLevel(pricelevel);
    res.setPrintAt(printAt);
    res.setPrinted(printed);
    res.setPrintOnHold(printOnHold);
    res.setFinanceType(financeType);
    res.setArticle(article);
    // Reads through the getter rather than the field; both currently yield the same stored name.
    res.setArticleName(getArticleName());
    res.setMenuCard(menuCard);
    res.setSite(site);
    res.setSituation(situation);
    // The waiter person is given to setWaiter and then again to setWaiterPerson. The master waiter
    // below follows the same pairing.
    res.setWaiter(waiter, waiterPerson);
    res.setWaiterTeam(waiterteam);
    res.setWaiterPerson(waiterPerson);
    res.setMasterWaiter(masterWaiter, masterWaiterPerson);
    res.setMasterWaiterPerson(masterWaiterPerson);
    res.setVat(vat);
    res.setReferenceId(referenceId);
    res.setSortOrder(sortorder);
    // On this class the value is exposed as getBookNumber, but the live entry receives it through
    // setBookNumberFrom.
    res.setBookNumberFrom(bookNumberFrom);
    res.setBookNumberUntil(bookNumberUntil);
    res.setEventNumber(eventNumber);
    res.setBonNumbers(bonNumbers);
    res.setRelevantForBalance(relevantForBalance);
    res.setRelevantForBilling(relevantForBilling);
    res.setAdditionalInformation(additionalInformation);
    res.setCancellationReason(cancellationReason);
    res.setAmount(amount);
    res.setSignature(signature);
    res.setFinanceExtendedInfo(financeExtendedInfo);
    res.setRebate1(rebate1);
    res.setRebate2(rebate2);
    res.setRebate3(rebate3);
    res.setMonitorDateTime(monitorDateTime);
    res.setCaptiveSupplyfinanceType(captiveSupplyfinanceType);
    res.setProvisionFree(provisionFree);
    // A row whose course price was never set passes Long.MIN_VALUE here, not 0.
    res.setCourseUnitPricePrint(courseUnitPricePrint);
    res.setCoursedefEntry(coursedefEntry);
    return res;
  }

  // No-argument constructor used by JPA to instantiate rows on load. The field initialisers supply
  // the defaults: amount 1, both relevance flags true, and courseUnitPricePrint at Long.MIN_VALUE.
  public TableDataArchiveImpl() {
  }

  // Scopes every association, because each join below uses organization_id as its second join
  // column. A reference therefore resolves only within the row's own organization. Only the raw id
  // is stored, and the Organization object is looked up when needed.
  @Column(name = "organization_id", nullable = false)
  private Integer organizationId;

  // Read-only view of the owning header. Both join columns are insertable=false and
  // updatable=false, so assigning this field alone writes nothing; tableHeaderArchiveId carries
  // the stored value.
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = TableHeaderArchiveImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "tableheaderarchive_id", referencedColumnName = "tableheaderarchive_id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private TableHeaderArchive tableHeaderArchive = null;

  // Raw id written to terminal_id. The terminal association beside it is read-only, the same
  // id/object pattern used for every reference in this class.
  @Column(name = "terminal_id", nullable = false)
  private Integer terminalId;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = TerminalImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "terminal_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private Terminal terminal = null;

  // Its accessors copy the Date on the way in and out, so a caller holding a Date reference cannot
  // change the entity through it.
  @Column(name = "bookdatetime", nullable = true)
  private Date bookDateTime;

  @Column(name = "count")
  private long count;

  @Column(name = "price_per_unit")
  private long pricePerUnit;

  // A new instance holds Long.MIN_VALUE rather than 0 until setCourseUnitPricePrint is called.
  @Column(name = "coursepriceprint", nullable = true)
  private long courseUnitPricePrint = Long.MIN_VALUE;

  @Column(name = "balance")
  private long balance;

  // setPriceLevel stores 0 for a null level, which keeps this not-null column filled.
  @Column(name = "pricelevel_id", nullable = false)
  private Integer pricelevelId;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = PriceLevelImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "pricelevel_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private PriceLevelObject pricelevel = null;
    
  @Column(name = "print_at", nullable = true)
  private Date printAt;

  // Hibernate's yes_no type stores the boolean as a Y or N character.
  @Column(name = "printed")
  @Type(type = "yes_no")
  private boolean printed;

  @Column(name = "print_onhold")
  @Type(type = "yes_no")
  private boolean printOnHold;

  // A primitive int, so setFinanceType records a missing finance type as 0.
  @Column(name = "financetype_id", nullable = false)
  private int financeTypeId;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = FinanceTypeImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "financetype_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private FinanceType financeType = null;

  // A second reference to the same finance type table as financeType. Unlike financeTypeId, this
  // id is nullable and becomes NULL when no captive supply type is set.
  @Column(name = "captive_supply_fintype_id", nullable = true)
  private Integer captiveSupplyId = null;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = FinanceTypeImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "captive_supply_fintype_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private FinanceType captiveSupplyfinanceType = null;

  @Column(name = "article_id", nullable = false)
  private Integer articleId;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = SalesArticleImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "article_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private SalesArticle article = null;

  // Stored separately from the article reference. setArticle does not touch it, so it has to be
  // set on its own.
  @Column(name = "articlename", nullable = true)
  private String articleName;

  @Column(name = "menucard_id", nullable = false)
  private Integer menuCardId;
  @ManyToOne(fetch = FetchType.LAZY, targetEntity = MenuCardImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "menucard_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private MenuCard menuCard;

  @Column(name = "site_id", nullable = false)
  private Integer siteId;
  @ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "site_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private Site site;

  @Column(name = "situation_id", nullable = false)
  private Integer situationId;
  // Joins SiteImpl just like site, so situation is a second Site reference. situationId becomes
  // NULL when none is given.
  @ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "situation_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private Site situation;

  @Column(name = "waiter_id", nullable = false)
  private Integer waiterId;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private Waiter waiter = null;

  @Column(name = "waiterteam_id", nullable = true)
  private Integer waiterTeamId;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterTeamImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "waiterteam_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private WaiterTeam waiterteam = null;

  // A primitive int, unlike the boxed waiterId, so setWaiter writes 0 here when the waiter is
  // cleared.
  @Column(name = "waiterperson_id", nullable = false)
  private int waiterPersonId;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = NaturalPersonImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "waiterperson_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private NaturalPerson waiterPerson = null;

  // Both master-waiter id columns are nullable, yet setMasterWaiter writes 0 rather than NULL into
  // them when the master waiter is cleared.
  @Column(name = "masterwaiter_id", nullable = true)
  private Integer masterWaiterId;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "masterwaiter_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private Waiter masterWaiter = null;

  @Column(name = "masterwaiterperson_id", nullable = true)
  private Integer masterWaiterPersonId;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = NaturalPersonImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "masterwaiterperson_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private NaturalPerson masterWaiterPerson = null;

  // The column is nullable, yet setVat writes 0 for a null Vat, so a missing rate is stored as 0
  // rather than NULL.
  @Column(name = "vat_id", nullable = true)
  private Integer vatId;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = VatImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "vat_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private Vat vat = null;

  @Column(name = "reference_id", nullable = true)
  private Long referenceId = null;

  @Column(name = "sortorder_id", nullable = false)
  private Integer sortorderId;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = SortOrderImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "sortorder_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private SortOrder sortorder = null;

  // Start of the book-number range. Its accessors are named getBookNumber and setBookNumber,
  // without the From suffix.
  @Column(name = "booknbr_from", nullable = true)
  private int bookNumberFrom;

  @Column(name = "booknbr_until", nullable = true)
  private int bookNumberUntil;

  @Column(name = "event_number", nullable = true)
  private int eventNumber;

  @Column(name = "bon_numbers", nullable = true)
  private String bonNumbers;

  // Defaults to true, so a row built without calling the setter counts for balance.
  // relevantForBilling below has the same default.
  @Column(name = "relevant4balance", nullable = true)
  @Type(type = "yes_no")
  private boolean relevantForBalance = true;

  @Column(name = "relevant4billing", nullable = true)
  @Type(type = "yes_no")
  private boolean relevantForBilling = true;

  @Column(name = "addinfo")
  private String additionalInformation;

  @Column(name = "cancellationreason")
  private int cancellationReason;

  // Boxed so that a NULL column can be read back. A new instance starts at 1, and getAmount
  // reports NULL as 0.
  @Column(name = "amount", nullable = true)
  private Long amount = 1L;

  @Column(name = "signature", nullable = true)
  private String signature;

  @Column(name = "financeextendedinfo_id", nullable = true)
  private Integer financeExtendedInfoId;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = FinanceExtendedInfoImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "financeextendedinfo_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private FinanceExtendedInfo financeExtendedInfo = null;

  @Column(name = "rebate1_id", nullable = true)
  private Integer rebate1Id;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = RebateRuleImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "rebate1_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private RebateRule rebate1 = null;

  @Column(name = "rebate2_id", nullable = true)
  private Integer rebate2Id;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = RebateRuleImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "rebate2_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private RebateRule rebate2 = null;

  @Column(name = "rebate3_id", nullable = true)
  private Integer rebate3Id;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = RebateRuleImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "rebate3_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private RebateRule rebate3 = null;

  // Unlike bookDateTime and printAt, this Date is stored and returned without copying, so a caller
  // holding it shares the same instance with the entity.
  @Column(name = "monitordatetime", nullable = true)
  private Date monitorDateTime;

  @Column(name = "provision_free")
  @Type(type = "yes_no")
  private boolean provisionFree;

  // NULL when no course definition entry is set; setCoursedefEntry clears the id and the object
  // together.
  @Column(name = "coursedefentry_id", nullable = true)
  private Integer coursedefentryId = null;
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = CourseDefinitionEntryImpl.class)
  @JoinColumns(value = { @JoinColumn(name = "coursedefentry_id", referencedColumnName = "id", insertable = false, updatable = false),
      @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false) })
  private CourseDefinitionEntry coursedefEntry = null;

  @Override
  public long getId() {
    return id;
  }

  @Override
  public void setId(long id) {
    this.id = id;
  }

  @Override
  public long getTableHeaderArchiveId() {
    return tableHeaderArchiveId;
  }

  @Override
  public void setTableHeaderArchiveId(long id) {
    tableHeaderArchiveId = id;
  }

  // Resolved from organizationId on each call through OrganizationProxy instead of being kept as a
  // field.
  @Override
  public Organization getOrganization() {
    return OrganizationProxy.getOrganization(organizationId);
  }

  // Keeps only the id; the passed object is not retained. The organization must be non-null
  // because its id is read.
  public void setOrganization(Organization organization) {
    organizationId = organization.getId();
  }

  @Override
  public Terminal getTerminal() {
    return terminal;
  }

  // A null terminal is ignored, and the previous terminal and terminalId stay in place. This
  // setter therefore cannot clear the terminal.
  @Override
  public void setTerminal(Terminal terminal) {
    if (terminal != null) {
      terminalId = terminal.getId();
      this.terminal = terminal;
    }
  }

  @Override
  public TableHeaderArchive getTableHeaderArchive() {
    return tableHeaderArchive;
  }

  // Requires a non-null header. The id comes from its getTableHeaderArchiveId, and that id is what
  // persists, since the association itself is read-only.
  @Override
  public void setTableHeaderArchive(TableHeaderArchive tableHeaderArchive) {
    tableHeaderArchiveId = tableHeaderArchive.getTableHeaderArchiveId();
    this.tableHeaderArchive = tableHeaderArchive;
  }

  @Override
  public long getCount() {
    return count;
  }

  @Override
  public void setCount(long count) {
    this.count = count;
  }

  // Maps a NULL amount, such as one loaded from a row whose amount column is NULL, to 0. A new
  // instance that was never set returns 1.
  @Override
  public long getAmount() {
    return amount != null ? amount : 0;
  }

  @Override
  public void setAmount(long amount) {
    this.amount = amount;
  }

  @Override
  public long getPricePerUnit() {
    return pricePerUnit;
  }

  @Override
  public void setPricePerUnit(long pricePerUnit) {
    this.pricePerUnit = pricePerUnit;
  }

  @Override
  public long getBalance() {
    return balance;
  }

  @Override
  public void setBalance(long balance) {
    this.balance = balance;
  }

  @Override
  public PriceLevelObject getPriceLevel() {
    return pricelevel;
  }

  // Keeps pricelevelId and the object in step; null gives id 0 and a null object.
  @Override
  public void setPriceLevel(PriceLevelObject pricelevel) {
    this.pricelevelId = ((pricelevel != null) ? pricelevel.getId() : 0);
    this.pricelevel = pricelevel;
  }

  // Returns a fresh copy on each call, so changing the returned Date leaves the entity unchanged.
  // A null value stays null.
  @Override
  public Date getBookDateTime() {
    return bookDateTime != null ? new Date(bookDateTime.getTime()) : null;
  }

  // Stores a copy of the argument, and passing null clears the value.
  @Override
  public void setBookDateTime(Date bookDateTime) {
    if (bookDateTime != null) {
      this.bookDateTime = new Date(bookDateTime.getTime());
    }
    else {
      this.bookDateTime = null;
    }
  }

  @Override
  public Date getPrintAt() {
    return printAt != null ? new Date(printAt.getTime()) : null;
  }

  // Follows the same copy-on-store rule as setBookDateTime.
  @Override
  public void setPrintAt(Date printAt) {
    if (printAt != null) {
      this.printAt = new Date(printAt.getTime());
    }
    else {
      this.printAt = null;
    }
  }

  @Override
  public boolean isPrinted() {
    return printed;
  }

  @Override
  public void setPrinted(boolean printed) {
    this.printed = printed;
  }

  @Override
  public boolean isPrintOnHold() {
    return printOnHold;
  }

  @Override
  public void setPrintOnHold(boolean printOnHold) {
    this.printOnHold = printOnHold;
  }

  @Override
  public SalesArticle getArticle() {
    return article;
  }

  // The article must be non-null, because its id is read first. The article name is not derived
  // from it and must be set separately.
  @Override
  public void setArticle(SalesArticle article) {
    this.articleId = article.getId();
    this.article = article;
  }
  
  @Override
  public String getArticleName() {
    return articleName;
  }
  
  @Override
  public void setArticleName(String articlename) {
    this.articleName = articlename;
  }

  @Override
  public MenuCard getMenuCard() {
    return menuCard;
  }

  // Requires a non-null menu card, because its id is read before the object is stored.
  @Override
  public void setMenuCard(MenuCard menuCard) {
    this.menuCardId = menuCard.getId();
    this.menuCard = menuCard;
  }

  @Override
  public Site getSite() {
    return site;
  }

  // Requires a non-null site, because its id is read before the object is stored.
  @Override
  public void setSite(Site site) {
    this.siteId = site.getId();
    this.site = site;
  }

  @Override
  public Site getSituation() {
    return situation;
  }

  // Accepts null, which sets both situationId and the object to null.
  @Override
  public void setSituation(Site situation) {
    this.situationId = ((situation != null) ? situation.getId() : null);
    this.situation = situation;
  }

  @Override
  public Waiter getWaiter() {
    return waiter;
  }

  // Sets the waiter, the waiter person and both ids in one step. With a non-null waiter the person
  // must also be non-null, because its id is read. A null waiter resets both ids to 0 and drops
  // the person whatever was passed; for example, setWaiter(null, p) leaves waiterPerson null and
  // waiterPersonId at 0.
  @Override
  public void setWaiter(Waiter waiter, NaturalPerson waiterperson) {
    this.waiter = waiter;
    if (this.waiter != null) {
      this.waiterId = waiter.getId();
      this.waiterPerson = waiterperson;
      this.waiterPersonId = waiterperson.getId();
    }
    else {
      this.waiterId = 0;
      this.waiterPerson = null;
      this.waiterPersonId = 0;
    }
  }

  @Override
  public WaiterTeam getWaiterTeam() {
    return waiterteam;
  }

  // null yields a NULL waiterTeamId, whereas setWaiter writes 0 for a missing waiter.
  @Override
  public void setWaiterTeam(WaiterTeam waiterteam) {
    this.waiterTeamId = ((waiterteam != null) ? waiterteam.getId() : null);
    this.waiterteam = waiterteam;
  }

  // There is no setter for this on the class; waiterPerson is assigned only through setWaiter.
  @Override
  public NaturalPerson getWaiterPerson() {
    return waiterPerson;
  }

  @Override
  public Waiter getMasterWaiter() {
    return masterWaiter;
  }

  // Mirrors setWaiter for the master waiter. A non-null master waiter needs a non-null person. A
  // null master waiter writes 0 into both id fields and drops the person.
  @Override
  public void setMasterWaiter(Waiter masterwaiter, NaturalPerson masterwaiterperson) {
    this.masterWaiter = masterwaiter;
    if (masterWaiter != null) {
      this.masterWaiterId = masterwaiter.getId();
      this.masterWaiterPerson = masterwaiterperson;
      this.masterWaiterPersonId = masterwaiterperson.getId();
    }
    else {
      this.masterWaiterId = 0;
      this.masterWaiterPerson = null;
      this.masterWaiterPersonId = 0;
    }
  }

  // Assigned only through setMasterWaiter.
  @Override
  public NaturalPerson getMasterWaiterPerson() {
    return masterWaiterPerson;
  }

  @Override
  public FinanceType getFinanceType() {
    return financeType;
  }

  // null stores id 0 and a null object.
  @Override
  public void setFinanceType(FinanceType finance) {
    this.financeTypeId = (finance != null) ? finance.getId() : 0;
    this.financeType = finance;
  }

  @Override
  public FinanceType getCaptiveSupplyfinanceType() {
    return captiveSupplyfinanceType;
  }

  // null clears both the id and the object, so the nullable column receives NULL.
  @Override
  public void setCaptiveSupplyfinanceType(FinanceType selecteitem) {
    if(selecteitem != null){
      this.captiveSupplyId = selecteitem.getId();
      this.captiveSupplyfinanceType = selecteitem;
    }else{
      this.captiveSupplyId = null;
      this.captiveSupplyfinanceType = null;
    }
  }

  @Override
  public Vat getVat() {
    return vat;
  }

  @Override
  public void setVat(Vat vat) {
    this.vatId = (vat != null) ? vat.getId() : 0;
    this.vat = vat;
  }

  @Override
  public Long getReferenceId() {
    return referenceId;
  }

  @Override
  public void setReferenceId(Long referenceid) {
    this.referenceId = referenceid;
  }

  @Override
  public SortOrder getSortOrder() {
    return sortorder;
  }

  // null gives sortorderId 0, which keeps the not-null column filled.
  @Override
  public void setSortOrder(SortOrder sortorder) {
    this.sortorderId = (sortorder != null) ? sortorder.getId() : 0;
    this.sortorder = sortorder;
  }

  // Returns the start of the range, bookNumberFrom.
  @Override
  public int getBookNumber() {
    return bookNumberFrom;
  }

  @Override
  public void setBookNumber(int bookNumberFrom) {
    this.bookNumberFrom = bookNumberFrom;
  }

  @Override
  public int getBookNumberUntil() {
    return bookNumberUntil;
  }

  @Override
  public void setBookNumberUntil(int bookNumberUntil) {
    this.bookNumberUntil = bookNumberUntil;
  }

  @Override
  public int getEventNumber() {
    return eventNumber;
  }

  @Override
  public void setEventNumber(int eventnumber) {
    this.eventNumber = eventnumber;
  }

  @Override
  public String getBonNumbers() {
    return bonNumbers;
  }

  @Override
  public void setBonNumbers(String bonNumbers) {
    this.bonNumbers = bonNumbers;
  }

  @Override
  public boolean isRelevantForBalance() {
    return relevantForBalance;
  }

  @Override
  public void setRelevantForBalance(boolean relevantForBalance) {
    this.relevantForBalance = relevantForBalance;
  }

  @Override
  public boolean isRelevantForBilling() {
    return relevantForBilling;
  }

  @Override
  public void setRelevantForBilling(boolean relevantForBilling) {
    this.relevantForBilling = relevantForBilling;
  }

  // Calls getOrganization, so building the text does an OrganizationProxy lookup just to print the
  // org id.
  @Override
  public String toString() {
    return MessageFormat.format("TableData (id={0}, orgId={1})", getId(), getOrganization().getId());
  }

  @Override
  public String getAdditionalInformation() {
    return additionalInformation;
  }

  @Override
  public void setAdditionalInformation(String additionalInformation) {
    this.additionalInformation = additionalInformation;
  }

  @Override
  public int getCancellationReason() {
    return cancellationReason;
  }

  @Override
  public void setCancellationReason(int reason) {
    this.cancellationReason = reason;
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
  public FinanceExtendedInfo getFinanceExtendedInfo() {
    return financeExtendedInfo;
  }

  // Sets the association object and the stored financeExtendedInfoId together. Passing null
  // stores a NULL id.
  @Override
  public void setFinanceExtendedInfo(FinanceExtendedInfo financeExtendedInfo) {
    this.financeExtendedInfoId = ((financeExtendedInfo != null) ? financeExtendedInfo.getId() : null);
    this.financeExtendedInfo = financeExtendedInfo;
  }


  // Ignores null, so once a rule is set this setter cannot remove it; both the id and the object
  // stay as they were.
  @Override
  public void setRebate1(RebateRule rebate1) {
    if(rebate1 != null){
      this.rebate1Id = rebate1.getId();
      this.rebate1 = rebate1;
    }
  }

  @Override
  public RebateRule getRebate1() {
    return rebate1;
  }

  // Follows the same null rule as setRebate1.
  @Override
  public void setRebate2(RebateRule rebate2) {
    if(rebate2 != null){
      this.rebate2Id = rebate2.getId();
      this.rebate2 = rebate2;
    }
  }

  @Override
  public RebateRule getRebate2() {
    return rebate2;
  }

  // Follows the same null rule as setRebate1.
  @Override
  public void setRebate3(RebateRule rebate3) {
    if(rebate3 != null){
      this.rebate3Id = rebate3.getId();
      this.rebate3 = rebate3;
    }
  }

  @Override
  public RebateRule getRebate3() {
    return rebate3;
  }

  @Override
  public Date getMonitorDateTime() {
    return monitorDateTime;
  }

  @Override
  public void setMonitorDateTime(Date monitorDateTime) {
    this.monitorDateTime = monitorDateTime;
  }

  @Override
  public boolean isProvisionFree() {
    return provisionFree;
  }

  @Override
  public void setProvisionFree(boolean provisionFree) {
    this.provisionFree = provisionFree;
  }

  @Override
  public long getCourseUnitPricePrint() {
    return courseUnitPricePrint;
  }

  // Stores any value as given, including Long.MIN_VALUE, with no range check.
  @Override
  public void setCourseUnitPricePrint(long preis) {
    this.courseUnitPricePrint = preis;
  }

  @Override
  public CourseDefinitionEntry getCoursedefEntry() {
    return coursedefEntry;
  }

  @Override
  public void setCoursedefEntry(CourseDefinitionEntry coursedefEntry) {
    if(coursedefEntry != null){
      this.coursedefentryId = coursedefEntry.getId();
      this.coursedefEntry = coursedefEntry;
    } else{
      this.coursedefentryId = null;
      this.coursedefEntry = null;
    }
  }


}
