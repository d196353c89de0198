/*
 * Persists one booking line of a table as a Hibernate entity in the TableData table, scoped by
 * organization_id. Almost every reference is mapped twice: a writable foreign-key column, and a
 * read-only @ManyToOne over that column plus organization_id. Only the id column is written, so
 * each setter updates both halves together. Booking and print dates are copied on the way in and
 * out, while other values are stored as given. getDataForSignature joins selected ids and amounts
 * into an underscore-separated string, picking article or header fields through isFinance, and
 * getCalculatedSignature hashes that string to hex MD5.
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
import org.hibernate.annotations.Type;

@Entity(name = "TableData")
@Table(name = "TableData",
                uniqueConstraints = @UniqueConstraint(columnNames={"id","organization_id"}))

// Add following annotations for higher speed optimizations
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)    // Enable caching
@Proxy(lazy = false)                                             // Disable proxies for this class

/**
 * Detailed documentation on the object can be found in {@link TableData}
 */
public class TableDataImpl implements
                                TableData,
                                Cloneable {

    /** Unique id (for serialization) */
    private static final long serialVersionUID = 1L;

    //keep version number for optimistic locking
    @Version
    @Column(name = "version")
    private int version;

    // Object.clone gives a shallow copy: id, version and every association and Date reference are
    // shared with the original. Because the class implements Cloneable, the catch branch that
    // prints the trace and returns null is not reached through Object.clone.
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    // GenerationType.AUTO leaves the key strategy to the provider. The field starts at 0L because
    // getId unboxes it to a primitive long, which would throw on null.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id", nullable = false)
    private Long id = 0L;

    // This column is the second join column of every composite association below, so those lookups
    // resolve only within the same organization. It is not-null, so setOrganization or
    // setOrganizationId must run before the row is saved. getOrganization and toString also read
    // it.
    @Column(name = "organization_id", nullable = false)
    private Integer organizationId;
    
    // This is the writable half of the terminal reference; setTerminal fills it from the
    // Terminal's id.
    @Column(name = "terminal_id", nullable = false)
    private Integer terminalId;
    
    // Loaded eagerly with the row, unlike the other terminal references. insertable and updatable
    // are false, so changing only this field has no effect on the stored row; terminalId is what
    // gets written.
    @ManyToOne(fetch = FetchType.EAGER, cascade = {}, targetEntity = TerminalImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="terminal_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Terminal terminal = null;
    
    // The three rebate ids are nullable Integers, and each holds null when its slot has no rule.
    @Column(name = "rebate1_id")
    private Integer rebate1Id;
    
    @Column(name = "rebate2_id")
    private Integer rebate2Id;
    
    @Column(name = "rebate3_id")
    private Integer rebate3Id;
    
    // Read-only and lazy. setRebate1 keeps this association and rebate1Id consistent, and rebate2
    // and rebate3 follow the same pattern.
    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = RebateRuleImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="rebate1_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private RebateRule rebate1 = null;
    
    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = RebateRuleImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="rebate2_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private RebateRule rebate2 = null;
    
    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = RebateRuleImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="rebate3_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private RebateRule rebate3 = null;

    // Each of the five master and slave monitor slots pairs a nullable id column with a lazy
    // read-only Terminal association over that column and organization_id. The matching setter
    // stores the terminal's id, or null when it is given null.
    @Column(name = "monitor_bon1master_id", nullable=true)
    private Integer bon1MasterMonitorId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="monitor_bon1master_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Terminal bon1MasterMonitor = null;

    @Column(name = "monitor_bon1slave_id", nullable=true)
    private Integer bon1SlaveMonitorId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="monitor_bon1slave_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Terminal bon1SlaveMonitor = null;
    
    @Column(name = "monitor_bon2master_id", nullable=true)
    private Integer bon2MasterMonitorId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="monitor_bon2master_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Terminal bon2MasterMonitor = null;

    @Column(name = "monitor_bon2slave_id", nullable=true)
    private Integer bon2SlaveMonitorId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="monitor_bon2slave_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Terminal bon2SlaveMonitor = null;
    
    @Column(name = "monitor_bon3master_id", nullable=true)
    private Integer bon3MasterMonitorId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="monitor_bon3master_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Terminal bon3MasterMonitor = null;

    @Column(name = "monitor_bon3slave_id", nullable=true)
    private Integer bon3SlaveMonitorId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns(value = {
        @JoinColumn(name="monitor_bon3slave_id",referencedColumnName="id", insertable = false, updatable = false),
        @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Terminal bon3SlaveMonitor = null;
    
    @Column(name = "monitor_bon4master_id", nullable=true)
    private Integer bon4MasterMonitorId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns(value = {
        @JoinColumn(name="monitor_bon4master_id",referencedColumnName="id", insertable = false, updatable = false),
        @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Terminal bon4MasterMonitor = null;
    
    @Column(name = "monitor_bon4slave_id", nullable=true)
    private Integer bon4SlaveMonitorId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns(value = {
        @JoinColumn(name="monitor_bon4slave_id",referencedColumnName="id", insertable = false, updatable = false),
        @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Terminal bon4SlaveMonitor = null;
    
    @Column(name = "monitor_bon5master_id", nullable=true)
    private Integer bon5MasterMonitorId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns(value = {
        @JoinColumn(name="monitor_bon5master_id",referencedColumnName="id", insertable = false, updatable = false),
        @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Terminal bon5MasterMonitor = null;
    
    @Column(name = "monitor_bon5slave_id", nullable=true)
    private Integer bon5SlaveMonitorId;
    
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = TerminalImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="monitor_bon5slave_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Terminal bon5SlaveMonitor = null;

    // The three monitoring fields are plain values with no association. Their accessors store and
    // return the caller's Date objects directly, without the copying used for bookDateTime.
    @Column(name = "monitordatetime")
    private Date monitorDateTime;
    @Column(name = "monitoringstate")
    private String monitoringState;
    @Column(name = "monitoringstate_datetime")
    private Date monitoringStateDateTime;

    // A primitive long in a not-null column. Only setTableHeader writes it, so it stays 0 on a new
    // instance until a header is assigned.
    @Column(name = "tableheader_id", nullable = false)
    private long tableHeaderId;
    
    // A non-null rule writes its id into rebate1_id. Null clears both halves, so the column is
    // stored as NULL rather than a stale id.
    @Override
    public void setRebate1(RebateRule rebate1) {
        if (rebate1 != null) {
            this.rebate1Id = rebate1.getId();
            this.rebate1 = rebate1;
        }
        else {
            this.rebate1Id = null;
            this.rebate1 = null;
        }
    }
    
    @Override
    public RebateRule getRebate1() {
        return this.rebate1;
    }
    
    // Same scheme as setRebate1, for the rebate2_id column.
    @Override
    public void setRebate2(RebateRule rebate2) {
        if (rebate2 != null) {
            this.rebate2Id = rebate2.getId();
            this.rebate2 = rebate2;
        }
        else {
            this.rebate2Id = null;
            this.rebate2 = null;
        }
    }
    
    @Override
    public RebateRule getRebate2() {
        return this.rebate2;
    }
    
    // Same scheme as setRebate1, for the rebate3_id column.
    @Override
    public void setRebate3(RebateRule rebate3) {
        if (rebate3 != null) {
            this.rebate3Id = rebate3.getId();
            this.rebate3 = rebate3;
        }
        else {
            this.rebate3Id = null;
            this.rebate3 = null;
        }
    }
    
    @Override
    public RebateRule getRebate3() {
        return this.rebate3;
    }
        
    // This is the only association joined on its id column alone, without organization_id. It is
    // lazy and read-only, and is read by getDataForSignature for finance rows.
    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = TableHeaderImpl.class)
    @JoinColumn(name = "tableheader_id", referencedColumnName = "id", insertable = false, updatable = false)
    private TableHeader tableHeader = null;

    @Column(name = "bookdatetime")
    private Date bookDateTime;
    
    // Prefixed to the signature data only by getDataForSignature(true).
    @Column(name = "count")
    private long count;
    
    // Starts at Long.MIN_VALUE, and the column is not-null. A line saved without calling
    // setPricePerUnit therefore stores Long.MIN_VALUE, and that value also enters the signature
    // string of non-finance rows.
    @Column(name = "price_per_unit", nullable = false)
    private long pricePerUnit = Long.MIN_VALUE;
    
    // Stored independently of pricePerUnit and defaults to 0.
    @Column(name = "coursepriceprint")
    private long courseUnitPricePrint = 0;
    
    @Column(name = "balance")
    private long balance;
    
    // Not-null Integer. setPriceLevel writes 0 instead of null when no level is given.
    @Column(name = "pricelevel_id", nullable = false)
    private Integer pricelevelId;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = PriceLevelImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="pricelevel_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private PriceLevelObject pricelevel = null;
    

    @Column(name = "print_at")
    private Date printAt;

    // Hibernate's yes_no type stores the boolean as a 'Y' or 'N' character. The other yes_no flags
    // below use the same type.
    @Type(type="yes_no")
    @Column(name = "printed")
    private boolean printed;

    @Type(type="yes_no")
    @Column(name = "print_onhold")
    private boolean printOnHold;

    // A primitive int in a not-null column. setFinanceType stores 0 for a missing type.
    @Column(name = "financetype_id", nullable = false)
    private int financeTypeId;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = FinanceTypeImpl.class)
    @JoinColumns(value = {
                         @JoinColumn(name="financetype_id",referencedColumnName="id", insertable = false, updatable = false),
                         @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
                })
    private FinanceType financeType = null;

    // Unlike financeTypeId, this id is cleared to null. When set, its id is appended to the
    // signature data of finance rows.
    @Column(name = "captive_supply_fintype_id", nullable = true)
    private Integer captiveSupplyId = null;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = FinanceTypeImpl.class)
    @JoinColumns(value = {
                         @JoinColumn(name="captive_supply_fintype_id",referencedColumnName="id", insertable = false, updatable = false),
                         @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
                })
    private FinanceType captiveSupplyfinanceType = null;
    
    
    // Written by setArticle from the article's id, and by that setter alone.
    @Column(name = "article_id", nullable = false)
    private Integer articleId;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = SalesArticleImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="article_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private SalesArticle article = null;

    // Kept separately from the article association, so changing the article leaves this name as it
    // was.
    @Column(name = "articlename", nullable = true)
    private String articleName;
    
    // setMenuCard reads menuCard.getId() without a null check, so this column can only be filled
    // from a non-null card.
    @Column(name = "menucard_id", nullable = false)
    private Integer menuCardId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = MenuCardImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="menucard_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private MenuCard menuCard;

    @Column(name = "site_id", nullable = false)
    private Integer siteId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="site_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Site site;

    // The situation is mapped to the same SiteImpl entity as site, but through its own
    // situation_id column, so the two references can point to different rows.
    @Column(name = "situation_id", nullable = false)
    private Integer situationId;

    @ManyToOne(fetch = FetchType.LAZY, targetEntity = SiteImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="situation_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Site situation;
    
    // setWaiter writes the waiter's id here, or 0 when the waiter is null.
    @Column(name = "waiter_id", nullable = false)
    private Integer waiterId;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="waiter_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Waiter waiter = null;     

    // Nullable, and setWaiterTeam writes null for a missing team.
    @Column(name = "waiterteam_id", nullable = true)
    private Integer waiterTeamId;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterTeamImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="waiterteam_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private WaiterTeam waiterteam = null;
    
    // A primitive int in a not-null column. Both setWaiter and setWaiterPerson write it and fall
    // back to 0.
    @Column(name = "waiterperson_id", nullable = false)
    private int waiterPersonId;
    
    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = NaturalPersonImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="waiterperson_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private NaturalPerson waiterPerson = null;     

    // A nullable Integer, yet setMasterWaiter(null) stores 0 here rather than null.
    @Column(name = "masterwaiter_id", nullable = true)
    private Integer masterWaiterId;
    
    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = WaiterImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="masterwaiter_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Waiter masterWaiter = null;     

    @Column(name = "masterwaiterperson_id", nullable = true)
    private Integer masterWaiterPersonId;
    
    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = NaturalPersonImpl.class)
    @JoinColumns(value = {
                    @JoinColumn(name="masterwaiterperson_id",referencedColumnName="id", insertable = false, updatable = false),
                    @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private NaturalPerson masterWaiterPerson = null;     

    // A nullable column. setVat still stores 0 rather than null when the VAT is absent.
    @Column(name = "vat_id", nullable = true)
    private Integer vatId;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity=VatImpl.class)
    @JoinColumns(value = {
                         @JoinColumn(name="vat_id",referencedColumnName="id", insertable = false, updatable = false),
                         @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private Vat vat = null;
    
    // A bare id with no mapped association, set and read as given.
    @Column(name = "reference_id", nullable = true)
    private Long referenceId = null;

    // setSortOrder writes 0 for a missing sort order. The signature string takes the id from the
    // association, not from this column.
    @Column(name = "sortorder_id", nullable = false)
    private Integer sortorderId;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity = SortOrderImpl.class)
    @JoinColumns(value = {
                         @JoinColumn(name="sortorder_id",referencedColumnName="id", insertable = false, updatable = false),
                         @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private SortOrder sortorder = null;

    // getBookNumber and setBookNumber read and write this same field.
    @Column(name = "booknbr_from")
    private int bookNumberFrom; 

    @Column(name = "booknbr_until")
    private int bookNumberUntil;
    
    @Column(name = "event_number")
    private int eventNumber;
    
    @Column(name = "bon_numbers")
    private String bonNumbers;

    // Both relevance flags start as true on a new instance, so a line counts for balance and
    // billing unless a caller clears the flag.
    @Type(type="yes_no")
    @Column(name = "relevant4balance")
    private boolean relevantForBalance = true;

    @Type(type="yes_no")
    @Column(name = "relevant4billing")
    private boolean relevantForBilling = true;    
    
    @Column(name = "addinfo")
    private String additionalInformation;

    @Column(name = "cancellationreason")
    private int cancellationReason;   
    
    // Starts at Long.MIN_VALUE on a new instance. The column is nullable, and getAmount maps a
    // loaded null to 0.
    @Column(name = "amount", nullable = true)
    private Long amount = Long.MIN_VALUE;
    
    // Stored exactly as given. getCalculatedSignature computes a hash but never writes to this
    // field.
    @Column(name = "signature", nullable = true)
    private String signature;
        
    // isFinance returns true whenever this id is non-null, whatever the article is.
    @Column(name = "financeextendedinfo_id", nullable = true)
    private Integer financeExtendedInfoId;

    // Loaded eagerly together with the row.
    @ManyToOne(fetch = FetchType.EAGER, cascade = {}, targetEntity=FinanceExtendedInfoImpl.class)
    @JoinColumns(value = {
        @JoinColumn(name="financeextendedinfo_id",referencedColumnName="id", insertable = false, updatable = false),
        @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private FinanceExtendedInfo financeExtendedInfo = null;
    
    @Type(type="yes_no")
    @Column(name = "provision_free")
    private boolean provisionFree;
    
    // setCoursedefEntry writes null when cleared.
    @Column(name = "coursedefentry_id", nullable = true)
    private Integer coursedefentryId = null;

    @ManyToOne(fetch = FetchType.LAZY, cascade = {}, targetEntity=CourseDefinitionEntryImpl.class)
    @JoinColumns(value = {
                         @JoinColumn(name="coursedefentry_id",referencedColumnName="id", insertable = false, updatable = false),
                         @JoinColumn(name="organization_id",referencedColumnName="organization_id", insertable = false, updatable = false)
    })
    private CourseDefinitionEntry coursedefEntry = null;

    static {
        // Set static interceptor instance to set values for the extended object info
        AmadeusHibernateInterceptor.getInstance().register(FinanceExtendedInfoOnSaveInterceptor.getInstance());
    }
    
    // Unboxes the Long id. This works because the field starts at 0L and setId only stores
    // primitives.
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    // No Organization association is mapped. Every call asks OrganizationProxy for the object
    // matching the stored organizationId.
    public Organization getOrganization() {
        return OrganizationProxy.getOrganization(organizationId);
    }
    
    // Only the id is kept, and a null organization throws because its id is read directly.
    public void setOrganization(Organization organization) {
        this.organizationId = organization.getId();
    }

    public void setOrganizationId(int orgid) {
        this.organizationId = orgid;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    // A null argument leaves both terminalId and the association unchanged, so this setter cannot
    // clear the terminal.
    public void setTerminal(Terminal terminal) {
        if (terminal!=null) {
            this.terminalId = terminal.getId();
            this.terminal = terminal;
        }
    }

    public TableHeader getTableHeader() {
        return tableHeader;
    }

    // Requires a non-null header, because its id is read before either field is assigned.
    public void setTableHeader(TableHeader tableHeader) {
        this.tableHeaderId = tableHeader.getId();
        this.tableHeader = tableHeader;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    // Returns 0 when the database column was NULL. On a new instance that has never had setAmount
    // called, it returns Long.MIN_VALUE.
    public long getAmount() {
        return amount != null ? amount.longValue() : 0L;
    }
    
    public void setAmount(long amount) {
        this.amount = amount;
    }
    
    public long getPricePerUnit() {
        return pricePerUnit;
    }

    public void setPricePerUnit(long pricePerUnit) {
        this.pricePerUnit = pricePerUnit;
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    public PriceLevelObject getPriceLevel() {
        return pricelevel;
    }

    // A null level stores id 0 and a null association. getDataForSignature then contributes "0"
    // for the level.
    public void setPriceLevel(PriceLevelObject pricelevel) {
        this.pricelevelId = pricelevel != null ? pricelevel.getId(): 0;
        this.pricelevel = pricelevel;
    }

    // Returns a copy, so changing the returned Date cannot alter the entity. Null stays null.
    public Date getBookDateTime() {
        if (bookDateTime != null)
            return new Date(bookDateTime.getTime());
        return null;
    }

    // Stores a copy of the caller's Date, so later changes to that object do not reach the entity.
    public void setBookDateTime(Date bookDateTime) {
        if (bookDateTime!=null)
            this.bookDateTime = new Date(bookDateTime.getTime());
        else
        	this.bookDateTime = null;        
    }

    // Same copy-out rule as getBookDateTime.
    public Date getPrintAt() {
        if (printAt != null)
            return new Date(printAt.getTime());
        return null;
    }

    // Same copy-in rule as setBookDateTime.
    public void setPrintAt(Date printAt) {
        if (printAt!=null)
            this.printAt = new Date(printAt.getTime());    
        else
            this.printAt = null;        
    }

    public boolean isPrinted() {
        return printed;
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
        return article;
    }

    // The article's id decides isFinance: a null article or an article with id 0 makes a row
    // without extended finance info count as finance.
    public void setArticle(SalesArticle article) {
        this.articleId = (article != null ? article.getId(): null);
        this.article = article;
    }

    public String getArticleName() {
        return articleName;
    }
    
    public void setArticleName(String articlename) {
        this.articleName = articlename;
    }
        
    public MenuCard getMenuCard() {
        return menuCard;
    }

    // Throws on a null card, because its id is read before the assignment.
    public void setMenuCard(MenuCard menuCard) {
        this.menuCardId = menuCard.getId();
        this.menuCard = menuCard;
    }

    public Site getSite() {
        return site;
    }

    // Throws on a null site, for the same reason as setMenuCard.
    public void setSite(Site site) {
        this.siteId = site.getId();
        this.site = site;
    }

    public Site getSituation() {
        return situation;
    }

    // Accepts null and then writes null to situation_id.
    public void setSituation(Site situation) {
        this.situationId = (situation != null ? situation.getId(): null);
        this.situation = situation;
    }

    public Waiter getWaiter() {
        return waiter;
    }

    // When the waiter is non-null, the person must be non-null too, because person.getId() is
    // called. When the waiter is null, the person argument is ignored and both ids are set to 0.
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
        return waiterteam;
    }

    // A null team writes null to waiterteam_id and clears the association.
    public void setWaiterTeam(WaiterTeam waiterteam) {
        this.waiterTeamId = (waiterteam != null ? waiterteam.getId(): null);
        this.waiterteam = waiterteam;
    }
    
    public NaturalPerson getWaiterPerson() {
        return waiterPerson;
    }

    // The association and waiterperson_id are replaced together. A null person stores 0, as in
    // setWaiter.
    public void setWaiterPerson(NaturalPerson person) {
        this.waiterPersonId = (person != null ? person.getId() : 0);
        this.waiterPerson = person;
    }

    public Waiter getMasterWaiter() {
        return masterWaiter;
    }

    // Same rules as setWaiter, except that masterWaiterId and masterWaiterPersonId are nullable
    // Integers; the null branch still stores 0 in them rather than null.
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
        return masterWaiterPerson;
    }

    // As with setWaiterPerson, masterwaiterperson_id is updated here. A null person stores 0, as in
    // setMasterWaiter.
    public void setMasterWaiterPerson(NaturalPerson person) {
        this.masterWaiterPersonId = (person != null ? person.getId() : 0);
        this.masterWaiterPerson = person;
    }

    public FinanceType getFinanceType() {
        return financeType;
    }

    // A null type stores 0. isVoucher and isLocalVoucher then throw, because they dereference this
    // association.
    public void setFinanceType(FinanceType financeType) {
        this.financeTypeId = (financeType != null ? financeType.getId(): 0);
        this.financeType = financeType;
    }
    
    public FinanceType getCaptiveSupplyfinanceType() {
        return captiveSupplyfinanceType;
    }

    // Clears both the id and the association on null. A missing captive-supply type contributes
    // "0" to the finance signature data.
    public void setCaptiveSupplyfinanceType(FinanceType captiveSupplyfinanceType) {
        if (captiveSupplyfinanceType!=null) {
            this.captiveSupplyId = captiveSupplyfinanceType.getId();
            this.captiveSupplyfinanceType = captiveSupplyfinanceType;
        } else {
            this.captiveSupplyId = null;
            this.captiveSupplyfinanceType = null;
        }
    }

    public Vat getVat() {
        return vat;
    }

    // A null VAT stores 0 and contributes "0" to the signature string.
    public void setVat(Vat vat) {
        this.vatId = (vat != null ? vat.getId(): 0);        
        this.vat = vat;
    }

    public Long getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(Long id) {
        this.referenceId = id;
    }

    public SortOrder getSortOrder() {
        return sortorder;
    }

    // A null sort order stores id 0 and contributes "0" to the signature string.
    public void setSortOrder(SortOrder sortorder) {
        this.sortorderId = (sortorder != null ? sortorder.getId(): 0);
        this.sortorder = sortorder;
    }

    // An alias for getBookNumberFrom, backed by the same field.
    public int getBookNumber() {
        return bookNumberFrom;
    }
    
    // An alias for setBookNumberFrom, so the two setters overwrite each other.
    public void setBookNumber(int bookNumberFrom) {
        this.bookNumberFrom = bookNumberFrom;
    }

    public int getBookNumberFrom() {
        return bookNumberFrom;
    }

    public void setBookNumberFrom(int bookNumberFrom) {
        this.bookNumberFrom = bookNumberFrom;
    }
    
    public int getBookNumberUntil() {
        return bookNumberUntil;
    }
    
    public void setBookNumberUntil(int bookNumberUntil) {
        this.bookNumberUntil = bookNumberUntil;
    }
    
    public int getEventNumber() {
        return eventNumber;
    }
    
    public void setEventNumber(int eventNumber) {
        this.eventNumber = eventNumber;
    }
    
    public String getBonNumbers() {
        return bonNumbers;
    }
    
    public void setBonNumbers(String bonNumbers) {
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
    
    // Goes through getOrganization, so organizationId must already be set. MessageFormat formats
    // numbers by locale: with an English default locale, id 12345 and org 7 print as "TableData
    // (id=12,345, orgId=7)".
    public String toString() {
        return MessageFormat.format("TableData (id={0}, orgId={1})",
                        this.getId(),
                        this.getOrganization().getId());
    }

    public String getAdditionalInformation() {
        return additionalInformation;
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
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public FinanceExtendedInfo getFinanceExtendedInfo() {
        return financeExtendedInfo;
    }

    // Setting a non-null info makes isFinance true. Clearing it makes isFinance depend on the
    // article again.
    public void setFinanceExtendedInfo(FinanceExtendedInfo info) {
        this.financeExtendedInfoId = (info != null ? info.getId() : null);
        this.financeExtendedInfo = info;
    }
    
    // Five fields joined by "_", and a missing level, sort order or VAT gives "0". Article row:
    // article 17, level 2, no sort order, VAT 3, price 450 gives "17_2_0_3_450". Finance row:
    // header 88, no level, sort order 5, no VAT, balance -1200, captive-supply type 4 gives
    // "88_0_5_0_-1200_4". A non-finance row always has a non-null article, because isFinance
    // returned false. A finance row needs a non-null table header.
    public String getDataForSignature() {                    
        String result =
            (isFinance() == false ? String.valueOf(this.getArticle().getId()) : String.valueOf(this.getTableHeader().getId()))
            + "_" + (this.getPriceLevel() != null ? String.valueOf(this.getPriceLevel().getId()): "0")
            + "_" + (this.getSortOrder() != null ? String.valueOf(this.getSortOrder().getId()): "0")
            + "_" + (this.getVat() != null ? String.valueOf(this.getVat().getId()): "0")
            + "_" + (isFinance() == false ? String.valueOf(this.getPricePerUnit()): (String.valueOf(this.getBalance()) + "_"
                            + (this.getCaptiveSupplyfinanceType() != null ? String.valueOf(this.getCaptiveSupplyfinanceType().getId()): "0")));
        return result;
    }

    // With tender true the count is put in front: count 3 on the article row above gives
    // "3_17_2_0_3_450". With false, the result is the same as the no-argument version.
    public String getDataForSignature(boolean tender) {
        String result = this.getDataForSignature();
        if (tender) {
            result = String.valueOf(this.getCount()) + "_" + result;
        }        
        return result;
    }
    
    // Always hashes the data without the count, never the tender form. The string holds only
    // digits, '_' and '-', so the default charset encodes it the same way whenever that charset is
    // ASCII-compatible.
    public String  getCalculatedSignature() {
        String calcsig = this.getDataForSignature();
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(calcsig.getBytes());
            // An MD5 digest is 16 bytes, so the hex string built below is 32 lowercase characters.
            byte messageDigest[] = algorithm.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // The mask turns the signed byte into 0..255: byte -1 becomes 255, which is "ff".
                // Values below 16 give one digit, for example 0x0A gives "a", and the next step
                // pads that to "0a" so every byte takes two characters.
                String hex = Integer.toHexString(0xFF & messageDigest[i]);
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException exc) {
            // The failure is only printed, and callers receive null instead of a hash string.
            exc.printStackTrace();
            return null;
        }
    }

    // Checked in order. Any extended finance info id gives true. Otherwise a missing article or an
    // article with id 0 gives true, and any other article gives false. Example: no info id and
    // article id 17 returns false, so the signature uses article and price data.
    public boolean isFinance() {
        if (this.financeExtendedInfoId != null) {
            return true;
        }
        else {
            return (this.getArticle() == null || this.getArticle().getId() == 0);
        }
    }

    public Terminal getBon1MasterMonitor() {
        return bon1MasterMonitor;
    }

    // Each of the ten monitor setters stores the terminal's id, or null when given null. Each
    // replaces the association together with its column.
    public void setBon1MasterMonitor(Terminal monitor) {
        this.bon1MasterMonitorId = (monitor != null ? monitor.getId() : null);
        this.bon1MasterMonitor = monitor;
    }
    
    public Terminal getBon1SlaveMonitor() {
        return bon1SlaveMonitor;
    }

    public void setBon1SlaveMonitor(Terminal monitor) {
        this.bon1SlaveMonitorId = (monitor != null ? monitor.getId() : null);
        this.bon1SlaveMonitor = monitor;
    }

    public Terminal getBon2MasterMonitor() {
        return bon2MasterMonitor;
    }

    public void setBon2MasterMonitor(Terminal monitor) {
        this.bon2MasterMonitorId = (monitor != null ? monitor.getId() : null);
        this.bon2MasterMonitor = monitor;
    }

    public Terminal getBon2SlaveMonitor() {
        return bon2SlaveMonitor;
    }

    public void setBon2SlaveMonitor(Terminal monitor) {
        this.bon2SlaveMonitorId = (monitor != null ? monitor.getId() : null);
        this.bon2SlaveMonitor = monitor;
    }
    
    public Terminal getBon3MasterMonitor() {
        return bon3MasterMonitor;
    }

    public void setBon3MasterMonitor(Terminal monitor) {
        this.bon3MasterMonitorId = (monitor != null ? monitor.getId() : null);
        this.bon3MasterMonitor = monitor;
    }

    public Terminal getBon3SlaveMonitor() {
        return bon3SlaveMonitor;
    }

    public void setBon3SlaveMonitor(Terminal monitor) {
        this.bon3SlaveMonitorId = (monitor != null ? monitor.getId() : null);
        this.bon3SlaveMonitor = monitor;
    }
    
    public Terminal getBon4MasterMonitor() {
        return bon4MasterMonitor;
    }

    public void setBon4MasterMonitor(Terminal monitor) {
        this.bon4MasterMonitorId = (monitor != null ? monitor.getId() : null);
        this.bon4MasterMonitor = monitor;
    }

    public Terminal getBon4SlaveMonitor() {
        return bon4SlaveMonitor;
    }

    public void setBon4SlaveMonitor(Terminal monitor) {
        this.bon4SlaveMonitorId = (monitor != null ? monitor.getId() : null);
        this.bon4SlaveMonitor = monitor;
    }

    public Terminal getBon5MasterMonitor() {
        return bon5MasterMonitor;
    }

    public void setBon5MasterMonitor(Terminal monitor) {
        this.bon5MasterMonitorId = (monitor != null ? monitor.getId() : null);
        this.bon5MasterMonitor = monitor;
    }

    public Terminal getBon5SlaveMonitor() {
        return bon5SlaveMonitor;
    }

    public void setBon5SlaveMonitor(Terminal monitor) {
        this.bon5SlaveMonitorId = (monitor != null ? monitor.getId() : null);
        this.bon5SlaveMonitor = monitor;
    }

    public Date getMonitorDateTime() {
        return monitorDateTime;
    }

    // Stores the caller's Date reference directly, so later changes to that object are seen by the
    // entity.
    public void setMonitorDateTime(Date monitorDateTime) {
        this.monitorDateTime = monitorDateTime;
    }

    public String getMonitoringState() {
        return monitoringState;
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
    
    // Delegates to the lazily loaded financeType association. It throws when no finance type is
    // set, and on a detached entity the association must already be initialized.
    public boolean isVoucher() { 
    	return financeType.isVoucher();
    }
    
    // Same dependency on the financeType association as isVoucher.
    public boolean isLocalVoucher() {
    	return financeType.isLocalVoucher();
    }
    
    public long getCourseUnitPricePrint() {
    	return courseUnitPricePrint;
    }
    
    public void setCourseUnitPricePrint(long courseUnitPricePrint) {
    	this.courseUnitPricePrint = courseUnitPricePrint; 
    }
    
    public CourseDefinitionEntry getCoursedefEntry() {
		return coursedefEntry;
	}

	// Clears both halves on null, so coursedefentry_id is stored as NULL.
	public void setCoursedefEntry(CourseDefinitionEntry coursedefEntry) {
		if (coursedefEntry!=null) {
            this.coursedefentryId = coursedefEntry.getId();
            this.coursedefEntry = coursedefEntry;
        } else {
            this.coursedefentryId = null;
            this.coursedefEntry = null;
        }
	}
}
