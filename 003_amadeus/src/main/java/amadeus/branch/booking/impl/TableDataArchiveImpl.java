/*
 * Maps one archived booking line of a table to a row of the TableDataArchive table through JPA and
 * Hibernate annotations, and converts it back into a live TableData with getTableData. Each
 * related entity is held twice: a scalar id field that owns the database column, and a lazily
 * loaded association that joins on that same column plus organization_id and is marked insertable
 * and updatable false. Because only the id fields are written, most setters update the id and the
 * reference together, and a maintainer adding a relation must keep that pairing. The book and
 * print times are copied on the way in and on the way out, so callers never share those Date
 * objects with the entity.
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

  // Fixed value that Java serialization checks when it reads a stored instance back, so changing
  // it breaks reading instances written earlier.
  private static final long serialVersionUID = 1L;
  // das Attribur version ist nie gesetzt
  @Version
  @Column(name = "version")
  private int version;

  // Object.clone makes a shallow copy: primitives are duplicated, but the associated entities and
  // the Date fields are shared with the original. The class implements Cloneable, so super.clone()
  // does not throw here, and the catch branch returns null.
  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (final CloneNotSupportedException e) {
      return null;
    }
  }

  // Builds a new TableDataImpl and copies this row's values into it one setter at a time. The
  // associations are handed over as the references held here, so lazily loaded ones stay
  // uninitialized unless the receiving setters touch them. The version counter and the
  // tableHeaderArchive link are not copied.
  @Override
  public TableData getTableData() {
    final TableDataImpl result = new TableDataImpl();
    result.setId(id);
    result.setOrganizationId(organizationId);
    result.setTerminal(terminal);
    result.setBookDateTime(bookDateTime);

    result.setCount(count);
    result.setPricePerUnit(pricePerUnit);
    result.setBalance(balance);
    result.setPriceLevel(pricelevel);
    result.setPrintAt(printAt);
    result.setPrinted(printed);
    result.setPrintOnHold(printOnHold);
    result.setFinanceType(financeType);
    result.setArticle(article);
    // Copies the stored articlename column, not a name read from the article entity.
    result.setArticleName(getArticleName());
    result.setMenuCard(menuCard);
    result.setSite(site);

    result.setSituation(situation);
    // The waiter person is passed twice, once together with the waiter and once through its own
    // setter, and the master waiter is handled the same way below.
    result.setWaiter(waiter, waiterPerson);
    result.setWaiterTeam(waiterteam);
    result.setWaiterPerson(waiterPerson);

    result.setMasterWaiter(masterWaiter, masterWaiterPerson);
    result.setMasterWaiterPerson(masterWaiterPerson);

    result.setVat(vat);
    result.setReferenceId(referenceId);
    result.setSortOrder(sortorder);
    result.setBookNumberFrom(bookNumberFrom);
    result.setBookNumberUntil(bookNumberUntil);
    result.setEventNumber(eventNumber);
    result.setBonNumbers(bonNumbers);

    result.setRelevantForBalance(relevantForBalance);
    result.setRelevantForBilling(relevantForBilling);

    result.setAdditionalInformation(additionalInformation);
    result.setCancellationReason(cancellationReason);
    result.setAmount(amount);
    result.setSignature(signature);
    result.setFinanceExtendedInfo(financeExtendedInfo);
    result.setRebate1(rebate1);
    result.setRebate2(rebate2);
    result.setRebate3(rebate3);
    result.setMonitorDateTime(monitorDateTime);
    result.setCaptiveSupplyfinanceType(captiveSupplyfinanceType);
    result.setProvisionFree(provisionFree);
    result.setCourseUnitPricePrint(courseUnitPricePrint);
    result.setCoursedefEntry(coursedefEntry);
    return result;

  }

  // First part of the composite key.
  @Id
  @Column(name = "id", nullable = false)

  private long id;

  // Second part of the composite key. The header association below joins on the same column but
  // may not write it, so this field alone stores the header id.
  @Id
  @Column(name = "tableheaderarchive_id", nullable = false)

  private long tableHeaderArchiveId;

  // Read-only, lazily fetched link to the owning archived header, joined on header id and
  // organization. There is no cascade, so saving this row never saves the header. Assigning only
  // this reference does not change the stored header id, which is why setTableHeaderArchive also
  // sets tableHeaderArchiveId.
  @ManyToOne(
                     fetch = FetchType.LAZY,
                     cascade = {},
                     targetEntity = TableHeaderArchiveImpl.class
  )
  @JoinColumns(value = {
                            @JoinColumn(
                                                name = "tableheaderarchive_id",
                                                referencedColumnName = "tableheaderarchive_id",
                                                insertable = false,
                                                updatable = false
                            ),
                            @JoinColumn(
                                                name = "organization_id",
                                                referencedColumnName = "organization_id",
                                                insertable = false,
                                                updatable = false
                            )
  })
  private TableHeaderArchive tableHeaderArchive = null;

  // The only field that writes organization_id. Every association in this class joins on it as
  // well, so all related rows are looked up within the same organization.
  @Column(
          name = "organization_id",
          nullable = false
  )
  private Integer organizationId;

  // Writes terminal_id. The terminal association below only reads it.
  @Column(
          name = "terminal_id",
          nullable = false
  )
  private Integer terminalId;

  // Lazily fetched terminal, resolved from terminalId and organizationId.
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = TerminalImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "terminal_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private Terminal terminal = null;

  // Held as a private copy; see the getter and setter.
  @Column(name = "bookdatetime")
  private Date bookDateTime;

  @Column(name = "count")
  private long count;

  @Column(name = "price_per_unit")
  private long pricePerUnit;

  // Starts at Long.MIN_VALUE until a value is set, and getTableData passes it on unchanged.
  @Column(name = "coursepriceprint")
  private long courseUnitPricePrint = Long.MIN_VALUE;

  @Column(name = "balance")
  private long balance;

  // Declared not null. setPriceLevel stores 0 here when it gets a null price level.
  @Column(
          name = "pricelevel_id",
          nullable = false
  )
  private Integer pricelevelId;

  // Lazily fetched price level, resolved from pricelevelId within the organization.
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = PriceLevelImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "pricelevel_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private PriceLevelObject pricelevel = null;

  @Column(name = "print_at")
  private Date printAt;

  // Hibernate's yes_no type stores the boolean as the characters Y and N rather than as a numeric
  // or bit column. The other yes_no flags below are stored the same way.
  @Type(type = "yes_no")
  @Column(name = "printed")
  private boolean printed;

  @Type(type = "yes_no")
  @Column(name = "print_onhold")
  private boolean printOnHold;

  // Primitive int, so a missing finance type is stored as 0, never as NULL.
  @Column(
          name = "financetype_id",
          nullable = false
  )
  private int financeTypeId;

  // Lazily fetched finance type, resolved from financeTypeId and organizationId.
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = FinanceTypeImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "financetype_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private FinanceType financeType = null;

  // Nullable and null by default. setCaptiveSupplyfinanceType writes NULL here when no captive
  // supply type is given.
  @Column(
          name = "captive_supply_fintype_id",
          nullable = true
  )
  private Integer captiveSupplyId = null;

  // A second, independent link to the finance type table through its own column, so it can point
  // at a different row than financeType.
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = FinanceTypeImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "captive_supply_fintype_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private FinanceType captiveSupplyfinanceType = null;

  // Declared not null. setArticle always copies the article's id here and needs a non-null
  // article.
  @Column(
          name = "article_id",
          nullable = false
  )
  private Integer articleId;

  // Lazily fetched sales article, resolved from articleId within the organization.
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = SalesArticleImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "article_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private SalesArticle article = null;

  // Article name stored in this row's own column, separate from the article entity, and nullable.
  @Column(
          name = "articlename",
          nullable = true
  )
  private String articleName;

  // Writes menucard_id. It is set only through setMenuCard.
  @Column(
          name = "menucard_id",
          nullable = false
  )
  private Integer menuCardId;

  @ManyToOne(fetch = FetchType.LAZY, targetEntity = MenuCardImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "menucard_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private MenuCard menuCard;

  // Writes site_id. It is set only through setSite.
  @Column(
          name = "site_id",
          nullable = false
  )
  private Integer siteId;

  @ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "site_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private Site site;

  // Writes situation_id, which is a second reference into the site table, kept apart from siteId.
  @Column(
          name = "situation_id",
          nullable = false
  )
  private Integer situationId;

  // Maps to SiteImpl as well, so the situation is loaded as a Site from its own column.
  @ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "situation_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private Site situation;

  // Writes waiter_id. setWaiter keeps it in step with waiterPersonId.
  @Column(
          name = "waiter_id",
          nullable = false
  )
  private Integer waiterId;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "waiter_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private Waiter waiter = null;

  // Nullable. setWaiterTeam writes NULL here when no team is given.
  @Column(
          name = "waiterteam_id",
          nullable = true
  )
  private Integer waiterTeamId;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterTeamImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "waiterteam_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private WaiterTeam waiterteam = null;

  // Primitive int. setWaiter sets it to 0 when there is no waiter.
  @Column(
          name = "waiterperson_id",
          nullable = false
  )
  private int waiterPersonId;

  // Person belonging to the waiter. It is assigned only by setWaiter, never on its own.
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = NaturalPersonImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "waiterperson_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private NaturalPerson waiterPerson = null;

  // Nullable Integer. setMasterWaiter nevertheless writes 0, not NULL, when there is no master
  // waiter.
  @Column(
          name = "masterwaiter_id",
          nullable = true
  )
  private Integer masterWaiterId;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "masterwaiter_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private Waiter masterWaiter = null;

  // Nullable Integer. setMasterWaiter writes 0 here when there is no master waiter.
  @Column(
          name = "masterwaiterperson_id",
          nullable = true
  )
  private Integer masterWaiterPersonId;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = NaturalPersonImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "masterwaiterperson_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private NaturalPerson masterWaiterPerson = null;

  // Nullable, yet setVat stores 0 rather than NULL for a null VAT.
  @Column(
          name = "vat_id",
          nullable = true
  )
  private Integer vatId;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = VatImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "vat_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private Vat vat = null;

  // Plain nullable number with no association attached. It is read and written as given.
  @Column(
          name = "reference_id",
          nullable = true
  )
  private Long referenceId = null;

  // Declared not null. setSortOrder stores 0 for a null sort order.
  @Column(
          name = "sortorder_id",
          nullable = false
  )
  private Integer sortorderId;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = SortOrderImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "sortorder_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private SortOrder sortorder = null;

  // Exposed through getBookNumber and setBookNumber rather than getters and setters named after
  // the field.
  @Column(name = "booknbr_from")
  private int bookNumberFrom;

  @Column(name = "booknbr_until")
  private int bookNumberUntil;

  @Column(name = "event_number")
  private int eventNumber;

  // Free-form string. It is stored and returned exactly as set.
  @Column(name = "bon_numbers")
  private String bonNumbers;

  // New instances count toward the balance until this is set to false.
  @Type(type = "yes_no")
  @Column(name = "relevant4balance")
  private boolean relevantForBalance = true;

  // New instances count toward billing until this is set to false.
  @Type(type = "yes_no")
  @Column(name = "relevant4billing")
  private boolean relevantForBilling = true;

  @Column(name = "addinfo")
  private String additionalInformation;

  // Stored as a plain int code with no related entity.
  @Column(name = "cancellationreason")
  private int cancellationReason;

  // Starts at 1 for new instances, but the column accepts NULL. getAmount reads a NULL loaded from
  // the database as 0.
  @Column(
          name = "amount",
          nullable = true
  )
  private Long amount = 1L;

  // Nullable text, stored and returned as given.
  @Column(
          name = "signature",
          nullable = true
  )
  private String signature;

  @Column(
          name = "financeextendedinfo_id",
          nullable = true
  )
  private Integer financeExtendedInfoId;

  // Lazily fetched extended finance info, resolved from financeExtendedInfoId within the
  // organization.
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = FinanceExtendedInfoImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "financeextendedinfo_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private FinanceExtendedInfo financeExtendedInfo = null;

  // The three rebate slots each pair a nullable id column with a lazily fetched RebateRule joined
  // on it.
  @Column(name = "rebate1_id")
  private Integer rebate1Id;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = RebateRuleImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "rebate1_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })

  private RebateRule rebate1 = null;

  @Column(name = "rebate2_id")
  private Integer rebate2Id;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = RebateRuleImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "rebate2_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })

  private RebateRule rebate2 = null;

  @Column(name = "rebate3_id")
  private Integer rebate3Id;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = RebateRuleImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "rebate3_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })

  private RebateRule rebate3 = null;

  // Unlike the book and print times, this Date is stored and returned without copying.
  @Column(name = "monitordatetime")
  private Date monitorDateTime;

  @Type(type = "yes_no")
  @Column(name = "provision_free")
  private boolean provisionFree;

  // Null by default. setCoursedefEntry keeps it null whenever the entry is null.
  @Column(
          name = "coursedefentry_id",
          nullable = true
  )
  private Integer coursedefentryId = null;

  // Lazily fetched course definition entry, resolved from coursedefentryId within the
  // organization.
  @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = CourseDefinitionEntryImpl.class)
  @JoinColumns(value = {
                            @JoinColumn(name = "coursedefentry_id", referencedColumnName = "id", insertable = false, updatable = false),
                            @JoinColumn(name = "organization_id", referencedColumnName = "organization_id", insertable = false, updatable = false)
  })
  private CourseDefinitionEntry coursedefEntry = null;

  @Override
  public long getId() {
    return id;
  }

  @Override
  public void setId(final long id) {
    this.id = id;
  }

  @Override
  public long getTableHeaderArchiveId() {
    return tableHeaderArchiveId;
  }

  // Changes the second key part directly, without touching the tableHeaderArchive reference.
  @Override
  public void setTableHeaderArchiveId(final long id) {
    tableHeaderArchiveId = id;
  }

  // No Organization object is stored. Each call looks the organization up again through
  // OrganizationProxy using organizationId.
  @Override
  public Organization getOrganization() {
    return OrganizationProxy.getOrganization(organizationId);
  }

  // Stores only the organization's id. The organization must not be null, because getId() is
  // called on it.
  public void setOrganization(final Organization organization) {
    organizationId = organization.getId();
  }

  @Override
  public Terminal getTerminal() {
    return terminal;
  }

  // A null terminal is ignored, so the terminal set before, and its id, stay in place.
  @Override
  public void setTerminal(final Terminal terminal) {
    if (terminal != null) {
      terminalId = terminal.getId();
      this.terminal = terminal;
    }
  }

  @Override
  public TableHeaderArchive getTableHeaderArchive() {
    return tableHeaderArchive;
  }

  // The header must not be null. Its header id is copied into the key field, because the
  // association itself cannot write that column.
  @Override
  public void setTableHeaderArchive(final TableHeaderArchive tableHeaderArchive) {
    tableHeaderArchiveId = tableHeaderArchive.getTableHeaderArchiveId();
    this.tableHeaderArchive = tableHeaderArchive;
  }

  @Override
  public long getCount() {
    return count;
  }

  @Override
  public void setCount(final long count) {
    this.count = count;
  }

  @Override
  public long getAmount() {
    // A NULL amount loaded from the database is returned as 0. A new instance returns 1.
    return amount != null ? amount.longValue() : 0;
  }

  @Override
  public void setAmount(final long amounts) {
    // The long is boxed into the Long field, so after this call the field is never null.
    amount = amounts;
  }

  @Override
  public long getPricePerUnit() {
    return pricePerUnit;
  }

  @Override
  public void setPricePerUnit(final long pricePerUnit) {
    this.pricePerUnit = pricePerUnit;
  }

  @Override
  public long getBalance() {
    return balance;
  }

  @Override
  public void setBalance(final long balance) {
    this.balance = balance;
  }

  @Override
  public PriceLevelObject getPriceLevel() {
    return pricelevel;
  }

  @Override
  public void setPriceLevel(final PriceLevelObject pricelevel) {
    // A null price level is stored as id 0 with a null reference. Otherwise the level's id and the
    // reference are set together.
    pricelevelId = pricelevel != null ? pricelevel.getId() : 0;
    this.pricelevel = pricelevel;
  }

  @Override
  public Date getBookDateTime() {
    // Returns a fresh copy, so a caller changing the result does not change this entity.
    // bookDateTime must already be set, because getTime() is called on it.
    return new Date(bookDateTime.getTime());
  }

  @Override
  public void setBookDateTime(final Date bookDateTime) {
    // Copies a non-null argument, so later changes to the caller's Date do not reach the entity.
    // Null clears the field.
    if (bookDateTime != null) {
      this.bookDateTime = new Date(bookDateTime.getTime());
    }
    else {
      this.bookDateTime = null;
    }
  }

  @Override
  public Date getPrintAt() {
    // Returns a copy, like getBookDateTime. printAt must already be set.
    return new Date(printAt.getTime());
  }

  @Override
  public void setPrintAt(final Date printAt) {
    // Stores a copy of a non-null value, and null clears the field.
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
  public void setPrinted(final boolean printed) {
    this.printed = printed;
  }

  @Override
  public boolean isPrintOnHold() {
    return printOnHold;
  }

  @Override
  public void setPrintOnHold(final boolean printOnHold) {
    this.printOnHold = printOnHold;
  }

  @Override
  public SalesArticle getArticle() {
    return article;
  }

  @Override
  public void setArticle(final SalesArticle article) {
    // The article must not be null. Its id is written to article_id, because the association only
    // reads that column.
    articleId = article.getId();
    this.article = article;
  }

  @Override
  public String getArticleName() {
    return articleName;
  }

  @Override
  public void setArticleName(final String articlename) {
    // Stores the name exactly as given. It is independent of setArticle, which does not change it.
    articleName = articlename;
  }

  @Override
  public MenuCard getMenuCard() {
    return menuCard;
  }

  @Override
  public void setMenuCard(final MenuCard menuCard) {
    // The menu card must not be null. Its id goes to menucard_id together with the reference.
    menuCardId = menuCard.getId();
    this.menuCard = menuCard;
  }

  @Override
  public Site getSite() {
    return site;
  }

  @Override
  public void setSite(final Site site) {
    // The site must not be null. Its id goes to site_id together with the reference.
    siteId = site.getId();
    this.site = site;
  }

  @Override
  public Site getSituation() {
    return situation;
  }

  @Override
  public void setSituation(final Site situation) {
    // A null situation sets situationId to null. Otherwise the site's id is boxed and stored along
    // with the reference.
    situationId = situation != null ? Integer.valueOf(situation.getId()) : null;
    this.situation = situation;
  }

  @Override
  public Waiter getWaiter() {
    return waiter;
  }

  @Override
  public void setWaiter(final Waiter waiter, final NaturalPerson person) {
    // The waiter and its person are always updated together. With a non-null waiter, the person
    // must also be non-null, because its id is read. For example, setWaiter(null, p) ignores p and
    // leaves waiterId 0, waiterPerson null and waiterPersonId 0.
    this.waiter = waiter;
    if (this.waiter != null) {
      waiterId = waiter.getId();
      waiterPerson = person;
      waiterPersonId = person.getId();
    }
    else {
      waiterId = 0;
      waiterPerson = null;
      waiterPersonId = 0;
    }
  }

  @Override
  public WaiterTeam getWaiterTeam() {
    return waiterteam;
  }

  @Override
  public void setWaiterTeam(final WaiterTeam waiterteam) {
    // A null team writes a NULL waiterteam_id. Otherwise the team's id is boxed and stored with
    // the reference.
    waiterTeamId = waiterteam != null ? Integer.valueOf(waiterteam.getId()) : null;
    this.waiterteam = waiterteam;
  }

  @Override
  public NaturalPerson getWaiterPerson() {
    return waiterPerson;
  }

  @Override
  public Waiter getMasterWaiter() {
    return masterWaiter;
  }

  @Override
  public void setMasterWaiter(final Waiter masterWaiter, final NaturalPerson person) {
    // Works like setWaiter for the master waiter. A null master waiter resets both Integer ids to
    // 0, not to null, and ignores the person argument.
    this.masterWaiter = masterWaiter;
    if (this.masterWaiter != null) {
      masterWaiterId = masterWaiter.getId();
      masterWaiterPerson = person;
      masterWaiterPersonId = person.getId();
    }
    else {
      masterWaiterId = 0;
      masterWaiterPerson = null;
      masterWaiterPersonId = 0;
    }
  }

  @Override
  public NaturalPerson getMasterWaiterPerson() {
    return masterWaiterPerson;
  }

  @Override
  public FinanceType getFinanceType() {
    return financeType;
  }

  @Override
  public void setFinanceType(final FinanceType financeType) {
    // A null finance type is stored as id 0 with a null reference.
    financeTypeId = financeType != null ? financeType.getId() : 0;
    this.financeType = financeType;
  }

  @Override
  public FinanceType getCaptiveSupplyfinanceType() {
    return captiveSupplyfinanceType;
  }

  @Override
  public void setCaptiveSupplyfinanceType(final FinanceType captiveSupplyfinanceType) {
    // Unlike setFinanceType, a null argument here leaves captive_supply_fintype_id NULL rather
    // than 0.
    if (captiveSupplyfinanceType != null) {
      captiveSupplyId = captiveSupplyfinanceType.getId();
      this.captiveSupplyfinanceType = captiveSupplyfinanceType;
    }
    else {
      captiveSupplyId = null;
      this.captiveSupplyfinanceType = null;
    }
  }

  @Override
  public Vat getVat() {
    return vat;
  }

  @Override
  public void setVat(final Vat vat) {
    // A null VAT stores id 0 and a null reference.
    vatId = vat != null ? vat.getId() : 0;
    this.vat = vat;
  }

  @Override
  public Long getReferenceId() {
    return referenceId;
  }

  @Override
  public void setReferenceId(final Long id) {
    referenceId = id;
  }

  @Override
  public SortOrder getSortOrder() {
    return sortorder;
  }

  @Override
  public void setSortOrder(final SortOrder sortorder) {
    // A null sort order stores id 0 and a null reference.
    sortorderId = sortorder != null ? sortorder.getId() : 0;
    this.sortorder = sortorder;
  }

  @Override
  public int getBookNumber() {
    // The single book number exposed by this interface is the start of the range. bookNumberUntil
    // holds the end.
    return bookNumberFrom;
  }

  @Override
  public void setBookNumber(final int bookNumberFrom) {
    this.bookNumberFrom = bookNumberFrom;
  }

  @Override
  public int getBookNumberUntil() {
    return bookNumberUntil;
  }

  @Override
  public void setBookNumberUntil(final int bookNumberUntil) {
    this.bookNumberUntil = bookNumberUntil;
  }

  @Override
  public int getEventNumber() {
    return eventNumber;
  }

  @Override
  public void setEventNumber(final int eventNumber) {
    this.eventNumber = eventNumber;
  }

  @Override
  public String getBonNumbers() {
    return bonNumbers;
  }

  @Override
  public void setBonNumbers(final String bonNumbers) {
    this.bonNumbers = bonNumbers;
  }

  @Override
  public boolean isRelevantForBalance() {
    return relevantForBalance;
  }

  @Override
  public void setRelevantForBalance(final boolean relevantForBalance) {
    this.relevantForBalance = relevantForBalance;
  }

  @Override
  public boolean isRelevantForBilling() {
    return relevantForBilling;
  }

  @Override
  public void setRelevantForBilling(final boolean relevantForBilling) {
    this.relevantForBilling = relevantForBilling;
  }

  @Override
  public String toString() {
    // Calls getOrganization, so each call goes through OrganizationProxy. MessageFormat formats
    // numbers with the default locale's grouping, so an id of 12345 appears as 12,345 under an
    // English locale.
    return MessageFormat.format("TableData (id={0}, orgId={1})", getId(), getOrganization().getId());
  }

  @Override
  public String getAdditionalInformation() {
    return additionalInformation;
  }

  @Override
  public void setAdditionalInformation(final String additionalInformation) {
    this.additionalInformation = additionalInformation;
  }

  @Override
  public int getCancellationReason() {
    return cancellationReason;
  }

  @Override
  public void setCancellationReason(final int reason) {
    cancellationReason = reason;
  }

  @Override
  public String getSignature() {
    return signature;
  }

  @Override
  public void setSignature(final String signature) {
    this.signature = signature;
  }

  @Override
  public FinanceExtendedInfo getFinanceExtendedInfo() {
    return financeExtendedInfo;
  }

  // Sets the reference and financeExtendedInfoId, the column Hibernate writes, together. Passing
  // null stores a NULL id.
  @Override
  public void setFinanceExtendedInfo(final FinanceExtendedInfo info) {
    financeExtendedInfoId = (info != null) ? info.getId() : null;
    financeExtendedInfo = info;
  }

  @Override
  public void setRebate1(final RebateRule rebate1) {
    // A null rule is ignored, so the rule and its id set before stay. The same holds for rebate2
    // and rebate3, and so no rebate slot can be cleared through these setters.
    if (rebate1 != null) {
      rebate1Id = rebate1.getId();
      this.rebate1 = rebate1;
    }
  }

  @Override
  public RebateRule getRebate1() {
    return rebate1;
  }

  @Override
  public void setRebate2(final RebateRule rebate2) {
    // Same behaviour as setRebate1: null leaves the slot unchanged.
    if (rebate2 != null) {
      rebate2Id = rebate2.getId();
      this.rebate2 = rebate2;
    }
  }

  @Override
  public RebateRule getRebate2() {
    return rebate2;
  }

  @Override
  public void setRebate3(final RebateRule rebate3) {
    // Same behaviour as setRebate1: null leaves the slot unchanged.
    if (rebate3 != null) {
      rebate3Id = rebate3.getId();
      this.rebate3 = rebate3;
    }
  }

  @Override
  public RebateRule getRebate3() {
    return rebate3;
  }

  @Override
  public Date getMonitorDateTime() {
    // Returns the stored Date object itself, so changes a caller makes to it reach this entity.
    return monitorDateTime;
  }

  @Override
  public void setMonitorDateTime(final Date monitorDateTime) {
    // Keeps the caller's Date object itself, not a copy.
    this.monitorDateTime = monitorDateTime;
  }

  @Override
  public boolean isProvisionFree() {
    return provisionFree;
  }

  @Override
  public void setProvisionFree(final boolean provisionFree) {
    this.provisionFree = provisionFree;
  }

  @Override
  public long getCourseUnitPricePrint() {
    // Returns Long.MIN_VALUE if no value has been set since construction.
    return courseUnitPricePrint;
  }

  @Override
  public void setCourseUnitPricePrint(final long courseUnitPricePrint) {
    this.courseUnitPricePrint = courseUnitPricePrint;
  }

  @Override
  public CourseDefinitionEntry getCoursedefEntry() {
    return coursedefEntry;
  }

  @Override
  public void setCoursedefEntry(final CourseDefinitionEntry coursedefEntry) {
    // A non-null entry sets its id and the reference. Null clears both, so the column becomes
    // NULL.
    if (coursedefEntry != null) {
      coursedefentryId = coursedefEntry.getId();
      this.coursedefEntry = coursedefEntry;
    }
    else {
      coursedefentryId = null;
      this.coursedefEntry = null;
    }
  }

}
