/*
 * Keeps the persisted state of one terminal session: the terminal and its alias, the acting waiter
 * and master waiter, the current table or archived table, the standard and override site, and
 * optional override and table profiles. Setting the waiter, site or terminal rebuilds a matching
 * parameter list from the linked objects. Each list is stored in a transient field and mirrored as
 * a CSV column, so it can be rebuilt after loading. Parameter lookups then run a cascade: the
 * table profile first, then the waiter, terminal and site lists, with each parameter's override
 * flag deciding which lists are searched. Typed accessors parse the cascade's string result and
 * load the referenced object by number through a data access service obtained from
 * ApplicationController.
 */
package amadeus.branch.impl;

import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.PushRegistry;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.branch.AmadeusSession;
import amadeus.branch.FloatingGuestCheckNumber;
import amadeus.branch.MenuCard;
import amadeus.branch.ParameterDefinition;
import amadeus.branch.Site;
import amadeus.branch.Terminal;
import amadeus.branch.Waiter;
import amadeus.branch.article.PriceLevelObject;
import amadeus.branch.article.impl.PriceLevelSequenceManagerImpl;
import amadeus.branch.booking.BookingManager;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.booking.TableHeaderArchive;
import amadeus.branch.booking.impl.TableHeaderArchiveImpl;
import amadeus.branch.booking.impl.TableHeaderImpl;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.branch.documents.jobs.OutputJob;
import amadeus.branch.documents.jobs.PrintJob;
import amadeus.branch.profiles.OperationsProfile;
import amadeus.branch.profiles.OperationsProfileOverride;
import amadeus.branch.profiles.Parameter;
import amadeus.branch.profiles.impl.OperationsProfileImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import amadeus.common.Organization;
import amadeus.common.impl.OrganizationProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * Mapped as a cached entity that is unique per id and organization. Because of Proxy(lazy=false),
 * Hibernate loads real instances of this class rather than lazy proxies.
 */
@Entity(name="AmadeusSession")
@Table(name="AmadeusSessions",
   uniqueConstraints={
      @UniqueConstraint(columnNames={"id", "organization_id"})
   })
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
@Proxy(lazy=false)

public class AmadeusSessionImpl implements AmadeusSession{
   // Each key is the name of an enum constant in ParameterDefinition. Lookups compare these keys
   // with Parameter.getName(), so renaming a constant changes which stored parameter is found.
   private final static String PAR_SITE = ParameterDefinition.CommonStuff.SITE.name();
   private final static String PAR_MENUCARD = ParameterDefinition.CommonStuff.MENUCARD.name();
   private final static String PAR_PRICELEVEL = ParameterDefinition.CommonStuff.PRICELEVEL.name();
   private final static String PAR_FGC = ParameterDefinition.CommonStuff.FLOATINGGUESTCHECK.name();
   private final static String PAR_USE_MENUCARD_ONLY = ParameterDefinition.CommonStuff.USE_MENUCARD_ONLY.name();
   private final static String PAR_PLULIST = ParameterDefinition.CommonStuff.PLU_LISTS.name();

   // Keys for the DD settings. Some are read from the operations profile definitions and some from
   // the waiter definitions, but all of them are resolved through the same cascade.
   private final static String PAR_DD_ISACTIVE = ParameterDefinition.OperationsProfileDDSettings.IS_DRINKDISPENSER_ACTIVE.name();
   private final static String PAR_DD_STRICTMODE = ParameterDefinition.OperationsProfileDDSettings.USE_DD_STRICT_MODE.name();
   private final static String PAR_DD = ParameterDefinition.OperationsProfileDDSettings.ACTIVE_DD.name();
   private final static String PAR_DD_WAITER = ParameterDefinition.WaiterDDSettings.WAITER_DRINKDISPENSER.name();
   private final static String PAR_DD_TAPSTER = ParameterDefinition.OperationsProfileDDSettings.TAPSTER.name();
   private final static String PAR_DD_DEFAULT_WAITER = ParameterDefinition.OperationsProfileDDSettings.DD_DEFAULT_WAITER.name();
   private final static String PAR_DD_WAITER_TAPSTER = ParameterDefinition.WaiterDDSettings.WAITER_TAPSTER.name();

   // Keys for the document map parameters. Each value is a comma-separated list of pairs, read by
   // getVirtualDocuments, getVirtualBillDocuments and resolveVDocMapping.
   private final static String PAR_VDMAP_PROFILE = ParameterDefinition.OperationsProfileDocumentSettings.VIRTUAL_DOCUMENT_MAP.name();
   private final static String PAR_VDMAP_TERMINAL = ParameterDefinition.TerminalDocumentSettings.VIRTUAL_DOCUMENT_TERMINALMAP.name();
   private final static String PAR_VDMAP_BILL = ParameterDefinition.OperationsProfileDocumentSettings.BILL_MAP.name();
   
   // Keys for the table flags. Each one is read as "Y" or not "Y" by the is…/use… getters near the
   // end of the class.
   private final static String PAR_TABLE_INPUT_ALLOWED = ParameterDefinition.OperationsProfileTable.TABLE_INPUT_ALLOWED.name();
   private final static String PAR_TABLE_INPUT_REQUIRED = ParameterDefinition.OperationsProfileTable.TABLE_INPUT_REQUIRED.name();
   private final static String PAR_PROTECTED_STATION = ParameterDefinition.OperationsProfileTable.PROTECTED_STATION.name();   
   private final static String PAR_USE_WAITERS_OWN_TABLE = ParameterDefinition.OperationsProfileTable.USE_WAITERS_OWN_TABLE.name(); 
   private final static String PAR_OVERLAPPING_CHARGING = ParameterDefinition.OperationsProfileTable.OVERLAPPING_CHARGING.name();
   private final static String PAR_TABLE_OVERRIDE = ParameterDefinition.OperationsProfileTable.TABLE_OVERRIDE.name();
   private final static String PAR_GUESTNUMBERS_TABLE = ParameterDefinition.OperationsProfileTable.GUESTNUMBERS_TABLE.name();
   private final static String PAR_PAGERNUMBER_TABLE = ParameterDefinition.OperationsProfileTable.PAGERNUMBER_TABLE.name();
   private final static String PAR_PAGERNUMBER_UNIQUE = ParameterDefinition.OperationsProfileTable.PAGERNUMBER_UNIQUE.name();
   
   // Generated on persist. It stays 0 until the entity has been saved.
   @Id
   @GeneratedValue(strategy=GenerationType.AUTO)
   @Column(name="id", nullable=false)
   private long id = 0;

   // Must be set through setOrganization before getOrganization is called, because getOrganization
   // unboxes this value.
   @Column(name="organization_id", nullable=false)
   private Integer organizationId = null;

   // Version column for optimistic locking. Hibernate increments it on each update.
   @Version
   @Column(name="version")
   private int version;

   // This plain column is the value that actually gets written. The terminal relation below maps
   // the same column read-only, so setTerminal must update both.
   @Column(name="terminal_id", nullable=false)
   private int terminalId = 0;

   // The join uses both terminal_id and organization_id, so a terminal resolves only within the
   // session's own organization. Both join columns are read-only here.
   @ManyToOne(
      fetch=FetchType.LAZY,
      targetEntity=TerminalImpl.class
   )
   @JoinColumns(value={
      @JoinColumn(name="terminal_id", referencedColumnName="id", insertable=false, updatable=false),
      @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
      }
   )
   private Terminal terminal = null;

   // Nullable id of the alias terminal. It is written together with terminalAlias in
   // setTerminalAlias.
   @Column(name="terminalalias_id", nullable=true)
   private Integer terminalAliasId = null;

   @ManyToOne(
      fetch=FetchType.LAZY,
      targetEntity=TerminalImpl.class,
      optional=true
   )
   @JoinColumns(value={
      @JoinColumn(name="terminalalias_id", referencedColumnName="id", insertable=false, updatable=false),
      @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
      }
   )
   private Terminal terminalAlias = null;

   // Written together with the waiter relation in setWaiter. It is null when no waiter is logged
   // in.
   @Column(name="waiter_id", nullable=true)
   private Integer waiterId = null;

   @ManyToOne(
      fetch=FetchType.LAZY,
      targetEntity=WaiterImpl.class,
      optional=true
   )
   @JoinColumns(value={
      @JoinColumn(name="waiter_id", referencedColumnName="id", insertable=false, updatable=false),
      @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
      }
   )   
   private Waiter waiter = null;

   // When a master waiter is set, refreshWaiterParameters takes the parameters from this waiter
   // instead of from the regular waiter.
   @Column(name="masterwaiter_id", nullable=true)
   private Integer masterWaiterId = null;

   @ManyToOne(
         fetch=FetchType.LAZY,
         targetEntity=WaiterImpl.class,
         optional=true
   )
   @JoinColumns(value={
         @JoinColumn(name="masterwaiter_id", referencedColumnName="id", insertable=false, updatable=false),
         @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
         }
   )   
   private Waiter masterWaiter = null;

   // The table and tableArchive fields are mutually exclusive. Each setter clears the other pair.
   @Column(name="tableheader_id", nullable=true)
   private Long tableHeaderId = null;

   @ManyToOne(
      fetch=FetchType.LAZY,
      targetEntity=TableHeaderImpl.class,
      optional=true
   )
   @JoinColumn(name="tableheader_id", referencedColumnName="id", insertable=false, updatable=false)
   private TableHeader table = null;

   @Column(name="tableheaderarchive_id", nullable=true)
   private Long tableHeaderArchiveId = null;

   // This join targets the tableheaderarchive_id column of the archive entity, not its id.
   @ManyToOne(
      fetch=FetchType.LAZY,
      targetEntity=TableHeaderArchiveImpl.class,
      optional=true
   )
   @JoinColumn(name="tableheaderarchive_id", referencedColumnName="tableheaderarchive_id", insertable=false, updatable=false)
   private TableHeaderArchive tableArchive = null;

   // Holds split table ids joined by commas with no spaces, for example "12,40". It is null when
   // the list is empty.
   @Column(name="splittable_ids", nullable=true)
   private String splitTableIds = null;
   
   // Stored as 'Y' or 'N' through Hibernate's yes_no type.
   @Column(name="is_open", length=1)
   @Type(type="yes_no")
   private boolean terminalOpen = false;

   @Column(name="is_masterwaiter_override", length=1)
   @Type(type="yes_no")
   private boolean masterWaiterOverride = false;

   @Column(name="site_id", nullable=true)
   private Integer siteId = null;

   @ManyToOne(
      fetch=FetchType.LAZY,
      targetEntity=SiteImpl.class
   )
   @JoinColumns(value={
      @JoinColumn(name="site_id", referencedColumnName="id", insertable=false, updatable=false),
      @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
      }
   )
   private Site site;

   // When this is set it takes precedence over site_id in getSite, getOverrideSite, getVatLevel
   // and getPriceLevel.
   @Column(name="site_override_id", nullable=true)
   private Integer overrideSiteId = null;

   @ManyToOne(
      fetch=FetchType.LAZY,
      targetEntity=SiteImpl.class
   )
   @JoinColumns(value={
      @JoinColumn(name="site_override_id", referencedColumnName="id", insertable=false, updatable=false),
      @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
      }
   )
   private Site overrideSite = null;
   
   // The balance column is mapped here, but no method in this class reads or writes it.
   @Column(name="balance", nullable=true)
   private Long balance = null;
   
   // A non-null, non-zero value makes isBlocked return true.
   @Column(name="transaction_id", nullable=true)
   private Integer transactionId = null;
   
   // While this profile is set, refreshTerminalParameters(appctx) builds the terminal list from
   // the terminal's own parameters plus this profile, instead of from the alias and the terminal
   // profile.
   @Column(name="override_profile", nullable=true)
   private Integer overrideProfileId = null;
   
   @ManyToOne(
      fetch=FetchType.LAZY,
      targetEntity=OperationsProfileImpl.class,
      optional=true
   )
   @JoinColumns(value={
      @JoinColumn(name="override_profile", referencedColumnName="id", insertable=false, updatable=false),
      @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
      }
   ) 
   private OperationsProfile overrideProfile = null;

   // This profile is checked first in the parameter cascade. A matching name is returned at once,
   // without looking at any override flag.
   @Column(name="table_profile", nullable=true)
   private Integer tableProfileId = null;
   
   @ManyToOne(
      fetch=FetchType.LAZY,
      targetEntity=OperationsProfileImpl.class,
      optional=true
   )
   @JoinColumns(value={
      @JoinColumn(name="table_profile", referencedColumnName="id", insertable=false, updatable=false),
      @JoinColumn(name="organization_id", referencedColumnName="organization_id", insertable=false, updatable=false)
      }
   ) 
   private OperationsProfile tableProfile = null;   
   
   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#getId()
    */
   public long getId() {
      return this.id;
   }

   /**
    * Sets the entity id.
    * @param id an <code>long</code> value
    */
   public void setId(long id) {
      this.id = id;
   }
   
   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#getOrganization()
    */
   public Organization getOrganization() {
      // Resolves the organization through OrganizationProxy on every call; no organization object
      // is held here.
      return OrganizationProxy.getOrganization(this.organizationId.intValue());
   }
   
   /**
    * Sets the Organization.
    * @param organization the Organization
    */
   public void setOrganization(final Organization organization) {
      // Only the id is kept, so the organization object is not stored in this entity.
      this.organizationId = organization.getId();
   }
   

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#getTerminal()
    */
   public Terminal getTerminal() {
      return terminal;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#getTerminalAlias()
    */
   public Terminal getTerminalAlias() {
      return terminalAlias;
   }

   /**
    * Sets the terminal alias.
    * @param terminalAlias a <code>Terminal</code> value
    */
   public void setTerminalAlias(final Terminal terminalAlias) {
      // Keeps the id column and the relation consistent. Passing null clears both.
      this.terminalAliasId = (terminalAlias != null ? Integer.valueOf(terminalAlias.getId()) : null);
      this.terminalAlias = terminalAlias;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#getWaiter()
    */
   public Waiter getWaiter() {
      return waiter;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#setWaiter(amadeus.branch.Waiter)
    */
   @Override
   public void setWaiter(Waiter waiter) {
      // Rebuilds the waiter list right away from the objects already in memory; nothing is
      // reloaded from the database here.
      this.waiterId = (waiter != null ? Integer.valueOf(waiter.getId()) : null);
      this.waiter = waiter;
      this.refreshWaiterParameters();
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#getMasterWaiter()
    */
   public Waiter getMasterWaiter() {
     // Returns only the relation field; setMasterWaiter keeps it and masterWaiterId in step.
     return masterWaiter;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#setMasterWaiter(amadeus.branch.Waiter)
    */
   @Override
   public void setMasterWaiter(Waiter masterWaiter) {
      // Does not rebuild the waiter list. The master waiter's parameters take effect only on the
      // next setWaiter or refreshWaiterParameters call.
      this.masterWaiterId = (masterWaiter != null ? Integer.valueOf(masterWaiter.getId()) : null);
      this.masterWaiter = masterWaiter;
   }

   /**
    * Sets the terminal.
    * @param terminal the terminal
    */
   public void setTerminal(final Terminal terminal) {
      // The terminal must not be null, because its id is read unconditionally.
      this.terminalId = terminal.getId();
      this.terminal = terminal;
      
      // Uses the alias-aware builder. The override profile is not considered here, even if one is
      // set.
      refreshTerminalParameters();
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#getTable()
    */
   public TableHeader getTable() {
      return table;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#setTable(amadeus.branch.booking.TableHeader)
    */
   @Override
   public void setTable(TableHeader table) {
      // Assigning a table drops any archived table, so at most one of the two is set.
      this.tableHeaderId = (table != null ? Long.valueOf(table.getId()) : null);
      this.table = table;
      this.tableHeaderArchiveId = null;
      this.tableArchive = null;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#getTableArchive()
    */
   public TableHeaderArchive getTableArchive() {
      return tableArchive;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#setTableArchive(amadeus.branch.booking.TableHeaderArchive)
    */
   @Override
   public void setTableArchive(TableHeaderArchive tableArchive) {
      // The id comes from getTableHeaderArchiveId, which matches the join column used by the
      // relation.
      this.tableHeaderArchiveId = (tableArchive != null ? Long.valueOf(tableArchive.getTableHeaderArchiveId()) : null);
      this.tableArchive = tableArchive;
      this.tableHeaderId = null;
      this.table = null;
   }   
   
   @Override
   public String getSplitTableIds() {
      return splitTableIds;  
   }
   
   @Override
   public void setSplitTableIds(String ids) {
      splitTableIds = ids;        
   } 

   // Wrapping both the list and the id in commas matches whole entries only. For example, with
   // "12,40" and id 4, the search for ",4," in ",12,40," fails, so the list becomes "12,40,4".
   // Adding 40 instead finds ",40," and leaves the list unchanged.
   @Override
   public void addSplitTableId(Long id) {
      if (splitTableIds == null) {
        splitTableIds = id.toString();
      } else {
        String searchstr = ","+id.toString()+",";
        String ids = ","+splitTableIds+",";
        if (!ids.contains(searchstr)) {
          splitTableIds += "," + id.toString();
        }
      }
   }   
   
   // Uses the same comma-wrapped match as addSplitTableId, so id 4 is not found in "12,40". A null
   // list means no ids.
   @Override
   public boolean containsSplitTableId(Long id) {
      if (splitTableIds == null) {
        return false;
      } else {
        String searchstr = ","+id.toString()+",";
        String ids = ","+splitTableIds+",";
        return ids.contains(searchstr);
      }
   }   
   
   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#isTerminalOpen()
    */
   public boolean isTerminalOpen() {
      return terminalOpen;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#setTerminalOpen(amadeus.common.ApplicationContext, boolean)
    */
   public void setTerminalOpen(ApplicationContext appctx, boolean terminalOpen) {
      // Closing a terminal that still holds a table first finalizes that table's bookings through
      // the BookingManager service and then detaches the table. Opening a terminal, or closing one
      // without a table, only sets the flag.
      if (false == terminalOpen && this.getTable() != null) {
         //remove the table
         BookingManager bm = (BookingManager)ApplicationController.getInstance().getBusinessService(appctx, "BookingManager");
         ArrayList<TableHeader> tables = new ArrayList<TableHeader>();
         tables.add(this.getTable());
         bm.finalizeBookingsOnlyOwnWaiter(appctx, this, tables, true, true);
         this.setTable(null);
      }
      // The flag is set after the booking work, so it stays unchanged if finalizing throws.
      this.terminalOpen = terminalOpen;
   }
   
   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#isMasterWaiterOverride()
    */
   public boolean isMasterWaiterOverride() {
      return masterWaiterOverride;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#setMasterWaiterOverride(boolean)
    */
   public void setMasterWaiterOverride(boolean masterWaiterOverride) {
      this.masterWaiterOverride = masterWaiterOverride;
   }

   /**
    * @see amadeus.branch.AmadeusSession#getSite()
    */
   @Override
   public Site getSite() {
      // The override site, when present, wins over the standard site.
      return (overrideSite != null ? overrideSite : site);
   }
   
   /**
    * @see amadeus.branch.AmadeusSession#getStandardSite()
    */
   @Override
   public Site getStandardSite() {
      // Ignores any override site and returns the site set through setSite.
      return site;
   }
   
   /**
    * @see amadeus.branch.AmadeusSession#setSite(amadeus.branch.Site)
    */
   @Override
   public void setSite(Site site) {
      // refreshSiteParameters reads getSite(), so when an override site is set the rebuilt list
      // comes from that override site, not from this one.
      this.siteId = (site != null ? Integer.valueOf(site.getId()) : null );
      this.site = site;
      
      refreshSiteParameters();
   }

   /**
    * @see amadeus.branch.AmadeusSession#getOverrideSite()
    */
   @Override
   public Site getOverrideSite() {
      // Behaves the same as getSite: it falls back to the standard site when no override is set.
      return (overrideSite != null ? overrideSite : site);
   }

   /**
    * @see amadeus.branch.AmadeusSession#setOverrideSite(amadeus.branch.Site)
    */
   @Override
   public void setOverrideSite(Site site) {
      // Does not rebuild the site list. Call refreshSiteParameters(appctx) afterwards to pick up
      // the new site's parameters.
      this.overrideSiteId = (site != null ? Integer.valueOf(site.getId()) : null );
      this.overrideSite = site;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#getTransactionId()
    */
   @Override
   public Integer getTransactionId() {
      return transactionId;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#setTransactionId(java.lang.Integer)
    */
   @Override
   public void setTransactionId(Integer transactionid) {
      this.transactionId = transactionid;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#isBlocked()
    */
   @Override
   public boolean isBlocked() {
      // A null or zero transaction id counts as not blocked.
      return transactionId != null && transactionId.intValue() != 0;
   }

   /**
    * @see amadeus.branch.AmadeusSession#refreshWaiterParameters(amadeus.common.ApplicationContext)
    */
   @Override
   public boolean refreshWaiterParameters(ApplicationContext appctx) {
      // Reloads the logged-in waiter, its role and its profile from the persistence session before
      // rebuilding. The master waiter is not reloaded, although the rebuild prefers it.
      if (waiter != null) {
         appctx.getPersistencySession().refresh(waiter);
         if (waiter.getWaiterRole() != null)
            appctx.getPersistencySession().refresh(waiter.getWaiterRole());
         if (waiter.getProfile() != null)
            appctx.getPersistencySession().refresh(waiter.getProfile());
      }  
      
      return refreshWaiterParameters();
   }   
   
   // Lookups take the first entry with a matching name, so the order matters: the waiter's own
   // parameters come first, then the role's, then the profile's. With a master waiter set, only
   // the master's three sources are used. With no waiter, the list is empty.
   private boolean refreshWaiterParameters() {
      List<Parameter> list = new ArrayList<Parameter>();

      if( getWaiter() != null )
      {
            if( getMasterWaiter() != null )
            {
               for( Parameter p: getMasterWaiter().getAllParameters() ) {
                  list.add(p);
               }
               if (getMasterWaiter().getWaiterRole() != null)
               {
                  for (Parameter p : getMasterWaiter().getWaiterRole().getAllParameters( )) {
                     list.add(p);
                  }
               }
               if( getMasterWaiter().getProfile() != null )
               {
                  for( Parameter p: getMasterWaiter().getProfile().getParameters() ) {
                     list.add(p);
                  }
               }
            }
            else
            {
               for( Parameter p: getWaiter().getAllParameters() ) {
                  list.add(p);
               }
               if (getWaiter().getWaiterRole() != null)
               {
                  for (Parameter p : getWaiter().getWaiterRole().getAllParameters( )) {
                     list.add(p);
                  }
               }
               if( getWaiter().getProfile() != null )
               {
                  for( Parameter p: getWaiter().getProfile().getParameters() ) {
                     list.add(p);
                  }
               }
            }
      }
      
      // Replaces the transient list and rewrites the waiter_parameters CSV column in a single
      // step.
      setWaiterParameterList(list);
      
      return true;
   }
   
   /**
    * @see amadeus.branch.AmadeusSession#refreshSiteParameters(amadeus.common.ApplicationContext)
    */
   @Override
   public boolean refreshSiteParameters(ApplicationContext appctx) {
      // Reloads the standard site and its profile. The rebuild itself reads getSite(), which may
      // return the override site instead.
      if (site != null) {
         appctx.getPersistencySession().refresh(site);
         if (site.getProfile() != null)
            appctx.getPersistencySession().refresh(site.getProfile());
      }      
      
      return refreshSiteParameters();
   }
   
   // Takes the site's own parameters first and then its profile's. Earlier entries win, because
   // the cascade stops at the first matching name.
   private boolean refreshSiteParameters() {
      List<Parameter> list = new ArrayList<Parameter>();
      
      if( getSite() != null )
      {
         if (getSite().getAllParameters() != null)
         {
            for( Parameter p: getSite().getAllParameters() ) {
               list.add(p);
            }
         }
         if( getSite().getProfile() != null ) 
         {
            for( Parameter p: getSite().getProfile().getParameters() ) {
               list.add(p);
            }
         }         
      }

      setSiteParameterList(list);

      return true;
   }
   
   /**
    * @see amadeus.branch.AmadeusSession#refreshTerminalParameters(amadeus.common.ApplicationContext)
    */
   @Override
   public boolean refreshTerminalParameters(ApplicationContext appctx) {
      // The override profile decides which builder runs. Without one, the alias-aware builder is
      // used; with one, the terminal's own parameters are combined with the override profile.
      if (overrideProfile == null) {
         if (terminal!=null && terminal.getProfile() != null) {
         }
         return refreshTerminalParameters();
      }
      
      return refreshOverrideParameters();
   }
   
   // If the terminal has an alias with a non-zero id, the alias's parameters and profile replace
   // the terminal's entirely. This is the terminal's own getAlias(), not the session's
   // terminalAlias field.
   private boolean refreshTerminalParameters() {
      List<Parameter> list = new ArrayList<Parameter>();

      if( getTerminal() != null ) 
      {
         Terminal t = getTerminal();
         
         if( t.getAlias() != null && t.getAlias().getId() != 0 ) 
         {
            t = t.getAlias();
         }
         
         Parameter[] parameters = t.getAllParameters();
         if (parameters != null)
         {
            for (Parameter p : parameters)
            {
               list.add(p);
            }
         }
         
         if( t.getProfile() != null )
         {
            for( Parameter p: t.getProfile().getParameters()) {
               list.add(p);
            }
         }
      }
      
      // With no terminal set, this stores an empty list and an empty CSV.
      setTerminalParameterList(list);

      return true;
   }     

   // Uses the session terminal's own parameters, never its alias, followed by the override
   // profile's parameters. The terminal's own entries come first and so win on name clashes.
   private boolean refreshOverrideParameters() {
      List<Parameter> list = new ArrayList<Parameter>();
      
      if (getTerminal() != null && getTerminal().getAllParameters() != null)
      {
         for( Parameter p: getTerminal().getAllParameters() ) {
            list.add(p);
         }
      }
      if( getOverrideProfile() != null )
      {
         for( Parameter p: getOverrideProfile().getParameters() ) {
            list.add(p);
         }
      }
      
      setTerminalParameterList(list);

      return true;
   }     
   
   // Waiter parameters
   @Transient
   private List<Parameter> waiterParameterList = null;

   @Column(name="waiter_parameters", nullable=true)
   private String waiterParameters;

   // If the list exists it is treated as current and the CSV is regenerated from it; otherwise the
   // list is parsed from the stored CSV.
   protected String getWaiterParameters() {
      
      if ( waiterParameterList != null)
         waiterParameters = OperationsProfileImpl.toCsv(waiterParameterList);
      else
         waiterParameterList = OperationsProfileImpl.fromCsv(waiterParameters);
      
      return waiterParameters;
   }

   // Parses the incoming CSV at once, so a loaded entity has a ready list.
   protected void setWaiterParameters(String csv) {
      waiterParameters = csv;
      waiterParameterList = OperationsProfileImpl.fromCsv(csv);
   }

   protected void setWaiterParameterList(List<Parameter> list) {
      waiterParameterList = list;
      waiterParameters = OperationsProfileImpl.toCsv(waiterParameterList);
   }

   // Parses the CSV on first use after loading and returns a new array copy of the list each time.
   @Override
   public Parameter[] getAllWaiterParameters() {
     if (waiterParameterList == null ) {
         waiterParameterList = OperationsProfileImpl.fromCsv(waiterParameters);
     }
     return waiterParameterList.toArray( new Parameter[waiterParameterList.size()] );
   }
   
   // Site parameters
   @Transient
   private List<Parameter> siteParameterList = null;

   @Column(name="site_parameters", nullable=true)
   private String siteParameters;

   // Same reconciliation as getWaiterParameters, applied to the site pair.
   protected String getSiteParameters() {
      
      if ( siteParameterList != null)
         siteParameters = OperationsProfileImpl.toCsv(siteParameterList);
      else
         siteParameterList = OperationsProfileImpl.fromCsv(siteParameters);
      
      return siteParameters;
   }

   protected void setSiteParameters(String csv) {
      siteParameters = csv;
      siteParameterList = OperationsProfileImpl.fromCsv(csv);
   }

   protected void setSiteParameterList(List<Parameter> list) {
      siteParameterList = list;
      siteParameters = OperationsProfileImpl.toCsv(siteParameterList);
   }

   // Parses the site CSV lazily, as getAllWaiterParameters does for the waiter pair.
   @Override
   public Parameter[] getAllSiteParameters() {
     if (siteParameterList == null ) {
         siteParameterList = OperationsProfileImpl.fromCsv(siteParameters);
     }
     return siteParameterList.toArray( new Parameter[siteParameterList.size()] );
   }
   
   // Terminal parameters
   @Transient
   private List<Parameter> terminalParameterList = null;

   @Column(name="terminal_parameters", nullable=true)
   private String terminalParameters;

   // Same reconciliation as getWaiterParameters, applied to the terminal pair.
   protected String getTerminalParameters() {
      
      if ( terminalParameterList != null)
         terminalParameters = OperationsProfileImpl.toCsv(terminalParameterList);
      else
         terminalParameterList = OperationsProfileImpl.fromCsv(terminalParameters);
      
      return terminalParameters;
   }

   protected void setTerminalParameters(String csv) {
      terminalParameters = csv;
      terminalParameterList = OperationsProfileImpl.fromCsv(csv);
   }

   protected void setTerminalParameterList(List<Parameter> list) {
      terminalParameterList = list;
      terminalParameters = OperationsProfileImpl.toCsv(terminalParameterList);
   }

   // Parses the terminal CSV lazily, as getAllWaiterParameters does for the waiter pair.
   @Override
   public Parameter[] getAllTerminalParameters() {
     if (terminalParameterList == null ) {
        terminalParameterList = OperationsProfileImpl.fromCsv(terminalParameters);
     }
     return terminalParameterList.toArray( new Parameter[terminalParameterList.size()] );
   }

   
   
   // Looks only in the waiter list and then the terminal list; site parameters are never searched.
   // A waiter entry whose override is neither NONE nor WAITER still counts as found, so the result
   // is 0 and the terminal list is skipped. A value that is not a number throws
   // NumberFormatException.
   private int getIdFromTerminalWaiterProfile(String name) {
      int id=0;
      boolean found = false;

      Parameter[] pars = getAllWaiterParameters();

      if (pars != null) {
         for (Parameter par : pars ) {
            if (par.getName().equals(name)) {
               if ( par.getOverride() == OperationsProfileOverride.NONE ||
                    par.getOverride() == OperationsProfileOverride.WAITER ) {
                  id = Integer.parseInt(par.getValue());
               }
               found = true;
               break;
            }
         }
      }

      if (!found) {
         pars = getAllTerminalParameters();

         if (pars != null) {
            for (Parameter par : pars ) {
               if (par.getName().equals(name)) {
                  if ( par.getOverride() == OperationsProfileOverride.NONE ||
                       par.getOverride() == OperationsProfileOverride.TERMINAL ) {
                     id = Integer.parseInt(par.getValue());
                  }
                  break;
               }
            }
         }
      }
      return id;
   }

   // A missing site parameter yields number 0, which is passed to the SiteDao lookup by number.
   public Site getSite (ApplicationContext appctx) {
      int siteid = getIdFromTerminalWaiterProfile(PAR_SITE);
      Site result = (Site)(( (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "SiteDao")).readByNumber(appctx, siteid));
      return result;
   }
   
   /**
    * Gets value of a parameter which can be override by cascade.
    * 
    * @param name of parameter
    * @return String   value of parameter
    */
   private String getValueFromTerminalSiteWaiterProfile(String name) {
      // Resolves a name in this order: table profile, waiter, terminal, site. An empty value or
      // "0" counts as unset and lets the search go on to the next level. For example, if the
      // waiter entry has override SITE, the terminal has "3" and the site has "5", the terminal is
      // skipped and "5" is returned. If the name is found nowhere, the result is "".
      String result = "";
      Boolean fromsite = true;
      Boolean fromterminal = true;

      // A table profile hit returns at once, even when the value is empty or "0", and no override
      // flags are checked.
      if (tableProfile != null) 
      {
         Parameter[] pars = tableProfile.getParameters();
         
         if (pars != null) {
            for (Parameter par : pars ) {
               if (par.getName().equals(name)) {
                  return par.getValue();
               }
            }
         }
      }
      
      
      Parameter[] pars = getAllWaiterParameters();
      
      if (pars != null) {
         for (Parameter par : pars ) {
            if (par.getName().equals(name)) {
               if ( par.getOverride() == OperationsProfileOverride.NONE ||
                    par.getOverride() == OperationsProfileOverride.WAITER ) {
                  result = par.getValue();
               } 
               else {
                  // A waiter entry flagged SITE skips the terminal level and goes straight to the
                  // site parameters. A waiter entry flagged TERMINAL skips the site level instead.
                  if (par.getOverride() == OperationsProfileOverride.SITE) {
                     fromsite = true;
                     fromterminal = false;
                  }
                  // special processing related to terminal: in this case we most likely get the value
                  // from the Terminal override parameters
                  else if (par.getOverride() == OperationsProfileOverride.TERMINAL) {
                     fromsite = false;
                     fromterminal = true;
                  }
               }           
               break;
               
            }
         }
      }

      // Entered when the waiter gave nothing usable, unless a waiter SITE flag turned the terminal
      // off. A terminal entry flagged WAITER turns off the site level, which leaves the result
      // empty.
      if (( result.isEmpty() || result.equals("0") ) && fromterminal ) {
         pars = getAllTerminalParameters();
         
         if (pars != null) {
            for (Parameter par : pars ) {
               if (par.getName().equals(name)) {
                  if ( par.getOverride() == OperationsProfileOverride.NONE ||
                       par.getOverride() == OperationsProfileOverride.TERMINAL ) {
                     result = par.getValue();
                  } 
                  else {
                     if (par.getOverride() == OperationsProfileOverride.SITE) {
                        fromsite = true;
                        fromterminal = false;
                     }
                     // special processing related to waiter: in this case we most likely get the value
                     // from the waiter parameters override
                     else if (par.getOverride() == OperationsProfileOverride.WAITER) {
                        fromsite = false;
                        fromterminal = true;
                     }                     
                  }           
                  break;
                  
               }
            }
         }
      }
      
      // use the site parameters lowest (default order: WAITER, TERMINAL, SITE)
      if (( result.isEmpty() || result.equals("0") ) && fromsite) {
         pars = getAllSiteParameters();

         if (pars != null) {
            for (Parameter par : pars ) {
               if (par.getName().equals(name)) {
                  if ( par.getOverride() == OperationsProfileOverride.NONE ||
                       par.getOverride() == OperationsProfileOverride.SITE  ) {
                     result = par.getValue();
                  }
                  else {
                     // special processing related to waiter: in this case we most likely get the value
                     // from the waiter parameters override
                     if (par.getOverride() == OperationsProfileOverride.WAITER) {
                        fromsite = false;
                        fromterminal = true;
                     }                     
                  }

                  break;
               }
            }
         }
      }

      return result;
   }
   
	/**
	 * Gets value of a parameter which can be override by cascade.
	 * 
	 * @param name
	 *            of parameter
	 * @return String   value of parameter
	 */
   public String getParameter(String name) {
      // Public entry point to the same cascade, so the table profile, waiter, terminal and site
      // all take part.
      return getValueFromTerminalSiteWaiterProfile(name);
   }

    // Treats the value as a comma list of numbers, where "*" allows every number. For example,
    // "3,7" allows 7 but not 5. Entries are compared as exact strings, so " 7" with a space does
    // not match. An empty or blank value allows nothing.
    public boolean isInParameter(String paramName, int objNumber) {
        String param = getValueFromTerminalSiteWaiterProfile(paramName);
        boolean permitted = false;

        if (param != null && StringUtils.trimToNull(param) != null) {
            String[] list;
            list = param.split(",");
            for (String w : list) {
                try {
                    if ("*".equals(w) || w.equals(String.valueOf(objNumber))) {
                        permitted = true;
                    }
                } catch (NumberFormatException ignored) {
                // ignored
                }
            }
        }

        return permitted;
    }
    
   // An unparsable or empty value leaves number 0, which is passed on to the MenuCardDao lookup.
   public MenuCard getMenucard(ApplicationContext appctx) {
      int menucardid=0;

      try {
        menucardid = Integer.parseInt(getValueFromTerminalSiteWaiterProfile(PAR_MENUCARD));  
      } catch (Exception e) {}

      MenuCard result = (MenuCard)(( (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "MenuCardDao")).readByNumber(appctx, menucardid));
      return result;
   }

   // True only for "Y" in any case. Any failure during resolution yields false.
   public Boolean getDDIsActive() {
      Boolean result = false;

      try {
        result = ("Y".equalsIgnoreCase(getValueFromTerminalSiteWaiterProfile(PAR_DD_ISACTIVE)));  
      } catch (Exception e) {}

      return result;
   }
   
   // Like getDDIsActive, this is true only for "Y" in any case and false on any failure.
   public Boolean getDDUseStrictMode() {
      Boolean result = false;
      
      try {
        result = ("Y".equalsIgnoreCase(getValueFromTerminalSiteWaiterProfile(PAR_DD_STRICTMODE)));  
      } catch (Exception e) {}

      return result;
   }
   
   // Falls back to number 0 when the value is missing or not numeric, then reads the terminal by
   // number.
   public Terminal getDD(ApplicationContext appctx) {
      int ddnumber=0;

      try {
        ddnumber = Integer.parseInt(getValueFromTerminalSiteWaiterProfile(PAR_DD));  
      } catch (Exception e) {}
      
      Terminal result = (Terminal)(( (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, ddnumber));
      return result;
   }

   // Same pattern as getDD, but uses the waiter-level DD key.
   public Terminal getDDWaiter(ApplicationContext appctx) {
      int ddnumber=0;

      try {
        ddnumber = Integer.parseInt(getValueFromTerminalSiteWaiterProfile(PAR_DD_WAITER));  
      } catch (Exception e) {}

      Terminal result = (Terminal)(( (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "TerminalDao")).readByNumber(appctx, ddnumber));
      return result;
   }
   
   // Falls back to number 0 on a bad value and reads a waiter by number through WaiterDao.
   public Waiter getDDTapster(ApplicationContext appctx) {
      int tapsternumber=0;

      try {
        tapsternumber = Integer.parseInt(getValueFromTerminalSiteWaiterProfile(PAR_DD_TAPSTER));  
      } catch (Exception e) {}

      Waiter result = (Waiter)(( (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, tapsternumber));
      return result;
   }
   
   // Same pattern as getDDTapster, but with the default-waiter key.
   public Waiter getDDefaultWAiter(ApplicationContext appctx) {
      int waiternr=0;

      try {
         waiternr = Integer.parseInt(getValueFromTerminalSiteWaiterProfile(PAR_DD_DEFAULT_WAITER));  
      } catch (Exception e) {}

      Waiter result = (Waiter)(( (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, waiternr));
      return result;
   }

   // Same pattern as getDDTapster, but with the waiter-level tapster key.
   public Waiter getDDTapsterWaiter(ApplicationContext appctx) {
      int tapsternumber=0;

      try {
         tapsternumber = Integer.parseInt(getValueFromTerminalSiteWaiterProfile(PAR_DD_WAITER_TAPSTER));  
      } catch (Exception e) {}

      Waiter result = (Waiter)(( (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "WaiterDao")).readByNumber(appctx, tapsternumber));
      return result;
   }
   
   // Resolved from waiter and terminal parameters only. It is read through read() rather than
   // readByNumber(), with 0 when nothing is configured.
   public FloatingGuestCheckNumber getFGC(ApplicationContext appctx) {
      int fgcid = getIdFromTerminalWaiterProfile(PAR_FGC);
      FloatingGuestCheckNumber result = (FloatingGuestCheckNumber)(( (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "FloatingGuestCheckNumberDao")).read(appctx, fgcid));
      return result;
   }

   // An override site's price level is turned into its 1-based position in the configured
   // sequence. For example, if the sequence holds levels numbered 10, 20 and 30 and the override
   // site has level 20, the result is 2. If that level is not in the sequence, the cascaded
   // parameter is used instead.
   public int getPriceLevel(ApplicationContext appctx) {
      
      if (getOverrideSite() != null && getOverrideSite().getPriceLevel() != null) {
         PriceLevelObject[] pls = PriceLevelSequenceManagerImpl.getInstance().getPriceLevelSequence(appctx);
         for (int i = 0; i < pls.length ; i++) {
            if (pls[i] != null && pls[i].getNumber() == getOverrideSite().getPriceLevel().getNumber())
               return i+1;
         }
      }
      
      // Defaults to 1. Only a parsed value from 1 to 20 replaces it, so "25" or "abc" gives 1.
      int result=1;
      String value = getValueFromTerminalSiteWaiterProfile(PAR_PRICELEVEL);

      try {
        int id = Integer.parseInt(value);
        if( (id >=1) && (id <= 20) )
            result = id;
      } catch (Exception e) {
          // Nothing: we have already default
      }

      return result;
   }

   // getOverrideSite already falls back to the standard site, so the first branch runs whenever
   // either site is set.
   public int getVatLevel() {
      if (getOverrideSite() != null) {
         return getOverrideSite().getVatLevel();
      } else
         return getSite().getVatLevel();
   }
   
   // True only when the cascaded value is "Y" in any case.
   public boolean useMenucardOnly() {
      String result = getValueFromTerminalSiteWaiterProfile(PAR_USE_MENUCARD_ONLY);
      
      return "Y".equalsIgnoreCase(result);
   }

	/**
	* {@inheritDoc}
	* @see amadeus.branch.AmadeusSession#getPluList()
	*/
	public String getPluList() {
		// Returns the raw cascaded string without parsing, or "" when nothing is configured.
		String result = getValueFromTerminalSiteWaiterProfile(PAR_PLULIST);

		return result;
	}

   // The map parameters hold pairs of the form virtual document, target. Stepping by two reads
   // only the first item of each pair. For example, "3,12,5,v4" loads virtual documents 3 and 5.
   // Profile-map entries come before terminal-map entries, and duplicates are kept.
   @Override
   public List<VirtualDocument> getVirtualDocuments(ApplicationContext appctx) {
      List<VirtualDocument> result = new ArrayList<VirtualDocument> ();
      String[] values;
      int vdnumber;
      VirtualDocument doc;
      
      DataAccessObject vddao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");

      String value = getValueFromTerminalSiteWaiterProfile(PAR_VDMAP_PROFILE);
      if (StringUtils.trimToNull(value) != null) {
         values = value.split(",");
         for (int i = 0; i < values.length; i++, i++) {
            // A first item that is not a number throws NumberFormatException out of this method.
            vdnumber = Integer.parseInt(values[i]);
            // Entries whose number has no matching record are skipped.
            doc = (VirtualDocument)(vddao.readByNumber(appctx, vdnumber));
            if (doc != null)
               result.add(doc);
         }
      }

      // Appends the terminal-map entries after the profile-map entries without removing
      // duplicates.
      value = getValueFromTerminalSiteWaiterProfile(PAR_VDMAP_TERMINAL);
      if (StringUtils.trimToNull(value) != null) {
         values = value.split(",");
         for (int i = 0; i < values.length; i++, i++) {
            vdnumber = Integer.parseInt(values[i]);
            doc = (VirtualDocument)(vddao.readByNumber(appctx, vdnumber));
            if (doc != null)
               result.add(doc);
         }
      }
      
      return result;
   }

   // Reads only the bill map, stepping over pairs the same way as getVirtualDocuments.
   @Override
   public List<VirtualDocument> getVirtualBillDocuments(ApplicationContext appctx) {
      List<VirtualDocument> result = new ArrayList<VirtualDocument> ();
      String[] values;
      int vdnumber;
      VirtualDocument doc;
      
      DataAccessObject vddao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");

      String value = getValueFromTerminalSiteWaiterProfile(PAR_VDMAP_BILL);
      if (StringUtils.trimToNull(value) != null) {
         values = value.split(",");
         for (int i = 0; i < values.length; i++, i++) {
            vdnumber = Integer.parseInt(values[i]);
            doc = (VirtualDocument)(vddao.readByNumber(appctx, vdnumber));
            if (doc != null)
               result.add(doc);
         }
      }
      
      return result;
   }
   
   /**
    * Resolves a VDoc mapping.
    * @param paramName the <code>String</code> with the map parameter name
    * @param vdocnumber the <code>int</code> with the vdoc number that shall be mapped
    * @return the <code>String</code> with the mapping
    * <ul><li>nn = Doc nn</li><li>vmm = VDoc mm</li></ul>
    */
   private String resolveVDocMapping(String paramName, int vdocnumber) {
      // Scans the pairs for the given number and returns its target. With "3,12,5,v4", number 5
      // gives "v4", number 3 gives "12" and number 9 gives null.
      String mappings = getParameter(paramName);
      String[] m;
      
      if (StringUtils.trimToNull(mappings) != null) {
         m = mappings.split(",");
         for (int i = 0; i < m.length; i+=2) {
            if ((String.valueOf(vdocnumber)).equals(m[i])) {
               return m[i+1];
            }
         }
      }
      
      return null;
   }
   
   // Loads the virtual document by number, then resolves it to a real document through the map
   // named by its mapping location. The result is null if the virtual document is unknown or has
   // another location.
   @Override
   public Document getDocument(ApplicationContext appctx, int vdocnumber) {
      String mapped;
      DataAccessObject docdao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao");
      DataAccessObject vdocdao = (DataAccessObject)ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao");
      VirtualDocument vdoc = (VirtualDocument)vdocdao.readByNumber(appctx, vdocnumber);
      
      if (vdoc != null) {
         // The profile map is searched first. A "v" target is followed once into the terminal map.
         // For example, profile "5,v4" with terminal "4,12" resolves 5 to document 12.
         if (vdoc.getMappingLocation() == VirtualDocument.MappingLocation.PROFILE) {
            //
            // Search in profile parameters
            //
            mapped = resolveVDocMapping(PAR_VDMAP_PROFILE, vdocnumber);
            //
            // if mapped to virtual doc search in terminal  
            //
            if (mapped != null && mapped.startsWith("v")) {
               mapped = resolveVDocMapping(PAR_VDMAP_TERMINAL, Integer.valueOf(mapped.substring(1)));
            }
            //
            // If mapped to doc we can return
            //
            if (mapped != null && !mapped.startsWith("v")) {
               // A target that still starts with "v" after the one extra hop is not followed
               // further, so null is returned.
               return (Document)(docdao.readByNumber(appctx, Integer.valueOf(mapped)));
            }
         } else if (vdoc.getMappingLocation() == VirtualDocument.MappingLocation.TERMINAL) {
            //
            // Search in terminal parameters
            //
            mapped = resolveVDocMapping(PAR_VDMAP_TERMINAL, vdocnumber);
            //
            // if mapped to virtual doc search in profile  
            //
            if (mapped != null && mapped.startsWith("v")) {
               mapped = resolveVDocMapping(PAR_VDMAP_PROFILE, Integer.valueOf(mapped.substring(1)));
            }
            //
            // If mapped to doc we can return
            //
            if (mapped != null && !mapped.startsWith("v")) {
               return (Document)(docdao.readByNumber(appctx, Integer.valueOf(mapped)));
            }         
         }
      }
      
      return null;
   }

   // Like the other table flags below, this is true only when the cascaded value is "Y" in any
   // case; a missing parameter gives false.
   @Override
   public boolean isTableInputAllowed() {
      String  value   = getValueFromTerminalSiteWaiterProfile( PAR_TABLE_INPUT_ALLOWED );
      return "Y".equalsIgnoreCase(value);      
   }
   
   @Override
   public boolean isTableInputRequired() {
      String  value   = getValueFromTerminalSiteWaiterProfile( PAR_TABLE_INPUT_REQUIRED );
      return "Y".equalsIgnoreCase(value);      
   }

   @Override
   public boolean isProtectedStation() {
        String  value   = getValueFromTerminalSiteWaiterProfile( PAR_PROTECTED_STATION );
        return "Y".equalsIgnoreCase(value);      
    }
   
   @Override
    public boolean useWaitersOwnTable() {
         String value = getValueFromTerminalSiteWaiterProfile ( PAR_USE_WAITERS_OWN_TABLE );
         return "Y".equalsIgnoreCase(value);
    }
   
   @Override
   public boolean isGuestNumber4Tablemandatory() {
      String value = getValueFromTerminalSiteWaiterProfile ( PAR_GUESTNUMBERS_TABLE );
      return "Y".equalsIgnoreCase(value);       
   }

   @Override
   public boolean isPagerNumber4Tablemandatory() {
      String value = getValueFromTerminalSiteWaiterProfile ( PAR_PAGERNUMBER_TABLE );
      return "Y".equalsIgnoreCase(value);       
   }
   
   @Override
   public boolean isPagerNumberUnique() {
      String value = getValueFromTerminalSiteWaiterProfile ( PAR_PAGERNUMBER_UNIQUE );
      return "Y".equalsIgnoreCase(value);
   }
   
   @Override
   public boolean isOverlappingCharging() {
      String value = getValueFromTerminalSiteWaiterProfile ( PAR_OVERLAPPING_CHARGING );
      return "Y".equalsIgnoreCase(value);
   }
   
   @Override
   public boolean isTableOverride() {
      String value = getValueFromTerminalSiteWaiterProfile ( PAR_TABLE_OVERRIDE );
      return "Y".equalsIgnoreCase(value);
   }
   
   // Only PrintJob entries produce a message; other job types are skipped. Each message carries
   // the print text and the slip state's id, zcount and business date as strings. It is addressed
   // to the printer's number and sent through the PushRegistry service.
   @Override
   public void printJobs(ApplicationContext appctx, OutputJob[] jobs) {
      PushRegistry pr = (PushRegistry)ApplicationController.getInstance().getBusinessService(appctx, "PushRegistry");
      for ( OutputJob job : jobs )  {
         if (job instanceof PrintJob) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("text", job.getData());
            params.put("slipobjectId", ""+((PrintJob)job).getSlipStateObject().getId());
            params.put("zcount", ""+((PrintJob)job).getSlipStateObject().getZcount());
            params.put("businessdate", ""+((PrintJob)job).getSlipStateObject().getBusinessDateString());
            // Pairs the PRINT action with the BON subject and passes the printer's global acf and
            // the job's additional time to the message.
            SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.PRINT, Subjects.BON, ""+((PrintJob)job).getPrinter().getNumber(), params, ((PrintJob)job).getPrinter().getAcf().getGlobalAcf(), job.getAdditionalTime());
            pr.sendPushMessage(appctx, pm);
         }
      }
   }

   /**
    * @see amadeus.branch.AmadeusSession#getOverrideProfile()
    */
   @Override
   public OperationsProfile getOverrideProfile() {
      // Returns only the stored relation; the terminal list is not rebuilt here.
      return overrideProfile;
   }
   
   /**
    * @see amadeus.branch.AmadeusSession#setOverrideProfile(amadeus.branch.profiles.OperationsProfile)
    */
   @Override
   public void setOverrideProfile(OperationsProfile profile) {
      // Does not rebuild the terminal list. Call refreshTerminalParameters(appctx) afterwards so
      // the lookups use this profile.
      this.overrideProfileId = (profile != null ? Integer.valueOf(profile.getId()) : null );
      this.overrideProfile = profile;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#getTableProfile()
    */
   @Override
   public OperationsProfile getTableProfile() {
      // Returns the profile that the cascade checks before any stored parameter list.
      return tableProfile;
   }

   /**
    * {@inheritDoc}
    * @see amadeus.branch.AmadeusSession#setTableProfile(amadeus.branch.profiles.OperationsProfile)
    */
   @Override
   public void setTableProfile(OperationsProfile profile) {
      // Takes effect at once, because the cascade reads tableProfile directly rather than through
      // a cached list.
      this.tableProfileId = (profile != null ? Integer.valueOf(profile.getId()) : null );
      this.tableProfile = profile;
   }

}
